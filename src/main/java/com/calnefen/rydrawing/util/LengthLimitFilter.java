/*
 * Limits text input by a weighted length in which characters below 256 count 1 and all others
 * count 2. Inserted text that would pass maxLength is trimmed, and an optional listener is
 * notified. The static helpers measure in half units: calcLength(text, true) gives the same weight
 * the filter uses, and indexWithinLimit finds how many leading characters fit a limit.
 */
package com.calnefen.rydrawing.util;

import android.text.InputFilter;
import android.text.Spanned;

public class LengthLimitFilter implements InputFilter {
    private OverLimitListener overLimitListener;
    private int maxLength;

    public interface OverLimitListener {
        void onOverLimit();
    }

    public LengthLimitFilter(int max) {
        maxLength = max;
    }

    public LengthLimitFilter setOverLimitListener(OverLimitListener overLimitListener) {
        this.overLimitListener = overLimitListener;
        return this;
    }

    /**
     * Returning null accepts the input unchanged, and a returned sequence replaces the inserted
     * text. Dest is counted without the range being replaced.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Chars up to 255 count as 1, others as 2; the count runs on from dest into source
        int length = 0;
        int destIndex;

        // The loop stops as soon as the limit is passed, so a long dest is not scanned to its end.
        for (destIndex = 0; length <= maxLength && destIndex < dest.length(); destIndex++) {
            if (destIndex >= dstart && destIndex < dend) {
                continue;
            }
            char c = dest.charAt(destIndex);
            if (c < 256) {
                length += 1;
            } else {
                length += 2;
            }
        }

        // The kept part of dest already exceeds the limit, so the insertion is rejected entirely.
        if (length > maxLength) {
            return "";
        } else {
            int sourceIndex;
            for (sourceIndex = 0; length <= maxLength && sourceIndex < source.length(); sourceIndex++) {
                char c = source.charAt(sourceIndex);
                if (c < 256) {
                    length += 1;
                } else {
                    length += 2;
                }
            }

            if (length > maxLength) {
                if (overLimitListener != null) {
                    overLimitListener.onOverLimit();
                }

                // sourceIndex is one past the character that overflowed, so only the characters
                // before it are kept. Example: with maxLength 4, dest "ab" (weight 2) and source
                // "中文", 中 brings the weight to 4 and 文 to 6. The loop ends with sourceIndex 2, so
                // "中" is kept.
                return source.subSequence(0, sourceIndex - 1);
            }
        }

        return null;
    }

    /**
     * Each char up to 255 weighs 0.5 and every other char weighs 1; includeSpace doubles the sum,
     * then it is rounded half up. Example: "a中" gives 1.5, which rounds to 2, or 3 with
     * includeSpace.
     */
    public static int calcLength(CharSequence text, boolean includeSpace) {
        double len = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) <= 255) {
                len += 0.5;
            } else {
                len++;
            }
        }
        if (includeSpace) {
            len *= 2;
        }
        return (int) Math.round(len);
    }

    /**
     * Returns how many leading characters keep the doubled weight within maxLength. Example: "ab中"
     * with maxLength 3 reaches 1 after a, 2 after b and 4 after 中, which is over 3, so it returns
     * 2.
     */
    public static int indexWithinLimit(CharSequence text, int maxLength) {
        double len = 0;
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) <= 255) {
                len += 0.5;
            } else {
                len++;
            }

            if (len * 2 > maxLength) {
                break;
            }

            index++;
        }
        return index;
    }
}
