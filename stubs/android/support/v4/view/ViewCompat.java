/*
 * Stand-in for the Android Support Library's ViewCompat (not served by any reachable registry).
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {

    /** Asks the view to redraw on the next frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
