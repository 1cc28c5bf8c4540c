/*
 * Runs playlist jobs that arrive as intents, one at a time on the IntentService worker thread: it
 * loads a stored playlist from a file, builds a larger playlist from string-array resources, and
 * saves the current playlist back to a file. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. Each step writes a PlaylistStatus to a field and
 * to private shared preferences, so other components can check progress through readStatus and the
 * is... helpers without a reference to the service. The static currentPlaylist links the actions:
 * a successful load or expand replaces it, and expand and save read it. A CANCEL intent is handled
 * on the main thread in onStartCommand and sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.ValraDex.jebreelquraan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one after another on a single worker thread, so LOAD,
 * EXPAND and SAVE never overlap within one instance.
 */
public class Podcast13587_PlaylistManager extends IntentService { // Manages app's playlist.

	/**
	 * Each action and broadcast name is getPrefix() plus a suffix, for example
	 * com.ValraDex.jebreelquraan.Podcast13587.PlaylistManager.action.LOAD.
	 */
	private static final String ACTION_LOAD = Podcast13587_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Podcast13587_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Podcast13587_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Podcast13587_PlaylistManager.getPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Podcast13587_PlaylistManager.getPrefix() + "broadcast.ERROR";
	/**
	 * The intent builders and onHandleIntent both use these extra keys, so a key changed here
	 * changes on both sides.
	 */
	private static final String EXTRA_FILENAME = "com.ValraDex.jebreelquraan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.ValraDex.jebreelquraan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ValraDex.jebreelquraan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ValraDex.jebreelquraan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ValraDex.jebreelquraan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ValraDex.jebreelquraan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ValraDex.jebreelquraan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ValraDex.jebreelquraan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.ValraDex.jebreelquraan.PlaylistManager.extra.STATUS";
	/**
	 * Name of the private preferences file that holds the persisted status; SP_STATUS is the key
	 * under which the enum name is stored.
	 */
	private static final String SHARED_PREFS = "com.ValraDex.jebreelquraan.Podcast13587.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * Static so it outlives each service instance and stays reachable through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy set these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN for each new instance, while the persisted copy in preferences may still
	 * hold the value from an earlier run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast13587_PlaylistManager() {

		super("Podcast13587_PlaylistManager");

	}

	// -----------Static methods---------------------

