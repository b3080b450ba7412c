/*
 * Cross-fades between a normal and a selected pen image using a fraction from 0 to 1. Callers set
 * the two images with setImageResource and setSelectedImageResource and drive the blend through
 * setFaction. Both drawables are loaded through the skin library, so they follow the active skin.
 * They share one bounds rectangle that onLayout sets, and any drawable loaded later picks up that
 * rectangle. Until both drawables exist, drawing falls back to ImageView.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatImageView;

public class PenImageView extends SkinCompatImageView {
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private Rect bounds;
    /**
     * Blend fraction: 0 shows only the normal image, and 1 shows only the selected one.
     */
    private float faction;
    private int width;
    private int height;

    public PenImageView(Context context) {
        this(context, null);
    }

    public PenImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getFaction() {
        return faction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (selectedDrawable == null || normalDrawable == null) {
            super.onDraw(canvas);
            return;
        }

        // Fractions in 0 to 1 give alphas that add up to 255. For example, a fraction of 0.25
        // gives the normal image alpha 191 and the selected image alpha 64.
        int alpha = (int) (255f * (1 - faction));
        normalDrawable.setAlpha(alpha);
        normalDrawable.draw(canvas);

        selectedDrawable.setAlpha(255 - alpha);
        selectedDrawable.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (!changed) {
            return;
        }

        // Bounds are rebuilt only when the measured size actually changes, so relayouts at the
        // same size keep the existing Rect.
        if (width == getMeasuredWidth() && height == getMeasuredHeight()) {
            return;
        }

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        bounds = new Rect(0, 0, width, height);
        if (selectedDrawable != null) {
            selectedDrawable.setBounds(bounds);
        }

        if (normalDrawable != null) {
            normalDrawable.setBounds(bounds);
        }
    }

    public void setFaction(float faction) {
        this.faction = faction;

        // Without a selected drawable, onDraw ignores the fraction, so a redraw would change
        // nothing.
        if (selectedDrawable != null) {
            invalidate();
        }
    }

    @Override
    public void setImageResource(int resId) {
        // The super call keeps the ImageView fallback drawing in step. A resId of 0 then returns
        // early and leaves any earlier normal drawable in place.
        super.setImageResource(resId);

        if (resId == 0) {
            return;
        }

        normalDrawable = SkinCompatResources.getDrawable(getContext(), resId);
        if (normalDrawable == null) {
            return;
        }

        if (bounds != null) {
            normalDrawable.setBounds(bounds);
        }
    }

    public void setSelectedImageResource(int resId) {
        if (resId == 0) {
            return;
        }

        // Unlike setImageResource, this setter does not touch the ImageView image and does not
        // call invalidate. The new drawable appears on the next redraw, for example after
        // setFaction.
        selectedDrawable = SkinCompatResources.getDrawable(getContext(), resId);
        if (selectedDrawable == null) {
            return;
        }

        if (bounds != null) {
            selectedDrawable.setBounds(bounds);
        }
    }
}
