/*
 * A SeekBar that ignores touches: onTouchEvent returns false without calling super, so progress
 * changes only from code and the event can go on to parent views.
 */
package com.calnefen.rydrawing.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class UnTouchSeekBar extends AppCompatSeekBar {

    public UnTouchSeekBar(Context context) {
        super(context);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnTouchSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
