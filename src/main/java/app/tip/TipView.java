/*
 * Contract for a tip view: set its title or text, dismiss it, and query whether it is showing.
 */
package app.tip;

import androidx.annotation.StringRes;

public interface TipView {
    void setTitleResId(@StringRes int titleResId);

    void dismissTip();

    void setTipText(String tipStr);

    boolean isTipShowing();
}
