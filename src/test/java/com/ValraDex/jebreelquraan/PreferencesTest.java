/*
 * Walks a settings change through to its effect: a one-episode playlist is set, the episode screen
 * opens the preferences screen from its menu, a play mode is chosen in the list dialog, the user
 * navigates back, and Play is pressed. A ServiceHost is built first so the static state starts
 * empty and the bound services exist, and host.drain() follows each step so started services and
 * main-looper tasks have run before anything is asserted.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static final String URI = "http://example.com/episode1.mp3";

	/** Choosing "Download and play" on the preferences screen makes Play on the episode screen download (or say why it cannot). */
	@Test
	public void defaultPlayModeDownloadsOnPlay() {

		ServiceHost host = new ServiceHost();
		// Each array holds one entry, so the playlist has exactly one episode, at index 0, which
		// is the TRACK_INDEX the episode screen is opened with.
		Podcast13587_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Podcast")
				.expand(new String[] {URI}, new String[] {"Episode 1"}, new String[] {""}, new String[] {"REMOTE|Mon, 02 Nov 2026 08:00:00 GMT|60"}).build());
		ActivityController<Podcast13587_Episode> episode = Robolectric.buildActivity(Podcast13587_Episode.class,
				new Intent(RuntimeEnvironment.getApplication(), Podcast13587_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
		host.drain();

		shadowOf(episode.get()).clickMenuItem(R.id.preferences);
		Intent open = shadowOf(episode.get()).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), open.getComponent().getClassName());
		// The lifecycle is stepped by hand in the order the system uses when one screen covers
		// another: pause the old one, set up the new one, then stop the old one.
		episode.pause();
		ActivityController<PodcastPreferences> prefs = Robolectric.buildActivity(PodcastPreferences.class, open).setup();
		episode.stop();
		host.drain();
		assertEquals("Preferences", prefs.get().toolbar.getTitle().toString());
		assertNotNull(prefs.get().toolbar.getNavigationIcon());

		// The preference fragment's view is a ListView, and row 0 is the first preference, the
		// play mode.
		ListView list = (ListView) prefs.get().getFragmentManager().findFragmentById(R.id.podcast_pref_content).getView();
		View row = list.getChildAt(0);
		assertEquals("Default play mode", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		host.drain();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Default play mode", shadowOf(dialog).getTitle().toString());
		// Index 1 is the second choice in the dialog; the next lines expect it to show as
		// "Download and play" and to be stored as DOWNLOAD_AND_PLAY under DEFAULT_PLAY_MODE in the
		// default shared preferences.
		shadowOf(dialog).clickOnItem(1);
		host.drain();
		assertFalse(dialog.isShowing());
		assertEquals("Download and play", ((TextView) list.getChildAt(0).findViewById(android.R.id.summary)).getText().toString());
		assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("DEFAULT_PLAY_MODE", null));

		navigationButton(prefs.get().toolbar).performClick();
		assertTrue(prefs.get().isFinishing());
		prefs.pause();
		// Going back reverses the earlier order: the episode screen restarts and resumes before
		// the preferences screen is stopped and destroyed.
		episode.restart().resume();
		prefs.stop().destroy();
		host.drain();

		episode.get().findViewById(R.id.play).performClick();
		// Before storage is marked mounted, Play must only show the error toast and start no
		// service.
		assertEquals(episode.get().getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		episode.get().findViewById(R.id.play).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
		assertEquals(URI, started.getStringExtra("com.ValraDex.jebreelquraan.extra.FROM_URI"));
		// A second null shows that the click started exactly one service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

	}

	/**
	 * Returns the toolbar's first ImageButton child, which the test takes to be the navigation
	 * button, and fails the test with an AssertionError if there is none.
	 */
	private static View navigationButton(ViewGroup toolbar) {

		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				return (toolbar.getChildAt(i));
		throw new AssertionError("no navigation button");

	}

}
