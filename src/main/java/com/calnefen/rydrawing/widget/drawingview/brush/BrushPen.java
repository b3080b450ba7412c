/*
 * Brush that stamps a tinted, direction-dependent tip bitmap along the stroke. setupPath tints all
 * tip frames with the stroke colour. The second point of a stroke picks a frame from the stroke's
 * direction, and later moves draw quadratic curves whose width shrinks as the smoothed velocity
 * grows. One tip selection is held for each needPressure mode, drawDot chooses between them from
 * each point's p value, and onPointUp draws a tail that tapers to zero width.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;

public class BrushPen extends BasePen {

    private static final String TAG = "Brush";
    /**
     * Tip bitmaps indexed by 45 degree steps of direction; fixedTip and pressureTip refer to
     * entries of this array, not to copies.
     */
    private Bitmap[] brushFrames;
    private Bitmap fixedTip;
    private Bitmap pressureTip;
    /**
     * Smoothed velocity of the previous move for needPressure strokes; lastVelocity plays the same
     * role otherwise.
     */
    private float cachedVelocity;

    public BrushPen() {
        loadBrushFrames();
    }

    /**
     * Each resource is copied into a mutable ARGB_8888 bitmap and the decoded original is recycled
     * at once; both tips start on frame 0.
     */
    private void loadBrushFrames() {
        int[] frameResources = new int[]{
                R.drawable.brush_5_0,

                R.drawable.brush_5_45,
                R.drawable.brush_5_90,
                R.drawable.brush_5_135,
                R.drawable.brush_5_180,
                R.drawable.brush_5_225,
                R.drawable.brush_5_270,
                R.drawable.brush_5_315
        };

        brushFrames = new Bitmap[frameResources.length];

        for (int i = 0; i < frameResources.length; i++) {
            Bitmap original = BitmapUtils.loadResourceBitmap(frameResources[i]);
            brushFrames[i] = original.copy(Bitmap.Config.ARGB_8888, true);
            original.recycle();
        }

        fixedTip = brushFrames[0];
        pressureTip = brushFrames[0];
    }

    /**
     * Ends a stroke. A path flagged isValid gets a single dot at its first point, drawn with frame
     * 0. Otherwise a tail runs from the midpoint of the last two stored points to the up point,
     * with its width tapering to 0, so drawLineSegments samples it three times as densely. The up
     * point is appended only with needPressure.
     */
    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure) {
        RectF rectF = new RectF();

        int pointCount = drawingPath.getPointCount();
        if (pointCount == 0) {
            return rectF;
        }
        if (drawingPath.isValid()) {
            if (needPressure) {
                pressureTip = brushFrames[0];
            } else {
                fixedTip = brushFrames[0];
            }
            Point startPoint = drawingPath.getFirstPoint();
            drawDot(startPoint, strokeWidth, canvas);
        } else {

            Point lastPoint = drawingPath.getLastPoint();
            ArrayList<Point> pointList = drawingPath.getPoints();
            Point mid = midpoint(pointList.get(pointCount - 2), lastPoint);
            float startWidth = 0f;
            rectF = drawLineSegments(startWidth, mid, point, 0f, drawingPath, canvas);
            if (needPressure) {
                drawingPath.addPoint(point);
            }
        }
        return rectF;
    }

    @Override
    public void setupPath(@NonNull DrawingPath drawingPath) {
        super.setupPath(drawingPath);
        // Every frame is tinted, not just the current tips, since the direction chosen later can
        // select any frame.
        for (Bitmap brushFrame : brushFrames) {
            BitmapUtils.tintBitmap(brushFrame, drawingPath.getPaintColor());
        }
    }

    /**
     * Accepts a move, smooths its velocity, derives a clamped width and draws the segment up to
     * the midpoint between the last point and this one.
     */
    @Override
    public RectF onPointMove(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure) {
        RectF rectF = new RectF();
        Point last = drawingPath.getLastPoint();
        int pointCount = drawingPath.getPointCount();
        Point mid1, mid2;

        // A move without a prior point is treated as a fresh down, after the path's paint settings
        // are read again.
        if (last == null) {
            Logger.error(TAG, "last point is null pointer");
            setupPath(drawingPath);
            return onPointDown(point, drawingPath, needPressure);
        }

        // Moves of 1 px or less, or with the same time as the last point, are dropped without
        // being added to the path.
        if (point.distanceTo(last) > 1 && point.time != last.time) {

            float velocity = point.velocityFrom(last);
            // An infinite velocity falls back to the previous smoothed value for this mode.
            if (Float.isInfinite(velocity)) {
                Logger.error(TAG, "move: velocity isInfinite" +
                        " " + "point ->" + point + "  last point -> " + last);
                velocity = needPressure ? cachedVelocity : lastVelocity;
            }

            // Low-pass filter that weights the new value 20% and the previous one 80%, e.g.
            // previous 10 and raw 20 give 12.
            float velocityFilterWeight = 0.2f;
            velocity = velocityFilterWeight * velocity
                    + (1 - velocityFilterWeight) * (needPressure ? cachedVelocity : lastVelocity);

            // The new width is a function of the velocity. Higher velocities
            // correspond to thinner strokes.
            float newWidth = taperedWidth(velocity);

            float currentStrokeWidth = strokeWidth;
            // Floors the width at half of strokeWidth or at 5, whichever is larger: strokeWidth 20
            // gives a floor of 10, strokeWidth 8 a floor of 5. The negated comparison also
            // replaces a NaN width with the floor.
            if (currentStrokeWidth * 0.5f > 5) {
                if (!(newWidth > currentStrokeWidth * 0.5f)) {
                    newWidth = currentStrokeWidth * 0.5f;
                }
            } else {
                if (!(newWidth > 5)) {
                    newWidth = 5;
                }
            }

            mid2 = midpoint(last, point);

            // The second point of a stroke fixes the tip direction for the rest of the stroke and
            // draws a straight run to the midpoint. Later points draw curves between successive
            // midpoints, with the last point as the control.
            if (pointCount == 1) {

                float angle = ConvertUtils.getAngle(last.x, last.y, point.x, point.y);
                selectBrushFrame(angle, needPressure);

                // This is the case for the second point in the stroke.
                drawingPath.getPenPosition().set(last.x, last.y);

                rectF = drawLineSegments(newWidth, last, mid2, 0f, drawingPath, canvas);
            } else if (pointCount > 1) {
                ArrayList<Point> pointList = drawingPath.getPoints();
                mid1 = midpoint(pointList.get(pointCount - 2), last);

                rectF = drawQuadraticCurve(newWidth, mid1, mid2, 0f, drawingPath, canvas);
            }

            if (needPressure) {
                cachedVelocity = velocity;
                lastWidthAlt = newWidth;
            } else {
                lastVelocity = velocity;
                lastWidth = newWidth;
            }

            drawingPath.addPoint(point);
        }
        return rectF;
    }

    // Picks the brush frame whose direction is nearest to the given angle, in steps of 45 degrees.
    private void selectBrushFrame(float angle, boolean needPressure) {
        // Example: 100 degrees gives round(2.22) = 2, while 350 degrees rounds to 8, which % 8
        // wraps to frame 0.
        int step = Math.round(angle / 45.0f);
        if (needPressure) {
            pressureTip = brushFrames[step % 8];
        } else {
            fixedTip = brushFrames[step % 8];
        }
    }

    @Override
    public RectF drawDot(Point currentPoint, float width, Canvas cacheCanvas) {
        // Points whose p equals 60000 use fixedTip; all others use pressureTip.
        if (currentPoint.p == 60000) {
            return drawBitmapDot(currentPoint, width, cacheCanvas, fixedTip);
        } else {
            return drawBitmapDot(currentPoint, width, cacheCanvas, pressureTip);
        }
    }

    /**
     * Stamps the frame scaled to width and centred on the point, and returns the width-sized
     * square it covers.
     */
    private RectF drawBitmapDot(Point currentPoint, float width, Canvas cacheCanvas, Bitmap brushFrame) {
        float halfWidth = width / 2;

        fitMatrixToSize(matrix, brushFrame, width);
        matrix.postTranslate(currentPoint.x - halfWidth, currentPoint.y - halfWidth);
        cacheCanvas.drawBitmap(brushFrame, matrix, paint);

        RectF rectF = new RectF();

        rectF.left = (currentPoint.x - halfWidth);
        rectF.top = (currentPoint.y - halfWidth);
        rectF.right = (currentPoint.x - halfWidth) + width;
        rectF.bottom = (currentPoint.y - halfWidth) + width;

        return rectF;
    }
}
