/*
 * An Android InputFilter that caps an edit field's content at maxBytes bytes of UTF-8 rather than
 * at a count of characters. It measures the text that stays in dest, then takes the longest start
 * of the new source text that still fits in the bytes left.
 */
package com.calnefen.rydrawing.auth.throttle;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * 按 UTF-8 字节数限制输入长度
 */
public class Utf8LengthFilter implements InputFilter {
    private int maxBytes;

    public Utf8LengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source,
                               int start,
                               int end,
                               Spanned dest,
                               int dstart,
                               int dend) {
        int keep = 0;
        int keepChars = 0;
        CharSequence kept = new StringBuilder(dest).delete(dstart, dend);
        int destLength = kept.length();
        // The loop stops at the first prefix of dest, less the replaced span, over maxBytes. With maxBytes 4 and dest "ab中":
        // 1, 2, then 5 bytes: dest alone passes maxBytes, so nothing is inserted.
        while (keep <= this.maxBytes && destLength > keepChars) {
            String charSequence = kept.subSequence(0, ++keepChars).toString();
            try {
                keep = charSequence.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Once the kept text alone is over the limit, returning "" drops the whole insertion.
        if (keep > this.maxBytes) {
            return "";
        }

        int result = 0;
        int resultChars = 0;
        int sourceLength = source.length();
        // Grows a prefix of source one char at a time until kept plus inserted bytes pass
        // maxBytes, or source runs out.
        while (keep + result <= this.maxBytes && sourceLength > resultChars) {
            String insert = source.subSequence(0, ++resultChars).toString();
            try {
                result = insert.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The last char added caused the overflow, so it is dropped. Example with maxBytes 4, dest
        // "a" and source "b中": the sums are 1+1, then 1+4, so "b" is returned. Returning null
        // accepts source unchanged.
        if ((keep + result) > this.maxBytes) {
            return source.subSequence(0, resultChars - 1);
        }

        return null;
    }
}
