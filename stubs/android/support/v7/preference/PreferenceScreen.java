/*
 * Stand-in for the Android Support Library's PreferenceScreen (not served by any reachable
 * registry), wrapping the framework PreferenceScreen (a final class).
 */
package android.support.v7.preference;

import android.widget.ListView;

public final class PreferenceScreen {

    final android.preference.PreferenceScreen screen;

    PreferenceScreen(android.preference.PreferenceScreen screen) {
        this.screen = screen;
    }

    /** Detaches this screen, once replaced: its preferences are removed from the hierarchy. */
    public void onDetached() {
        // Removes every preference; support onDetached keeps them.
        screen.removeAll();
    }

    /** The preference with this key, or null. */
    public Preference findPreference(String key) {
        return (Preference) screen.findPreference(key);
    }

    void bind(ListView listView) {
        screen.bind(listView);
    }
}
