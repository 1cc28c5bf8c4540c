package com.ValraDex.jebreelquraan;

import android.content.Context;

final class AppUtils {

	/**
	 * Name of the activity at index in the app's list of activity classes, or "" when there is
	 * none at that index.
	 */
	static String getActivityName(Context context, int index) {

		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

		return (index >= 0 && index < classNames.length ? classNames[index] : "");

	}

}
