/*
 * Abstract stroke renderer that turns touch points into rows of stamped dots on a Canvas.
 * onPointDown seeds the width state and resets the pen position. The subclasses' onPointMove and
 * onPointUp then call the sampling helpers here, which draw straight lines or quadratic curves
 * through midpoints. Each helper walks its segment in steps of about one pixel and calls the
 * subclass drawDot for each sample that is far enough from the last drawn dot. The helpers return
 * the union of the dot bounds so the caller can redraw just that area, and drawPath replays a
 * stored DrawingPath through the same down, move and up sequence.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.Logger;

import java.util.List;

public abstract class BasePen {
    private static final String TAG = "BasePen";
    /**
     * Shared by every dot draw; anti-aliasing and bitmap filtering smooth the scaled tip bitmaps.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.DITHER_FLAG
            | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every dot; fitMatrixToSize resets it first, so no transform carries over from one
     * dot to the next.
     */
    Matrix matrix = new Matrix();

    float strokeWidth;
    int strokeColor;
    /**
     * lastVelocity and lastWidth keep the previous segment's values for needPressure false, and
     * the Alt pair keeps them for needPressure true. The sampling helpers pick a pair from
     * path.isFirstPointStandard(), which drawPath also passes as needPressure, so the two agree
     * there.
     */
    float lastVelocity;
    float lastWidth;
    float lastVelocityAlt;
    float lastWidthAlt;

    /**
     * Scratch path reused by drawPath; it is created on first use and reset after each replay.
     */
    private DrawingPath drawingPath;

    public abstract RectF onPointUp(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure);

    public abstract RectF onPointMove(@NonNull Point point, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure);

    public abstract RectF drawDot(Point currentPoint, float width, Canvas cacheCanvas);

    /**
     * Caches the path's width and colour; it has to run before a stroke, because onPointDown and
     * the helpers read strokeWidth.
     */
    public void setupPath(@NonNull DrawingPath drawingPath) {
        this.strokeWidth = drawingPath.getPaintWidth();
        this.strokeColor = drawingPath.getPaintColor();
    }

    /**
     * Draws a straight segment whose width ramps linearly from the stored last width to width.
     * Samples fall at t = x/distance for x below distance, so t never reaches 1 and the end point
     * is left to the next segment. Example: start (0,0), end (3,4) and width 2 give distance 5,
     * which is doubled to 10 samples at t = 0, 0.1, … 0.9.
     */
    RectF drawLineSegments(float width, Point startPoint, Point endPoint,
                           final float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        // Quantize the line into dots and draw each dot on the canvas.
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        float initialWidth;
        if (path.isFirstPointStandard()) {
            initialWidth = lastWidthAlt;
        } else {
            initialWidth = lastWidth;
        }
        final Point dotPoint = new Point();
        Point penPos = path.getPenPosition();

        float deltaWidth = width - initialWidth;
        // Thin widths get twice as many samples, and a zero width (the tapering tail drawn on pen
        // up) gets three times as many, so small dots still overlap.
        if (width != 0) {
            if (width < 3) {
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
            // With SPACING 0 every sample is stamped; otherwise a dot is drawn only when the
            // sample lies more than dotWidth*SPACING from the last stamped dot, e.g. width 10 and
            // SPACING 0.4 need over 4 px. penPos belongs to the path, so this gap carries across
            // successive segments.
            if (SPACING == 0 || dotPoint.distanceTo(penPos) > (dotWidth * SPACING)) {
                RectF dotBounds = drawDot(dotPoint, dotWidth, cacheCanvas);
                penPos.set(pointX, pointY);
                rectF.union(dotBounds);
            }
        }
        return rectF;
    }


    /**
     * Starts a stroke: it stores the first point, resets the shared pen position and seeds the
     * width for the first segment. With needPressure the start width scales by point.p, e.g. width
     * 10 and p 700 give 10*700/1400 = 5. Nothing is drawn, so the rect is empty.
     */
    public RectF onPointDown(Point point, DrawingPath drawPath, boolean needPressure) {
        drawPath.addPoint(point);
        drawPath.setPenPosition(0, 0);
        if (needPressure) {
            lastVelocityAlt = 0.0f;
            lastWidthAlt = (drawPath.getPaintWidth()) * point.p / 1400;
        } else {
            lastVelocity = 0.0f;
            lastWidth = strokeWidth;
        }
        return new RectF();
    }

    // Simply draw input path.
    public RectF drawPath(@NonNull DrawingPath pathMessage, Canvas cacheCanvas) {
        // The paint settings are copied onto the scratch path. Then either one dot is stamped at
        // the first point when pathMessage.isValid(), or the points are fed in order through
        // onPointDown, onPointMove and onPointUp.
        RectF rectF = new RectF();
        if (null == drawingPath) {
            drawingPath = new DrawingPath();
        }

        drawingPath.setPaintType(pathMessage.getPaintType());
        drawingPath.setPaintWidth(pathMessage.getPaintWidth());
        drawingPath.setPaintColor(pathMessage.getPaintColor());
        drawingPath.setPaintAlpha(pathMessage.getPaintAlpha());

        List<Point> pointArray = pathMessage.getPoints();

        if (pathMessage.isValid()) {
            rectF.union(drawDot(pointArray.get(0), pathMessage.getPaintWidth(), cacheCanvas));
        } else {
            // isFirstPointStandard doubles as needPressure here, which matches the field pair the
            // sampling helpers read.
            boolean needPressure = pathMessage.isFirstPointStandard();
            int start = 0;
            int end = pointArray.size();
            Logger.debug(TAG, "size  -> " + end);
            for (int i = start; i < end; i++) {
                Point point = pointArray.get(i);
                if (i == start) {
                    rectF.union(onPointDown(point, drawingPath, needPressure));
                } else if (i == end - 1) {
                    // Without needPressure the last point is first drawn as a move and then closed
                    // by onPointUp; with it, onPointUp alone handles the last point.
                    if (!needPressure) {
                        rectF.union(onPointMove(point, drawingPath, cacheCanvas, false));
                    }
                    rectF.union(onPointUp(point, drawingPath, cacheCanvas, needPressure));
                } else {
                    rectF.union(onPointMove(point, drawingPath, cacheCanvas, needPressure));
                }
            }
        }
        // Clears the scratch path so the next replay starts empty.
        drawingPath.reset();
        return rectF;
    }

    /**
     * Constant-width variant that uses strokeWidth for every dot. Here SPACING is an absolute
     * distance in pixels, not a multiple of the dot width.
     */
    RectF drawStraightSegment(Point startPoint, Point endPoint,
                              final float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        final Point dotPoint = new Point();
        Point penPos = path.getPenPosition();
        if (strokeWidth < 3) {
            distance *= 2;
        }

        for (int x = 0; x < distance; x++) {
            float t = (float) x / distance;
            float it = 1 - t;
            float pointX = it * startPoint.x + t * endPoint.x;
            float pointY = it * startPoint.y + t * endPoint.y;
            dotPoint.set(pointX, pointY);
            if (SPACING == 0 || dotPoint.distanceTo(penPos) > (SPACING)) {
                RectF dotBounds = drawDot(dotPoint, strokeWidth, cacheCanvas);
                penPos.set(pointX, pointY);
                rectF.union(dotBounds);
            }
        }
        return rectF;
    }

    // tapered line calculation
    // the higher the velocity, the thinner the line
    float taperedWidth(float velocity) {
        // Example: strokeWidth 12 and velocity 4 give 8, while velocity 15 gives -3, which is
        // clamped to 2.
        float start = strokeWidth - velocity * 1.0f;
        return Math.max(start, 2.0f);
    }

    /**
     * Returns a new point; the curve helpers join midpoints of consecutive input points, so
     * adjacent curves meet smoothly.
     */
    Point midpoint(Point startPoint, Point lastPoint) {
        float x = (startPoint.x + lastPoint.x) / 2.0f;
        float y = (startPoint.y + lastPoint.y) / 2.0f;

        return new Point(x, y);
    }

    /**
     * Quadratic Bezier from startPoint to endPoint with the path's last stored point as its
     * control, so it must be called before the new point is added to the path. Width ramps as in
     * drawLineSegments, but the sample count comes from the straight distance between the ends,
     * not from the curve length.
     */
    RectF drawQuadraticCurve(float width, Point startPoint, Point endPoint,
                             final float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        // The last point of the path is the control point of the curve.
        Point controlPoint = path.getLastPoint();

        // Quantize the curve into dots.
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        // Unlike drawLineSegments, a zero width gets no extra samples here.
        if (width < 3) {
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
        float deltaWidth = width - initialWidth;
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


    /**
     * Constant-width quadratic curve drawn at strokeWidth. There is no SPACING == 0 shortcut, so a
     * sample is stamped only when it lies strictly farther than SPACING from penPos.
     */
    RectF drawBezierSegment(Point startPoint, Point endPoint, final float SPACING, DrawingPath path, Canvas cacheCanvas) {
        RectF rectF = new RectF();
        Point controlPoint = path.getLastPoint();
        float distance = (float) Math.ceil(endPoint.distanceTo(startPoint));
        if (strokeWidth < 3) {
            distance *= 2;
        }

        final Point dotPoint = new Point();
        Point penPos = path.getPenPosition();
        for (int i = 0; i < distance; i++) {
            float t = (float) i / distance;
            float it = 1 - t;
            float x = (float) (Math.pow(it, 2) * startPoint.x + (2 * t * it * controlPoint.x) + Math.pow(t, 2) * endPoint.x);
            float y = (float) (Math.pow(it, 2) * startPoint.y + (2 * t * it * controlPoint.y) + Math.pow(t, 2) * endPoint.y);
            dotPoint.set(x, y);

            if (dotPoint.distanceTo(penPos) > SPACING) {
                Logger.debug(TAG, "bezierInterpolation     x:" + x + "y:" + y);
                RectF dotBounds = drawDot(dotPoint, strokeWidth, cacheCanvas);
                penPos.set(x, y);
                rectF.union(dotBounds);
            }
        }
        return rectF;
    }

    /**
     * Scales the bitmap to a width-by-width square whatever its aspect ratio, e.g. a 64x32 bitmap
     * and width 16 give sx 0.25 and sy 0.5. Callers then post-translate it so it is centred on the
     * point.
     */
    void fitMatrixToSize(Matrix matrix, Bitmap sourceBmp, float width) {
        matrix.reset();

        float sx = width / sourceBmp.getWidth();
        float sy = width / sourceBmp.getHeight();

        matrix.setScale(sx, sy);
    }
}
