// Stand-in for haibin CalendarView (com.haibin:calendarview) CalendarView: a week bar over one month page, in range
// selection mode; reports month changes and the picked start/end days. The month view class comes from the
// month_view attribute (res-auto) when given.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;

public class CalendarView extends LinearLayout {
    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";
    private final Calendar mCurrentDate = new Calendar();
    private final BaseMonthView mMonthView;
    private Calendar mMinRangeCalendar;
    private Calendar mMaxRangeCalendar;
    private int mShowYear;
    private int mShowMonth;
    private Map<String, Calendar> mSchemeDatesMap;
    Calendar mSelectedStartRangeCalendar;
    Calendar mSelectedEndRangeCalendar;
    private OnMonthChangeListener mMonthChangeListener;
    private OnCalendarRangeSelectListener mCalendarRangeSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        java.util.Calendar now = java.util.Calendar.getInstance();
        mCurrentDate.setYear(now.get(java.util.Calendar.YEAR));
        mCurrentDate.setMonth(now.get(java.util.Calendar.MONTH) + 1);
        mCurrentDate.setDay(now.get(java.util.Calendar.DAY_OF_MONTH));
        mCurrentDate.setCurrentDay(true);
        mMinRangeCalendar = day(1971, 1, 1);
        mMaxRangeCalendar = day(2055, 12, 31);
        addView(new WeekBar(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mMonthView = createMonthView(context, attrs == null ? null : attrs.getAttributeValue(RES_AUTO, "month_view"));
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mShowYear = mCurrentDate.getYear();
        mShowMonth = mCurrentDate.getMonth();
        mMonthView.setup(this, mShowYear, mShowMonth);
    }

    private static BaseMonthView createMonthView(Context context, String className) {
        if (className != null && !className.isEmpty()) {
            try {
                return (BaseMonthView) Class.forName(className).getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                throw new IllegalStateException("cannot create month view " + className, e);
            }
        }
        return new DefaultRangeMonthView(context);
    }

    private static Calendar day(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar;
    }

    Calendar getCurrentDay() {
        return mCurrentDate;
    }

    public int getCurYear() {
        return mCurrentDate.getYear();
    }

    public int getCurMonth() {
        return mCurrentDate.getMonth();
    }

    public int getCurDay() {
        return mCurrentDate.getDay();
    }

    public void setRange(int minYear, int minYearMonth, int minYearDay, int maxYear, int maxYearMonth, int maxYearDay) {
        mMinRangeCalendar = day(minYear, minYearMonth, minYearDay);
        mMaxRangeCalendar = day(maxYear, maxYearMonth, maxYearDay);
        if (monthIndex(mShowYear, mShowMonth) > monthIndex(maxYear, maxYearMonth)) {
            showMonth(maxYear, maxYearMonth);
        } else if (monthIndex(mShowYear, mShowMonth) < monthIndex(minYear, minYearMonth)) {
            showMonth(minYear, minYearMonth);
        } else {
            mMonthView.setup(this, mShowYear, mShowMonth);
        }
    }

    public Calendar getMinRangeCalendar() {
        return mMinRangeCalendar;
    }

    public Calendar getMaxRangeCalendar() {
        return mMaxRangeCalendar;
    }

    boolean isInRange(Calendar calendar) {
        return calendar.compareTo(mMinRangeCalendar) >= 0 && calendar.compareTo(mMaxRangeCalendar) <= 0;
    }

    public void setSchemeDate(Map<String, Calendar> mSchemeDates) {
        this.mSchemeDatesMap = mSchemeDates;
        mMonthView.setup(this, mShowYear, mShowMonth);
    }

    void addScheme(Calendar item) {
        Calendar d = mSchemeDatesMap == null ? null : mSchemeDatesMap.get(item.toString());
        if (d != null) {
            // An empty scheme gets a fixed text in this stub. The library instead falls back to
            // its configurable scheme text attribute.
            item.setScheme(d.getScheme() == null || d.getScheme().isEmpty() ? "\u8bb0" : d.getScheme());
            item.setSchemeColor(d.getSchemeColor());
        }
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.mMonthChangeListener = listener;
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        this.mCalendarRangeSelectListener = listener;
    }

    public void clearSelectRange() {
        mSelectedStartRangeCalendar = null;
        mSelectedEndRangeCalendar = null;
        mMonthView.invalidate();
    }

    public void scrollToNext() {
        scrollToNext(false);
    }

    /**
     * The smoothScroll flag is ignored and the month is swapped at once. The library pages its
     * month pager with or without animation, as asked.
     */
    public void scrollToNext(boolean smoothScroll) {
        int index = monthIndex(mShowYear, mShowMonth) + 1;
        if (index <= monthIndex(mMaxRangeCalendar.getYear(), mMaxRangeCalendar.getMonth())) {
            showMonth(index / 12, index % 12 + 1);
        }
    }

    public void scrollToPre() {
        scrollToPre(false);
    }

    public void scrollToPre(boolean smoothScroll) {
        int index = monthIndex(mShowYear, mShowMonth) - 1;
        if (index >= monthIndex(mMinRangeCalendar.getYear(), mMinRangeCalendar.getMonth())) {
            showMonth(index / 12, index % 12 + 1);
        }
    }

    public void scrollToCurrent() {
        scrollToCurrent(false);
    }

    public void scrollToCurrent(boolean smoothScroll) {
        showMonth(mCurrentDate.getYear(), mCurrentDate.getMonth());
    }

    private static int monthIndex(int year, int month) {
        return year * 12 + month - 1;
    }

    private void showMonth(int year, int month) {
        boolean changed = year != mShowYear || month != mShowMonth;
        mShowYear = year;
        mShowMonth = month;
        mMonthView.setup(this, year, month);
        if (changed && mMonthChangeListener != null) {
            mMonthChangeListener.onMonthChange(year, month);
        }
    }

    /** Range-mode click handling, as the library's RangeMonthView does it. */
    void onDayClick(Calendar calendar) {
        // No minimum or maximum range length is checked here, so onSelectOutOfRange is never
        // called. In the library's range mode, a selection that is too short or too long is
        // reported through it.
        if (!isInRange(calendar)) {
            if (mCalendarRangeSelectListener != null) {
                mCalendarRangeSelectListener.onCalendarSelectOutOfRange(calendar);
            }
            return;
        }
        if (mSelectedStartRangeCalendar == null || mSelectedEndRangeCalendar != null) {
            mSelectedStartRangeCalendar = calendar;
            mSelectedEndRangeCalendar = null;
        } else if (calendar.compareTo(mSelectedStartRangeCalendar) <= 0) {
            mSelectedStartRangeCalendar = calendar;
            mSelectedEndRangeCalendar = null;
        } else {
            mSelectedEndRangeCalendar = calendar;
        }
        if (!calendar.isCurrentMonth()) {
            showMonth(calendar.getYear(), calendar.getMonth());
        } else {
            mMonthView.invalidate();
        }
        if (mCalendarRangeSelectListener != null) {
            mCalendarRangeSelectListener.onCalendarRangeSelect(calendar, mSelectedEndRangeCalendar != null);
        }
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    public interface OnCalendarRangeSelectListener {
        void onCalendarSelectOutOfRange(Calendar calendar);

        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }

    /** The row of week-day names above the month. */
    private static final class WeekBar extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String[] names = new java.text.DateFormatSymbols().getShortWeekdays();

        WeekBar(Context context) {
            super(context);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
            paint.setColor(0xff333333);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    (int) (40 * getResources().getDisplayMetrics().density), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth() / 7f;
            for (int i = 0; i < 7; i++) {
                canvas.drawText(names[i + 1], w * i + w / 2, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }
}
