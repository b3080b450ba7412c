/*
 * Keeps the app's chosen locale as a code such as "en_US", stored in SettingsManager under
 * "app_locale" and cached in a static field. The first read falls back to the device locale and
 * saves it. setLocale replaces the code, refreshes resources and the app context, and can
 * broadcast the change. The language and country getters split the cached code on the underscore,
 * while isChineseLocale re-reads the stored setting and refreshes the cache.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppHolder;

import java.util.Locale;
import java.util.TimeZone;

public final class LocaleUtils {

    /**
     * Filled at class load by getLocaleCode, which also saves the device locale if none is stored;
     * getLanguage and getCountry read this field without touching settings.
     */
    private static String localeCode = getLocaleCode();

    private LocaleUtils() {

    }

    /**
     * Builds a Locale from the stored code, sets it on the context's configuration and returns a
     * new context created from that configuration; the context passed in is not replaced.
     */
    public static Context applyLocaleToContext(Context context) {
        final Locale locale = LocaleUtils.toLocale(LocaleUtils.getLocaleCode());
        final Configuration configuration = context.getResources().getConfiguration();
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        return context.createConfigurationContext(configuration);
    }

    public static String getLanguage() {
        return getLanguageFromCode(localeCode);
    }

    public static Locale toLocale(@NonNull String localeCode) {
        return new Locale(LocaleUtils.getLanguageFromCode(localeCode),
                LocaleUtils.getCountryFromCode(localeCode));
    }

    /**
     * Returns the language part itself when it is one of the nine listed languages, otherwise
     * null; isSupportedLanguage turns that into a boolean.
     */
    public static String getSupportedLanguage() {
        switch (getLanguage()) {
            case "de": // German
            case "es": // Spanish
            case "fr": // French
            case "nl": // Dutch
            case "it": // Italian
            case "sv": // Swedish
            case "nb": // Norwegian Bokmål
            case "fi": // Finnish
            case "da": // Danish
                return getLanguage();
            default:
                return null;
        }
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static boolean isChineseLocale() {
        return getLocaleCode().equals("zh_CN");
    }

    public static boolean isSupportedLanguage() {
        return getSupportedLanguage() != null;
    }

    public static boolean isJapanese() {
        return getLanguage().equals("ja");
    }

    public static String getLanguageFromCode(String localeCode) {
        // For "zh_CN" this gives "zh"; String.split drops trailing empty parts, so an input made
        // only of underscores yields an empty array and null.
        final String[] split = localeCode.split("_");
        return 1 > split.length ? null : split[0];
    }

    /**
     * Re-reads the stored code on every call and writes it into the cached field, so it also
     * changes what getLanguage and getCountry return.
     */
    public static String getLocaleCode() {

        localeCode = SettingsManager.getDefault().getString("app_locale");

        if (TextUtils.isEmpty(localeCode)) {
            localeCode = DeviceUtils.getLocale();
            SettingsManager.getDefault().putString("app_locale", localeCode);
        }
        return localeCode;
    }

    public static void setLocaleCode(String code) {
        setLocale(code, false);
    }

    /**
     * Updates the cached field and the stored setting before touching resources, then clears
     * ResourceStringCache and refreshes the app context; the broadcast goes out only when reboot
     * is true and uses the refreshed context.
     */
    public static void setLocale(@NonNull String code, boolean reboot) {
        final Resources res = AppHolder.getAppContext().getResources();
        localeCode = code;
        SettingsManager.getDefault().putString("app_locale", localeCode);

        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());

        ResourceStringCache.getInstance().clearCache();

        AppHolder.refreshAppContext();

        if (reboot) {
            broadcastLocaleChange(AppHolder.getAppContext(), localeCode);
        }
    }

    /**
     * Receivers must listen for the "com.calnefen.locale.changed" action and read the code from
     * the "appLocaleCode" extra.
     */
    public static void broadcastLocaleChange(Context context, String localeCode) {
        final Intent intent = new Intent("com.calnefen.locale.changed");
        intent.putExtra("appLocaleCode", localeCode);
        context.sendBroadcast(intent);
    }

    public static String getCountry() {
        return getCountryFromCode(localeCode);
    }

    /**
     * "en_US" gives "US". A code without a country part, such as "en_" or "en", gives "".
     */
    public static String getCountryFromCode(String localeCode) {
        final String[] split = localeCode.split("_");
        return 2 > split.length ? "" : split[1];
    }
}
