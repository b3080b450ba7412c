/*
 * Per-user cloud preferences kept in SettingsManager under keys prefixed with the current uid. The
 * instance fields hold the two auto-sync switches: load reads them and copyFrom writes them back.
 * The static methods read and set the one-time tip flags and the last global sync time straight in
 * storage, so they always follow the uid logged in at the moment of the call.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.util.SettingsManager;

public class CloudSettings {

    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes between automatic syncs.
     */
    public static final int SYNC_INTERVAL_MS = 5 * 60 * 1000;

    public boolean autoSync;

    public boolean autoSyncOnlyWifi;

    public static CloudSettings load() {
        CloudSettings settings = new CloudSettings();
        // Both switches default to false when nothing is stored for this uid.
        settings.autoSync = SettingsManager.getDefault().getBoolean(cloudAutoSyncKey(), false);
        settings.autoSyncOnlyWifi = SettingsManager.getDefault().getBoolean(uidKey(CLOUD_AUTO_SYNC_ONLY_WIFI_KEY), false);
        return settings;
    }

    public static String uidKey(String key) {
        // Plain string concatenation: uid "7" with "cloud_tips_has_showed" gives
        // "7cloud_tips_has_showed"; a null uid would give the prefix "null".
        return LoginHelper.getUid() + key;
    }

    private static String cloudAutoSyncKey() {
        return uidKey("cloud_auto_sync");
    }

    private static final String CLOUD_AUTO_SYNC_ONLY_WIFI_KEY = "cloud_auto_sync_only_wifi";

    private static final String CLOUD_SERVER_NOT_SYNC_TIPS_HAS_SHOWED_KEY = "cloud_server_not_sync_tips_has_showed";

    public static boolean isServerNotSyncTipShown() {
        return SettingsManager.getDefault().getBoolean(uidKey(CLOUD_SERVER_NOT_SYNC_TIPS_HAS_SHOWED_KEY), false);
    }

    private static final String CLOUD_TIPS_HAS_SHOWED_KEY = "cloud_tips_has_showed";

    public static boolean isTipShown() {
        return SettingsManager.getDefault().getBoolean(uidKey(CLOUD_TIPS_HAS_SHOWED_KEY), false);
    }

    private static final String CLOUD_NEVER_REMIND_LOCAL_NOT_SYNC = "cloud_never_remind_local_not_sync";

    public static boolean isNeverRemindLocalNotSync() {
        return SettingsManager.getDefault().getBoolean(uidKey(CLOUD_NEVER_REMIND_LOCAL_NOT_SYNC), false);
    }

    /**
     * The tip flags are only ever set to true here, and nothing in this class clears them.
     */
    public static void markServerNotSyncTipShown() {
        SettingsManager.getDefault()
                .putBoolean2(uidKey(CLOUD_SERVER_NOT_SYNC_TIPS_HAS_SHOWED_KEY), true);
    }

    public static void markTipShown() {
        SettingsManager.getDefault().putBoolean2(uidKey(CLOUD_TIPS_HAS_SHOWED_KEY), true);
    }

    public static void markNeverRemindLocalNotSync() {
        SettingsManager.getDefault().putBoolean2(uidKey(CLOUD_NEVER_REMIND_LOCAL_NOT_SYNC), true);
    }

    /**
     * 最后一次全量同步时间
     */
    private static final String LAST_GLOBAL_SYNC_TIME_KEY = "last_global_sync_time";

    public static long getLastGlobalSyncTime() {
        // Returns 0 when no global sync time has been stored for this uid.
        return SettingsManager.getDefault().getLong(uidKey(LAST_GLOBAL_SYNC_TIME_KEY), 0L);
    }

    public static void setLastGlobalSyncTime(long time) {
        SettingsManager.getDefault().putLong2(uidKey(LAST_GLOBAL_SYNC_TIME_KEY), time);
    }

    /**
     * A null argument is ignored. Otherwise both switches are copied into memory and persisted
     * under the current uid.
     */
    public void copyFrom(CloudSettings settings) {
        if (settings == null) {
            return;
        }

        this.autoSync = settings.autoSync;
        this.autoSyncOnlyWifi = settings.autoSyncOnlyWifi;

        SettingsManager.getDefault().putBoolean2(cloudAutoSyncKey(), settings.autoSync);
        SettingsManager.getDefault()
                .putBoolean2(uidKey(CLOUD_AUTO_SYNC_ONLY_WIFI_KEY), settings.autoSyncOnlyWifi);
    }

}
