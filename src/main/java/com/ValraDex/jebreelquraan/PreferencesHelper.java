package com.ValraDex.jebreelquraan;

import android.content.Context;

/**
 * Keeps no state of its own; applyPreferences is called only for its side effects.
 */
final class PreferencesHelper {

	/**
	 * Applies the stored preferences. The only one, the default play mode, is stored by its list
	 * as soon as it is chosen and read by the episode screen each time that screen starts
	 * (PodcastPreferences.getDefaultPlayMode), so there is nothing more to hand on here.
	 */
	static void applyPreferences(Context context) {

	}

}
