/*
 * Sends and listens for one app-wide broadcast action, using an int extra under KEY_MESSAGE_TYPE
 * to tell a new support message (1) from a chat state change (2). Receivers registered through
 * registerSupportReceiver get both kinds and must read that extra to tell them apart.
 */
package com.calnefen.rydrawing.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calnefen.rydrawing.util.Logger;

public final class SupportUtils {

    private SupportUtils() {

    }

    public final static String KEY_MESSAGE_TYPE = "m_k";
    public final static int TYPE_NEW_MESSAGE = 1;
    public final static int TYPE_CHAT_STATE = 2;

    public final static String ACTION_SUPPORT = "com.calnefen.support.aciton";

    public static final String LOG_TAG = "SupportUtils";

    public static void sendStatusUpdate(Context context) {
        Intent intent = new Intent(ACTION_SUPPORT);
        intent.putExtra(KEY_MESSAGE_TYPE, TYPE_CHAT_STATE);
        context.sendBroadcast(intent);
    }

    public static void sendNewMessageBroadcast(Context context) {
        Intent intent = new Intent(ACTION_SUPPORT);
        intent.putExtra(KEY_MESSAGE_TYPE, TYPE_NEW_MESSAGE);
        context.sendBroadcast(intent);
        Logger.logInfo(LOG_TAG, "HAS SEND NEW SUPPORT MESSAGE BROADCAST");
    }

    /**
     * Exceptions from registering are logged rather than thrown.
     */
    public static void registerSupportReceiver(Context context, BroadcastReceiver supportReceiver) {
        try {
            context.registerReceiver(supportReceiver, new IntentFilter(ACTION_SUPPORT));
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Android throws IllegalArgumentException when asked to unregister a receiver that is not
     * registered. Here that exception is logged and ignored, so a repeated call only logs.
     */
    public static void unregisterSupportReceiver(Context context, BroadcastReceiver supportReceiver) {
        try {
            context.unregisterReceiver(supportReceiver);
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
    }
}
