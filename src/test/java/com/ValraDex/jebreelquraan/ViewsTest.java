/*
 * Holds three independent view checks: scrim layouts painting their insets, the episode list
 * releasing its adapter on detach, and Glide picking up the manifest module. Native graphics mode
 * is on so that pixels read back from bitmaps reflect real drawing.
 */
package com.ValraDex.jebreelquraan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

	/** Each scrim layout paints its XML scrim colour over the window insets only, once insets arrive. */
	@Test
	public void scrimLayoutsPaintInsets() throws Exception {

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Sets the scrim colour to opaque red through the same attribute that the XML uses.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build();
		for (Class<?> cls : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
			ViewGroup layout = (ViewGroup) cls.getConstructor(Context.class, AttributeSet.class).newInstance(activity, attrs);
			layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 100, 100);
			// Before any insets arrive, nothing is painted, so a pixel near the corner stays
			// transparent.
			assertEquals(cls.getSimpleName(), Color.TRANSPARENT, draw(layout).getPixel(5, 5));

			// With insets of left 10, top 20, right 30 and bottom 40 on the 100x100 view, getting
			// Insets.NONE back means the layout consumed all of them.
			WindowInsets left = layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
			assertEquals(cls.getSimpleName(), Insets.NONE, left.getSystemWindowInsets());
			// If willNotDraw were true, the layout's own drawing would be skipped and no scrim
			// would appear.
			assertFalse(cls.getSimpleName(), layout.willNotDraw());
			Bitmap bitmap = draw(layout);
			// Each point falls in one inset band: x=5 is below 10 on the left, y=15 is below 20 at
			// the top, x=85 is at or past 70 (100-30) on the right, and y=65 is at or past 60
			// (100-40) at the bottom.
			for (int[] edge : new int[][] {{5, 50}, {50, 15}, {85, 50}, {50, 65}})
				assertEquals(cls.getSimpleName(), Color.RED, bitmap.getPixel(edge[0], edge[1]));
			// These points lie inside x 10..69 and y 20..59, the area left uncovered by insets.
			for (int[] inside : new int[][] {{15, 25}, {50, 50}, {65, 55}})
				assertEquals(cls.getSimpleName(), Color.TRANSPARENT, bitmap.getPixel(inside[0], inside[1]));
		}

	}

	/** Removed from its window, the episode list drops its adapter and its item views. */
	@Test
	public void detachingListLetsGoOfAdapterAndViews() {

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		activity.setContentView(parent);
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"one", "two", "three"}));
		parent.addView(list, new FrameLayout.LayoutParams(480, 800));
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 800);
		View item = list.getChildAt(0);
		// All three items fit in 480x800, so all three rows exist as children.
		assertEquals(3, list.getChildCount());

		parent.removeView(list);
		assertNull(list.getAdapter());
		assertEquals(0, list.getChildCount());
		// A null parent shows that the item view was removed from the list, not just hidden.
		assertNull(item.getParent());

	}

	/** The manifest's Glide module is found and Glide is built with its ARGB_8888 decode format. */
	@Test
	public void glideBuildsWithManifestModule() {

		Context context = RuntimeEnvironment.getApplication();
		boolean found = false;
		// ManifestParser reads the modules that the manifest declares, and at least one of them
		// must be GlideConfiguration.
		for (GlideModule module : new ManifestParser(context).parse())
			found |= module instanceof GlideConfiguration;
		assertTrue(found);
		// Clearing the static singleton makes Glide.get build a new instance that applies the
		// manifest modules, instead of returning one built earlier.
		ReflectionHelpers.setStaticField(Glide.class, "glide", null);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(context), "decodeFormat"));

	}

	/**
	 * The 100x100 bitmap matches the size that the scrim test lays its layouts out at.
	 */
	private static Bitmap draw(View view) {

		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return (bitmap);

	}

}
