/*
 * Stand-in for the Android Support Library's ViewCompat, under the short name that the app calls
 * (not served by any reachable registry). c(View) asks the view to redraw on the next frame.
 */
package android.support.v4.view;

import android.view.View;

public final class r {

    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
