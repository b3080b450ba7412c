/*
 * Edits a list of stamp bitmaps over a background inside a 1080 by 1512 page that contentMatrix
 * fits into the view; inverseMatrix maps touches back to page units for hit testing. The selected
 * stamp is kept at the end of the list, so it draws on top and is found first. A touch down either
 * presses one of the selected stamp's two handles or selects the topmost stamp under the finger.
 * Later moves drag the stamp, feed the pinch and rotate detectors, or scale and rotate it through
 * the control handle. On release, a close press with no movement removes it. flags and
 * pendingStamp carry a handle press between these events.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.PaintUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.cache.RotateGestureDetector;

import java.util.ArrayList;

public class StampEditView extends View implements View.OnTouchListener
        , ScaleGestureDetector.OnScaleGestureListener, RotateGestureDetector.OnRotateListener {
    private static final String TAG = StampEditView.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Bits of flags: a pending press on the close handle or on the control handle.
     */
    private static final int FLAG_CLOSE = 0x01;
    private static final int FLAG_CTRL = 0x02;
    public static final float DEFAULT_SCALE = 0.98f;
    /**
     * Hit sizes passed to the stamp's handle tests are twice the 33-unit half-size of the drawn
     * icons.
     */
    private final static int HIT_WIDTH = 66;
    private final static int HIT_HEIGHT = 66;

    private final static int ICON_RADIUS_Y = 33;
    private final static int ICON_RADIUS_X = 33;
    private final static int HIT_RADIUS_X = HIT_WIDTH;  // clickable hit area
    private final static int HIT_RADIUS_Y = HIT_HEIGHT;

    private final static int CTRL_ICON_RADIUS = 33;
    private final static int CTRL_ICON_RADIUS_Y = 33;

    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    /**
     * Accumulated quarter turns from rotateSelected, kept in 0..270 and cleared by resetSelected.
     */
    private int rotation;
    private float touchX;
    private float touchY;
    private float prevTouchX;
    private float prevTouchY;
    private int pointerCount;
    private boolean moved;
    private Bitmap backgroundBitmap;
    /**
     * Page-to-view mapping built in onLayout; inverseMatrix is its inverse and is rebuilt
     * alongside it.
     */
    private Matrix contentMatrix;
    private Matrix inverseMatrix;

    private int flags;
    private Bitmap foregroundBitmap;
    /**
     * Centre of the selected stamp and the previous finger position during a control-handle drag,
     * both in view pixels.
     */
    private PointF ctrlCenter;
    private PointF lastTouch;

    private ArrayList<Stamp> stamps;
    private Stamp selected;
    /**
     * The stamp a handle press belongs to; a pending action applies only while that stamp is still
     * selected.
     */
    private Stamp pendingStamp;

    private Drawable closeIcon;
    private Drawable ctrlIcon;
    private Paint outlinePaint;
    private Paint spareStrokePaint;
    private Paint bitmapPaint;

    public StampEditView(Context context) {
        this(context, null);
    }

    public StampEditView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StampEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);

        scaleDetector = new ScaleGestureDetector(context, this);
        rotateDetector = new RotateGestureDetector(this);
        contentMatrix = new Matrix();
        inverseMatrix = new Matrix();

        stamps = new ArrayList<>();

        outlinePaint = PaintUtils.newPaint();
        outlinePaint.setStrokeWidth(PaintUtils.dpToPx(2));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(getResources().getColor(R.color.color_4896ff));

        bitmapPaint = BitmapUtils.createDefaultPaint();

        closeIcon = getResources().getDrawable(R.drawable.stamp_close, null);
        ctrlIcon = getResources().getDrawable(R.drawable.stamp_ctrl, null);
    }

    /**
     * Uses the centroid of all pointers. When the finger count changes, the reference point is
     * reset so the centroid jump is not applied as a drag.
     */
    private void trackPointers(MotionEvent event) {
        int count = event.getPointerCount();
        float currentX = 0f, currentY = 0f;

        for (int i = 0; i < count; i++) {
            currentX += event.getX(i);
            currentY += event.getY(i);
        }
        currentX /= count;
        currentY /= count;

        touchX = currentX;
        touchY = currentY;

        if (count != pointerCount) {
            moved = false;
            prevTouchX = currentX;
            prevTouchY = currentY;
            pointerCount = count;
        }
    }

    /**
     * Handles a single-finger move that began on the control handle. The scale is the ratio of the
     * finger's distances from the stamp centre. The turn is the angle between the old and new
     * finger directions, found with the law of cosines and signed by their cross product. Example:
     * centre (0,0), last (100,0), now (0,100) gives ratio 1, cosine 0 and 90 degrees; the cross
     * product is 10000 > 0, so the turn is +90. Any other move clears the control state and
     * returns false so the caller drags instead.
     */
    private boolean handleCtrlDrag(MotionEvent event) {
        if (selected != null && pendingStamp == selected && isCtrlPending()) {
            if (event.getPointerCount() <= 1) {
                PointF cur = new PointF(event.getX(), event.getY());
                double ratio = distance(ctrlCenter, cur) / distance(ctrlCenter, lastTouch);
                selected.scale((float) ratio); // scale

                double a = distance(ctrlCenter, lastTouch);
                double b = distance(lastTouch, cur);
                double c = distance(ctrlCenter, cur);
                double cosd = (a * a + c * c - b * b) / (2 * a * c);

                // Rounding can push the cosine slightly above 1, where acos would return NaN.
                if (cosd >= 1.0) {
                    cosd = 1.0;
                }

                double radian = Math.acos(cosd);

                double degree = toDegrees(radian);
                PointF ba = new PointF(lastTouch.x - ctrlCenter.x, lastTouch.y - ctrlCenter.y);
                PointF bc = new PointF(cur.x - ctrlCenter.x, cur.y - ctrlCenter.y);
                double angle = 0;

                if (ba.x * bc.y - ba.y * bc.x < 0) {
                    angle = -degree;
                } else {
                    angle = degree;
                }

                selected.rotate((float) angle);
                // Each move is measured from the previous one, so the ratio and angle are
                // incremental.
                lastTouch = cur;

                invalidate();
                return true;
            }
        }

        clearCtrlPending();

        return false;
    }

    private void clearClosePending() {
        flags &= ~FLAG_CLOSE;
        pendingStamp = null;
    }

    private void clearCtrlPending() {
        flags &= ~FLAG_CTRL;
        ctrlCenter = null;
        pendingStamp = null;

        invalidate();
    }

    /**
     * Moves the selected stamp by the centroid delta since the last move; deltas are chained from
     * move to move.
     */
    private void dragSelected() {
        if (selected == null) {
            return;
        }

        float dx = touchX - prevTouchX;
        float dy = touchY - prevTouchY;

        if (!moved) {
            moved = canDrag(dx, dy);
        }

        if (moved) {
            selected.translate(dx, dy);
            invalidate();
        }

        prevTouchX = touchX;
        prevTouchY = touchY;
    }

    private boolean isClosePending() {
        return (flags & FLAG_CLOSE) != 0;
    }

    private boolean isCtrlPending() {
        return (flags & FLAG_CTRL) != 0;
    }

    private void setClosePending() {
        flags |= FLAG_CLOSE;
        pendingStamp = selected;
    }

    private void setCtrlPending() {
        flags |= FLAG_CTRL;
        pendingStamp = selected;
    }

    /**
     * Removes the selection only if the close press was made on the stamp that is still selected,
     * then clears the pending close.
     */
    public void finishClose() {
        if (pendingStamp == selected) {
            removeSelected();
        }
        clearClosePending();
    }

    public void resetSelected() {
        if (selected == null) {
            return;
        }

        rotation = 0;
        selected.resetTransform();
        invalidate();
    }

    public void rotateSelected() {
        if (selected == null) {
            return;
        }

        selected.rotate(90f);
        rotation += 90;
        rotation %= 360;
        invalidate();
    }

    public Bitmap getBackgroundBitmap() {
        return backgroundBitmap;
    }

    @Nullable
    public Stamp getSelected() {
        return selected;
    }

    /**
     * Returns the list itself, so changes made by the caller affect what is drawn and hit-tested.
     */
    public ArrayList<Stamp> getStamps() {
        return stamps;
    }

    /**
     * Draws everything in page units, clipped to the page: the background, then the stamps in list
     * order with the selected one outlined and given handles, then the foreground over all stamps.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        canvas.save();
        canvas.concat(contentMatrix);
        canvas.clipRect(0, 0, 1080, 1512);

        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        }

        for (Stamp stamp : stamps) {
            // The outline is drawn before the stamp bitmap, so it lies beneath the bitmap.
            if (stamp == selected) {
                Matrix concat = selected.getMatrix();
                canvas.save();
                canvas.concat(concat);
                float scaleFactor = stamp.getScaleFactor();
                // Undoing the stamp's scale factor here, and multiplying the rect size by it
                // below, keeps the rectangle on the stamp's edges while the stroke width stays
                // unscaled.
                canvas.scale(1f / scaleFactor, 1f / scaleFactor);

                RectF rect = stamp.getBitmapRect();

                canvas.drawRect(0, 0, rect.width() * scaleFactor, rect.height() * scaleFactor
                        , outlinePaint);

                canvas.restore();
            }

            if (stamp.getBitmap() != null && !stamp.getBitmap().isRecycled()) {
                canvas.drawBitmap(stamp.getBitmap(), stamp.getMatrix(), bitmapPaint);
            }

            if (stamp == selected) {

// Get matrices
                Matrix concat = selected.getMatrix();
                canvas.save();
                canvas.concat(concat);

// Scale (ignored)
                float scaleFactor = stamp.getScaleFactor();
                canvas.scale(1f / scaleFactor, 1f / scaleFactor);

// Draw close and control icons
                RectF bitmapRect = stamp.getBitmapRect();
                if (!bitmapRect.isEmpty()) {
                    float width = bitmapRect.width() * scaleFactor;
                    float height = bitmapRect.height() * scaleFactor;

                    // The close icon is centred on the stamp's top-left corner and the control
                    // icon on its bottom-right corner. Both keep a fixed size because the stamp's
                    // scale factor was undone.
                    closeIcon.setBounds(-ICON_RADIUS_X, -ICON_RADIUS_Y
                            , ICON_RADIUS_X, ICON_RADIUS_Y);
                    closeIcon.draw(canvas);

                    ctrlIcon.setBounds((int) width - CTRL_ICON_RADIUS
                            , (int) height - CTRL_ICON_RADIUS_Y
                            , (int) width + CTRL_ICON_RADIUS
                            , (int) height + CTRL_ICON_RADIUS_Y);

                    ctrlIcon.draw(canvas);
                }
                canvas.restore();
            }
        }

        if (foregroundBitmap != null) {
            canvas.drawBitmap(foregroundBitmap, 0, 0, bitmapPaint);
        }

        canvas.restore();
    }

    /**
     * Fits the page to the view. On large screens the page takes two thirds of the width with a
     * sixth on each side: an 1800 px view gives scale 1200 / 1080, about 1.11, and a 300 px left
     * offset. Otherwise the page spans the full width. The integer division runs before the float
     * division, so the two-thirds width is truncated to whole pixels.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        contentMatrix.reset();

        float scale;
        float translateX;

        if (UiUtils.isLargeScreen(getContext().getResources())) {
            scale = getMeasuredWidth() * 2 / 3 / 1080f;
            translateX = getMeasuredWidth() / 6f;
        } else {
            scale = getMeasuredWidth() / 1080f;
            translateX = 0f;
        }

        contentMatrix.preScale(scale, scale);
        contentMatrix.postTranslate(translateX, getPaddingTop());
        inverseMatrix.reset();
        contentMatrix.invert(inverseMatrix);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Without a selection, the pinch is not consumed.
        if (selected == null) {
            return false;
        }

        float factor = detector.getScaleFactor();
        selected.scale(factor);
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Both detectors see every event before the action switch. Any move cancels a pending close,
     * so the close handle acts only on a tap released without movement. A move that continues a
     * control-handle drag is consumed there; otherwise it drags the selection.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                handleTouchDown(event);
                break;

            case MotionEvent.ACTION_MOVE:

                if (isClosePending()) {
                    clearClosePending();
                }

                if (handleCtrlDrag(event)) {
                    break;
                }

                trackPointers(event);
                dragSelected();
                break;

            // Release completes a close tap, ends a control drag and clears pointerCount, so the
            // next gesture reseeds its reference point.
            case MotionEvent.ACTION_UP:
                if (isClosePending()) {
                    finishClose();
                }

                if (isCtrlPending()) {
                    clearCtrlPending();
                }

                pointerCount = 0;
                break;
        }
        return true;
    }

    public void setBackground(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        backgroundBitmap = bitmap;

        invalidate();
    }

    public void setForeground(Bitmap bitmap) {
        foregroundBitmap = bitmap;
        invalidate();
    }

    /**
     * Uses the given list directly and selects its last, topmost stamp when the list is not empty.
     */
    public void setStamps(ArrayList<Stamp> stamps) {
        this.stamps = stamps;
        if (!ListUtils.isListEmpty(stamps)) {
            selected = stamps.get(stamps.size() - 1);
        }
        invalidate();
    }

    /**
     * Maps the touch into page units first, since stamps and their handles are tested there. The
     * selected stamp's handles take priority over the stamps themselves. The control centre and
     * last touch stay in view pixels because handleCtrlDrag compares them with raw event
     * coordinates.
     */
    private void handleTouchDown(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        inverseMatrix.mapPoints(point);

        float x = point[0];
        float y = point[1];

        boolean hadSelected = selected != null;
        Stamp prev = selected;

        if (selected != null) {
            if (selected.hitCloseRect(HIT_RADIUS_X, HIT_RADIUS_Y, x, y)) {
                setClosePending();
                return;
            }

            if (selected.hitCtrlRect(HIT_RADIUS_X, HIT_RADIUS_Y, x, y)) {
                PointF pageCenter = selected.getMappedCenter();
                float[] mapped = {pageCenter.x, pageCenter.y};
                contentMatrix.mapPoints(mapped);
                ctrlCenter = new PointF(mapped[0], mapped[1]);
                lastTouch = new PointF(event.getX(), event.getY());
                setCtrlPending();

                invalidate();
                return;
            }
        }


        // Scans from the end of the list so the topmost stamp wins, then moves the hit stamp to
        // the end so it draws on top. Tapping empty page keeps the current selection.
        Stamp hit = null;
        int i = stamps.size() - 1;
        for (; i >= 0; i--) {
            Stamp stamp = stamps.get(i);
            if (stamp.contains(x, y)) {
                hit = stamp;
                break;
            }
        }

        if (hit != null && i < stamps.size() - 1) {
            stamps.remove(i);
            stamps.add(hit);
        }

        if (hit != null) {
            selected = hit;
        }

        // True when a selection existed and nothing was hit, or when none existed and a stamp was
        // hit; the next check covers switching between two stamps.
        if (hadSelected == (hit == null)) {
            invalidate();
        }

        if (prev != null && hit != null && prev != hit) {
            invalidate();
        }
    }

    private double distance(PointF a, PointF b) {
        float dx = Math.abs(a.x - b.x);
        float dy = Math.abs(a.y - b.y);
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void addStamp(Stamp stamp) {
        insertStamp(stamp, true, true);
    }

    /**
     * Appends the stamp, optionally selects it, then moves the selection to the end so it stays on
     * top. Example: [A, B selected] plus an unselected C becomes [A, B, C] and then [A, C, B].
     */
    public void insertStamp(Stamp stamp, boolean shouldSelect, boolean shouldInvalidate) {
        stamps.add(stamp);

        if (shouldSelect) {
            selected = stamp;
        }

        if (selected != null && stamps.indexOf(selected) != stamps.size() - 1) {
            stamps.remove(selected);
            stamps.add(selected);
        }

        if (shouldInvalidate) {
            invalidate();
        }
    }

    private boolean canDrag(float dx, float dy) {
        if (Math.sqrt(dx * dx + dy * dy) >= 0) {
            if (selected != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only the incremental angle, since each delta is applied as it arrives.
     */
    @Override
    public void onRotate(float delta, float total) {
        if (selected == null) {
            return;
        }

        selected.rotate(delta);
        invalidate();
    }

    /**
     * The selection passes to the new topmost stamp, or to none when the list is empty.
     */
    public void removeSelected() {
        if (selected != null) {
            stamps.remove(selected);
            selected = stamps.isEmpty() ? null : stamps.get(stamps.size() - 1);
            invalidate();
        }
    }

    /**
     * Renders only the stamps, in list order, onto a transparent 1080 by 1512 bitmap in page
     * units; the background, foreground and selection marks are left out.
     */
    public Bitmap exportBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(
                1080, 1512, Bitmap.Config.ARGB_8888);

// Draw all stamps
        Canvas canvas = new Canvas(bitmap);

        for (Stamp stamp : stamps) {
            if (stamp.getBitmap() != null) {
                canvas.drawBitmap(stamp.getBitmap(), stamp.getMatrix(), null);
            }
        }

        return bitmap;
    }

    /**
     * Clears the selection if it was this stamp, without choosing another.
     */
    public void removeStamp(Stamp stamp) {
        stamps.remove(stamp);

        if (selected == stamp) {
            selected = null;
        }

        invalidate();
    }

    /**
     * Converts radians to degrees: pi becomes 180.
     */
    public static double toDegrees(double radian) {
        return radian * 180 / Math.PI;
    }
}
