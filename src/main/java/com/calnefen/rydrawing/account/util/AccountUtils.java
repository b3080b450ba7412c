/*
 * Static helpers for the account screens. They cover connectivity and radio checks through Android
 * system services, validation of phone numbers, emails and passwords, masking of phone numbers and
 * emails for display, MD5 hex hashing, and length counting that weighs characters outside 0 to 255
 * as two units. The methods are independent and share no state apart from the two precompiled
 * patterns.
 */
package com.calnefen.rydrawing.account.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class AccountUtils {

    /**
     * Anchored at both ends, so find in isMobileNumber succeeds only when the whole trimmed string
     * is 1 followed by ten digits, eleven digits in all.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");

    private AccountUtils(){}

    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the SSID exactly as the platform reports it, which may be wrapped in double
        // quotes; getWifiSsidUnquoted strips them.
        return wifiManager.getConnectionInfo().getSSID();
    }

    public static String getWifiSsidUnquoted(Context context) {
        if(context == null) {
            return null;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid =  info == null ? null : info.getSSID();
        // Quotes are stripped only from a value longer than two characters, so "Home" in quotes
        // becomes Home while a bare pair of quotes is returned as is; a null context or missing
        // connection info yields null.
        if(!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") &&
                ssid.endsWith("\"") && ssid.length() > 2) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Accepts 8 to 16 letters and digits that are neither all digits nor all letters.
     */
    public static boolean isValidPassword(String password) {
        // For example abc12345 passes, 12345678 and abcdefgh are each rejected by one of the
        // lookaheads, and abc_1234 is rejected by the character class.
        String matchType = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";
        return Pattern.matches(matchType,password);
    }

    public static boolean isWifiOrBluetoothOn(Context context) {
        // Wi-Fi counts only when connected and Bluetooth only when its adapter is on; the
        // Bluetooth check is skipped if Wi-Fi is already connected.
        return isWifiConnected(context) || isBluetoothEnabled();
    }

    public static boolean isNetworkAvailable(Context context){
        // Stays false for a null context or when there is no active network.
        boolean isAvailable = false;
        if (context != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(null != networkInfo){
                isAvailable = networkInfo.isAvailable();
            }
        }

        return isAvailable;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {

            // Scans every network entry and returns true on the first one whose type name is WIFI
            // and which is connected.
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo info : networkInfos) {
                    if ("WIFI".equals(info.getTypeName())) {
                        if (info.isConnected()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void enableBluetooth(Context context) {
        // enable bluetooth first
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Only asks the system to show its enable prompt, so the adapter may still be off when
            // this returns.
            Intent bluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivity(bluetoothIntent);
        }
    }

    public static void openWifiSettings(Context context) {
        if(context != null) {
            Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(wifiIntent);
        }
    }

    public static String maskPhoneNumber(String phoneNumber) {
        if(TextUtils.isEmpty(phoneNumber)) {
            return "";
        }
        // Expects at least eleven characters: 13812345678 becomes 138****5678, keeping the first
        // three and the characters at index seven to ten.
        return phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7, 11);
    }

    public static String md5(String dataStr) {
        String res;
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] data = md5.digest(dataStr.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte aData : data) {
                // Masking turns the signed byte into 0 to 255, and the zero pad below 0x10 gives
                // every byte exactly two hex digits, so the 16-byte digest yields 32 lowercase
                // characters.
                int temp = (int) aData & 0xFF;
                if (temp < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(temp));
            }
            res = sb.toString();
        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Both failures are printed and reach the caller as null instead of being thrown.
            res= null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res= null;
        }
        return res;
    }

    public static String getAppVersionName(Context context){
        String versionName = "";
        try {
            // Any lookup failure and an empty or null version name both give an empty string, so
            // callers never receive null.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (TextUtils.isEmpty(versionName)){
                return "";
            }
        } catch (Exception e) {
            return "";
        }
        return versionName;
    }

    public static boolean isValidMobileNumber(String mobileNumber) {
        if(TextUtils.isEmpty(mobileNumber)) {
            return false;
        }

        // Delegates to isMobileNumber, so surrounding whitespace is tolerated.
        if(isMobileNumber(mobileNumber)) {
            return true;
        }

        return false;
    }

    public static String maskEmail(String email) {
        if(TextUtils.isEmpty(email)) {
            return "";
        }

        int i =email.indexOf("@");
        if(i > 3){
            return email.substring(0, 3) + "****" + email.substring(i, email.length());
        }

        return email;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }

        // Same expression as EMAIL_PATTERN but compiled on each call; matches requires the whole
        // string to fit.
        Pattern p = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");

        return p.matcher(email).matches();
    }

    public static boolean isValidEmailIgnoringCountryCode(String email) {
        if(email == null) {
            return false;
        }

        String check = email;

        if(email.startsWith("+86")) {
            check = email.substring(3);
        }

        return EMAIL_PATTERN.matcher(check).matches();
    }

    public static boolean isMobileNumber(String phoneNumber){
        if(TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        String trimedNumber = phoneNumber.trim();

        return PHONE_PATTERN.matcher(trimedNumber).find();
    }

    private static String formatIpAddress(int ipInt) {
        StringBuilder sb = new StringBuilder();
        // The low byte is written first: 0x0101A8C0 formats as 192.168.1.1.
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if(runningApps == null) {
            return null;
        }
        // Returns the name of the first process with the given pid, or null when the list is
        // unavailable or none matches.
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    public static boolean isChineseLocale() {
        // Only the country is compared, ignoring case, so zh_CN and en_CN both count while zh_TW
        // does not.
        if("cn".equalsIgnoreCase(Locale.getDefault().getCountry())) {
            return true;
        } else {
            return false;
        }
    }

    public static int getByteLength(String content) {
        int length = 0;
        for(int i = 0; i < content.length(); i++) {
            int c = Character.codePointAt(content, i);
            // Each char position whose code point is 0 to 255 counts one unit and anything else
            // counts two, so ab中 measures 4.
            if(c >= 0 && c <= 255){
                length += 1;
            }else {
                length += 2;
            }
        }
        return length;
    }

    // Keeps the leading characters that fit into 24 length units
    public static String truncateToByteLimit(String content) {
        StringBuilder sb = new StringBuilder();
        int length = 0;
        for(int i = 0; i < content.length(); i++) {
            int c = Character.codePointAt(content, i);
            if(c >= 0 && c <= 255){
                length += 1;
            }else {
                length += 2;
            }

            // The character that would push the total past 24 is left out and scanning stops: a
            // followed by twelve two-unit characters keeps a and eleven of them, for a total of
            // 23.
            if(length > 24) {
                return sb.toString();
            }
            sb.append(content.charAt(i));
        }
        return sb.toString();
    }

    public static int countCharacters(String content, String encoding) throws Exception {
        byte bytes[] = content.getBytes(encoding);
        int i = 0;
        int characterCount = 0;
        while (i <= bytes.length - 1) {
            // Works on the encoded bytes by their high nibble. A nibble under 0xB0 is one byte
            // counted as 1. 0xE0 skips three bytes, 0xF0 skips four, five or six bytes depending
            // on the low nibble, and other values skip two, each of these counting 2. In UTF-8,
            // aé中 gives 1 + 2 + 2 = 5.
            int t = (short) (bytes[i] & 0xF0);
            if (t < 0xB0) {
                i++;
                characterCount++;
            } else {
                if (t == 0xE0) {
                    i = i + 3;
                    characterCount += 2;
                } else if (t == 0xF0) {
                    short t2 = (short) (bytes[i] & 0xF);
                    if (t2 == 0) {
                        i = i + 4;
                        characterCount += 2;
                    } else if (t2 > 0 && t2 < 12) {
                        i = i + 5;
                        characterCount += 2;
                    } else if (t2 > 11) {
                        i = i + 6;
                        characterCount += 2;
                    }
                } else {
                    i = i + 2;
                    characterCount += 2;
                }
            }
        }
        return characterCount;
    }
}
