package com.calnefen.rydrawing.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Device configuration tool class, including system version, locale, device model
 *
 */
public final class DeviceUtils {
    private static final String TAG = "ProfileUtils";

    private static final String MODEL_FLEXPAI_PREFIX = "FlexPai";
    private static final String MODEL_FLEXPAI2 = "FlexPai 2";
    private static final String OWN_BRAND = "Calnefen";

    private DeviceUtils() {
    }

    /**
     * Dalvik VM heap Memory size
     *
     * @param context Context instance
     * @return Memory size (Unit: MB)
     */
    public static int getLargeMemoryClass(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLargeMemoryClass();
    }

    /**
     * Access manufacturer information
     *
     * @return Manufacturer information of the current device
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Access phone model
     *
     * @return Phone model
     */
    public static String getModel() {
        // The result has all whitespace removed, so "FlexPai 2" comes back as "FlexPai2". Compare
        // against Build.MODEL directly, as isFlexPai2 does.
        String model = Build.MODEL;

        if (model == null) {
            return "";
        }

        model = model.trim().replaceAll("\\s*", "");

        return model;
    }

    /**
     * Access the current device SDK version
     *
     * @return SDK integer reported by the current device
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Access a two-letter abbreviation for the system language
     *
     * @return Two-letter abbreviation for the system language
     */
    public static String getLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the first entry of the user's locale list is the preferred one.
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }

    /**
     * LanguageCode_Country
     *
     * @return language
     */
    public static String getLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        // Example: English in the US gives "en_US". A locale without a country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * Check if it is a FlexPai platform device
     *
     * @return true FlexPai devices
     */
    public static boolean isFlexPai() {
        // Case-sensitive. It also matches "FlexPai 2" models, because the prefix is contained in
        // that name.
        return Build.MODEL.contains(MODEL_FLEXPAI_PREFIX);
    }

    public static boolean isFlexPai2() {
        return Build.MODEL.contains(MODEL_FLEXPAI2);
    }

    /**
     * Check if the device brand is the app maker's own brand
     *
     * @return true if the brand matches
     */
    public static boolean isOwnBrand() {
        return Build.BRAND.contains(OWN_BRAND);
    }


    /**
     * Access a two-letter country abbreviation for the system
     *
     * @return two-letter country abbreviation for the system
     */
    public static String getCountry() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        return locale.getCountry();
    }

    /**
     * Check if the device is Samsung G92
     *
     * @return true is Samsung G92
     */
    public static boolean isSamsungG92() {
        // These lines log only when debug mode is on.
        Logger.debug(TAG, Build.MODEL);
        Logger.debug(TAG, Build.MANUFACTURER);
        // The manufacturer check ignores case. The model check accepts only "G92" or "g92".
        return (("samsung").equalsIgnoreCase(Build.MANUFACTURER)) && (Build.MODEL.contains("G92") || Build.MODEL.contains("g92"));
    }

    public static boolean isVivo() {
        if (("vivo").equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }
}
