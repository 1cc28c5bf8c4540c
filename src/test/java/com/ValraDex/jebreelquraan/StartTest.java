/*
 * Starts from the launcher twice in one test, with a new ServiceHost each time standing for a new
 * process. ServiceHost resets static fields but not what the app stored, so the first start is
 * expected to show the bundled titles and leave the status SAVED, and the second is expected to
 * report FRESH while showing the same titles. Between the two starts, tapping row 1 must produce
 * an episode intent with TRACK_INDEX 1.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The launcher lists the bundled episodes (expanded and saved on first start, loaded after that); a tap opens one. */
	@Test
	public void launcherShowsEpisodesAndOpensTheTappedOne() throws Exception {

		List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.Podcast13587_titles));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must resolve to the episode list activity.
		assertEquals(Podcast13587.class.getName(), launch.getComponent().getClassName());

		ServiceHost host = new ServiceHost();
		ActivityController<Podcast13587> first = Robolectric.buildActivity(Podcast13587.class, launch).setup();
		host.drain();
		assertEquals(bundled, shownTitles(first.get()));
		assertEquals(PlaylistStatus.SAVED, Podcast13587_PlaylistManager.readStatus(app));

		ListView list = (ListView) first.get().findViewById(R.id.episode_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(first.get()).getNextStartedActivity();
		assertEquals(Podcast13587_Episode.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
		// The first activity is fully destroyed before the second start, as happens when a process
		// ends.
		first.pause().stop().destroy();

		host = new ServiceHost();
		ActivityController<Podcast13587> next = Robolectric.buildActivity(Podcast13587.class, launch).setup();
		host.drain();
		assertEquals(PlaylistStatus.FRESH, Podcast13587_PlaylistManager.readStatus(app));
		assertEquals(bundled, shownTitles(next.get()));

	}

	/**
	 * Lays the window out at 480x800 so that the list creates its rows. Only rows that were laid
	 * out are counted, so matching the full bundled list also requires every title to fit on
	 * screen. Each row must be shown and must be a TextView.
	 */
	private static List<String> shownTitles(Activity activity) {

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		ListView list = (ListView) activity.findViewById(R.id.episode_list);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			assertTrue(list.getChildAt(i).isShown());
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return (titles);

	}

}
