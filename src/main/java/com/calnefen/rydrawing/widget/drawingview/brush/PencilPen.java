/*
 * Pencil that stamps one tinted tip bitmap along the stroke and varies opacity as well as width.
 * onPointDown raises strokeWidth to at least 1.5 and seeds both alpha ends from the paint alpha.
 * Each accepted move computes a new endAlpha, from point.p when needPressure is set and 255
 * otherwise, and draws a segment; line segments fade their dots from startAlpha toward endAlpha,
 * while curves stamp at endAlpha, which then becomes the next startAlpha. With needPressure the
 * width-ramping helpers are used with spacing 0.4 of the dot width, otherwise the constant-width
 * helpers with an absolute spacing of 0.4 times the width.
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
import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;

public class PencilPen extends BasePen {
    private static final String TAG = "Pencil";
    /**
     * Alpha at the start and end of the current segment; drawLineSegments interpolates between
     * them and drawDot uses endAlpha.
     */
    private float startAlpha = 255;
    private float endAlpha = 255;

    /**
     * Mutable copy of the pencil resource that setupPath tints; the decoded original is recycled
     * in the constructor.
     */
    private Bitmap tipBitmap;

    public PencilPen() {
        Bitmap original = BitmapUtils.loadResourceBitmap(R.drawable.pencil);
        tipBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        original.recycle();
    }

    @Override
    public void setupPath(@NonNull DrawingPath drawingPath) {
        super.setupPath(drawingPath);
        BitmapUtils.tintBitmap(tipBitmap, drawingPath.getPaintColor());
    }

    /**
     * Ends a stroke. The tail runs from the midpoint of the last two stored points to the last
     * stored point. With needPressure its width ramps to 0 and the up point is appended; otherwise
     * it keeps strokeWidth, with an absolute spacing of 0.4 times strokeWidth.
     */
    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure) {
        RectF rectF = new RectF();

        int pointCount = drawingPath.getPointCount();
        if (pointCount == 0) {
            return rectF;
        }

        if (drawingPath.isValid()) {
            Point startPoint = drawingPath.getFirstPoint();
            drawDot(startPoint, strokeWidth, canvas);
        } else {
            Point lastPoint = drawingPath.getLastPoint();
            ArrayList<Point> pointList = drawingPath.getPoints();
            Point mid = midpoint(pointList.get(pointCount - 2), lastPoint);
            float startWidth = 0;
            if (needPressure) {
                rectF = drawLineSegments(startWidth, mid, lastPoint, 0.4f, drawingPath, canvas);
                drawingPath.addPoint(point);
            } else {
                rectF = drawStraightSegment(mid, lastPoint, strokeWidth * 0.4f, drawingPath, canvas);
            }
        }
        return rectF;
    }

    @Override
    public RectF onPointDown(Point point, DrawingPath drawPath, boolean needPressure) {
        RectF rectF = super.onPointDown(point, drawPath, needPressure);
        // This runs after the base call, so the lastWidth that the base call just seeded keeps the
        // unclamped value.
        strokeWidth = Math.max(strokeWidth, 1.5f);
        startAlpha = drawPath.getPaintAlpha();
        endAlpha = drawPath.getPaintAlpha();
        return rectF;
    }

    @Override
    public RectF onPointMove(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure) {
        RectF rectF = new RectF();
        Point mid1;
        Point last = drawingPath.getLastPoint();
        // Without a prior point, the move only becomes the stroke's first point and nothing is
        // drawn.
        if (last == null) {
            setupPath(drawingPath);
            onPointDown(point, drawingPath, needPressure);
            return rectF;
        }
        Logger.debug(TAG, "mConsumer accept  END" + " " + " x -> " + last.x + " y -> " + last.y + needPressure);

        int pointCount = drawingPath.getPointCount();
        // A move is accepted only when it lies more than 0.4 times lastWidth from the last point;
        // shorter moves are dropped without being stored.
        if (point.distanceTo(last) > (lastWidth * 0.4f)) {
            float currentStrokeWidth = strokeWidth;

            if (needPressure) {
                // Above 1500, p counts 2.5 times as much. With paint alpha 255: p 700 gives
                // 255*700/1400/1.6 ≈ 79.7, and p 1900 gives 255*2500/2240 ≈ 284.6, which is
                // clamped to 255.
                if (point.p >= 1500) {
                    endAlpha = drawingPath.getPaintAlpha() * (1500 + (float) (point.p - 1500) * 2.5f) / 1400 / 1.6f;
                } else {
                    endAlpha = drawingPath.getPaintAlpha() * point.p / 1400 / 1.6f;
                }

                Logger.debug(TAG, "drawPoint: mAlpha00" + endAlpha);
                endAlpha = Math.min(255, endAlpha);
            } else {
                endAlpha = 255;
            }

            Logger.debug(TAG, "move: strokeWidth" + currentStrokeWidth);
            currentStrokeWidth = Math.max(currentStrokeWidth, 1.5f);
            Point mid2 = midpoint(last, point);
            // The second point draws a straight run to the midpoint; later points draw a curve
            // between midpoints with the last point as the control.
            if (pointCount == 1) {
                if (needPressure) {
                    rectF = drawLineSegments(currentStrokeWidth, last, mid2, 0.4f, drawingPath, canvas);
                } else {
                    rectF = drawStraightSegment(last, mid2, currentStrokeWidth * 0.4f, drawingPath, canvas);
                }
            } else if (pointCount > 1) {
                ArrayList<Point> pointList = drawingPath.getPoints();
                mid1 = midpoint(pointList.get(pointCount - 2), last);
                if (needPressure) {
                    rectF = drawQuadraticCurve(currentStrokeWidth, mid1, mid2, 0.4f, drawingPath, canvas);
                } else {
                    rectF = drawBezierSegment(mid1, mid2, currentStrokeWidth * 0.4f, drawingPath, canvas);
                }
            }

            // Carrying endAlpha into startAlpha makes the next segment's fade start where this one
            // ended.
            if (needPressure) {
                startAlpha = endAlpha;
            }

            if (needPressure) {
                lastWidthAlt = currentStrokeWidth;
            } else {
                lastWidth = currentStrokeWidth;
            }
            drawingPath.addPoint(point);
        }
        return rectF;
    }

    /**
     * Same sampling as the base version, but each dot also gets an alpha interpolated from
     * startAlpha to endAlpha, e.g. 100 to 200 gives 150 at t 0.5.
     */
    @Override
    RectF drawLineSegments(float startWidth, Point startPoint, Point endPoint, float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        // Quantize the line into dots and draw each dot on the canvas,
        // interpolating both the width and the alpha along the line.
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        float initialWidth;
        if (path.isFirstPointStandard()) {
            initialWidth = lastWidthAlt;
        } else {
            initialWidth = lastWidth;
        }
        final Point dotPoint = new Point();
        Point penPos = path.getPenPosition();

        float deltaWidth = startWidth - initialWidth;
        float dAlpha = endAlpha - startAlpha;

        if (startWidth != 0) {
            if (startWidth < 3) {
                distance *= 2;
            }
        } else {
            distance *= 3;
        }

        for (int x = 0; x < distance; x++) {
            float t = (float) x / distance;
            float it = 1 - t;
            float pointX = it * startPoint.x + t * endPoint.x;
            float pointY = it * startPoint.y + t * endPoint.y;
            dotPoint.set(pointX, pointY);
            float dotWidth = initialWidth + t * deltaWidth;
            float dotAlpha = startAlpha + t * dAlpha;

            if (SPACING == 0 || dotPoint.distanceTo(penPos) > (dotWidth * SPACING)) {
                RectF dotBounds = drawDotWithAlpha(dotPoint, dotWidth, dotAlpha, cacheCanvas);
                penPos.set(pointX, pointY);
                rectF.union(dotBounds);
            }
        }
        return rectF;
    }

    /**
     * Same sampling and width ramp as the base curve; each dot goes through drawDot, so the whole
     * curve is stamped at endAlpha without an alpha ramp.
     */
    @Override
    RectF drawQuadraticCurve(float startWidth, Point startPoint, Point endPoint,
                             final float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        // The last point of the path is the control point of the curve.
        Point controlPoint = path.getLastPoint();

        // Quantize the curve into dots.
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        if (startWidth < 3) {
            distance *= 2;
        }

        float initialWidth;
        if (path.isFirstPointStandard()) {
            initialWidth = lastWidthAlt;
        } else {
            initialWidth = lastWidth;
        }

        final Point dotPoint = new Point();
        Point penPos = path.getPenPosition();
        float deltaWidth = startWidth - initialWidth;
        for (int x = 0; x < distance; x++) {
            float t = (float) x / distance;
            float it = 1 - t;
            float pointX =
                    (float) (Math.pow(it, 2) * startPoint.x + (2 * t * it * controlPoint.x) + Math.pow(t, 2) * endPoint.x);
            float pointY =
                    (float) (Math.pow(it, 2) * startPoint.y + (2 * t * it * controlPoint.y) + Math.pow(t, 2) * endPoint.y);
            dotPoint.set(pointX, pointY);
            float dotWidth = initialWidth + t * deltaWidth;
            if (SPACING == 0 || dotPoint.distanceTo(penPos) > dotWidth * SPACING) {
                RectF dotBounds = drawDot(dotPoint, dotWidth, cacheCanvas);
                penPos.set(pointX, pointY);
                rectF.union(dotBounds);
            }
        }
        return rectF;
    }

    @Override
    public RectF drawDot(Point currentPoint, float width, Canvas cacheCanvas) {
        return drawDotWithAlpha(currentPoint, width, endAlpha, cacheCanvas);
    }

    /**
     * paint is shared, so the alpha set here stays on it for later draws, and the cast truncates,
     * e.g. 79.7 becomes 79. The tip is scaled to width and centred on the point, and the square it
     * covers is returned.
     */
    public RectF drawDotWithAlpha(Point currentPoint, float width, float currentAlpha, Canvas cacheCanvas) {
        float halfWidth = width / 2;
        Logger.debug(TAG, "drawPoint: Alpha" + currentAlpha);
        paint.setAlpha((int) currentAlpha);
        fitMatrixToSize(matrix, tipBitmap, width);
        matrix.postTranslate(currentPoint.x - halfWidth, currentPoint.y - halfWidth);
        cacheCanvas.drawBitmap(tipBitmap, matrix, paint);

        RectF rectF = new RectF();
        rectF.left = (currentPoint.x - halfWidth);
        rectF.top = (currentPoint.y - halfWidth);
        rectF.right = (currentPoint.x - halfWidth) + width;
        rectF.bottom = (currentPoint.y - halfWidth) + width;
        return rectF;
    }
}
