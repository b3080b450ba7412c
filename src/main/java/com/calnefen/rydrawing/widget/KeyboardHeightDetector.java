/*
 * Measures the height of the activity window's visible display frame on every global layout pass
 * and reports the soft keyboard showing and hiding to a listener. The first nonzero reading
 * becomes the baseline. A drop of more than 200 pixels is reported as shown, with the drop as the
 * height, and a rise of more than 200 pixels as hidden. attach builds the detector and sets the
 * listener, and release removes the layout listener and drops both references.
 */
package com.calnefen.rydrawing.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeightDetector {

    private View decorView;
    private KeyboardListener keyboardListener;
    /**
     * Zero means no baseline has been taken yet.
     */
    int lastVisibleHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public KeyboardHeightDetector(Activity ctx) {
        decorView = ctx.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // After release this field is null, so a layout pass that is already queued does
                // nothing.
                if (decorView == null) return;
                final Rect outRect = new Rect();
                decorView.getWindowVisibleDisplayFrame(outRect);
                int visibleHeight = outRect.height();
                System.out.println("" + visibleHeight);
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = visibleHeight;
                    return;
                }
                if (lastVisibleHeight == visibleHeight) {
                    return;
                }
                // Example: a baseline of 2000 and a new reading of 1200 give onKeyboardShown(800),
                // and 1200 becomes the baseline. Changes of 200 or less leave the baseline
                // unchanged, so small changes add up until the total exceeds 200.
                if (lastVisibleHeight - visibleHeight > 200) {
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardShown(lastVisibleHeight - visibleHeight);
                    }
                    lastVisibleHeight = visibleHeight;
                    return;
                }
                if (visibleHeight - lastVisibleHeight > 200) {
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardHidden(visibleHeight - lastVisibleHeight);
                    }
                    lastVisibleHeight = visibleHeight;
                }
            }
        });
    }

    /**
     * Private, so attach is the only way to give a detector a listener.
     */
    private void setOnSoftKeyBoardChangeListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public static KeyboardHeightDetector attach(Activity ctx, KeyboardListener listener) {
        KeyboardHeightDetector detector = new KeyboardHeightDetector(ctx);
        detector.setOnSoftKeyBoardChangeListener(listener);
        return detector;
    }

    /**
     * Unregisters the layout listener added in the constructor so no further callbacks arrive,
     * then clears the view and listener references.
     */
    public void release() {
        if (decorView != null && layoutListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        decorView = null;
        keyboardListener = null;
    }

    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }
}
