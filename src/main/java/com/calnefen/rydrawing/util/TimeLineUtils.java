/*
 * Date helpers for note lists: day boundaries in the default time zone, a localized relative or
 * calendar label for a timestamp, and system-formatted dates. getDisplayDate compares a timestamp
 * with the start of today to pick "today" or "yesterday", otherwise it builds a label from
 * localized month and weekday strings in a language-specific order. Every localized string goes
 * through ResourceStringCache.getInstance, which throws unless ResourceStringCache.ensureInstance
 * has run first.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.note.R;

import java.util.Calendar;
import java.util.Date;

public  class TimeLineUtils {
    private final static String TAG = "TimeLineUtils";
    /**
     * One day in milliseconds, 86,400,000; the int product fits without overflow before widening
     * to long.
     */
    private final static long DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static Date getDayStart( Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        return calendar.getTime();
    }

    /**
     * Moves to 23:59:59 of the day containing date; date must not be null because it is unboxed.
     */
    public static Long getDayEnd( Long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        return calendar.getTime().getTime();
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to its localized name; a value outside SUNDAY..SATURDAY
     * yields an empty string.
     */
    private static String getWeekdayName(int field) {
        String weekdayName ="";

        switch(field){
            case Calendar.SUNDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Sunday);
                break;
            case Calendar.MONDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Monday);
                break;
            case Calendar.TUESDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Tuesday);
                break;
            case Calendar.WEDNESDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Wednesday);
                break;
            case Calendar.THURSDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Thursday);
                break;
            case Calendar.FRIDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Friday);
                break;
            case Calendar.SATURDAY:
                weekdayName = getLocalizedString(R.string.notelist_dafault_page_name_Saturday);
                break;
            default:
                break;
        }
        return weekdayName;
    }

    /**
     * Millisecond form of getDayStart for a boxed timestamp, which must not be null since it is
     * unboxed.
     */
    public static Long getDayStartMillis( Long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(date));
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        return calendar.getTime().getTime();
    }

    private static String getLocalizedString(int id) {
        return ResourceStringCache.getInstance().getString2(id);
    }

    /**
     * Returns "yesterday" or "today" labels for the two days around midnight, otherwise a date
     * label whose order depends on LocaleUtils.getLanguage; the year appears only when it differs
     * from the current year.
     */
    public static String getDisplayDate(Context context, Long timeLine) {
        StringBuilder builder = new StringBuilder();
        Calendar builderCalendar = Calendar.getInstance();
        builderCalendar.setTime(new Date( timeLine));

        Date now = new Date();
        long today = getDayStart(new Date()).getTime();
        // target is how far timeLine lies before today's midnight. Example with midnight M: M - 3
        // h gives +3 h, inside (0, DAY_MILLIS], so yesterday; M + 5 h gives -5 h and M itself
        // gives 0, both today; exactly M - 24 h still counts as yesterday.
        long target = today - timeLine;

        if (0L < target&&target <= DAY_MILLIS) {
            return getLocalizedString(R.string.notelist_dafault_page_name_yesterday);
        } else if (target <= 0L && target > -DAY_MILLIS) {
            return getLocalizedString(R.string.notelist_dafault_page_name_today);
        }

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(now);

        // Chinese and Japanese share one layout: [year年] month day日, a space, then weekday.
        // English puts weekday, month and day first with ", year" last; other languages use
        // weekday, day, month, year. Month and weekday come as localized strings, so any spacing
        // between parts depends on those strings.
        if("zh".equals(LocaleUtils.getLanguage()) || "ja".equals(LocaleUtils.getLanguage())) {
            if (nowCalendar.get(Calendar.YEAR) != builderCalendar.get(Calendar.YEAR)) {
                builder.append(builderCalendar.get(Calendar.YEAR));
                builder.append("年");
            }
            builder.append(getMonthName(builderCalendar.get(Calendar.MONTH)));
            builder.append(builderCalendar.get(Calendar.DAY_OF_MONTH));
            builder.append("日").append(" ");
            builder.append(getWeekdayName(builderCalendar.get(Calendar.DAY_OF_WEEK)));
        }else if("en".equals(LocaleUtils.getLanguage())){
            builder.append(getWeekdayName(builderCalendar.get(Calendar.DAY_OF_WEEK)));
            builder.append(getMonthName(builderCalendar.get(Calendar.MONTH)));
            builder.append(builderCalendar.get(Calendar.DAY_OF_MONTH));
            if (nowCalendar.get(Calendar.YEAR) != builderCalendar.get(Calendar.YEAR)) {
                builder.append(", ");
                builder.append(builderCalendar.get(Calendar.YEAR));
            }
            Logger.logInfo(TAG, "getDisplay "+getMonthName(builderCalendar.get(Calendar.MONTH)));
        }else { //others
            builder.append(getWeekdayName(builderCalendar.get(Calendar.DAY_OF_WEEK)));
            builder.append(builderCalendar.get(Calendar.DAY_OF_MONTH));
            builder.append(getMonthName(builderCalendar.get(Calendar.MONTH)));
            if (nowCalendar.get(Calendar.YEAR) != builderCalendar.get(Calendar.YEAR)) {
                builder.append(builderCalendar.get(Calendar.YEAR));
            }
        }
        return builder.toString();
    }

    /**
     * Maps a zero-based Calendar.MONTH value to its localized name; anything outside
     * JANUARY..DECEMBER yields an empty string.
     */
    private static String getMonthName(int field) {
        String monthName = "";
        switch(field){
            case Calendar.JANUARY:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Jan);
                break;
            case Calendar.FEBRUARY:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Feb);
                break;
            case Calendar.MARCH:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Mar);
                break;
            case Calendar.APRIL:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Apr);
                break;
            case Calendar.MAY:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_May);
                break;
            case Calendar.JUNE:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Jun);
                break;
            case Calendar.JULY:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Jul);
                break;
            case Calendar.AUGUST:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Aug);
                break;
            case Calendar.SEPTEMBER:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Sept);
                break;
            case Calendar.OCTOBER:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Oct);
                break;
            case Calendar.NOVEMBER:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Nov);
                break;
            case Calendar.DECEMBER:
                monthName = getLocalizedString(R.string.notelist_dafault_page_name_Dec);
                break;
            default:
                break;
        }
        return monthName;
    }

    /**
     * Lets the platform format date and year in the user's locale, with no time of day.
     */
    public static String formatDateTime(final long msec) {
        Context context = AppHolder.getAppContext();
        int flags = DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;

        return DateUtils.formatDateTime(context, msec, flags);
    }

    public static String formatYearMonth(int year, int month) {
        Context context = AppHolder.getAppContext();
        Calendar calendar =  Calendar.getInstance();
        // month is one-based here and converted to Calendar's zero-based index: month 3 becomes
        // index 2, MARCH, on day 1. The time of day stays at the current time, which the flags
        // below do not show.
        calendar.set(year,month-1,1);
        // Shows month and year only, hiding the day of the month.
        int flags = DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), flags);
    }
}
