/*
 * Reads string values from the application's manifest meta-data and memoizes them per key in a
 * static map. The package manager is therefore queried at most once for each key that was read
 * successfully. Two helpers compare the channel value against fixed names.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

final public class MetaDataUtil {

    private static Map<String, String> metaDataCache = new HashMap<>();

    private MetaDataUtil() {
    }

    public static String getMetaData(Context context, String key) {
        // The check uses containsKey, not a null test, so a key once read as missing is cached as
        // null and not looked up again.
        if (metaDataCache.containsKey(key)) {
            return metaDataCache.get(key);
        }
        try {
            PackageManager pms = context.getPackageManager();
            ApplicationInfo applicationInfo = pms.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = applicationInfo.metaData.getString(key);
            metaDataCache.put(key, value);
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("MetaDataUtil", "MetaDataUtil");
            return "";
        }
    }

    /**
     * Calling equals on the literal gives false when the value is null.
     */
    public static boolean isTestChannel(Context context) {
        return "calnefen_test".equals(getMetaData(context, "UMENG_CHANNEL"));
    }

    public static boolean isMarketChannel(Context context) {
        return "calnefen_market".equals(getMetaData(context, "UMENG_CHANNEL"));
    }
}
