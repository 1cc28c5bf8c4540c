/*
 * Stand-in for the Android Support Library's PreferenceFragmentCompat (not served by any reachable
 * registry), on the framework Fragment. The subclass sets the screen in onCreatePreferences (its
 * own binding logic); the screen is shown in a ListView through the framework PreferenceScreen.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

    protected static final int MSG_BIND_PREFERENCES = 1;

    /** Created in onCreate, before onCreatePreferences is called. */
    protected PreferenceManager preferenceManager;
    /** A screen has been set. */
    protected boolean havePreferences;
    /** The view has been created. */
    protected boolean initDone;
    /** MSG_BIND_PREFERENCES binds the current screen to the list. */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES)
                bindPreferences();
        }
    };

    private ListView list;

    /** Sets the preferences screen. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // Always a null rootKey, unlike the support class, which reads it from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePreferences)
            bindPreferences();
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    /** The current screen. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** The preference with this key on the current screen, or null. */
    public Preference findPreference(String key) {
        // Throws before a screen is set; the support class returns null.
        return preferenceManager.preferenceScreen.findPreference(key);
    }

    private void bindPreferences() {
        preferenceManager.preferenceScreen.bind(list);
    }
}
