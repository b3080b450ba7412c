/*
 * Draws each day cell of a month grid for a range-selection calendar: day numbers in an active or
 * greyed paint, an outlined rounded square on today, a small filled dot for marked days, and, for
 * selected days, a rounded square with a translucent band that links neighbouring selected cells.
 * The library calls the draw hooks once per cell with the cell's top-left x and y. The sizes these
 * hooks use are read from resources in onPreviewHook, while the paints are built once in the
 * constructor.
 */
package com.calnefen.rydrawing.widget.datefilter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.RangeMonthView;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ConvertUtils;

public class CustomMonthView extends RangeMonthView {
    private static final String TAG = CustomMonthView.class.getSimpleName();

    public CustomMonthView(Context context) {
        super(context);

        initPaints();
    }

    /**
     * Pixel sizes read in onPreviewHook; they stay 0 until that hook has run.
     */
    private int schemeRadius, selectRadius, schemeRound;

    // distance of the scheme dot below the day text baseline
    private int schemeMargin;

    private Paint selectPaint, textPaint, disabledTextPaint, selectBgPaint, markerPaint;

    private void initPaints() {
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(getResources().getColor(R.color.color_theme));
        selectPaint.setStrokeWidth(ConvertUtils.dipToPx(getContext(),1));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(getResources().getColor(R.color.login_mode_select));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.date_text_size));

        disabledTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        disabledTextPaint.setTextAlign(Paint.Align.CENTER);
        disabledTextPaint.setTypeface(Typeface.DEFAULT);
        disabledTextPaint.setColor(getResources().getColor(R.color.date_disabled));
        disabledTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.date_text_size));

        selectBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectBgPaint.setStyle(Paint.Style.FILL);
        selectBgPaint.setColor(getResources().getColor(R.color.color_theme));
        // Alpha 0x33 out of 0xFF lets the theme colour show at about a fifth of full strength, so
        // the range band is a light tint of the colour used for the outlines.
        selectBgPaint.setAlpha(0x33);

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(getResources().getColor(R.color.date_marker));
    }

    @Override
    protected void onPreviewHook() {
        schemeRadius = getResources().getDimensionPixelSize(R.dimen.date_scheme_radius);
        schemeMargin = getResources().getDimensionPixelOffset(R.dimen.date_scheme_margin);
        selectRadius = getResources().getDimensionPixelSize(R.dimen.date_select_radius);
        schemeRound = getResources().getDimensionPixelSize(R.dimen.date_scheme_round);
        // The base class's scheme paint is switched to outline-only drawing; its colour is left as
        // the base class set it.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Integer division: with mItemWidth = 101 the centre is x + 50.
        int cx = x + mItemWidth / 2;
        // The dot sits schemeMargin pixels below the cell's text baseline; calendar and hasScheme
        // are not consulted, so each call draws the dot.
        int cy = (int) (y + this.mTextBaseLine + schemeMargin);
        canvas.drawCircle(cx, cy, schemeRadius, markerPaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // mTextBaseLine is relative to the cell, so adding the cell top y gives the baseline on
        // the canvas.
        float baselineY = this.mTextBaseLine;
        float top = y;
        int cx = x + mItemWidth / 2;
        boolean isInRange = isInRange(calendar);
        boolean isDisable = !onCalendarIntercept(calendar);
        // textPaint is used only for current-month days that pass both checks and are either
        // unselected or pass isSelectPreCalendar and isSelectNextCalendar. Every other day falls back to disabledTextPaint.
        canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY + top, calendar.isCurrentMonth() && isInRange && isDisable && (!isSelected || isSelectPreCalendar(calendar) && isSelectNextCalendar(calendar)) ? textPaint : disabledTextPaint);
        if (calendar.isCurrentDay()) {
            // Square of side 2 * selectRadius, centred horizontally on cx and vertically at mItemHeight *
            // 0.5 below the cell top.
            RectF rectF = new RectF(cx - selectRadius, top + mItemHeight * 0.5f - selectRadius, cx + selectRadius, top + mItemHeight * 0.5f + selectRadius);
            canvas.drawRoundRect(rectF, schemeRound, schemeRound, selectPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected, boolean isRangeEnd) {
        if (isSelected) {
            int cx = x + mItemWidth / 2;
            int cy = y + mItemHeight / 2;
            if (isRangeEnd) {
                // When isRangeEnd is set, the band spans the full cell width and no square is
                // drawn; it is 2 * selectRadius tall and centred on cy, e.g. x 0, mItemWidth 100,
                // mItemHeight 80 and selectRadius 20 give a band from (0, 20) to (100, 60).
                canvas.drawRect(x, cy - selectRadius, x + mItemWidth, cy + selectRadius, selectBgPaint);
            } else {
                // Otherwise the band covers only the left half, up to the centre, and the rounded
                // square in the selected paint is drawn over it to mark the cell.
                canvas.drawRect(x, cy - selectRadius, cx, cy + selectRadius, selectBgPaint);
                RectF rectF = new RectF(cx - selectRadius, cy - selectRadius, cx + selectRadius, cy + selectRadius);
                canvas.drawRoundRect(rectF, schemeRound, schemeRound, this.mSelectedPaint);
            }
        } else {
            int cx = x + mItemWidth / 2;
            int cy = y + mItemHeight / 2;
            // Here the band covers only the right half, from the centre to x + mItemWidth, so it joins the
            // next cell.
            if (isRangeEnd) {
                canvas.drawRect(cx, cy - selectRadius, x + mItemWidth, cy + selectRadius, selectBgPaint);
            }
            RectF rectF = new RectF(cx - selectRadius, cy - selectRadius, cx + selectRadius, cy + selectRadius);
            canvas.drawRoundRect(rectF, schemeRound, schemeRound, this.mSelectedPaint);
        }
        // The marker dot is drawn here, after the selection shapes, so it stays on top of them on
        // selected cells.
        if (hasScheme) {
            onDrawScheme(canvas, calendar, x, y, isCalendarSelected(calendar));
        }
        return false;
    }
}
