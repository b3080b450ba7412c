/*
 * Small string helpers: detecting CJK ideographs, formatting a one-based page label and converting
 * an int to text.
 */
package com.calnefen.rydrawing.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * True if any character lies in U+4E00..U+9FA5; the pattern is compiled on each call.
     */
    public static boolean containsChinese(String str) {
        String regEx = "[\u4e00-\u9fa5]";
        Pattern pat = Pattern.compile(regEx);
        Matcher matcher = pat.matcher(str);
        if (matcher.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * currentIndex is zero-based: (0, 5) gives "1/5".
     */
    public static String formatPageNumber(int currentIndex, int totalIndex) {
        return (currentIndex + 1) + "/" + totalIndex;
    }

    public static String intToString(int value) {
        return value + "";
    }
}
