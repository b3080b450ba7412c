/*
 * String helpers for the app's web links and file names. The link builders pick a host from a
 * useServer flag, either directly or through baseUrl, and append region and language from
 * LocaleUtils as query parameters. The other helpers extract the host, the root up to the first
 * slash or the extension, and test file names by suffix.
 */
package com.calnefen.rydrawing.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtils {

    private UrlUtils() {

    }

    /**
     * Appends with '&', so url must already carry a query string. Example: "a?x=1" becomes
     * "a?x=1&region=..&language=..".
     */
    public static String appendRegionLanguage(String url) {
        return url + "&region=" + LocaleUtils.getCountry() + "&language=" + LocaleUtils.getLanguage();
    }

    public static String extractHost(String serverUrl) {
        if (TextUtils.isEmpty(serverUrl)) {
            return "";
        }
        Pattern pattern = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher m = pattern.matcher(serverUrl);
        if (m.find()) {
            return m.group();
        } else {
            return "";
        }
    }

    public static String privacyUrl(boolean useServer) {
        StringBuilder sb = new StringBuilder(100);
        String serverUrl = useServer ? "https://dev-server.example/" : "https://downloads.example/";
        // The query starts with '?', so further parameters can be added with appendRegionLanguage.
        sb.append(serverUrl).append("user/privacy").append("?region=").append(LocaleUtils.getCountry())
                .append("&language=").append(LocaleUtils.getLanguage());
        return sb.toString();
    }

    public static String imageDataPrefix(String fileName) {
        String prefix = "";
        // Only all-lower or all-upper suffixes match, so something like ".Png" gets an empty
        // prefix. Both jpg and jpeg map to image/jpg.
        if (fileName.endsWith(".png") || fileName.endsWith(".PNG")) {
            prefix = "data:image/png;base64,";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
                || fileName.endsWith(".JPG") || fileName.endsWith(".JPEG")) {
            prefix = "data:image/jpg;base64,";
        } else if (fileName.endsWith(".gif") || fileName.endsWith(".GIF")) {
            prefix = "data:image/gif;base64,";
        }
        return prefix;
    }

    public static String getExtension(String origin) {
        String ext = origin;
        if (origin != null && origin.length() > 0) {
            int extIndex = origin.lastIndexOf('.');

            // Returns the text after the last dot. With no dot, a trailing dot, or null or empty
            // input, the input comes back unchanged. Example: "a.tar.gz" gives "gz" and "name."
            // gives "name.".
            if ((extIndex > -1) && (extIndex < origin.length() - 1)) {
                ext = origin.substring(extIndex + 1);
            }
        }
        return ext;
    }

    public static boolean isGifName(String fileName) {
        return (fileName.endsWith(".gif") || fileName.endsWith(".GIF"));
    }

    /**
     * GIF names do not count here; isGifName tests those separately with the same case rule.
     */
    public static boolean isImageName(String fileName) {
        return (fileName.endsWith(".png") || fileName.endsWith(".PNG")
                || fileName.endsWith(".jpg") || fileName.endsWith(".JPG")
                || fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG"));
    }

    public static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    public static String productUrl(boolean useServer) {
        StringBuilder sb = new StringBuilder(300);
        String serverUrl = useServer ? "https://dev-server.example/" : "https://shop.example/";
        // Unlike the other builders, source=0 comes first and language comes before region.
        sb.append(serverUrl).append("market/products/rowrite")
                .append("?source=0")
                .append("&language=").append(LocaleUtils.getLanguage())
                .append("&region=").append(LocaleUtils.getCountry());
        return sb.toString();
    }

    /**
     * Returns the news list url.
     */
    public static String newsUrl(boolean useServer) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(UrlUtils.baseUrl(useServer) + "information-newslist-rowrite").append("?region=").append(LocaleUtils.getCountry())
                .append("&language=").append(LocaleUtils.getLanguage());
        return sb.toString();
    }

    public static String agreementUrl(boolean useServer) {
        StringBuilder sb = new StringBuilder(100);
        sb.append(UrlUtils.baseUrl(useServer) + "Vendor-User-Agreement")
                .append("?region=").append(LocaleUtils.getCountry())
                .append("&language=").append(LocaleUtils.getLanguage());
        return sb.toString();
    }

    public static String baseUrl(boolean useServer) {
        // Callers append a path straight onto this value, so it is expected to end with '/', as
        // the fixed host does.
        return useServer ? AppConfig.getServerUrl() : "http://www.vendor.example/";
    }

    public static String stripToDirectory(String url) {
        String afterScheme = null;
        String scheme = "";
        int schemeEnd = url.indexOf("://");
        if (schemeEnd != -1) {
            schemeEnd += 3;
            scheme = url.substring(0, schemeEnd);
            afterScheme = url.substring(schemeEnd);
        } else {
            afterScheme = url;
        }
        int firstSlash = afterScheme.indexOf('/');
        if (firstSlash != -1) {
            firstSlash++;
            afterScheme = afterScheme.substring(0, firstSlash);
        }
        return scheme + afterScheme;
    }
}
