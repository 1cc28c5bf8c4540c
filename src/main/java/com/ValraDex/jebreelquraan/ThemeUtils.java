package com.ValraDex.jebreelquraan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

	private ThemeUtils() {

	}

	/**
	 * The resource (such as a style) that the theme attribute points at, or 0 when the context's
	 * theme does not set it.
	 */
	public static int getAttributeResource(Context context, int attr) {

		TypedValue value = new TypedValue();

		// Passing true resolves references through to the final resource. 0 is never a valid
		// resource id, so it can mean "not set".
		if (context.getTheme().resolveAttribute(attr, value, true))
			return (value.resourceId);

		return (0);

	}

	/**
	 * The android:colorPrimary of the context's theme with the given theme (overlay) applied on
	 * top: the background colour of bars styled with it. 0 when neither sets it.
	 */
	public static int getThemeColor(Context context, int themeResId) {

		Resources.Theme theme = context.getResources().newTheme();
		// The theme is copied first so that the overlay changes only this new theme and leaves the
		// context's own theme untouched. Passing force true lets the overlay replace values the
		// base theme already sets.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);

		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();

		return (color);

	}

	/**
	 * Black on light colours, white on dark ones (by perceived brightness; alpha ignored).
	 */
	public static int getContrastColor(int color) {

		// These are the Rec. 601 luma weights. Pure red (255, 0, 0) gives 0.299, so it gets white.
		// Yellow (255, 255, 0) gives 0.886, so it gets black.
		double brightness = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

		return (brightness > 0.5 ? Color.BLACK : Color.WHITE);

	}

}
