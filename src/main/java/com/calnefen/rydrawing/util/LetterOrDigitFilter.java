/*
 * Input filter that admits only ASCII letters and digits and caps the total text at maxLength
 * characters.
 */
package com.calnefen.rydrawing.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class LetterOrDigitFilter implements InputFilter {
    private static final String TAG = "LetterOrDigitFilter";

    private int maxLength;
    private static final Pattern invalidCharPattern = Pattern.compile("[^a-zA-Z0-9]");

    public LetterOrDigitFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    private static String stripInvalid(CharSequence src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }
        // Removes Unicode letters that passed the scan in filter, because the pattern keeps ASCII
        // only.
        return invalidCharPattern.matcher(src).replaceAll("").trim();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // Works out the room left once the replaced range is gone. Example: maxLength 10 with dest
        // length 8, replacing 2 chars, gives 10 - 6 = 4. Zero or less rejects the input.
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return "";
        }

        int validEnd = start;
        // Stops at the first code point that is not a letter or digit, so "ab-c" keeps only "ab".
        while (validEnd < end) {
            final int codePoint = Character.codePointAt(source, validEnd);
            if (!Character.isLetterOrDigit(codePoint)) {
                break;
            }
            validEnd += Character.charCount(codePoint);
        }
        if (validEnd > end) {
            validEnd = end;
        }

        if (keep >= end - start) {
            return stripInvalid(source.subSequence(start, validEnd));
        } else {
            return stripInvalid(source.subSequence(start, Math.min(start + keep,validEnd)));
        }
    }
}
