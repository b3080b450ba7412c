/*
 * Copies a string to the system clipboard as an unlabeled plain-text clip, which replaces whatever
 * primary clip was there.
 */
package com.calnefen.rydrawing.cache;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    public static void copyToClipboard(Context context, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, content);
        clipboard.setPrimaryClip(clip);
    }
}
