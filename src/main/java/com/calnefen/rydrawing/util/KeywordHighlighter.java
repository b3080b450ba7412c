/*
 * Colors the first occurrence of a keyword in a text with a color resource and exposes the result
 * as a SpannableStringBuilder. Call highlight() first; getSpannable() returns null until a
 * highlight has succeeded.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public class KeywordHighlighter {
    private Context context;
    private String text;
    private String keyword;
    private int color;
    private SpannableStringBuilder spannable;

    private int start;
    private int end;

    public KeywordHighlighter(Context context, String text, String keyword, int colorId) {
        this.context = context;
        this.text = text;
        this.keyword = keyword;
        // Holds a color resource id at this point; highlight() overwrites it with the resolved
        // ARGB value.
        this.color = colorId;
    }

    public SpannableStringBuilder getSpannable() {
        if (spannable != null) {
            return spannable;
        } else {
            return null;
        }
    }

    public KeywordHighlighter highlight() {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(keyword) && text.contains(keyword)) {
            // Only the first match is colored; for example, text "abab" with keyword "ab" gets a
            // span over [0, 2).
            start = text.indexOf(keyword);
            end = start + keyword.length();

            spannable = new SpannableStringBuilder(text);

            color = context.getResources().getColor(color);
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            spannable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return this;
        } else {
            // Returning null on empty input or no match means a chained call such as
            // highlight().getSpannable() throws.
            return null;
        }
    }
}
