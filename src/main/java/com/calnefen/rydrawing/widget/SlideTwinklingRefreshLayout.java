/*
 * Refresh layout that, before dispatching each touch event, allows over-scroll only while the
 * attached ScrollView is at its top or none is attached; pull-to-refresh is turned off in both
 * cases.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

public class SlideTwinklingRefreshLayout extends TwinklingRefreshLayout {

    public SlideTwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public SlideTwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideTwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checked on every event, so scrolling back to the top enables over-scroll again on the
        // next touch.
        if (scrollView != null && scrollView.getScrollY() > 0) {
            setEnableOverScroll(false);
            setEnableRefresh(false);
        } else {
            setEnableOverScroll(true);
            setEnableRefresh(false);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Null until setScrollView is called, which counts as being at the top.
     */
    ScrollView scrollView;

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }
}
