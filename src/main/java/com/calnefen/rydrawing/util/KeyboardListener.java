/*
 * Resizes an activity's first content child so it fits the window's visible area, using global
 * layout callbacks. install only builds and stores an instance; attach must run afterwards, once
 * the content view exists, to look up the content frame, its first child and that child's layout
 * params, and to register the listener. On each layout pass adjustContentHeight compares the
 * visible frame height with the last one it saw and picks a new height for the child.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class KeyboardListener {

    private static final String TAG = "KeyboardListener";

    private static KeyboardListener instance;

    private Activity activity;
    private FrameLayout contentFrame;
    private View contentView;
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Starts at 0, so the first layout pass always runs the resize logic.
     */
    private int lastVisibleHeight;

    public KeyboardListener(Activity activity) {
        this.activity = activity;
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    public static void release() {
        instance = null;
    }

    /**
     * Example: a 2000 px frame with 1200 px visible gives a diff of 800, which is above 2000/4 =
     * 500, so the child gets 1200. A diff equal to the virtual bar height takes off just the bar,
     * and any smaller change restores the full frame height.
     */
    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastVisibleHeight) {
            int oldHeight = contentFrame.getHeight();
            int diff = oldHeight - visibleHeight;

            if (diff > oldHeight / 4) {
                layoutParams.height = oldHeight - diff;
            } else if (diff == getVirtualBarHeight()) {
                layoutParams.height = oldHeight - getVirtualBarHeight();
            } else {
                layoutParams.height = oldHeight;
            }

            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    public void attach() {
        contentFrame = activity.findViewById(android.R.id.content);
        contentView = contentFrame.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustContentHeight();
            }
        });
        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    public static KeyboardListener install(Activity activity) {
        instance = new KeyboardListener(activity);
        return instance;
    }

    /**
     * Subtracts the default display's height from the full physical height reported by
     * getRealMetrics, and returns 0 if the reflective call throws.
     */
    public int getVirtualBarHeight() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        int barHeight = 0;

        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            barHeight = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            Logger.error(TAG, "getVirtualBarHeigh: e = " + e.getMessage());
        }
        return barHeight;
    }
}
