/*
 * Callback for showing a tip, given as a string resource or text, with a duration.
 */
package app.tip;

import androidx.annotation.StringRes;

public interface TipCallback {

    void notifyTip(@StringRes int resId, int duration);

    void notifyTip(String tip, int duration);
}
