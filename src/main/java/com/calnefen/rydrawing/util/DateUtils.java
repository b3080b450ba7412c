/*
 * Formats and parses dates with SimpleDateFormat instances reused per thread and per pattern.
 * getFormatter keeps one ThreadLocal per pattern in a shared map guarded by the class lock. Each
 * thread builds its own formatter on first use, and later calls reuse it. format and parse both go
 * through getFormatter and reset the time zone before use.
 */
package com.calnefen.rydrawing.util;

import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  Date & Time General class
 *
 */
public final class DateUtils {

    private static final String TAG = "DateUtils";

    public static final String FORMAT_COMPACT_DATE = "yyyyMMdd";

    public static final String FORMAT_DASH_DATE = "yyyy-MM-dd";

    public static final String FORMAT_SLASH_DATE = "yyyy/MM/dd";

    public static final String FORMAT_DASH_DATETIME_SECONDS = "yyyy-MM-dd HH:mm:ss";

    public static final String FORMAT_SLASH_DATETIME_SECONDS = "yyyy/MM/dd HH:mm:ss";

    public static final String FORMAT_DASH_DATETIME = "yyyy-MM-dd HH:mm";

    public static final String FORMAT_SLASH_DATETIME = "yyyy/MM/dd HH:mm";

    public static final String FORMAT_FILE_TIMESTAMP = "yyyy-MM-dd-HH-mm-ss-SSS";

    private DateUtils() {
    }

    // Per-thread formatters, keyed by format pattern
    private static final ArrayMap<String, ThreadLocal<SimpleDateFormat>> formatterCache = new ArrayMap<>();

    /**
     * The map lookup and insert run under the class lock, so concurrent first calls for one
     * pattern share a single ThreadLocal. The formatter itself is never shared between threads,
     * which matters because SimpleDateFormat keeps mutable state. The locale is read when a thread
     * first asks for a pattern, so later changes to the default locale do not reach an existing
     * formatter.
     */
    public static SimpleDateFormat getFormatter(@NonNull final String pattern) {
        ThreadLocal<SimpleDateFormat> local;
        synchronized (DateUtils.class) {
            local = formatterCache.get(pattern);
            if (local == null) {
                local = new ThreadLocal<SimpleDateFormat>() {
                    @Override
                    protected SimpleDateFormat initialValue() {
                        return new SimpleDateFormat(pattern, Locale.getDefault());
                    }
                };
                formatterCache.put(pattern, local);
            }
        }

        return local.get();
    }

    @NonNull
    public static String format(@NonNull final Date date, @NonNull final String pattern) {
        return format(date, pattern, null);
    }

    @NonNull
    public static String format(@NonNull final Date date, @NonNull final String pattern,
                                @Nullable final TimeZone timeZone) {
        final SimpleDateFormat formatter = getFormatter(pattern);
        // The time zone is set on every call because the cached formatter keeps whatever zone the
        // previous call on this thread set; a null zone means the device default.
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        } else {
            formatter.setTimeZone(TimeZone.getDefault());
        }

        return formatter.format(date);
    }

    @Nullable
    public static Date parse(@NonNull final String dateString, @NonNull final String pattern) {
        return parse(dateString, pattern, null);
    }

    @Nullable
    public static Date parse(@NonNull final String dateString, @NonNull final String pattern,
                             @Nullable final TimeZone timeZone) {
        final SimpleDateFormat formatter = getFormatter(pattern);
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        } else {
            formatter.setTimeZone(TimeZone.getDefault());
        }
        Date result = null;
        // Returns null rather than throwing when the text does not match the pattern; the error is
        // only logged, and Logger drops it outside debug mode.
        try {
            result = formatter.parse(dateString);
        } catch (ParseException e) {
            Logger.error(TAG, "parse: e = " + e.getMessage());
        }

        return result;
    }
}
