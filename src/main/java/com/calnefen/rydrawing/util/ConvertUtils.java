package com.calnefen.rydrawing.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 *  Data type conversion tool class
 *
 */
public final class ConvertUtils {
    private ConvertUtils() {
    }

    /**
     * long to byte array
     *
     * @param x long value
     * @return 8-byte array, little-endian
     */
    public static byte[] longToBytes(long x) {
        // Example: 0x0102L gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
        long value = x;
        byte[] bytes = new byte[8];
        for(int i = 0; i < 8; i++) {
            bytes[i] = Long.valueOf(value & 0xFF).byteValue();
            value >>= 8;
        }
        return bytes;
    }

    /**
     * integer converted to byte array
     *
     * @param i integer value
     * @return 4-byte array, little-endian
     */
    public static byte[] intToBytes(int i) {
        // Example: 258 gives {2, 1, 0, 0}.
        int value = i;
        byte[] bytes = new byte[4];
        for(int index = 0; index< 4; index++) {
            bytes[index] = Integer.valueOf(value & 0xFF).byteValue();
            value >>=8;
        }
        return bytes;
    }

    /**
     * Convert byte array to long integers
     *
     * @param b byte array
     * @return converted integer
     */
    public static long bytesToLong(byte[] b) {
        // Requires at least 8 bytes, otherwise ArrayIndexOutOfBoundsException. Each byte is masked
        // so its sign does not spread into the higher bits.
        return (((long) b[0] & 0xff) )
                | (((long) b[1] & 0xff) << 8)
                | (((long) b[2] & 0xff) << 16)
                | (((long) b[3] & 0xff) << 24)
                | (((long) b[4] & 0xff) << 32)
                | (((long) b[5] & 0xff) << 40)
                | (((long) b[6] & 0xff) << 48)
                | (((long) b[7] & 0xff) << 56);
    }

    /**
     * the first two bytes of the byte array are converted to short integers, the rest is ignored
     *
     * @param b byte array
     * @return Converted short integer
     */
    public static short bytesToShort(byte[] b) {
        return (short) ((short) (b[0] & 0xff)
                | (short)((short) (b[1] & 0xff) << 8));
    }

    /**
     * Convert the first two bytes in the byte array to unsigned short integers and ignore the rest of the bytes
     *
     * @param b byte array
     * @return Converted unsigned short
     */
    public static int bytesToUnsignedShort(byte[] b) {
        // b[1] << 8 sign-extends negative bytes, and the 0xff00 mask removes that. {0xFF, 0xFF}
        // gives 65535, not -1.
        return (b[0] & 0xff) | ((b[1] << 8) & 0xff00);
    }

    /**
     * Convert 4 bytes in the byte array to unsigned integers and ignore the rest of the bytes
     *
     * @param b byte array
     * @return Converted unsigned integer
     */
    public static long bytesToUnsignedInt(byte[] b) {
        // The final mask keeps the result in 0..4294967295. {0xFF, 0xFF, 0xFF, 0xFF} gives
        // 4294967295.
        return (((long) (b[0] & 0xff))
                | ((long)((b[1] << 8) & 0xff00))
                | ((b[2] << 16) & 0xff0000)
                | ((b[3] << 24) & 0xff000000L)) & 0xffffffffL;
    }

    /**
     * Convert byte array to a Base64 string without line wraps
     *
     * @param b byte array
     * @return Base64 string
     */
    public static String bytesToBase64(byte[] b) {
        return Base64.encodeToString(b,Base64.NO_WRAP);
    }

