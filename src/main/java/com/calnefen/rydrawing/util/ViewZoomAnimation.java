/*
 * Animation that enlarges a view's layout size by scaleFactor; the framework calls initialize
 * first to record the starting width and height, then applyTransformation on each frame.
 */
package com.calnefen.rydrawing.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewZoomAnimation extends Animation {

    private View view;
    private int startHeight;
    private int startWidth;
    private int endHeight;
    private int endWidth;
    /**
     * 1.125 turns a 200 by 80 view into 225 by 90.
     */
    private float scaleFactor = 1.125f;

    public ViewZoomAnimation(View view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        // startHeight + (endHeight - startHeight) equals endHeight, so each frame writes the full
        // scaled size and then calls requestLayout.
        endHeight = (int) (startHeight * scaleFactor);
        endWidth = (int) (startWidth * scaleFactor);

        // Both calls return the same LayoutParams object, so height and width are set on one
        // instance.
        ViewGroup.LayoutParams heightParams = view.getLayoutParams();
        heightParams.height = startHeight + (endHeight - startHeight);
        ViewGroup.LayoutParams widthParams = view.getLayoutParams();
        widthParams.width = startWidth + (endWidth - startWidth);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        startWidth = width;
        startHeight = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the framework that this animation changes the view's bounds.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
