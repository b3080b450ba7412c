/*
 * Gives the lowercase 32-character hex MD5 of a string's UTF-8 bytes, or an empty string for null
 * or empty input.
 */
package com.calnefen.rydrawing.util;

import android.text.TextUtils;

import java.security.MessageDigest;

public final class Md5Utils {

    private Md5Utils() {
    }

    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String strMd5 = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes("UTF-8"));
            for (byte b : bytes) {
                // Masking with 0xFF avoids sign extension of negative bytes, and one-digit values
                // get a leading zero so each byte becomes exactly two characters.
                String str = Integer.toHexString(b & 0xFF);
                if (str.length() == 1) {
                    strMd5 += "0" + str;
                } else {
                    strMd5 += str;
                }
            }
        } catch (Exception e) {
            // Failures happen before any digit is appended, so after logging the method returns an
            // empty string.
            Logger.error("Md5Utils", "md5 error = " + e.getMessage());
        }
        return strMd5;
    }

}
