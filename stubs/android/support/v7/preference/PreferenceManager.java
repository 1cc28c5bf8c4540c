/*
 * Stand-in for the Android Support Library's PreferenceManager (not served by any reachable
 * registry), wrapping the framework PreferenceManager built for the fragment's activity.
 */
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {

    /** The framework's first request code for preferences of a fragment. */
    private static final int FIRST_REQUEST_CODE = 100;

    /** The current screen; the fragment sets it. */
    public PreferenceScreen preferenceScreen;

    private final android.preference.PreferenceManager manager;

    PreferenceManager(Activity activity) {
        this.manager = new android.preference.PreferenceManager(activity, FIRST_REQUEST_CODE);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preferences XML into root, or into a new screen when root is null. Inflating
     * into root gives root back, so the caller can tell that the screen did not change.
     */
    public PreferenceScreen inflateFromResource(Context context, int xmlRes, PreferenceScreen root) {
        android.preference.PreferenceScreen screen =
                manager.inflateFromResource(context, xmlRes, root == null ? null : root.screen);
        return root != null && root.screen == screen ? root : new PreferenceScreen(screen);
    }
}
