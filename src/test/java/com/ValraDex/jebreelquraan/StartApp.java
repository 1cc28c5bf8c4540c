/*
 * ServiceHost resets the static state and runs started services, and it is drained after each
 * activity is set up so that a screen has settled before show() captures it. show() lays the
 * window out at a fixed 480x800, prints every visible non-empty text depth-first, and draws the
 * window into a bitmap of the same size, which is saved as a PNG.
 */
package com.ValraDex.jebreelquraan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does (its MAIN/LAUNCHER intent), prints the texts that the episode
 * list shows, opens the first episode and prints its screen, writing a screenshot of each under
 * target/screenshots. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {

		ServiceHost host = new ServiceHost();
		// The activity class comes from the package manager's launch intent rather than being
		// named, so the start follows the manifest.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ValraDex.jebreelquraan");
		Activity list = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		host.drain();
		show(list, "episode_list");

		ListView episodes = (ListView) list.findViewById(R.id.episode_list);
		// Robolectric only records the started activity; the recorded intent is read back and the
		// episode activity is built from it by hand.
		episodes.performItemClick(episodes.getChildAt(0), 0, 0);
		Intent open = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
		Activity episode = Robolectric.buildActivity(Podcast13587_Episode.class, open).setup().get();
		host.drain();
		show(episode, "episode");

	}

	private static void show(Activity activity, String name) throws Exception {

		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// Creates target/screenshots when it is missing; the result of mkdirs is not checked.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());

	}

	private static void printTexts(View view) {

		// A view that is not VISIBLE is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));

	}

}
