/*
 * Delivers a Configuration to in-process listeners through an app-wide broadcast. register and
 * unregister store weak references keyed by identity hash code, then call refreshRegistration,
 * which prunes cleared references and keeps the receiver registered only while at least one
 * listener remains. broadcastConfiguration sends the intent. The receiver copies the live
 * listeners into a snapshot, calls each one, and then prunes again. All state is static and shared
 * by every caller.
 */
package app.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.SparseArray;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ConfigBroadcaster {
    private ConfigBroadcaster() {}

    private static final String ACTION_CONFIG_CHANGED = "com.calnefen.configuration.changed";
    private static final String EXTRA_CONFIG = "data";

    /**
     * Keyed by System.identityHashCode of the listener. Because the references are weak, a
     * listener that nothing else holds strongly drops out without unregister being called, and
     * refreshRegistration then removes its entry.
     */
    private static SparseArray<WeakReference<ConfigListener>> listeners = new SparseArray<>();

    /**
     * Registered at run time on the application context by refreshRegistration, not declared
     * statically, so it receives broadcasts only while listeners are present.
     */
    private static BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CONFIG_CHANGED.equals(intent.getAction())) {
                // The Configuration arrives as the Parcelable extra written by
                // broadcastConfiguration.
                Configuration configuration = intent.getParcelableExtra(EXTRA_CONFIG);

                // Live listeners are collected first, so a callback that calls register or
                // unregister changes the SparseArray only after this loop is done with it.
                List<ConfigListener> snapshot = new ArrayList<>();
                for (int i = 0; i < listeners.size(); i++) {
                    int key = listeners.keyAt(i);
                    WeakReference<ConfigListener> weakReference = listeners.get(key);
                    ConfigListener listener = weakReference.get();
                    if (listener != null) {
                        snapshot.add(listener);
                    }
                }
                for (ConfigListener listener : snapshot) {
                    listener.onConfigurationChanged(configuration);
                }
                // Removes references cleared since the last refresh; if none remain, the receiver
                // unregisters itself right here.
                refreshRegistration();
            }
        }
    };

    /**
     * Tracks the registration so registerReceiver and unregisterReceiver each run once per change
     * between having listeners and having none.
     */
    private static boolean receiverRegistered;

    // Drops collected listeners and keeps the receiver registered only while listeners remain.
    private static void refreshRegistration() {
        // Keys are gathered first and removed in a second pass, so the index-based loop never
        // walks an array that is being changed.
        List<Integer> gcCandidates = new ArrayList<>();

        for (int i = 0; i < listeners.size(); i++) {
            int key = listeners.keyAt(i);
            WeakReference<ConfigListener> weakReference = listeners.get(key);
            ConfigListener listener = weakReference.get();
            if (listener == null) {
                gcCandidates.add(key);
            }
        }

        for (int gc : gcCandidates) {
            listeners.remove(gc);
        }

        // For example, register(A) takes the size from 0 to 1 and registers the receiver;
        // unregister(A) takes it back to 0 and unregisters it.
        if (listeners.size() > 0) {
            if (!receiverRegistered) {
                AppHolder.getAppContext()
                        .registerReceiver(configReceiver, new IntentFilter(ACTION_CONFIG_CHANGED));
                receiverRegistered = true;
            }
        } else {
            if (receiverRegistered) {
                AppHolder.getAppContext().unregisterReceiver(configReceiver);
                receiverRegistered = false;
            }
        }
    }

    public static void broadcastConfiguration(Configuration newConfig) {
        // The intent is sent only when DeviceUtils.isFlexPai() returns true; otherwise the call
        // does nothing and no listener is notified.
        if (DeviceUtils.isFlexPai()) {
            Intent intent = new Intent(ACTION_CONFIG_CHANGED);
            intent.putExtra(EXTRA_CONFIG, newConfig);
            AppHolder.getAppContext().sendBroadcast(intent);
        }
    }

    public static void unregister(ConfigListener listener) {
        if (null == listener) {
            return;
        }

        // Uses the same identity key as register, so the entry is found by object identity, not by
        // equals.
        int key = System.identityHashCode(listener);
        listeners.remove(key);
        refreshRegistration();
    }

    public static void register(ConfigListener listener) {
        if (null == listener) {
            return;
        }
        // Registering the same object twice replaces its entry rather than adding a second one, so
        // it is notified once per broadcast.
        int key = System.identityHashCode(listener);
        final WeakReference<ConfigListener> newRef = new WeakReference<>(listener);
        listeners.put(key, newRef);
        refreshRegistration();
    }
}
