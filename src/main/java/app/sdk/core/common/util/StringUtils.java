/*
 * Small string helpers: a null-or-empty check and a polynomial string hash.
 */
package app.sdk.core.common.util;

import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Matches runs of tab, carriage-return and newline characters.
     */
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("([\t\r\n])+");

    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    /**
     * Same formula as String.hashCode, with overflow wrapping; "ab" gives 97 * 31 + 98 = 3105. A
     * null argument throws.
     */
    public static int stringHash(String s) {
        char[] val = s.toCharArray();
        int h = 0;
        if (val.length > 0) {
            for (int i = 0; i < val.length; i++) {
                h = (h * 31) + val[i];
            }
        }
        return h;
    }
}
