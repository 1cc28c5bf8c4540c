/*
 * Stand-in for the ad service (not rebuilt): loads no ad and leaves the layout as it is.
 */
package com.ValraDex.jebreelquraan;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
    }
}