    /**
     * Convert the first 4 bytes in the byte array to integers, ignoring the rest of the bytes
     *
     * @param b byte array
     * @return Converted integer
     */
    public static int bytesToInt(byte[] b) {
        // Needs at least 4 bytes. The result is signed, so {0xFF, 0xFF, 0xFF, 0xFF} gives -1.
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8) | ((b[2] & 0xff) << 16) | ((b[3] & 0xff) << 24);
    }

    /**
     * A Base64 string is converted to a byte array
     *
     * @param b Base64 code
     * @return Converted byte array
     */
    public static byte[] base64ToBytes(String b) {
        return Base64.decode(b, Base64.NO_WRAP);
    }

    /**
     * Convert short integers to a Base64 string
     *
     * @param s short integers
     * @return converted Base64 string
     */
    public static String shortToBase64(short s) {
        return bytesToBase64(shortToBytes(s));
    }

    /**
     * Convert integers to a Base64 string
     *
     * @param i integer
     * @return converted Base64 string
     */
    public static String intToBase64(int i) {
        return bytesToBase64(intToBytes(i));
    }

    /**
     * Convert short integers to byte array
     *
     * @param s short integer
     * @return 2-byte byte array
     */
    public static byte[] shortToBytes(short s) {
        short value = s;
        byte[] bytes = new byte[2];
        for(int i = 0; i < 2; i++) {
            // Only two iterations run, so the arithmetic shift of a negative short never reaches
            // the output.
            bytes[i] = Integer.valueOf(value & 0xFF).byteValue();
            value >>= 8;
        }
        return bytes;
    }

    public static DisplayMetrics getDisplayMetrics(Context appContext) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Calculate the angle between the transverse axis and the line connecting two points
     * @param fx x of the first point
     * @param fy y of the first point
     * @param sx x of the second point
     * @param sy y of the second point
     * @return angle in degrees
     */
    public static float getAngle(float fx, float fy, float sx, float sy) {
        float deltaY = (sy - fy);
        float deltaX = (sx - fx);
        // When deltaX is 0 the division gives infinity or NaN. The branches below replace those
        // results.
        float result = (float) ((float) Math.atan(deltaY / deltaX) / (Math.PI * 2) * 360);

        // These branches map atan's -90..90 range onto 0..360. For example, from (0,0) to (-1,1)
        // atan gives -45, plus 180 gives 135. From (0,0) to (1,-1) it gives -45, plus 360 gives
        // 315. Two identical points give 0.
        if (deltaX >= 0 && deltaY == 0) {
            result = 0f;
        } else if (deltaX < 0 && deltaY == 0) {
            result = 180f;
        } else if (deltaX == 0 && deltaY > 0) {
            result = 90f;
        } else if (deltaX == 0 && deltaY < 0) {
            result = 270f;
        } else if ((deltaX < 0 && deltaY > 0) || (deltaX < 0 && deltaY < 0)) {
            result += 180f;
        } else if (deltaX > 0 && deltaY < 0) {
            result += 360f;
        }
        return result;
    }

    public static int dipToPx(Context context, int dp) {
        // Adding 0.5 rounds positive values to the nearest pixel. At density 1.5, 3 dp gives 4.5 +
        // 0.5, which is 5 px.
        return (int) (getDensity(context) * dp + 0.5);
    }

    public static float getDensity(Context context) {
        return getDisplayMetrics(context).density;
    }

    /**
     * Version number conversion to version code, eg: V1.1.2 to 65794
     *
     * @param version Version number
     * @return version code
     */
    public static int versionToCode(String version) {
        if (TextUtils.isEmpty(version))  return 0;
        // Remove the V or v in the version
        if (version.startsWith("V") || version.startsWith("v")) {
            version = version.substring(1);
        }
        // Split into major, minor and patch parts
        String[] split = version.split("\\.");
        if (split.length > 3) { // More than three parts, illegal
            return 0;
        }
        int code = 0;
        try {
            // Each part must fit in 8 bits for the shifts to keep parts separate. "V1.1.2" gives
            // 65536 + 256 + 2 = 65794. Fewer than three parts, or a non-number, lands in the catch
            // and returns 0.
            code = (Integer.parseInt(split[0]) << 16) + (Integer.parseInt(split[1]) << 8) + Integer.parseInt(split[2]);
        } catch (Exception e){
            Logger.error("version2Code", e.getMessage());
        }
        return code;
    }

    public static String formatSize( long fileS, String emptyTip){
          /* Proceed to capacity screening
         1048576 = 1024 * 1024 for MB
         1024 is KB   */
        if(fileS == 0){
            return fileS + "K";
        }
        long kilobyte = 1024;
        long megabyte = kilobyte * kilobyte;

        BigDecimal bigDecimal = new BigDecimal(fileS);
        BigDecimal dividedValue = new BigDecimal(megabyte);

        // ROUND_UP rounds away from zero to 2 decimals. 1572864 bytes gives "1.5M", while exactly
        // 1048576 is not above 1 and falls through to "1024.0K".
        float fDividedValue = bigDecimal.divide(dividedValue, 2, BigDecimal.ROUND_UP).floatValue();
        if(fDividedValue>1){
            return fDividedValue + "M";
        }
        dividedValue = new BigDecimal(kilobyte);
        fDividedValue = bigDecimal.divide(dividedValue, 2, BigDecimal.ROUND_UP).floatValue();
        // Only a negative size reaches this branch.
        if(fDividedValue<0){
            return emptyTip;
        } else {
            return fDividedValue + "K";
        }
    }

    public static String formatFileSize(long size, String moSize){
        // A non-positive size returns moSize when one is given, otherwise it is shown as 0KB.
        if(size <= 0 ){
            if(!TextUtils.isEmpty(moSize)){
                return moSize;
            }
            size = 0;
        }
        java.text.DecimalFormat df = new DecimalFormat("####");

        String dataSize;

        if (size < 1024 * 1024) {
            float kb = size / 1024f;

            // Sizes up to 512 bytes show as 1KB instead of 0KB. 300 bytes is 0.29 KB and is shown
            // as "1KB".
            if (kb > 0 && kb <= 0.5) {
                kb = 1;
            }
            // The "####" pattern drops fractions with half-even rounding, so 1536 bytes (1.5 KB)
            // is shown as "2KB".
            dataSize = df.format(kb) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            dataSize = df.format(size / 1024f / 1024) + "MB";
        } else if (size < (long) 1024 * 1024 * 1024 * 1024) {
            dataSize = df.format(size / 1024f / 1024 / 1024) + "GB";
        } else {
            dataSize = df.format(size / 1024f / 1024 / 1024 / 1024) + "TB";
        }
        Logger.debug("getCloudDataSize", dataSize);
        return dataSize;
    }
}
