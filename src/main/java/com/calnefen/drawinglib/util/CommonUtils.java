/*
 * Small helpers: an SDK version check, MD5 and hex formatting, stepping the last field of a
 * colon-separated hex address, writing debug text to a fixed folder on external storage, and
 * formatting a time. The helpers share no state except that constant folder path.
 */
package com.calnefen.drawinglib.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class CommonUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Worked out once when the class loads; saveTextFile puts every file below it.
     */
    private static final String DEBUG_DIR = Environment.getExternalStorageDirectory() +
            File.separator + "Calnefen" + File.separator + "debug" + File.separator;

    /**
     * SDK版本是否不低于5.0
     */
    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String md5(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset and builds 32 lowercase
            // hex digits. A null or empty input returns an empty string.
            byte[] bytes = digest.digest(input.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Uppercase, two digits per byte. Example: {0x0A, 0xFF} becomes 0AFF.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            sb.append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    public static String incrementHexSuffix(String address) {
        if (TextUtils.isEmpty(address)) {
            return address;
        }

        String[] split = address.split(":");
        // Only the last colon-separated field is parsed as hex and incremented, and it wraps
        // without carrying: AA:BB:FF becomes AA:BB:00. Earlier fields are kept exactly as written.
        int lastValue = Integer.parseInt(split[split.length - 1], 16);
        lastValue++;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < split.length - 1; ++i) {
            sb.append(split[i]).append(":");
        }

        String nextAddress = sb.append(String.format("%02X", lastValue & 0xff)).toString();
        return nextAddress;
    }

    public static String saveTextFile(String content, String path, String fileName) {
        File dir = new File(DEBUG_DIR);
        ensureDirectory(dir);
        // path may name subfolders. Missing parent folders are created, and an existing file is
        // overwritten.
        File file = new File(DEBUG_DIR + path + File.separator + fileName);

        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                File parent = new File(file.getParent());
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
				if (writer != null) {
					writer.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // The path is returned even when writing failed, since an IOException is only printed.
        return file.getAbsolutePath();
    }

    public static boolean ensureDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.exists()) {
            // An existing plain file at that path gives false.
            return dir.isDirectory();
        }
        return dir.mkdirs();
    }

    public static String formatTime(long currentTimeInMillis) {
        // Two-digit year and 24-hour clock in the default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        return format.format(new Date(currentTimeInMillis + 0));
    }

}
