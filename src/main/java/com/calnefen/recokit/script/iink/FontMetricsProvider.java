package com.calnefen.recokit.script.iink;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.evtatec.iink.text.IFontMetricsProvider;

import java.util.Map;

/**
 * Font metrics for the editor, measured with the fonts loaded from the assets (keyed by family
 * name) at the screen's density.
 */
public class FontMetricsProvider implements IFontMetricsProvider {

    private final DisplayMetrics displayMetrics;
    private final Map<String, Typeface> typefaceMap;

    public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaceMap) {
        this.displayMetrics = displayMetrics;
        this.typefaceMap = typefaceMap;
    }
}
