/*
 * Keeps a note ordering counter in SettingsManager. It is stored under "note_order_<uid>" for a
 * signed-in user and under plain "note_order" when no uid is present. getNoteOrder and
 * incrementNoteOrder choose the key from the current login, while saveNoteOrder takes the uid from
 * its caller.
 */
package com.calnefen.rydrawing.util;

import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;

public final class NoteOrderUtil {

    private static final String KEY_NOTE_ORDER = "note_order";
    private NoteOrderUtil() {
    }

    public static int getNoteOrder() {
        SettingsManager prefStore = SettingsManager.getDefault();
        Long uid = getUidAsLong();
        if (uid == 0) {
            return prefStore.getInt(KEY_NOTE_ORDER, 0);
        } else {
            return prefStore.getInt(KEY_NOTE_ORDER + "_" + uid, 0);
        }
    }

    /**
     * An empty uid maps to 0, the signed-out case. A non-numeric uid makes parseLong throw
     * NumberFormatException.
     */
    private static Long getUidAsLong() {
        String uid = LoginHelper.getUid();
        if (TextUtils.isEmpty(uid)) return 0L;
        return Long.parseLong(uid);
    }

    public static void incrementNoteOrder() {
        SettingsManager prefStore = SettingsManager.getDefault();
        Long uid = getUidAsLong();
        if (uid == 0) {
            int order = prefStore.getInt(KEY_NOTE_ORDER, 0);
            prefStore.putInt2(KEY_NOTE_ORDER, order + 1);
        } else {
            String key = KEY_NOTE_ORDER + "_" + uid;
            int order = prefStore.getInt(key, 0);
            prefStore.putInt2(key, order + 1);
        }
    }

    /**
     * Copies the signed-out counter into the current user's key; for example, a plain value of 4
     * with uid "42" writes 4 to note_order_42.
     */
    public static void saveNoteOrderForUser() {
        SettingsManager prefStore = SettingsManager.getDefault();
        int order = prefStore.getInt(KEY_NOTE_ORDER, 0);
        String uid = LoginHelper.getUid();
        saveNoteOrder(uid, order);
    }

    public static void saveNoteOrder(String uid, int order) {
        SettingsManager prefStore = SettingsManager.getDefault();
        if (TextUtils.isEmpty(uid)) {
            prefStore.putInt2(KEY_NOTE_ORDER, order);
        } else {
            String key = KEY_NOTE_ORDER + "_" + uid;
            prefStore.putInt2(key, order);
        }
    }
}
