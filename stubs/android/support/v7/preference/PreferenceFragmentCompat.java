/*
 * Stand-in for the Android Support Library's PreferenceFragmentCompat (not served by any reachable
 * registry), on the framework Fragment. The subclass sets the screen in a() (its own binding
 * logic); the screen is shown in a ListView through the framework PreferenceScreen.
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

    private static final int MSG_BIND_PREFERENCES = 1;

    /** Created in onCreate, before a() is called. */
    protected PreferenceManager a;
    /** A screen has been set. */
    protected boolean b;
    /** The view has been created. */
    protected boolean c;
    /** Message 1 binds the current screen to the list. */
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES)
                bindPreferences();
        }
    };

    private ListView list;

    /** Sets the preferences screen. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(getActivity());
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(inflater.getContext());
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        c = true;
        if (b)
            bindPreferences();
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        c = false;
        list = null;
        super.onDestroyView();
    }

    /** The current screen. */
    public PreferenceScreen b() {
        return a.c;
    }

    /** The preference with this key on the current screen, or null. */
    public Preference a(String key) {
        return a.c.c(key);
    }

    private void bindPreferences() {
        a.c.bind(list);
    }
}