	static Intent newLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which tests
		// maxAgeMillisecs > 0. The one-day default in onHandleIntent applies only when this extra
		// is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return (intent);

	}

	/**
	 * Expands the current playlist from the given string-array resources; saved under filename
	 * afterwards when saveAfterExpanding is set.
	 */
	static Intent newExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {

		Intent intent = new Intent(ACTION_EXPAND, null, context, Podcast13587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

		return (intent);

	}

	/**
	 * onHandleIntent calls this after a successful load or expand. Because the field is static, it
	 * can also be set before an EXPAND or SAVE intent is queued.
	 */
	static void setCurrentPlaylist(Playlist playlist) {

		// currentPlaylist is used for both, saving & expanding

		currentPlaylist = playlist;

	}

	public static String getPrefix() {

		// The trailing dot separates the prefix from suffixes such as "action.LOAD".
		return "com.ValraDex.jebreelquraan.Podcast13587.PlaylistManager.";

	}

	/**
	 * Returns UNKNOWN when the key has never been written. The stored string is passed to valueOf,
	 * which throws IllegalArgumentException if it is not an enum constant name; writeStatus stores
	 * status.name(), so the two match.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SP_STATUS))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));

		return (status);

	}

	// ---------End of static methods--------------

	// ---------Private methods--------------

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Returns a playlist only when the loader finished without being cancelled or failing and
		// the copy is fresh. Otherwise it returns null after setting STALE, ERROR_LOADING or
		// NOT_FOUND. After a cancel it returns null and leaves the status unchanged, and the
		// caller's cancel check handles that case.
		Playlist playlist = null;
		long createdOn, currentTimeMillis;
		long ageMillisecs;

		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// The time is read before loading, so the time the load takes does not count
				// toward the playlist's age.
				currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && playlistLoader.status != Playlist.PlaylistLoader.LoadStatus.FAILED) {
					createdOn = playlistLoader.createdOn;
					ageMillisecs = currentTimeMillis - createdOn;
					// Example: with a max age of 86,400,000 ms and createdOn 100,000,000 ms before
					// now, the age exceeds the limit, so the result is STALE. A createdOn in the
					// future gives a negative age, which is also treated as stale.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// Current version of playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent replaces
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					// The loader failed without throwing.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// No stored version of the playlist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Stored version of the playlist not readable.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);

	}

	/**
	 * Rejects a null playlist, a null filename or an empty filename with ERROR_SAVING and an error
	 * broadcast, and writes nothing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is created, and onDestroy checks for this status so that
		// it does not cancel a save in progress.
		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/**
	 * The field supplies EXTRA_STATUS in broadcasts, and the persisted copy serves the static
	 * queries made by other components.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		writeStatus(SP_STATUS, this.status);

	}

	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is already stored when setStatus
				// returns. This is acceptable here because the caller is on the worker thread.
				editor.commit();
			}
		}

	}

	/**
	 * Sends the current status name, so this must run after setStatus; receivers can then tell
	 * CANCELLED_LOADING from ERROR_EXPANDING and similar cases. The filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// broadcastManager is set in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastSaved(String filename) {

		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

	// -------End of private methods--------------

	// Static methods for checking service status.

	static Playlist getCurrentPlaylist() {

		return (currentPlaylist);

	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance. A status left by a run that stopped midway remains until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);

	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// Marks a pending or running loader cancelled, except during a save, so that a write in
		// progress is not cut short. A pending or running expander is cancelled through its own
		// cancel().
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (
				playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.PENDING || playlistLoader.status == Playlist.PlaylistLoader.LoadStatus.RUNNING))
			playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
		if (playlistExpander != null && (
				playlistExpander.status == Playlist.PlaylistExpander.ExpandStatus.PENDING || playlistExpander.status == Playlist.PlaylistExpander.ExpandStatus.RUNNING))
			playlistExpander.cancel();

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Gets called on a worker thread.

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				Playlist playlist = null;
				String filename;
				long maxAgeMillisecs;

				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day is 86,400,000 ms.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // One day.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Check if loading or expanding was cancelled.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so a receiver that
						// calls getCurrentPlaylist sees the newly loaded playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING), so
					// receivers can distinguish why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				}
				return;

			}

			if (ACTION_EXPAND.equals(action)) {

				Playlist playlist = null;
				Playlist sourcePlaylist;
				String filename;
				boolean saveAfterExpanding;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypeNames;
				String playlistId;

				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a setCurrentPlaylist call during this run does not
				// change the source.
				sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = sourcePlaylist.id;

				// A missing id defaults to 0, and getStringArray throws
				// Resources.NotFoundException for it, so all four ids must be supplied.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename passes this test, because
				// "".equals(null) is false, and savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the source id and name. The title, author,
						// description and link are copied before expand runs on the four parallel
						// arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (this.playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypeNames = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.title = sourcePlaylist.title;
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.link = sourcePlaylist.link;
							playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}

				// A cancel that arrives during expand discards the built playlist and reports
				// CANCELLED_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {

					// Order on success: EXPANDED status, AudioService notification, replacement of
					// currentPlaylist and the EXPANDED broadcast, then the optional save, which
					// sends its own SAVED or error broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

					}

					if (saveAfterExpanding) {

						this.savePlaylist(playlist, filename);

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}

				return;

			}

			if (ACTION_SAVE.equals(action)) {

				String filename;

				// Set here and again in savePlaylist. A missing or empty filename, or no current
				// playlist, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

				return;

			}

			// The cancel was already applied in onStartCommand, so the worker has nothing left to
			// do.
			if (ACTION_CANCEL.equals(action)) {

				return;

			}

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued jobs. cancelRequested is never reset, so any LOAD or EXPAND that
	 * this instance handles afterwards reports cancelled. stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// At this point, Service is created => onCreate has been called.
		// Gets called on this service's main thread.

		if (intent == null)
			return (super.onStartCommand(intent, flags, startId));

		String action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			cancelRequested = true;
			// Cancel any running playlist loading/expanding.
			if (playlistLoader != null)
				playlistLoader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return (super.onStartCommand(intent, flags, startId));

	}

}
