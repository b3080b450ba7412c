/*
 * Keeps app-wide switches: a debug flag held in memory, plus booleans and server addresses saved
 * in the default SharedPreferences file from SettingsManager. Each setter writes its key with
 * commit(), so the value is on disk when the call returns. The boolean getters read storage only
 * while the debug flag is on; otherwise they return a fixed answer, so setDebugMode must run
 * before reads for stored values to count. The two server getters read storage whatever the flag
 * is.
 */
package com.calnefen.rydrawing.util;

/**
 * General settings and configurations.
 *
 */
public final class AppConfig {

    public static final String KEY_FIRST_SETUP_DONE = "f_s_d";

    public static final String KEY_DATA_AGREED = "d_d_a_t";

    public static final String KEY_CRASH_REPORT_ENABLED = "c_t_s";

    public static final String KEY_USER_TRACKING_ENABLED = "u_t_s_u";

    public static final String KEY_TRACKING_SERVER_OVERRIDE = "t_s_u_s";

    public static final String KEY_UPLOAD_ENABLED = "u_t_o_p";

    public static final String KEY_SERVER_URL = "u_t_o_p_u";

    public static final String KEY_DEBUG_MODE = "is_debug_mode";

    public static final String STAGING_SERVER_URL = "https://dev.server.example/";

    public static final String PRODUCTION_SERVER_URL = "https://dev.server.example/";

    public static final String DEFAULT_SERVER_URL = "http://qa.server.example/";

    public static final boolean DEBUG_FLAG_DEFAULT = false;

    /**
     * Held only in memory and starts as false, so it resets on each process start unless
     * setDebugMode is called again; Logger also reads it through isDebugMode.
     */
    private static boolean debugMode;

    private AppConfig() {
    }

    public static void setDebugMode(boolean debugMode) {
        AppConfig.debugMode = debugMode;
    }

    public static void setCrashReportEnabled(boolean enabled) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putBoolean(KEY_CRASH_REPORT_ENABLED, enabled)
                .commit();
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setFirstSetupDone(boolean firstSetupDone) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putBoolean(KEY_FIRST_SETUP_DONE, firstSetupDone)
                .commit();
    }

    /**
     * Outside debug mode this returns true without reading storage; in debug mode a missing key
     * also counts as true, so only an explicit setDataAgreed(false) yields false.
     */
    public static boolean isDataAgreed() {
        if (!isDebugMode()) {
            return true;
        }

        return SettingsManager.getDefaultPrefs()
                .getBoolean(KEY_DATA_AGREED, true);
    }

    /**
     * Outside debug mode this returns DEBUG_FLAG_DEFAULT (false) even after
     * setFirstSetupDone(true), because storage is read only when the debug flag is on.
     */
    public static boolean isFirstSetupDone() {
        if (!isDebugMode()) {
            return DEBUG_FLAG_DEFAULT;
        }

        return SettingsManager.getDefaultPrefs()
                .getBoolean(KEY_FIRST_SETUP_DONE, DEBUG_FLAG_DEFAULT);
    }

    public static boolean isUserTrackingEnabled() {
        if (!isDebugMode()) {
            return DEBUG_FLAG_DEFAULT;
        }

        return SettingsManager.getDefaultPrefs()
                .getBoolean(KEY_USER_TRACKING_ENABLED, DEBUG_FLAG_DEFAULT);
    }

    public static boolean isUploadEnabled() {
        if (!isDebugMode()) {
            return DEBUG_FLAG_DEFAULT;
        }

        return SettingsManager.getDefaultPrefs()
                .getBoolean(KEY_UPLOAD_ENABLED, DEBUG_FLAG_DEFAULT);
    }

    /**
     * Not gated by the debug flag: returns the stored address, or DEFAULT_SERVER_URL when none was
     * saved.
     */
    public static String getServerUrl() {
        return SettingsManager.getDefaultPrefs()
                .getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * Returns null when no override has been stored.
     */
    public static String getTrackingServer() {
        return SettingsManager.getDefaultPrefs()
                .getString(KEY_TRACKING_SERVER_OVERRIDE, null);
    }

    public static void setDataAgreed(boolean dataAgreed) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putBoolean(KEY_DATA_AGREED, dataAgreed)
                .commit();
    }

    /**
     * Same gating as the other flags: a value written by setCrashReportEnabled is read back only
     * in debug mode.
     */
    public static boolean isCrashReportEnabled() {
        if (!isDebugMode()) {
            return DEBUG_FLAG_DEFAULT;
        }

        return SettingsManager.getDefaultPrefs()
                .getBoolean(KEY_CRASH_REPORT_ENABLED, DEBUG_FLAG_DEFAULT);
    }

    public static void setServerUrl(String serverUrl) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putString(KEY_SERVER_URL, serverUrl)
                .commit();
    }

    public static void setTrackingServer(String serverUrl) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putString(KEY_TRACKING_SERVER_OVERRIDE, serverUrl)
                .commit();
    }

    public static void setUserTrackingEnabled(boolean tracking) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putBoolean(KEY_USER_TRACKING_ENABLED, tracking)
                .commit();
    }

    public static void setUploadEnabled(boolean upload) {
        SettingsManager.getDefaultPrefs()
                .edit()
                .putBoolean(KEY_UPLOAD_ENABLED, upload)
                .commit();
    }

}
