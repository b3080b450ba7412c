/*
 * On show, the overlay adds itself as a full-size child of the activity's decor view, and on
 * dismiss it removes itself; showing guards both against repeats. updateLayout turns the target's
 * window position into a rectangle in the overlay's own coordinates, grown by padding and shifted
 * by margin. onDraw fills the view with the mask and erases that rectangle with rounded corners.
 * The same rectangle decides which taps may dismiss a non-cancelable guide. The setters only store
 * values; they take effect at the next updateLayout or draw.
 */
package com.calnefen.rydrawing.widget.guideview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One-time guide overlay. It covers the activity's window with a dimmed mask in which the target
 * view stays visible through a rounded hole. guideType names which guide it is (kept as the
 * overlay's tag). A tap dismisses it; when not cancelable only a tap on the target does.
 */
@SuppressLint("ViewConstructor")
public class GuideView extends View {
    private static final int MASK_COLOR = 0x99000000;

    private final Activity activity;
    private final int guideType;
    private final boolean cancelable;
    private final Guide.GuideListener listener;
    private final boolean showMask;
    private final boolean highlightTarget;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF targetRect = new RectF();
    private View target;
    private int alignment;
    private int radius;
    private int padding;
    private int margin;
    private boolean showing;

    public GuideView(View target, int guideType, Activity activity, boolean cancelable,
                     Guide.GuideListener listener) {
        this(target, guideType, activity, cancelable, listener, true, true);
    }

    public GuideView(View target, int guideType, Activity activity, boolean cancelable,
                     Guide.GuideListener listener, boolean showMask) {
        this(target, guideType, activity, cancelable, listener, showMask, true);
    }

    /**
     * showMask false leaves the dimming to the caller; highlightTarget false keeps the mask whole
     * (for guides about the whole screen).
     */
    public GuideView(View target, int guideType, Activity activity, boolean cancelable,
                     Guide.GuideListener listener, boolean showMask, boolean highlightTarget) {
        super(activity);
        this.target = target;
        this.guideType = guideType;
        this.activity = activity;
        this.cancelable = cancelable;
        this.listener = listener;
        this.showMask = showMask;
        this.highlightTarget = highlightTarget;
        setTag(guideType);
        // Drawing into a software layer lets the CLEAR paint erase mask pixels to transparent
        // within this view's own buffer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        maskPaint.setColor(MASK_COLOR);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public GuideView setTarget(View target) {
        this.target = target;
        return this;
    }

    /**
     * 0 keeps the hole centred on the target; otherwise it is moved down by the margin.
     */
    public GuideView setAlignment(int alignment) {
        this.alignment = alignment;
        return this;
    }

    public GuideView setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public GuideView setPadding(int padding) {
        this.padding = padding;
        return this;
    }

    public GuideView setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public GuideView show() {
        // A guide that is already showing, or an activity that is finishing, is left as it is.
        if (showing || activity.isFinishing()) {
            return this;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        // This runs before the overlay has been laid out, so its own window position may not be
        // final yet; onLayout recomputes the hole once it is.
        updateLayout();
        if (listener != null) {
            listener.onShow();
        }
        return this;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        // showing is cleared first, so a second dismiss, even one called from within onDismiss,
        // returns at once.
        showing = false;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Re-reads the target's position, e.g. after a layout or configuration change.
     */
    public void refresh() {
        updateLayout();
    }

    public void updateLayout() {
        if (target != null) {
            int[] own = new int[2];
            int[] pos = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(pos);
            // Both locations are in window coordinates, so their difference places the target
            // inside this view. A target at (100, 300), with the overlay at (0, 0) and padding 8,
            // gives left 92 and top 292.
            float left = pos[0] - own[0] - padding;
            // Any non-zero alignment adds the margin; a margin of 20 moves that top to 312.
            float top = pos[1] - own[1] - padding + (alignment == 0 ? 0 : margin);
            targetRect.set(left, top, left + target.getWidth() + 2 * padding,
                    top + target.getHeight() + 2 * padding);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a change of size or position recomputes the hole.
        if (changed && target != null) {
            updateLayout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without the mask nothing is drawn, yet the view still takes every touch.
        if (!showMask) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        // With highlightTarget false no hole is drawn, but targetRect still decides which taps
        // count when the guide is not cancelable.
        if (highlightTarget && target != null) {
            canvas.drawRoundRect(targetRect, radius, radius, clearPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lifting finger counts. targetRect stays empty until updateLayout has a target,
        // and an empty RectF contains no point, so a non-cancelable guide without a target ignores
        // every tap.
        if (event.getAction() == MotionEvent.ACTION_UP
                && (cancelable || targetRect.contains(event.getX(), event.getY()))) {
            dismiss();
        }
        // Returning true for every event keeps touches from reaching the views underneath,
        // including the target itself.
        return true;
    }
}
