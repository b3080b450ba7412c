package com.calnefen.rydrawing.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.calnefen.rydrawing.login.R;

/**
 * Underline of an input field: drawn in the selected colour while its field has focus and in
 * the plain colour otherwise.
 */
public class FocusIndicator extends View {

    public FocusIndicator(Context context) {
        this(context, null);
    }

    public FocusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocus(false);
    }

    public void setFocus(boolean focused) {
        setBackgroundColor(getResources().getColor(
                focused ? R.color.login_mode_select : R.color.login_mode_not_select));
    }
}
