/*
 * Stand-in for the Android Support Library's LocalBroadcastManager (not served by any reachable
 * registry). In-process broadcasts: filters are matched with IntentFilter.match and receivers are
 * called on the main looper, whichever thread sends.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    /**
     * Named instance, which ServiceHost clears by reflection; the library's field is mInstance, so
     * that clearing works only with this stub.
     */
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(registration -> registration.receiver == receiver);
        }
    }

    /**
     * Returns true when at least one receiver matched; the matched receivers are called later on
     * the main looper, each only if it is still registered then.
     */
    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matched.add(registration);
            }
        }
        if (matched.isEmpty())
            return false;
        mainHandler.post(() -> {
            for (Registration registration : matched) {
                boolean registered;
                synchronized (registrations) {
                    registered = registrations.contains(registration);
                }
                if (registered)
                    registration.receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }
}
