package com.ValraDex.jebreelquraan;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer, one at a time, and reports what it does through
 * local broadcasts. Started with the actions START, PLAY, PAUSE and STOP, and bound by the episode
 * screen, which reads its state directly. Everything runs on the main thread.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PLAY = "com.ValraDex.jebreelquraan.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ValraDex.jebreelquraan.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ValraDex.jebreelquraan.audio.action.STOP";
	private static final String BROADCAST_STATE_CHANGED = "com.ValraDex.jebreelquraan.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ValraDex.jebreelquraan.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ValraDex.jebreelquraan.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ValraDex.jebreelquraan.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_ERROR = "com.ValraDex.jebreelquraan.broadcast.ERROR";
	private static final String EXTRA_TRACK_INDEX = "com.ValraDex.jebreelquraan.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ValraDex.jebreelquraan.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_TO = "com.ValraDex.jebreelquraan.extra.SEEK_TO";
	private static final String EXTRA_STATE = "com.ValraDex.jebreelquraan.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.ValraDex.jebreelquraan.extra.CURRENT_ITEM";
	private static final String EXTRA_FILE = "com.ValraDex.jebreelquraan.extra.FILE";
	private static final String EXTRA_SEEK_POSITION = "com.ValraDex.jebreelquraan.extra.SEEK_POSITION";
	/**
	 * The cache the episode screen selects; a remote item it holds is played from its file.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Returned by getCurrentItem when there is no current item, so callers can read its (empty)
	 * uri, which matches no episode.
	 */
	private static final AudioItem NO_ITEM = new AudioItem("", null, null, null, 0, null, null, null);

	/**
	 * The created instance, told about playlists loaded or expanded by the playlist manager.
	 */
	private static AudioService instance;

	public PlaybackState state = PlaybackState.Stopped;
	/**
	 * Index of the current item in the playlist; -1 for none.
	 */
	public int currentIndex = -1;
	/**
	 * Set by the client that plays (the episode screen uses 2) and sent with each state change.
	 */
	public int playerType;
	private Playlist playlist;
	private boolean autoPlay;
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/**
	 * The item given to the player.
	 */
	private AudioItem playerItem;
	private boolean prepared;
	private boolean streaming;
	private boolean playingCached;
	/**
	 * Where to start once the player is prepared, in milliseconds.
	 */
	private int pendingSeek;

	// -----------Static methods---------------------

	/**
	 * Called on the playlist manager's worker thread. A service that is stopped and holds the
	 * playlist with that id takes the loaded copy.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {

		// Posted to the main looper, because the service's state is touched only on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				AudioService service = instance;
				// Only a stopped service swaps playlists, so the playlist never changes under an
				// item that is playing.
				if (service != null && service.state == PlaybackState.Stopped && playlist.isSameAs(service.playlist))
					service.setPlaylist(playlist);

			}

		});

	}

	/**
	 * Called on the playlist manager's worker thread with the expanded playlist. A service that is
	 * stopped and holds a playlist with that id takes the expanded one.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				AudioService service = instance;
				if (service != null && service.state == PlaybackState.Stopped && playlist.isSameAs(service.playlist))
					service.setPlaylist(playlist);

			}

		});

	}

	// ---------End of static methods--------------

	public PlaybackState getState() {

		return (this.state);

	}

	public int getPlayerType() {

		return (this.playerType);

	}

	public Playlist getPlaylist() {

		return (this.playlist);

	}

	/**
	 * A copy of the playlist already held (same id) takes over its current index and state;
	 * another playlist brings its own current index. Playback is not touched.
	 */
	public void setPlaylist(Playlist playlist) {

		if (playlist != null && playlist.isSameAs(this.playlist)) {
			// The service stays the owner of the index and state; the new copy takes them over.
			playlist.currentIndex = this.currentIndex;
			playlist.state = this.state;
		} else
			this.currentIndex = (playlist != null ? playlist.getCurrentIndex() : -1);

		this.playlist = playlist;

	}

	/**
	 * The playlist's item at currentIndex; an item with an empty uri when there is none.
	 */
	public AudioItem getCurrentItem() {

		AudioItem item = (this.playlist != null ? this.playlist.getItem(this.currentIndex) : null);

		return (item != null ? item : NO_ITEM);

	}

	/**
	 * Playback position in milliseconds, or -1 when no item is prepared.
	 */
	public int getPosition() {

		// The player is queried only once prepared. In every other state this returns -1.
		return (this.prepared ? this.player.getCurrentPosition() : -1);

	}

	/**
	 * Length of the prepared item in milliseconds, or 0 when none is prepared.
	 */
	public int getDuration() {

		return (this.prepared ? this.player.getDuration() : 0);

	}

	public boolean isPlaying() {

		return (this.state == PlaybackState.Playing);

	}

	public boolean isPaused() {

		return (this.state == PlaybackState.Paused);

	}

	public boolean isPrepared() {

		return (this.prepared);

	}

	/**
	 * True while the player holds a remote item read from the network.
	 */
	public boolean isStreaming() {

		return (this.player != null && this.streaming);

	}

	/**
	 * True while the player holds a remote item read from its downloaded copy.
	 */
	public boolean isPlayingCached() {

		return (this.player != null && this.playingCached);

	}

	/**
	 * Seeks the prepared player, or sets where a preparing one starts, and broadcasts the position.
	 */
	public void seekTo(int millis) {

		// A pending seek is applied in onPlayerPrepared only when it is greater than 0.
		if (this.prepared)
			this.player.seekTo(millis);
		else
			this.pendingSeek = millis;

		// The requested position is broadcast at once, even before the player is prepared.
		broadcastPosition(millis);

	}

	/**
	 * Whether a completed track goes on to the next one (off until set).
	 */
	public void setAutoPlay(boolean autoPlay) {

		this.autoPlay = autoPlay;

	}

	@Override
	public void onCreate() {

		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;

	}

	@Override
	public IBinder onBind(Intent intent) {

		return (new LocalBinder<AudioService>(this));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or an unknown action does nothing here.
		String action = (intent != null ? intent.getAction() : null);

		// START only creates the service; the episode screen binds with it.
		if (ACTION_PLAY.equals(action)) {
			// The playlist manager's current playlist is used only when none is held yet.
			if (this.playlist == null)
				setPlaylist(Podcast13587_PlaylistManager.getCurrentPlaylist());
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
			// When extras are missing, the current index is replayed and the seek is -1 (from the
			// start, or where a paused item stands).
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, this.currentIndex), intent.getIntExtra(EXTRA_SEEK_TO, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}

		// The service is not recreated after being killed.
		return (START_NOT_STICKY);

	}

	@Override
	public void onDestroy() {

		if (instance == this)
			instance = null;
		releasePlayer();
		// Stopped is broadcast only if the state was not already Stopped, so clients see the end
		// once.
		if (this.state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);

		super.onDestroy();

	}

	// ---------Private methods--------------

	/**
	 * Plays the playlist's item at index from seekTo milliseconds (-1: from the start, or where a
	 * paused item stands). A paused same item resumes; a playing or preparing same item goes on.
	 */
	private void play(int index, int seekTo) {

		AudioItem item = (this.playlist != null ? this.playlist.getItem(index) : null);
		// An index outside the playlist, or no playlist at all, does nothing and broadcasts
		// nothing.
		if (item == null)
			return;

		// The same uri as the item the player holds counts as the same item.
		if (this.player != null && item.isSameAs(this.playerItem)) {
			this.currentIndex = index;
			this.playlist.currentIndex = index;
			if (this.state == PlaybackState.Paused) {
				if (seekTo >= 0)
					this.player.seekTo(seekTo);
				this.player.start();
				storeStatus(item, true);
				setState(PlaybackState.Playing);
				return;
			}
			if (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing)
				return;
		}

		// Every other case starts over. Releasing the old player also records its item as stopped.
		releasePlayer();
		this.currentIndex = index;
		this.playlist.currentIndex = index;
		// A seekTo of -1 becomes 0, which means from the start.
		this.pendingSeek = Math.max(seekTo, 0);

		this.playerItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {

				onPlayerPrepared();

			}

		});
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {

				onPlayerCompleted();

			}

		});
		this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				fail();
				return (true);

			}

		});

		try {
			if (item.isRemote()) {
				AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
				// A remote item is played from its file only when the cache marks it downloaded.
				if (cache != null && cache.isCached(item.uri)) {
					this.player.setDataSource(cache.getFilePath(item.uri));
					this.playingCached = true;
				} else {
					this.player.setDataSource(item.uri);
					// This flag makes storeStatus record STREAMING instead of PLAYING.
					this.streaming = true;
				}
			} else if (item.isLocalFile()) {
				this.player.setDataSource(item.uri);
			} else if (item.isEmbedded()) {
				this.player.setDataSource(this, Uri.parse(item.uri));
			} else {
				// Unplayable items and items of unknown type stop playback and broadcast ERROR.
				fail();
				return;
			}
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
			this.player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			e.printStackTrace();
			fail();
		}

	}

	private void onPlayerPrepared() {

		this.prepared = true;
		// A pendingSeek of 0 means start from the beginning, so no seek is made.
		if (this.pendingSeek > 0)
			this.player.seekTo(this.pendingSeek);
		this.player.start();
		storeStatus(this.playerItem, true);
		setState(PlaybackState.Playing);

	}

	/**
	 * Moves to the next item and plays it when autoplay is on; stops otherwise and at the end.
	 */
	private void onPlayerCompleted() {

		// Taken before releasePlayer. For example, when item 3 completes, item 4 is next.
		int next = this.currentIndex + 1;

		releasePlayer();
		if (this.playlist != null && this.playlist.hasItem(next)) {
			this.currentIndex = next;
			this.playlist.currentIndex = next;
			Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
			intent.putExtra(EXTRA_TRACK_INDEX, next);
			broadcast(intent);
			if (this.autoPlay) {
				// The next item always starts from 0.
				play(next, 0);
				return;
			}
		}
		setState(PlaybackState.Stopped);

	}

	private void pause() {

		// Pause works only while playing; a preparing or paused player is left alone.
		if (this.state == PlaybackState.Playing) {
			this.player.pause();
			setState(PlaybackState.Paused);
			// The position is read after pausing, so clients see where playback stopped.
			broadcastPosition(this.player.getCurrentPosition());
		}

	}

	private void fail() {

		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST_ERROR));

	}

	private void releasePlayer() {

		if (this.player != null) {
			this.player.release();
			this.player = null;
			// Must run before playerItem is cleared below, since it records that item's status.
			storeStatus(this.playerItem, false);
		}
		this.playerItem = null;
		this.prepared = false;
		this.streaming = false;
		this.playingCached = false;

	}

	/**
	 * Records in the audio cache what the player does with the item, as the status line of the
	 * episode screen prefers the stored status to its own (it stores PAUSED itself). A download's
	 * status (queued, downloading, downloaded) is kept; a stopped item becomes DOWNLOADED when its
	 * file is cached, STOPPED otherwise.
	 */
	private void storeStatus(AudioItem item, boolean playing) {

		AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
		if (cache == null)
			return;

		CacheItem.CacheStatus stored = cache.getStatus(item.uri);
		// Download states are kept, so playback never hides a download's progress.
		if (stored == CacheItem.CacheStatus.QUEUED || stored == CacheItem.CacheStatus.DOWNLOADING || stored == CacheItem.CacheStatus.DOWNLOADED)
			return;

		if (playing)
			cache.setStatus(item.uri, (this.streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING));
		else
			cache.setStatus(item.uri, (cache.isCached(item.uri) ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.STOPPED));

	}

	private void setState(PlaybackState state) {

		this.state = state;
		// The playlist mirrors the service's state.
		if (this.playlist != null)
			this.playlist.state = state;

		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
		broadcast(intent);

	}

	private void broadcastPosition(int millis) {

		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
		intent.putExtra(EXTRA_SEEK_POSITION, millis);
		broadcast(intent);

	}

	private void broadcast(Intent intent) {

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);

	}

}
