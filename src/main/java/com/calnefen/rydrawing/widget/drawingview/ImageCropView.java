/*
 * Lets the user pan, pinch-zoom and quarter-turn a background bitmap behind a fixed 1080 by 1512
 * frame, and then renders the framed result at full size. onLayout derives a screen scale and
 * margin from the view width, and both foregroundMatrix and backgroundMatrix are built from them.
 * cropMatrix holds the user's edits in unscaled frame units and is applied inside
 * backgroundMatrix. Touch moves, the scale gesture, rotate() and reset() all change cropMatrix.
 * cropImage() replays it without the screen scale, so the output matches what the frame showed.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.Logger;

public class ImageCropView extends View implements View.OnTouchListener
        , ScaleGestureDetector.OnScaleGestureListener {
    private static final String TAG = "ImageCropView";

    /**
     * Fraction of the view width the frame occupies; onLayout splits the remaining 2% into equal
     * margins.
     */
    public static final float DEFAULT_SCALE = 0.98f;

    private Paint borderPaint;
    private Bitmap foregroundBitmap;
    private Bitmap backgroundBitmap;

    /**
     * Screen pixels per frame unit, set in onLayout; it stays 0 until the first layout.
     */
    private float scale;
    private float translateX;
    private float translateY;

    /**
     * Accumulated turn in degrees, kept in 0..270 by rotate().
     */
    private int rotation;

    private float touchX;
    private float touchY;
    private float prevTouchX;
    private float prevTouchY;
    /**
     * Number of fingers seen on the last move; 0 means no gesture is in progress, so the next move
     * reseeds the previous position.
     */
    private int pointerCount;
    private boolean moved;

    private ScaleGestureDetector scaleDetector;
    private Matrix foregroundMatrix;
    private Matrix backgroundMatrix;
    /**
     * User pan, zoom and rotation, expressed in frame units before backgroundMatrix scales them to
     * the screen.
     */
    private Matrix cropMatrix;
    private float[] matrixValues;
    private RectF cropRect;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
        Logger.debug(TAG, "ImageCropView: ");
        scaleDetector = new ScaleGestureDetector(context, this);
        foregroundMatrix = new Matrix();
        backgroundMatrix = new Matrix();
        cropMatrix = new Matrix();
        matrixValues = new float[9];
        cropRect = new RectF();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.x4));
        borderPaint.setColor(getResources().getColor(R.color.color_4896ff));

    }

    /**
     * Builds the frame-to-screen mapping: a frame point p lands at p * scale + translate, because
     * the scale is applied before the translation.
     */
    private void applyTransform(Matrix matrix) {
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
    }

    /**
     * Uses the centroid of all pointers as the touch position. When the finger count changes the
     * centroid jumps, so the previous position is reset to the current one and the next delta
     * starts from zero instead of producing a sudden pan.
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

    private boolean checkMovement(float dx, float dy) {
        double distance = Math.sqrt(dx * dx + dy * dy);
        return distance >= 0;
    }

    /**
     * Pans by the centroid delta since the last move. The delta is in screen pixels, but
     * cropMatrix sits inside the scaled background mapping, so the delta is divided by scale: at
     * scale 0.5 a 10 px drag moves the image 20 frame units, which appears as 10 px again on
     * screen.
     */
    private void updateDrag() {
        float dx = touchX - prevTouchX;
        float dy = touchY - prevTouchY;

        if (!moved) {
            moved = checkMovement(dx, dy);
        }

        if (moved) {
            cropMatrix.postTranslate(dx / scale, dy / scale);
            invalidate();
        }

        // Each delta is measured from the previous move, not from the start of the gesture.
        prevTouchX = touchX;
        prevTouchY = touchY;
    }

    /**
     * Maps the background into the frame at the current screen scale and centres it. The leftover
     * space is scaled and halved: an 880 px wide bitmap at scale 0.5 gets (1080 - 880) * 0.5 / 2 =
     * 50 px of extra left offset. A bitmap larger than the frame gets a negative offset and
     * overhangs both sides equally.
     */
    private void centerBackground() {
        applyTransform(backgroundMatrix);

        if (backgroundBitmap != null) {
            float offsetX = (1080 - backgroundBitmap.getWidth()) * scale / 2;
            float offsetY = (1512 - backgroundBitmap.getHeight()) * scale / 2;
            backgroundMatrix.postTranslate(offsetX, offsetY);
        }
    }

    private float getScale() {
        cropMatrix.getValues(matrixValues);

        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Drops all user edits, returning the image to its centred, unrotated position.
     */
    public void reset() {
        rotation = 0;
        cropMatrix.reset();

        invalidate();
    }

    /**
     * Adds a quarter turn, wrapping 270 + 90 back to 0. cropMatrix is rebuilt from the angle
     * alone, so any earlier pan or zoom is discarded, and the turn pivots on the bitmap centre.
     * Does nothing until a background is set.
     */
    public void rotate() {
        if (backgroundBitmap == null) {
            return;
        }

        rotation += 90;
        rotation %= 360;

        cropMatrix.reset();
        cropMatrix.postRotate(rotation, backgroundBitmap.getWidth() / 2f
                , backgroundBitmap.getHeight() / 2f);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // cropMatrix is concatenated after backgroundMatrix, so the bitmap is first edited in
        // frame units and then scaled to the screen.
        if (backgroundBitmap != null) {
            canvas.save();
            canvas.concat(backgroundMatrix);
            canvas.concat(cropMatrix);
            canvas.drawBitmap(backgroundBitmap, 0, 0, null);
            canvas.restore();
        }

        // The frame border and the foreground overlay use only the plain frame mapping and ignore
        // user edits, so they stay fixed while the background moves beneath them.
        if (foregroundBitmap != null) {
            canvas.save();
            canvas.concat(foregroundMatrix);
            canvas.drawRect(0, 0, 1080, 1512, borderPaint);
            canvas.drawBitmap(foregroundBitmap, 0, 0, null);
            canvas.restore();
        }
    }

    /**
     * Recomputes the screen mapping from the measured width. For a 540 px wide view the raw scale
     * is 0.5, the frame is drawn at 0.49, and the margin is 1080 * 0.5 * 0.02 / 2 = 5.4 px
     * horizontally and 7.56 px vertically. The background is re-centred here because one set
     * before layout was positioned with scale 0.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Logger.debug(TAG, "onLayout: ");

        float scale = (float) getMeasuredWidth() / 1080;
        this.scale = scale * DEFAULT_SCALE;
        this.translateX = 1080 * scale * (1 - DEFAULT_SCALE) / 2;
        this.translateY = 1512 * scale * (1 - DEFAULT_SCALE) / 2;

        applyTransform(foregroundMatrix);
        centerBackground();

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        Logger.debug(TAG, "onScale: " + factor);
        // The focal point arrives in screen pixels. Mapping it through the inverse of
        // backgroundMatrix converts it to the frame units cropMatrix uses, so the zoom stays
        // anchored under the fingers.
        float[] focus = {detector.getFocusX(), detector.getFocusY()};
        Matrix inverse = new Matrix();
        backgroundMatrix.invert(inverse);
        inverse.mapPoints(focus);
        cropMatrix.postScale(factor, factor, focus[0], focus[1]);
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
     * Keeps the parent from intercepting, so it cannot take over the gesture mid-drag. The scale
     * detector sees every event before the action switch. Down events are not handled because the
     * first move after pointerCount is cleared reseeds the reference point.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        scaleDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                trackPointers(event);
                updateDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pointerCount = 0;
                break;
        }

        return true;
    }

    /**
     * Null is ignored, and the previous bitmap is kept.
     */
    public void setBackground(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Logger.debug(TAG, "setBackground: ");

        backgroundBitmap = bitmap;
        centerBackground();

        invalidate();
    }

    public void setForeground(Bitmap bitmap) {
        foregroundBitmap = bitmap;
        invalidate();
    }

    /**
     * Renders the framed background at full 1080 by 1512 size onto white. It repeats the centring
     * offset without the screen scale and then applies cropMatrix, so the result matches what the
     * frame shows. The foreground overlay and the border are not included. Returns null when no
     * background is set.
     */
    public Bitmap cropImage() {
        if (backgroundBitmap == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(1080, 1512
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.white));

        Matrix matrix = new Matrix();

        float offsetX = (1080 - backgroundBitmap.getWidth()) / 2f;
        float offsetY = (1512 - backgroundBitmap.getHeight()) / 2f;

        matrix.postTranslate(offsetX, offsetY);

        Logger.debug(TAG, "crop: " + "offsetX" + offsetX + "offsetY" + offsetY);

        canvas.save();
        canvas.concat(matrix);
        canvas.concat(cropMatrix);
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.restore();

        return bitmap;
    }


}
