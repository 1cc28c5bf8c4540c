package com.ValraDex.jebreelquraan;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast13587_Episode extends AndromoActivity
{
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * If audio downloading should be enabled.
	 */
	private static boolean downloadsEnabled = true;

	
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Uses the same array that onCreate searches for activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13587_activity_title);
	}
	
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * If this activity should handle the custom window color.
	 * @return Returns TRUE if handled normally, or FALSE if ignored.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	/**
	 * The index of this activity in the list of activity classes.
	 */
	int activityIndex = -1;
	/**
	 * -1 means no track is loaded. It is set by loadTrack and by state restore in onCreate.
	 */
	private int trackIndex = -1;

	/**
	 * Currently selected playlist.
	 */
	private Playlist playlist;

	// Optional player controls (Playback bar)
	/**
	 * A reference to the seek bar.
	 * @see getSeekBar()
	 */
	private SeekBar seekBar;

	/**
	 * A reference to the current download progress bar
	 */
	private ProgressBar downloadProgress;

	// Menu items
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentItem;

	// Share support
	private boolean shareEnabled = true;

	// Audio service support
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private LocalBroadcastManager broadcastManager;

	// Audio player support
	private PlayMode playerType = PlayMode.STREAM;

	// Handler for delayed status updates
	private final Handler handler = new Handler();

	// Last blinking state
	private boolean blinkVisible;

	// Text view for current audio time
	private TextView currentTimeView;

	// Text view for the total audio time
	private TextView totalTimeView;

	// Text view for status messages
	private TextView statusView;

	// Main run button
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * The color to use for toolbar texts.
	 */
	private int toolbarColor;
	
	/**
	 * The color to use for active control icons and texts.
	 */
	private int tintColor = -536870913;
	
	/**
	 * When this is set to TRUE, it marks the binding to the service as pending,
	 * that is, the binding was requested but it has not completed yet.
	 */
	private boolean audioBindPending;
	
	/**
	 * Set when the cache bind is requested and cleared with the binding in onStop.
	 */
	private boolean cacheBindPending;
	private boolean cacheBound;


	// Run button click listener
	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * The audio file cache service.
	 */
	private AudioCacheService cacheService;

	/**
	 * The audio service.
	 */
	private AudioService audioService;
	private boolean audioConnected;

	//
	// Member classes
	//

	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	// Pause button click listener
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playCurrent(playerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			// When the binder yields no service, audioConnected stays false and none of the UI is
			// touched.
			if (audioService == null)
					return;

			// We've bound to AudioService
			audioConnected = true;
			refreshSeekBar();

			// Check if we are connecting to playlist or currently played playlist
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// No playlist, use the one we are loading
					audioService.setPlaylist(playlist);
					// 2 is the player type this screen writes into the service. onServiceConnected
					// and the STATE_CHANGED receiver compare against the same value to recognise
					// its own playback.
					audioService.playerType = 2;
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// This is the same playlist, so use the one from the service
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing &&
						servicePlaylist.state != AudioService.PlaybackState.Paused)
				{
					// There is a playlist in the service, but it is not being played or paused. Replace it...
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Refresh the options menu
				supportInvalidateOptionsMenu();

				// If the service is paused on the same item, update the clock blinking
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					AudioService.PlaybackState state = audioService.state;
					if (state == AudioService.PlaybackState.Paused)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameAs(audioService.getCurrentItem()))
								stopBlink();
					}
				}
			}
			else
			{
				// Not waiting for any playlist, initialize UI from the service playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of our own, the service's playlist is adopted only if it was
				// started with player type 2 and belongs to this activity. It belongs if its
				// activityClassName equals this class name, or this class name contains its
				// activityTag.
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					// Use the service playlist if it belongs to this activity
					String thisClassName = Podcast13587_Episode.this.getClass().getName();
					if (audioService.getPlayerType() == 2 &&
							(thisClassName.equals(servicePlaylist.activityClassName) || thisClassName.contains(servicePlaylist.activityTag)))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Runs only when the connection is lost unexpectedly. onStop clears these fields
			// itself after unbinding.
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();

			// We've bound to AudioCacheService
			cacheBound = true;

			if (cacheService != null)
			{
				// Load the cache
				cacheService.selectCache("audio_cache.dat");
				cacheService.preload("Podcast13587_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						// The stored position is restored only when the service is not on this
						// exact track. Otherwise refreshSeekBar has already shown the service's
						// live position, and that must not be overwritten.
						if (audioService == null || (!playlist.isSameAs(audioService.getPlaylist()) || audioService.currentIndex != trackIndex))
								restoreDownloadProgress(item.uri);
					}
					updateDownloadMenu();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Called when something happens in the cache service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.LOADED".equals(action))
			{
				// Check if the loaded cache file is one of ours
				String filename = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FILENAME");
				// These names must match the ones passed to selectCache and preload.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13587_cache.dat")))

					// Update download menu
					updateDownloadMenu();
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))

					// Update download menu
					updateDownloadMenu();
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.jebreelquraan.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Hide download progress bar
					hideDownloadProgress();
					updateDownloadMenu();

					// Show download status
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					// Store the status, with the playback position if known
					if (fromUri != null && cacheService != null && playlist != null)
					{
						// A position of -1 means no service is connected, or it holds another track.
						// Then only the DOWNLOADED status is stored, and the earlier resume point is
						// kept.
						int pos = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
						if (pos != -1)
								cacheService.setProgressAndStatus(fromUri, pos, CacheItem.CacheStatus.DOWNLOADED);
						else
						cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.DELETED".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Show download status
					setStatusMessage(context.getString(R.string.status_deleted));

					// Add delayed action to reset the message
					if (handler != null)
							handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Fields are read when the runnable fires. If onStop has cleared
								// both services by then, only updateDownloadMenu runs, and it
								// hides the download items.
								if (audioService != null)
								{
									// Get playback state and update status field
									if (audioService.isPlaying())
											showCacheStatus(CacheItem.CacheStatus.PLAYING);
									else if (audioService.isPaused())
											showCacheStatus(CacheItem.CacheStatus.PAUSED);
									else if (cacheService != null)
											showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								}
								else if (cacheService != null)

									// Update status to the current status for the file
									showCacheStatus(cacheService.getStatus(getCurrentFileUri()));

								// Update download menu
								updateDownloadMenu();
							}
						}, 4500L);

					Toast.makeText(Podcast13587_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Show download status
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					// Update download menu
					updateDownloadMenu();
				}
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.ERROR".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Show download status
					String errorMessage = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)

						// Add error as the status message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
					// Show the generic error status
					showCacheStatus(CacheItem.CacheStatus.ERROR);

					// Update download menu
					updateDownloadMenu();
				}
			}
			else if ("com.ValraDex.jebreelquraan.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri()))
				{
					String statusString = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.STATUS");
					if (statusString != null)
					{
						// statusString must be the exact name of a CacheItem.CacheStatus constant.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
						showCacheStatus(status);

						// Update download menu
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * The blink timer toggles the visibility of the playback clock.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Current visibility state is used to detect state change
				if (blinkVisible)

					// Show the clock
					currentTimeView.setVisibility(View.VISIBLE);
				else
				// Hide the clock
				currentTimeView.setVisibility(View.INVISIBLE);

				// Update the blink state for the next round
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Called when something happens in the service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Handle playback state change
			if ("com.ValraDex.jebreelquraan.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.STATE");
				int playerTypeVal = intent.getIntExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 0);

				// Check the playlist and index
				AudioItem audioItem = intent.getParcelableExtra("com.ValraDex.jebreelquraan.extra.CURRENT_ITEM");
				// Any state change for another player type, playlist or track resets the clock and
				// shows the play button, because the service is no longer playing what this screen
				// shows.
				if (playerTypeVal != 2 || playlist == null || audioItem == null || playlist.getCurrentIndex() != trackIndex || !audioItem.isSameAs(playlist.getCurrentItem()))
				{
					// No playlist set or the item is not from current playlist or not the current item. Reset progress
					resetProgress();

					updatePlayPauseButtons(false);
					startBlink();
					return;
				}

				// stateString must be the exact name of an AudioService.PlaybackState constant;
				// valueOf accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

				// If playing, start the progress updated action
				if (state == AudioService.PlaybackState.Playing)
				{
					refreshSeekBar();
					startBlink();

					// A stored cache status, such as DOWNLOADED, wins over PLAYING. PLAYING is
					// shown only when the cache reports NONE.
					CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
					showCacheStatus(status);
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					stopBlink();
					showCacheStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();

					startBlink();

					CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
					showCacheStatus(status);
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					startBlink();

					// When preparing, show "buffering" status
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote())

							// Check if the item is not cached
							if (cacheService == null || !cacheService.isCached(item.uri))
								setStatusMessage(getString(R.string.buffering));
					}
				}

				// Update GOTO menu item if no longer playing current track
				if (state == AudioService.PlaybackState.Playing)
					updateGotoItem();
			}
			else if ("com.ValraDex.jebreelquraan.broadcast.POSITION_CHANGED".equals(action))
			{
				// Check current URI
				String fileUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FILE");
				if (isCurrentFile(fileUri))
				{
					// Update the playback position
					int seekPos = intent.getIntExtra("com.ValraDex.jebreelquraan.extra.SEEK_POSITION", 0);
					// getSeekBar() also fills the seekBar field, so the next line can use the
					// field directly.
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormat.formatMillis(seekPos));
					}

					// Every position update is stored, so the resume point survives the service
					// stopping or the screen closing.
					if (cacheService != null)
						cacheService.setProgress(fileUri, seekPos);
				}
			}
			else if ("com.ValraDex.jebreelquraan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now playing text is not shown here
			}
			else if ("com.ValraDex.jebreelquraan.broadcast.TRACK_CHANGED".equals(action))
			{
				// Update the title and update position
				int index = intent.getIntExtra("com.ValraDex.jebreelquraan.extra.TRACK_INDEX", -1);
				if (index != trackIndex) // Only update the track when it is different
				{
					loadTrack(index);
				}
			}
			else if ("com.ValraDex.jebreelquraan.broadcast.ERROR".equals(action))
			{
				if (audioService != null)
					// Show error message
					showCacheStatus(CacheItem.CacheStatus.ERROR);

			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		// Called when something happens in the file downloader
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Check if this is for the current file using the intent extra FROM_URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Get progress
					long progressBytes = intent.getLongExtra("com.ValraDex.jebreelquraan.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.ValraDex.jebreelquraan.extra.TOTAL_BYTES", 0L);

					// Show progress bar and set progress
					if (totalBytes > 0)
					{
						// Set title with progress
						setStatusMessage(TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Convert the sizes to progress bar values
						int progressValue = TimeFormat.toProgressValue(progressBytes);
						int maxValue = TimeFormat.toProgressValue(totalBytes);

						// Set the progress indicator
						if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxValue);
							downloadProgress.setProgress(progressValue);

							// Hide progress bar when we get to the end
							downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// Set title with the downloaded size
						setStatusMessage(TimeFormat.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateDownloadMenu();
				}
			}
			else if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Show cancelled status
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);

					// Hide progress bar
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
			else if ("com.ValraDex.jebreelquraan.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Check current URI
				String fromUri = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// Show download status
					String errorMessage = intent.getStringExtra("com.ValraDex.jebreelquraan.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)

						// Add error as the status message
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
					// Show the generic error status
					showCacheStatus(CacheItem.CacheStatus.ERROR);

					// Hide progress bar
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service is playing. After a pause it runs
			// once more and then stops. It touches the seek bar only when the service is on this
			// playlist and track.
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean playlistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean trackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;
					if (trackPlaying)
					{
						int progress = audioService.getPosition();
						// A position of 0 or less, for example before preparation, is shown as
						// "0:00".
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormat.formatMillis(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					// Check player status again in a second
					if (audioService.isPlaying())
							seekBar.postDelayed(progressUpdater, 1000);
				}

			}
		}
	};

	/**
	 * Adds the specified menu item to the context menu, if it does not exist already.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId)
	{
		if (menu.findItem(itemId) == null)
		menu.add(Menu.NONE, itemId, Menu.NONE, resId);
	}
	
	/**
	 * Returns a reference to the playback seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Applies the specified color to all texts and icons in the toolbar.
	 * @params color The color to use, or -1 for detect color from theme.
	 */
	private void applyToolbarColor(int color)
	{
		// Detect the color if requested
		if (color != -1)
			tintColor = color;
		else
		{
			int theme = ThemeUtils.getAttributeResource(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				// Set the tint color based on the detected theme color
				int themeColor = ThemeUtils.getThemeColor(this, theme);
				tintColor = ThemeUtils.getContrastColor(themeColor);
			}
		}

		// Set the tint color to all relevant objects
		ImageView itemView = (ImageView)findViewById(R.id.play);
		if (itemView != null)
				itemView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		itemView = (ImageView)findViewById(R.id.pause);
		if (itemView != null)
				itemView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		// Set text color to controls
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	private void startAudioService(Intent intent)
	{
		// Starting the service before binding keeps it running after onStop unbinds. A new binding
		// is requested only when not already connected.
		startService(intent);

		if (!audioConnected)
		{
			// Bind to service instead
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		// Already connected, refresh the timers
		refreshSeekBar();
	}

	/**
	 * Prefers the status stored in the cache. For example, DOWNLOADED is returned instead of
	 * PLAYING, and tentativeResult is used only for NONE or when no cache service is bound.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus tentativeResult)
	{
		CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
		if (status != CacheItem.CacheStatus.NONE)
				return status;
		else
		return tentativeResult;
	}
	
	/**
	 * Changes or detects the colors to use for toolbar labels and controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// If the RGB color was found, override the default color
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			// Set playback header color
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(foregroundColor);
	}
	
	/**
	 * Shows the specified string as the cache status message.
	 */
	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusView == null)
				statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null)
		{
			// STOPPED and READY blank the status line instead of showing a label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)

				// Treat these status as resets
				statusView.setText("");
			else
			// Show the message
			statusView.setText(status.getLabel(this));
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Fix references to the player views
		if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
				buttonsView = findViewById(R.id.buttons);

		// Hide/show the play button depending on the playing state
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener: playClickListener);
		if (playButton != null)
				playButton.setVisibility(playing ? View.GONE: View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE: View.GONE);
	}

	private void updateCacheStatus(String fromUri)
	{
		if (cacheService != null)

			// Show current status
			showCacheStatus(cacheService.getStatus(fromUri));
	}

	/**
	 * Returns if the episode can be added to the download queue. Episodes in download queue and already cached
	 * episodes cannot be enqueued.
	 */
	private boolean isDownloadable(String fromUri)
	{
		if (cacheService == null)
				return false;
		CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
		return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
				status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
	}

	private void restoreDownloadProgress(String fromUri)
	{
		if (cacheService != null)
		{
			int pos = cacheService.getProgress(fromUri);
			if (getSeekBar() != null && pos > 0)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormat.formatMillis(pos));
			}
		}
	}

	/**
	 * Hides the download progress bar.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
				downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Returns "" when there is no current item. Callers check their URI is non-empty before
	 * comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
					return item.uri;
		}
		return "";
	}

	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}

	private CacheItem.CacheStatus getCacheStatus(String fileName)
	{
		return cacheService != null ? cacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Returns TRUE if this is the current track of the playlist, or FALSE if not.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Begins playback of the selected item using the specified player type.
	 */
	private void playCurrent(PlayMode playerType)
	{
		if (playlist != null && playlist.hasItem(trackIndex))
		{
			// Hand the playlist over to the audio service
			if (audioService != null)
			{
				// Set playlist and player type
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			// Get the selected item
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (item.isLocalFile() || item.isEmbedded())
				{
					// Play the item directly
					Intent playIntent = new Intent("com.ValraDex.jebreelquraan.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.ValraDex.jebreelquraan.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 2);
					// The seek bar position is both the start point and the stored progress, so a
					// position dragged while stopped becomes the resume point.
					int pos = getSeekPosition();
					playIntent.putExtra("com.ValraDex.jebreelquraan.extra.SEEK_TO", pos);
					if (cacheService != null)
						cacheService.setProgress(item.uri, pos); // Store the seek position
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
				else if (!item.isUnplayable() && item.isRemote())
				{
					if (cacheService != null)
					{
						// Check if item is cached, and if so, play from cache
						if (cacheService.isCached(item.uri))
						{
							Intent playIntent = new Intent("com.ValraDex.jebreelquraan.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.ValraDex.jebreelquraan.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 2);
							int pos = getSeekPosition();
							playIntent.putExtra("com.ValraDex.jebreelquraan.extra.SEEK_TO", pos);
							cacheService.setProgress(item.uri, pos); // Store the seek position
							// Shows STREAMING if the service is still streaming this same file,
							// even though a cached copy now exists.
							CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
									CacheItem.CacheStatus.STREAMING: CacheItem.CacheStatus.PLAYING;
							showCacheStatus(status);
							startAudioService(playIntent);
						}
						else
						{
							if (playerType == PlayMode.STREAM)
							{
								// Play using the streaming service
								Intent playIntent = new Intent("com.ValraDex.jebreelquraan.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.ValraDex.jebreelquraan.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 2);
								int pos = getSeekPosition();
								playIntent.putExtra("com.ValraDex.jebreelquraan.extra.SEEK_TO", pos);
								cacheService.setProgress(item.uri, pos); // Store the seek position
								CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached() ?
										CacheItem.CacheStatus.PLAYING: CacheItem.CacheStatus.STREAMING;
								showCacheStatus(status);
								startAudioService(playIntent);
							}
							else
							{
								// Download this file and then play
								if (isDownloadable(item.uri))
								{
									String uri = item.uri;
									if (uri != null && uri.length() > 0)
									{
										if (CacheSettings.isExternalStorageAvailable())
										{
											// Set the previous playback position
											cacheService.setProgress(item.uri, getSeekPosition());

											// Start downloading
											if (!cacheService.startDownload(uri, false, true, Podcast13587.getPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next())))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
										{
											// Unable to access external storage
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else
					// The cache was not initialized
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private int getSeekPosition()
	{
		// Without a seek bar, playback starts from 0.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Returns if the audio service is using this playlist.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Pauses current player.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
			boolean trackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;
			// Clicks are ignored unless the service is on this playlist and on the shown track.
			if (playlistPlaying && trackPlaying)
			{
				// The PAUSED status is stored in the cache before the PAUSE intent is sent.
				if (cacheService != null)
					cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				Intent intent = new Intent("com.ValraDex.jebreelquraan.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean currentVisible = gotoCurrentItem.isVisible();
			// Goto is offered only while the service plays this playlist but a different track
			// from the one shown.
			boolean newVisible = audioService != null && trackIndex != -1 &&
					isPlaylistPlaying() && !isCurrentTrack();
			if (currentVisible != newVisible)
			{
				gotoCurrentItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * The menu is invalidated only when a visibility actually changes. With no cache service or
	 * playlist, all three items are hidden.
	 */
	private void updateDownloadMenu()
	{
		// Check if we can do download/cancel
		boolean updateMenu = false;
		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentFileUri();

			// Show options if the track is available via streaming
			AudioItem item = playlist.getItem(trackIndex);
			// Download items apply only to remote tracks not yet cached.
			boolean hasStream = item != null && item.isRemote() && !cacheService.isCached(fromUri);
			if (downloadItem != null)
			{
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = hasStream && isDownloadable(fromUri);
				if (currentVisible != newVisible)
				{
					updateMenu = true;
					downloadItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = hasStream && isDownloading(fromUri);
				if (currentVisible != newVisible)
				{
					updateMenu = true;
					cancelDownloadItem.setVisible(newVisible);
				}
			}
			if (deleteItem != null)
			{
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri());
				if (currentVisible != newVisible)
				{
					updateMenu = true;
					deleteItem.setVisible(newVisible);
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}

		// Fix menu
		if (updateMenu)
				supportInvalidateOptionsMenu();
	}
	
	/**
	 * Returns TRUE if the audio service is on this playlist and on the selected track.
	 */
	private boolean isCurrentPlaying()
	{
		// Requires both the same playlist and the shown track, not just the playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Returns TRUE if this file is being downloaded.
	 */
	private boolean isDownloading(String fileName)
	{
		if (cacheService == null)
				return false;
		CacheItem.CacheStatus status = cacheService.getStatus(fileName);
		return status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Returns TRUE if the item is being downloaded or it is in queue.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		if (cacheService == null)
				return false;
		CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
		// Unlike isDownloading, this also counts QUEUED.
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Does nothing unless the playlist has an item at index, so an unknown index keeps the current
	 * track and UI. Order matters: status, progress bar, stored position, total time, then menus
	 * and the play state.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			// Get current track
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Set before any view update, because getCurrentFileUri, updateDownloadMenu and
				// syncPlaybackState all read trackIndex.
				trackIndex = index;

				// Add title
				String title = item.title;

				// Add description or default description if none is provided
				String descrip = item.description;

				// Format the date as "2 hours ago", "2 days ago", etc
				String date = "";
				if (item.date != null && item.date.length() > 0)
				{
					// An unparseable date is shown as the raw string. A parsed one becomes
					// relative text with minute granularity.
					Date itemDate = DateParser.parse(item.date);
					Date now = new Date();
					if (itemDate != null)
							date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
					// If this fails, use the date string as is
					date = item.date;
				}

				// Show the title
				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(title);
	
				// Show track index X of Y
				String trackText;
				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// The shown index is 1-based. For example, trackIndex 0 in a 12-item playlist
					// is passed as 1 and 12.
					trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackTextView != null)
					trackTextView.setVisibility(View.GONE);
	
				// Show the recording date
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateTextView != null)
					dateTextView.setVisibility(View.GONE);
	
				// Show the description
				TextView descripTextView = (TextView)findViewById(R.id.description_text);
				if (descripTextView != null)
					descripTextView.setText(descrip == null ? getString(R.string.no_description) : descrip);
	
				// The artist is not shown
				String artist = "";

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
					if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
				}

				// Get current caching status
				updateCacheStatus(item.uri);

				// Hide a download that ended when not connected
				CacheItem.CacheStatus status = getCacheStatus(item.uri);
				// Hides a progress bar left from a download that finished or failed while the
				// receivers were unregistered.
				if (status != CacheItem.CacheStatus.DOWNLOADING)
						hideDownloadProgress();

				// Restore the stored position
				restoreDownloadProgress(item.uri);
	
				// item.duration is in seconds and the seek bar in milliseconds, so a duration of
				// 125 gives a maximum of 125000. refreshSeekBar replaces this with the service's
				// getDuration() once the service has this track prepared.
				if (item.duration > 0)
				{
					// Set the total time
					setTotalTime(TimeFormat.formatSeconds(item.duration));

					// Set seek bar maximum
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Update menu entry
				updateGotoItem();

				// Update download menu items
				updateDownloadMenu();

				// Update the play/pause buttons depending on the playlist status
				syncPlaybackState();

				// Update analytics
				getActivityTitleForAnalytics();
			}
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusView == null)
				statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null)
				statusView.setText(message);
	}

	/**
	 * Sets the text for the current running clock.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
				currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
				currentTimeView.setText(timeText);
	}

	/**
	 * Sets the text for the total clock.
	 */
	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
				totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
				totalTimeView.setText(timeText);
	}

	/**
	 * Sets the player controls to the same state as the audio service and player.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			// Update the Play/Pause buttons
			updatePlayPauseButtons(audioService.isPlaying());

			// Get playback state
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				// If playing at this moment, update the seek bar
				refreshSeekBar();

				startBlink();

				CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				showCacheStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				// Reset the seek bar
				resetProgress();
				startBlink();
				CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
				showCacheStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();

				// When preparing, show "buffering" status
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote())

						// Check if the item is not cached
						if (cacheService == null || !cacheService.isCached(item.uri))
							setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Starts blinking the clock.
	 */
	private void startBlink()
	{
		// Has no effect until currentTimeView has been looked up by setCurrentTime. The clock is
		// forced visible when blinking starts.
		if (blinker != null && currentTimeView != null)
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops blinking the clock.
	 */
	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * Resets the progress to zero by resetting the seek bar and the clock text.
	 */
	private void resetProgress()
	{
		if (getSeekBar() != null)
				seekBar.setProgress(0);

		// Reset the clock time
		setCurrentTime(String.format("%d:%02d", 0, 0));
	}

	/* Fixes the progress using information from the current track. */
	private void refreshSeekBar()
	{
		// Optional player controls (Audio player)
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
        {
	        boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        	boolean trackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;

	        if (audioService.isPrepared() && trackPlaying)
        	{
	        	// Set the seek bar maximum
				int max = audioService.getDuration();
        		seekBar.setMax(max);

        		// Get current position
				int progress = audioService.getPosition();
        		if (progress > 0)
        		{
	            	seekBar.setProgress(progress);
	            	setCurrentTime(TimeFormat.formatMillis(progress));
        		}
        		else
        		{
	            	seekBar.setProgress(0);
	            	setCurrentTime("0:00");
        		}
        		
        		// Update total time
        		max = audioService.getDuration();
        		// A duration of 0 or less is shown as "0:00".
        		String maxText = max > 0 ? TimeFormat.formatMillis(max) : "0:00";
        		setTotalTime(maxText);

				// Only run the progress updates when playing
				if (audioService.isPlaying())
				{
					// Start the automatic progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
	        else
	        {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null)
				{
					// Use the position stored in the cache
					int pos = cacheService.getProgress(item.uri);
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormat.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				seekBar.setProgress(0);
			}

			// Always enable changes to the seek bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act here. The setProgress calls from progressUpdater and the
					// receivers arrive with fromUser false, so they never seek the player in a
					// loop.
					if (fromUser && audioService != null)
					{
						// Only seek if the audio player is playing this audio
						boolean playlistPlaying = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    					boolean trackPlaying = playlistPlaying && audioService.currentIndex == trackIndex;
						// When the service is not on this track, only the clock and the stored
						// progress change. The next playCurrent then starts from the dragged
						// position.
						if (playlistPlaying && trackPlaying)

							// Seek the audio player
							audioService.seekTo(progress);

						// Update the clock
						setCurrentTime(TimeFormat.formatMillis(progress));

						// Update the cache
						if (cacheService != null)
							cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0)
				{}

				@Override
				public void onStopTrackingTouch(SeekBar arg0)
				{}
			});
        	
        	// The pause button shows only when the service is playing this very track, not just
        	// this playlist.
        	updatePlayPauseButtons(audioService.isPlaying() && trackPlaying);
        }
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	//
	// Activity life-cycle
	//
	
	@Override
	public void onStart()
	{
		// The playlist comes from Podcast13587_PlaylistManager when none is set. A trackIndex kept
		// from before a stop is reused; otherwise the TRACK_INDEX extra is used.
		super.onStart();

		// If the playlist is not set, get it from the playlist manager
		if (playlist == null)
			playlist = Podcast13587_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			int index = trackIndex;
			if (index != -1)
				loadTrack(index);
			else
			{
				// Get settings from the intent
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		// Load player type mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the audio service
		if (!audioConnected && !audioBindPending)
		{
			audioBindPending = true;
			Intent serviceIntent = new Intent("com.ValraDex.jebreelquraan.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 2);
			
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect the cache service
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service outlives the unbind in onStop.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// The cache service is already bound, load the cache right away
			cacheService.selectCache("audio_cache.dat");
			cacheService.preload("Podcast13587_cache.dat");
		}

		// Set up the broadcast receivers
		if (audioReceiver == null)
		{
			// Set up the receiver
			IntentFilter audioIntentFilter = new IntentFilter("com.ValraDex.jebreelquraan.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.ValraDex.jebreelquraan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.ValraDex.jebreelquraan.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ValraDex.jebreelquraan.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ValraDex.jebreelquraan.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)

				// Register the local broadcast receiver
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
		}

		// Register the local file downloader broadcast receiver
		if (downloaderReceiver == null)
		{
			// Register for file downloads with status
			IntentFilter downloadIntentFilter = new IntentFilter("com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADED");
			downloadIntentFilter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.PROGRESS");
			downloadIntentFilter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.CANCELLED");
			downloadIntentFilter.addAction("com.ValraDex.jebreelquraan.FileDownloader.broadcast.ERROR");
			downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)

				// Register the local broadcast receiver
				broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
		}

		// Register the local audio cache broadcast receiver
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ValraDex.jebreelquraan.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)

				// Register the local broadcast receiver
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Attach controls that were just inflated
		refreshSeekBar();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		// Save the cache
		AudioCacheService.saveCache(this, cacheService);

		if (audioConnected || audioBindPending)
		{
			// Disconnect the service
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		if (cacheBound || cacheBindPending)
		{
			// Disconnect the cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared with the bindings. Both views are looked up again on demand after a restart.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back as "Track" in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// Handle intent
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Replacing the intent lets later getIntent() calls see the new extras. The playlist
			// changes only if the manager has one, and a missing TRACK_INDEX keeps the current
			// track.
			setIntent(intent);
			Playlist current = Podcast13587_PlaylistManager.getCurrentPlaylist();
			if (current != null)
				playlist = current;

			// Apply track index and reload the interface
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
		}
	}
	
	//
	// Menus
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get references to menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Remove share when not enabled
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
				// Set share button visible
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Show the goto item only if the service plays another track of this playlist
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Goto is shown when the service has this playlist and its current index is set
				// and differs from the shown track.
				boolean otherTrackPlaying = playlistPlaying && currentIndex != -1 && currentIndex != trackIndex;
				gotoCurrentItem.setVisible(otherTrackPlaying);
			}
			else
			gotoCurrentItem.setVisible(false);
		}

		// Download, cancel and delete are offered only when downloadsEnabled is set and the cache
		// service is bound.
		if (downloadsEnabled && cacheService != null && playlist != null)
		{
			// Show options if the track is available via streaming
			String fromUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasStream = item != null && item.isRemote() && !cacheService.isCached(fromUri);

			// Show download/cancel download option only if track has streaming and not cached
			if (downloadItem != null)
					downloadItem.setVisible(hasStream && isDownloadable(fromUri));
			if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(hasStream && isQueuedOrDownloading(fromUri));
			if (deleteItem != null)
					deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFileUri()));
		}
		else
		{
			if (downloadItem != null)
					downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
					cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
					deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.stop:
				// Stops whenever the service is on this playlist, whichever track is playing.
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.ValraDex.jebreelquraan.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying())
				{
					// isPlaylistPlaying() ensured audioService is set. The stored progress reset
					// is for the playlist's current item, and the seek bar resets only if that is
					// the shown track.
					audioService.seekTo(0);

					// Reset the stored position
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentPlaying())
	        		{
	        			seekBar.setProgress(0);
	            		setCurrentTime(String.format("%d:%02d", 0, 0));
	        		}
				}
				return true;

			case R.id.goto_current_track:
			{
				int message;
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					// An index of -1 means the playlist has no current track, so a toast is shown
					// instead.
					if (index != -1)
					{
						loadTrack(index);
						return true;
					}
					else
					message = R.string.no_current_track;
				}
				else
				{
					// No playlist found
					message = R.string.error_no_playlist;
				}

				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}

			return true;

			case R.id.download:
				if (cacheService != null)

					// Now enqueue for download
					cacheService.downloadFile(getCurrentFileUri(), false);
				else
				{
					// Initialize the service
					intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ValraDex.jebreelquraan.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				// Cancel the download, if running
				if (cacheService != null)
						cacheService.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.delete:
				if (cacheService != null)

					// Enqueue file for deletion
					cacheService.deleteCache(getCurrentFileUri());
				else
				{
					// Initialize the service
					intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.preferences:
				// Invoke the settings activity
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			case R.id.share:
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null)
					{
						String trackTitle = shareItem.title;
						String artist = shareItem.artist != null && shareItem.artist.length() > 0 ?
								shareItem.artist: null;
						String album = shareItem.album != null && shareItem.album.length() > 0 ?
								shareItem.album: null;
						String dateString = shareItem.date != null && shareItem.date.length() > 0 ?
								shareItem.date: null;
						// Builds "title (artist, album, date) uri", skipping empty parts. For
						// example, title "Ep 1" with artist "A" and album "B" gives "Ep 1 (A, B) "
						// followed by the URI. An unparseable date is left out.
						if (artist != null || album != null || dateString != null)
						{
							String suffix = "";
							if (artist != null)
							{
								suffix += artist;
								if (album != null)
										suffix += ", " + album;
								if (dateString != null)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)

										// Format the date in a readable format
										suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (album != null)
							{
								suffix += album;
								if (dateString != null)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)

										// Format the date in a readable format
										suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (dateString != null)
							{
								// Format the date in a readable format
								Date date = DateParser.parse(dateString);
								if (date != null)
									suffix += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle += " (" + suffix + ")";
						}
						trackTitle += " ";
						trackTitle += shareItem.uri;
	
						shareText = trackTitle;
					}

					// Show track info
					title = shareText;
				}
	
				// With a playlist but no item at trackIndex, the shared title is empty. Without a
				// playlist, the activity title is used.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;

			default:
				// Not this menu item, send to parent
				return (super.onOptionsItemSelected(item));
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// These ids must match the ones added in onCreateContextMenu.
			case 15: // Play
				playCurrent(playerType);
				getActivityTitleForAnalytics();
				return true;

			case 14: // Stream only
				playCurrent(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case 12: // Cache file
				// Cache the current file
				if (cacheService != null)

					// Enqueue the file
					cacheService.downloadFile(getCurrentFileUri(), false);
				else
				{
					// Initialize the service
					Intent intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ValraDex.jebreelquraan.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case 11: // Play and cache file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Get the autoplay PendingIntent
						PendingIntent playPendingIntent = Podcast13587.getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());

						// Enqueue for download and playback
						if (cacheService != null)
							cacheService.startDownload(getCurrentFileUri(), false, true, playPendingIntent);
						else
						{
							// Initialize the service
							Intent intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.ValraDex.jebreelquraan.extra.AUTOPLAY", true);
							intent.putExtra("com.ValraDex.jebreelquraan.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 13: // Cancel
				if (cacheService != null)

					// Cancel download
					cacheService.cancelDownload(getCurrentFileUri());
				return true;

			case 16: // Pause
				// Pause the stream
				if (isCurrentPlaying())
						pausePlayback();
				return true;

			case 17: // Stop
				if (isPlaylistPlaying())
				{
					// Stop the stream
					Intent intent = new Intent("com.ValraDex.jebreelquraan.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18: // Rewind
				if (isPlaylistPlaying())
				{
					// isPlaylistPlaying() ensured audioService is set here.
					audioService.seekTo(0);

					// Reset the stored position
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
					}

					// Only update GUI if the audioService is playing from this activity
					if (getSeekBar() != null && isCurrentPlaying())
	        		{
	        			seekBar.setProgress(0);
	            		setCurrentTime(String.format("%d:%02d", 0, 0));
	        		}
				}
				return true;

			case 19: // Delete
				// Delete file from the cache
				if (cacheService != null)

					// Enqueue file for deletion
					cacheService.deleteCache(getCurrentFileUri());
				else
				{
					// Initialize the service
					Intent intent = new Intent("com.ValraDex.jebreelquraan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ValraDex.jebreelquraan.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			default:
				// Not this menu item, send to parent
				return (super.onContextItemSelected(item));
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		
		// Set title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Get the current audio item
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Uncached remote items get the download, cancel and stream entries. Other items get
			// play, pause and stop.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUri()))
			{
				// Streamable item that is not cached
				if (downloadsEnabled && isDownloadable(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheItem.CacheStatus cacheStatus = getCacheStatus(getCurrentFileUri());
				// Streaming is offered only when the file is not already streaming, playing,
				// paused, downloading or downloaded.
				if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
						cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING &&
						cacheStatus != CacheItem.CacheStatus.PAUSED)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService == null)
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentPlaying() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Rewind appears only once the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (cacheService.isCached(getCurrentFileUri()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	//
	// MVC life cycle
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// broadcastManager must be set here, before onStart registers the receivers with it.
		super.onCreate(savedInstanceState);

		// Create broadcast receiver/sender
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast13587_activity_title);

		// Inflate the episode player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated controls keep the id from episode_controls rather than taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
					stub.setVisibility(View.GONE); // Not visible
		}

		// Get play/pause button click event
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Get the controls view
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Find the index of this activity in the list of activity classes
		if (activityIndex == -1)
		{
			// Entries in the array are class names relative to the package. An entry matches when
			// package name plus "." plus the entry equals the full name. If none matches,
			// activityIndex stays -1.
			int[] classArrays = {R.array.activity_000_classes};
			int foundIndex = -1;
			search:
			for (int arrayId : classArrays)
			{
				String[] classNames = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				for (int classIndex = 0; classIndex < classNames.length; classIndex++)
				{
					if ("com.ValraDex.jebreelquraan.Podcast13587".equals(prefix + classNames[classIndex]))
					{
						foundIndex = classIndex;
						break search;
					}
				}
			}
			activityIndex = foundIndex;
		}

		// Check if the track being passed as an extra set on launch
        if (savedInstanceState != null)
        {
			// onSaveInstanceState always writes "Track", so a restored bundle carries the shown
			// index, or -1 if none was loaded.
			trackIndex = savedInstanceState.getInt("Track");

			// Load and display the selected track
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
        }

		// Initialize the track using the playlist being played, if any
		if (playlist != null && trackIndex == -1)
		{
			Intent srcIntent = getIntent();
			if (srcIntent != null)
			{
				// Get settings from the intent
				int index = srcIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast13587_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Load the content ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Change the device volume type from Ring to Music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Detect the toolbar colors from the theme
		applyToolbarColor(-1);
	}
}
