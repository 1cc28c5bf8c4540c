/*
 * Checks that Podcast13587_PlaylistManager builds playlists from the resource arrays, saves them,
 * loads them back, and ends each failure in its own PlaylistStatus. Each step starts a service
 * intent, drains the host, and compares the status read from the app. The first test replaces the
 * host part-way to act as a new process, so the second load must come from the saved file.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String FILE = "playlist.dat";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reassigned in the first test; a new ServiceHost stands for a fresh process.
	 */
	private ServiceHost host = new ServiceHost();

	/** Expanding the bundled arrays, saving and loading back in a new process gives the same episodes in order; a stopped player holding the playlist takes the expanded one. */
	@Test
	public void expandSaveAndLoadKeepTheEpisodes() {

		Podcast13587_PlaylistManager.setCurrentPlaylist(source());
		AudioService audio = host.service(AudioService.class);
		// The stopped audio service is given a playlist with the same id. After the expand, it
		// must hold the expanded URIs.
		audio.setPlaylist(source());
		run(Podcast13587_PlaylistManager.newExpandIntent(app, FILE, R.array.Podcast13587_files, R.array.Podcast13587_titles,
				R.array.Podcast13587_descriptions, R.array.Podcast13587_track_types, true), PlaylistStatus.SAVED);
		Playlist expanded = Podcast13587_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		// The first bundled episode's duration is 1805.
		assertEquals(1805, expanded.getItem(0).duration);
		assertEquals(texts(expanded, false), texts(audio.getPlaylist(), false));

		host = new ServiceHost();
		run(Podcast13587_PlaylistManager.newLoadIntent(app, FILE), PlaylistStatus.FRESH);
		Playlist loaded = Podcast13587_PlaylistManager.getCurrentPlaylist();
		assertEquals(texts(expanded, true), texts(loaded, true));
		assertEquals(texts(expanded, false), texts(loaded, false));
		assertEquals(expanded.getItem(2).date, loaded.getItem(2).date);

	}

	/** Each failing step ends in its own status: stale, missing or unreadable file, nothing to expand or save. */
	@Test
	public void failuresEndInTheirStatus() throws Exception {

		run(Podcast13587_PlaylistManager.newLoadIntent(app, FILE), PlaylistStatus.NOT_FOUND);
		// An empty file name cannot be loaded and ends in ERROR_LOADING, not NOT_FOUND.
		run(Podcast13587_PlaylistManager.newLoadIntent(app, ""), PlaylistStatus.ERROR_LOADING);
		run(Podcast13587_PlaylistManager.newExpandIntent(app, FILE, R.array.Podcast13587_files, R.array.Podcast13587_titles,
				R.array.Podcast13587_descriptions, R.array.Podcast13587_track_types, true), PlaylistStatus.ERROR_EXPANDING);
		// A bare SAVE action with no extras ends in ERROR_SAVING.
		run(new Intent(Podcast13587_PlaylistManager.getPrefix() + "action.SAVE", null, app, Podcast13587_PlaylistManager.class), PlaylistStatus.ERROR_SAVING);

		Playlist old = source();
		// Dated two days back (2 × 24 × 60 × 60 × 1000 = 172800000 ms).
		old.createdOn = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
		new Playlist.PlaylistLoader(old).save(app, FILE);
		Intent load = Podcast13587_PlaylistManager.newLoadIntent(app, FILE);
		// Without the max-age extra, the two-day-old file is still judged stale. A stale file
		// leaves the current playlist null.
		load.removeExtra("com.ValraDex.jebreelquraan.PlaylistManager.extra.MAX_AGE_MILLISECS");
		run(load, PlaylistStatus.STALE);
		assertNull(Podcast13587_PlaylistManager.getCurrentPlaylist());

		// Overwrites the saved playlist with text that is not a playlist, which must end in
		// ERROR_LOADING.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		run(Podcast13587_PlaylistManager.newLoadIntent(app, FILE), PlaylistStatus.ERROR_LOADING);

	}

	private void run(Intent intent, PlaylistStatus expected) {

		app.startService(intent);
		host.drain();
		assertEquals(expected, Podcast13587_PlaylistManager.readStatus(app));

	}

	private Playlist source() {

		// An empty playlist whose id is set to Podcast13587.
		Playlist playlist = new Playlist(new Playlist.PlaylistLoader(), app);
		playlist.id = "Podcast13587";
		return (playlist);

	}

	/**
	 * Lists either the titles or the URIs in playlist order, so two playlists can be compared as
	 * lists.
	 */
	private static List<String> texts(Playlist playlist, boolean titles) {

		List<String> texts = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++)
			texts.add(titles ? playlist.getItem(i).title : playlist.getItem(i).uri);
		return (texts);

	}

}
