// Stand-in for haibin CalendarView RangeMonthView: month view base for range selection; subclasses draw the cells.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class RangeMonthView extends BaseMonthView {

    public RangeMonthView(Context context) {
        super(context);
    }

    @Override
    protected void drawCell(Canvas canvas, Calendar calendar, int x, int y, int index) {
        boolean isSelected = isCalendarSelected(calendar);
        boolean isPreSelected = isSelectPreCalendar(calendar);
        boolean isNextSelected = isSelectNextCalendar(calendar);
        boolean hasScheme = calendar.hasScheme();
        if (hasScheme) {
            boolean isDrawSelected = false;
            if (isSelected) {
                isDrawSelected = onDrawSelected(canvas, calendar, x, y, true, isPreSelected, isNextSelected);
            }
            if (isDrawSelected || !isSelected) {
                // Before this call the library sets the scheme paint to the day's scheme color, or
                // to the theme's color when that is 0. This stub leaves the paint unchanged, so
                // setSchemeColor has no effect on drawing.
                onDrawScheme(canvas, calendar, x, y, isSelected);
            }
        } else if (isSelected) {
            onDrawSelected(canvas, calendar, x, y, false, isPreSelected, isNextSelected);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }

    /** True when the day lies inside the picked range (or is the picked start). */
    protected boolean isCalendarSelected(Calendar calendar) {
        Calendar start = mParent == null ? null : mParent.mSelectedStartRangeCalendar;
        if (start == null || onCalendarIntercept(calendar)) {
            return false;
        }
        Calendar end = mParent.mSelectedEndRangeCalendar;
        if (end == null) {
            return calendar.compareTo(start) == 0;
        }
        return calendar.compareTo(start) >= 0 && calendar.compareTo(end) <= 0;
    }

    protected final boolean isSelectPreCalendar(Calendar calendar) {
        return isCalendarSelected(shift(calendar, -1));
    }

    protected final boolean isSelectNextCalendar(Calendar calendar) {
        return isCalendarSelected(shift(calendar, 1));
    }

    private static Calendar shift(Calendar calendar, int days) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        c.add(java.util.Calendar.DAY_OF_MONTH, days);
        Calendar result = new Calendar();
        result.setYear(c.get(java.util.Calendar.YEAR));
        result.setMonth(c.get(java.util.Calendar.MONTH) + 1);
        result.setDay(c.get(java.util.Calendar.DAY_OF_MONTH));
        return result;
    }

    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                              boolean isSelectedPre, boolean isSelectedNext);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
