/*
 * Stand-in for the Android Support Library's ListPreference (not served by any reachable
 * registry): the framework ListPreference, inflated from the XML by this full class name.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class ListPreference extends android.preference.ListPreference implements Preference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
