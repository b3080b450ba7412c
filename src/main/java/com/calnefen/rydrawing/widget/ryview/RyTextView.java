/*
 * A TextView with helpers that set a text size chosen from LocaleUtils checks. Each helper passes
 * COMPLEX_UNIT_PX, so the values are raw device pixels, not scaled pixels, and a helper whose
 * check fails leaves the current size unchanged.
 */
package com.calnefen.rydrawing.widget.ryview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.calnefen.rydrawing.util.LocaleUtils;

public class RyTextView extends AppCompatTextView {


    public RyTextView(Context context) {
        super(context);
    }

    public RyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RyTextView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Picks between two pixel sizes using isSupportedLanguage(). Unlike the conditional setters
     * below, it always sets a size.
     */
    public void setResponsiveTextSize(float defaultTextSize, float japaneseTextSize) {
        if (LocaleUtils.isSupportedLanguage()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX,japaneseTextSize);
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
        }
    }

    /**
     * Sets the size only when isSupportedLanguage() is true; otherwise nothing changes.
     */
    public void setEuropeanTextSize(float europeanTextSize) {
        if (LocaleUtils.isSupportedLanguage()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX,europeanTextSize);
        }
    }
    public void setJapaneseTextSize(float japaneseTextSize) {
        if (LocaleUtils.isJapanese()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX,japaneseTextSize);
        }
    }
    /**
     * Compares getLanguage() without regard to case: "zh" gets zhTextSize, while "en", any other
     * language and a null result all get enTextSize.
     */
    public void setLocalizedTextSize(float zhTextSize, float enTextSize, float jpTextSize) {
        if("zh".equalsIgnoreCase(LocaleUtils.getLanguage())){
            setTextSize(TypedValue.COMPLEX_UNIT_PX,zhTextSize);
        }else if ("en".equalsIgnoreCase(LocaleUtils.getLanguage())){
            setTextSize(TypedValue.COMPLEX_UNIT_PX,enTextSize);
        }else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX,enTextSize);
        }
    }
}
