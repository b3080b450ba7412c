/*
 * Records whether the user has confirmed the privacy dialog, as a boolean under
 * user_confirmed_permission in SettingsManager's default store.
 */
package com.calnefen.rydrawing.privacy;

import android.content.Context;

import com.calnefen.rydrawing.util.SettingsManager;

public class PrivacyPolicyChecker {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PrivacyPolicyChecker instance;

    private PrivacyPolicyChecker() {
    }

    public static PrivacyPolicyChecker getInstance() {
        if (instance == null) {
            synchronized (PrivacyPolicyChecker.class) {
                if (instance == null) {
                    instance = new PrivacyPolicyChecker();
                }
            }
        }

        return instance;
    }
    public boolean isPermissionConfirmed(Context context) {
        SettingsManager prefStore = SettingsManager.getDefault();
        // Reads false until setPermissionConfirmed has written true.
        return prefStore.getBoolean("user_confirmed_permission", false);
    }

    public void setPermissionConfirmed() {
        SettingsManager prefStore = SettingsManager.getDefault();
        prefStore.putBoolean2("user_confirmed_permission", true);
    }
}
