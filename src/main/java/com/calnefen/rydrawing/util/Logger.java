/*
 * Thin wrappers around android.util.Log that write only while AppConfig.isDebugMode() is true, so
 * every call is dropped whenever the flag is off. logNotice, i and logInSi forward to logInfo and
 * share its level.
 */
package com.calnefen.rydrawing.util;

import android.util.Log;

/**
 * General Logging Tools
 *
 */
public final class Logger {
    private Logger() {
    }

    /**
     * Tag and content go to Log unchanged; the flag check runs first, so a disabled call does
     * nothing but read the flag.
     */
    public static void debug(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }
        Log.d(tag, content);
    }


    public static void error(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }
        Log.e(tag, content);
    }

    public static void logInfo(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }
        Log.i(tag, content);
    }

    public static void logNotice(String tag, String content) {
        logInfo(tag, content);
    }

    public static void i(String tag, String content) {
        logInfo(tag, content);
    }

    public static void logInSi(String tag, String content) {
        logInfo(tag, content);
    }

    public static void warn(String tag, String content) {
        if (!AppConfig.isDebugMode()) {
            return;
        }
        Log.w(tag, content);
    }
}
