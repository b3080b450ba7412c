/*
 * Draws a variable-width ink stroke. onPointMove derives each point's width from point.p when
 * force is set, or from smoothed speed otherwise. It draws from the previous piece's end to the
 * midpoint of the last two points, then stores the width in lastWidthAlt or lastWidth for the next
 * piece to start from. Thick curved pieces collect steps in strokePath and draw it when the width
 * drifts, at the last step, or once PathMeasure finds it longer than MIN_LENGTH. onPointUp ends
 * with a dot or a line tapering toward width 0.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.PaintUtils;

import java.util.ArrayList;

public class MeasuredFountainPenBrush extends BasePen {

    private static final String TAG = "FountainPen";
    /**
     * This is the length, in canvas units, beyond which a batched run of curve steps is drawn even
     * though its width has not changed.
     */
    private static final int MIN_LENGTH = 10;
    private Path strokePath = new Path();
    private Paint strokePaint;
    private Paint dotPaint;

    /**
     * Both paints are created at construction, so they are never null in the draw methods;
     * setupPath then applies the path's width and colour.
     */
    public MeasuredFountainPenBrush() {
        super();
        strokePaint = PaintUtils.newPaint();
        PaintUtils.applyStrokeStyle(strokePaint);

        dotPaint = PaintUtils.newPaint();
        PaintUtils.applyFillStyle(dotPaint);
    }


    private void applyDotColor(DrawingPath path) {
        dotPaint.setColor(path.getPaintColor());
    }

    private void applyStrokeStyle(DrawingPath path) {
        strokePaint.setStrokeWidth(path.getPaintWidth());
        strokePaint.setColor(path.getPaintColor());
    }

    @Override
    public void setupPath(@NonNull DrawingPath path) {
        super.setupPath(path);
        applyStrokeStyle(path);
        applyDotColor(path);
    }


    /**
     * 结束笔触
     */
    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean force) {
        RectF bounds = new RectF();
        final int pointCount = path.getPointCount();

        if (pointCount == 0) {
            return bounds;
        }

        if (path.isValid()) {
            // A union into an empty RectF simply takes the drawn rectangle, and an empty drawn
            // rectangle leaves bounds empty.
            bounds.union(drawDot(path.getFirstPoint(), strokeWidth, canvas));
        } else {
            Point lastPoint = path.getLastPoint();
            final ArrayList<Point> points = path.getPoints();
            Point secondToLastPoint = points.get(pointCount - 2);
            Point startPoint = midpoint(secondToLastPoint, lastPoint);
            // This draws the tail from the last midpoint to the up point with end width 0. It
            // reads points.get(pointCount - 2), so it needs two stored points.
            bounds.union(drawLineSegments(0, startPoint, point, 0f, path, canvas));
            if (force) {
                path.addPoint(point);
            }
        }
        return bounds;
    }

    @Override
    public RectF onPointMove(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean force) {
        RectF bounds = new RectF();
        Point lastPoint = path.getLastPoint();

        if (lastPoint == null) {
            Log.e(TAG, "last point is null pointer");
            setupPath(path);
            bounds = onPointDown(point, path, force);
            return bounds;
        }

        final int pointCount = path.getPointCount();
        if (point.distanceTo(lastPoint) > 1.0f) {
            float thisWidth;//笔画宽度
            if (force) {
                final int p = point.p;
                // With strokeWidth 7, p = 1400 gives 7, and p = 1600 gives (1500 + 250) * 7 / 1400
                // = 8.75.
                thisWidth = (p >= 1500 ? (float) (strokeWidth * (1500 + (p - 1500) * 2.5) / 1400) : (strokeWidth * p / 1400));
            } else {
                //平滑后的移动速度
                float velocity = point.velocityFrom(lastPoint) * 0.2f + 0.8f * lastVelocity;
                thisWidth = taperedWidth(velocity);
                lastVelocity = velocity;
            }
            final Point midPoint = midpoint(lastPoint, point);
            if (pointCount == 1) {
                //只有一个点的情况
                path.setPenPosition(lastPoint.x, lastPoint.y);//笔尖记录的坐标＝最后一个点
                bounds.union(drawLineSegments(thisWidth, lastPoint, midPoint, 0f, path, canvas));
            } else if (pointCount > 1) {
                //画分段的曲线
                final ArrayList<Point> points = path.getPoints();
                Point secondToLastPoint = points.get(pointCount - 2);
                Point startPoint = midpoint(secondToLastPoint, lastPoint);
                bounds.union(drawQuadraticCurve(thisWidth, startPoint, midPoint, 0f, path, canvas));
            }
            // The width is stored after drawing because the draw methods start from lastWidthAlt
            // or lastWidth. The point is added last so drawQuadraticCurve still sees the previous
            // point as its control.
            if (force) {
                lastWidthAlt = thisWidth;
            } else {
                lastWidth = thisWidth;
            }
            path.addPoint(point);
        }
        return bounds;
    }

    @Override
    float taperedWidth(float velocity) {
        // With strokeWidth 3, speed 1.5 gives 1.5, and speed 2.5 gives 0.5, which is raised to the
        // floor of 1 used for widths under 5; from 5 up the floor is 2.
        float thickness = strokeWidth - (velocity * 1.0f);

        if (strokeWidth >= 5.0f) {
            return Math.max(thickness, 2.0f);
        } else {
            return Math.max(thickness, 1.0f);
        }
    }

    @Override
    RectF drawLineSegments(float width, Point start, Point point, float extra, DrawingPath path, Canvas canvas) {
        RectF bounds = new RectF();
        // There is about one step per unit of length, and a zero-length segment gives no steps.
        float step = (float) Math.ceil(point.distanceTo(start));
        Logger.logInfo(TAG,"linearShiftyWidth:step = " + step);
        float startVal;

        if (path.isFirstPointStandard()) {
            startVal = lastWidthAlt;
        } else {
            startVal = lastWidth;
        }

        int i;
        float prevX = start.x;
        float prevY = start.y;

        float maxX = start.x;
        float maxY = start.y;
        float minX = start.x;
        float minY = start.y;

        Point penPosition = path.getPenPosition();
        strokePath.moveTo(start.x, start.y);
        strokePaint.setStrokeWidth(startVal);
        Logger.debug(TAG, "linearShiftyWidth: ");

        for (i = 1; i <= step; i++) {
            float factor = i / step;
            float x = ((1 - factor) * start.x) + (factor * point.x);
            float y = ((1 - factor) * start.y) + (factor * point.y);
            // The width steps linearly from startVal to width: 3 to 0 over 3 steps gives 2, 1, 0.
            // The final 0 is not applied, so the last line keeps width 1.
            float strokeVal = startVal + ((width - startVal) * factor);
            if (strokeVal != 0) {
                strokePaint.setStrokeWidth(strokeVal);
            }
            canvas.drawLine(prevX, prevY, x, y, strokePaint);
            prevX = x;
            prevY = y;
            penPosition.set(x, y);
            if (prevX < minX) {
                minX = prevX;
            } else if (prevX > maxX) {
                maxX = prevX;
            }
            if (prevY < minY) {
                minY = prevY;
            } else if (prevY > maxY) {
                maxY = prevY;
            }
        }
        bounds.left = minX;
        bounds.top = minY;
        bounds.right = maxX;
        bounds.bottom = maxY;
        // Padding by half the larger width covers the line's thickness on every side.
        bounds.inset(-Math.max(startVal, width) / 2f, -Math.max(startVal, width) / 2f);
        strokePath.rewind();
        strokePath.moveTo(point.x, point.y);
        return bounds;
    }

    /**
     * 把边角进行圆滑处理
     */
    @Override
    RectF drawQuadraticCurve(float width, Point start, Point point, float extra, DrawingPath path, Canvas canvas) {
        RectF bounds = new RectF();
        Point controlPoint = path.getLastPoint();

        float step = (float) Math.ceil(point.distanceTo(start));
        float strokeVal;
        int i;
        float prevX;
        float prevY;
        prevX = start.x;
        prevY = start.y;
        float startVal;
        float maxX = start.x;
        float maxY = start.y;
        float minX = start.x;
        float minY = start.y;
        // The starting width is the one the previous piece stored, chosen by
        // path.isFirstPointStandard().
        startVal = path.isFirstPointStandard() ? lastWidthAlt : lastWidth;

        Point penPosition = path.getPenPosition();
        strokePath.moveTo(start.x, start.y);
        strokePaint.setStrokeWidth(startVal);
        //用曲折的线画线
        PathMeasure pathMeasure = new PathMeasure();

        for (i = 1; i <= step; i++) {
            float factor = i / step;
            // This is a quadratic Bézier point with the last stored point as control and t =
            // factor.
            float x = (float) (Math.pow(1 - factor, 2) * start.x + 2 * factor * (1 - factor) * controlPoint.x + Math.pow(factor, 2) * point.x);
            float y = (float) (Math.pow(1 - factor, 2) * start.y + 2 * factor * (1 - factor) * controlPoint.y + Math.pow(factor, 2) * point.y);
            strokeVal = startVal + ((width - startVal) * factor);
            //走直线
            if (width < 3.0f || startVal < 3.0f) {
                // Under width 3 at either end, each step gets its own line with its own
                // interpolated width.
                if (strokeVal != 0) {
                    strokePaint.setStrokeWidth(strokeVal);
                }
                canvas.drawLine(prevX, prevY, x, y, strokePaint);
                penPosition.set(x, y);
            } else if (i < step && Math.abs(strokePaint.getStrokeWidth() - strokeVal) < 0.1f) {
                //采用Path进行划线
                strokePath.lineTo(x, y);
                //path长度超过10时强行画出
                pathMeasure.setPath(strokePath, false);
                // getLength measures the open pending path. Past 10 units, the path is drawn at
                // the current width and restarted at this step's point, so a long run of
                // near-constant width is not held back until the width changes.
                float length = pathMeasure.getLength();
                if (length > MIN_LENGTH) {
                    canvas.drawPath(strokePath, strokePaint);
                    strokePath.rewind();
                    strokePath.moveTo(x, y);
                }
            } else {
                // A width change of 0.1 or more, or the last step, draws the pending path at the
                // old width, then sets the new width for the steps that follow.
                strokePath.lineTo(x, y);
                pathMeasure.getLength();
                canvas.drawPath(strokePath, strokePaint);
                strokePaint.setStrokeWidth(strokeVal);
                penPosition.set(x, y);
                strokePath.rewind();
                strokePath.moveTo(x, y);
            }
            prevX = x;
            prevY = y;
            if (prevX < minX) {
                minX = prevX;
            } else if (prevX > maxX) {
                maxX = prevX;
            }
            if (prevY < minY) {
                minY = prevY;
            } else if (prevY > maxY) {
                maxY = prevY;
            }
        }
        bounds.left = minX;
        bounds.top = minY;
        bounds.right = maxX;
        bounds.bottom = maxY;
        bounds.inset(-Math.max(startVal, width) / 2f, -Math.max(startVal, width) / 2f);
        return bounds;
    }

    @Override
    public RectF drawDot(Point point, float end, Canvas canvas) {
        RectF bounds = new RectF();

        Paint dotPaint = this.dotPaint;
        // drawPoint sizes the dot by the paint's stroke width.
        dotPaint.setStrokeWidth(end);
        canvas.drawPoint(point.x, point.y, dotPaint);
        bounds.left = point.x - end / 2f;
        bounds.top = point.y - end / 2f;
        // Bounds reach half the width on each side of the centre.
        bounds.right = point.x + end / 2f;
        bounds.bottom = point.y + end / 2f;
        return bounds;
    }
}
