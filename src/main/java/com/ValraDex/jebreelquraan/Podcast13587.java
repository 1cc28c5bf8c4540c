/*
 * Shows one podcast's episode titles in a list and opens the episode screen for a tapped row. On
 * start it shows the playlist the manager already holds, or asks the manager service to load the
 * saved file. A receiver registered only between onStart and onStop handles the answer. A
 * not-loaded answer makes it expand the bundled resource arrays, and a loaded or expanded answer
 * shows the manager's current playlist.
 */
package com.ValraDex.jebreelquraan;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

/**
 * The podcast's episode list, the app's first screen. The playlist is loaded from its saved file,
 * or expanded from the bundled resource arrays (and saved) when there is none.
 */
public class Podcast13587 extends AndromoActivity {

	/**
	 * The same name is given to both the load and the expand-and-save requests, so a saved
	 * expansion is what later loads read.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast13587_playlist.dat";
	private static final String PLAYLIST_ID = "Podcast13587";

	private DetachingRecyclerView episodeList;
	/**
	 * Non-null only between onStart and onStop, so that onStart registers at most one receiver.
	 */
	private PlaylistReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A PendingIntent that plays the track at trackIndex of the playlist through AudioService, as
	 * sent once a download ends.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {

		Intent intent = new Intent("com.ValraDex.jebreelquraan.audio.action.PLAY", null, context.getApplicationContext(), AudioService.class);
		intent.putExtra("com.ValraDex.jebreelquraan.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ValraDex.jebreelquraan.extra.PLAYER_TYPE", 2);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// requestCode, so different tracks need different request codes.
		return (PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.podcast_list_main);

	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return ("Podcast");

	}

	private void showPlaylist(Playlist playlist) {

		// Null comes when the manager holds no playlist yet, and the list then keeps what it
		// already shows.
		if (playlist == null)
			return;

		// Titles are copied in playlist order, so a row's position equals its track index.
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = playlist.getItem(i).title;
		this.episodeList.swapAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles), false);

	}

	/**
	 * Hands the bundled playlist's header to the playlist manager and has it expanded from the
	 * resource arrays and saved.
	 */
	private void expandBundledPlaylist() {

		// The empty loader gives an empty playlist created now. Only the header is filled here,
		// and the items come from the expansion.
		Playlist source = new Playlist(new Playlist.PlaylistLoader(), this);
		source.id = PLAYLIST_ID;
		source.name = PLAYLIST_ID;
		source.title = getString(R.string.Podcast13587_title);
		source.author = getString(R.string.Podcast13587_author);
		source.description = getString(R.string.Podcast13587_description);
		source.link = getString(R.string.Podcast13587_link);
		Podcast13587_PlaylistManager.setCurrentPlaylist(source);

		// The four arrays are parallel, with one entry per episode at the same index in each.
		startService(Podcast13587_PlaylistManager.newExpandIntent(this, PLAYLIST_FILENAME, R.array.Podcast13587_files, R.array.Podcast13587_titles,
				R.array.Podcast13587_descriptions, R.array.Podcast13587_track_types, true));

	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13587_activity_title);

		this.episodeList = (DetachingRecyclerView) findViewById(R.id.episode_list);
		this.episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Podcast13587.this, Podcast13587_Episode.class);
				// The click position is passed as the track index, which holds because
				// showPlaylist lists titles in playlist order.
				intent.putExtra("TRACK_INDEX", position);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onStart() {

		super.onStart();

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistReceiver();
			this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
		}

		Playlist playlist = Podcast13587_PlaylistManager.getCurrentPlaylist();
		// A playlist already in memory with items is shown at once. Otherwise the service loads
		// the file, and the receiver shows the result when it is broadcast.
		if (playlist != null && playlist.size() > 0)
			showPlaylist(playlist);
		else
			startService(Podcast13587_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));

	}

	@Override
	protected void onStop() {

		super.onStop();

		// Broadcasts sent while stopped are missed, and the next onStart makes up for them by
		// checking the manager's current playlist again.
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

	}

	private class PlaylistReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a not-loaded answer falls back to expanding the bundled arrays. Loaded and
			// expanded both just show the current playlist.
			if ((Podcast13587_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandBundledPlaylist();
			else
				showPlaylist(Podcast13587_PlaylistManager.getCurrentPlaylist());

		}

	}

}
