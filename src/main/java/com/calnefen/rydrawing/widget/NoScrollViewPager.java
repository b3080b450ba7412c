/*
 * A ViewPager that ignores swipes until setScroll(true) is called; pages can still be changed from
 * code.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ================================================
 * <p>
 * 功能說明：一個禁止滑動的ViewPager<br>
 * ================================================
 */
public class NoScrollViewPager extends ViewPager {

    //设置是否能够左右滑动
    private boolean isScroll;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        /*禁止滑动的话就不拦截事件*/
        if (isScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        // While swiping is disabled, events are never taken from child pages, so the pages still
        // handle their own touches.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        /*禁止滑动就消费事件*/
        if (isScroll) {
            return super.onTouchEvent(ev);
        }
        // Returning true consumes the event without paging, so it does not pass to views behind
        // the pager.
        return true;
    }

    public void setScroll(boolean scroll) {
        isScroll = scroll;
    }
}
