/*
 * Draws an ink stroke whose width varies along its length, taken from point.p when isForceHigher
 * is set and from smoothed pointer speed otherwise. onPointMove works out the width for the new
 * point and draws from the previous piece's end to the midpoint of the last two points: a straight
 * line for the first piece, a quadratic curve after that. It then stores that width in
 * lastWidthAlt or lastWidth, so the next piece starts from it. onPointUp finishes with a dot when
 * the path reports isValid, or otherwise with a line tapering toward zero width.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.PaintUtils;

import java.util.ArrayList;

public class FountainPenBrush extends BasePen {

    private static final String TAG = "FountainPen";
    private Path strokePath = new Path();
    private Paint strokePaint;
    private Paint dotPaint;

    /**
     * pressureFactor is set only in the isForceHigher branch of onPointMove. hsv holds the path
     * colour with its saturation scaled by pressureFactor, and drawQuadraticCurve applies it when
     * path.isFirstPointStandard() is true.
     */
    private float pressureFactor;
    private float[] hsv = new float[3];

    /**
     * The paints are created on first use here, so setupPath must run before any draw method
     * touches strokePaint or dotPaint.
     */
    private void applyDotColor(DrawingPath path) {
        if (dotPaint == null) {
            dotPaint = PaintUtils.newPaint();
            PaintUtils.applyFillStyle(dotPaint);
        }
        dotPaint.setColor(path.getPaintColor());
    }

    private void applyStrokeStyle(DrawingPath path) {
        if (strokePaint == null) {
            strokePaint = PaintUtils.newPaint();

            PaintUtils.applyStrokeStyle(strokePaint);
        }

        strokePaint.setStrokeWidth(path.getPaintWidth());
        strokePaint.setColor(path.getPaintColor());
    }

    @Override
    public void setupPath(@NonNull DrawingPath path) {
        super.setupPath(path);
        applyStrokeStyle(path);
        applyDotColor(path);
    }

    @Override
    public RectF onPointMove(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isForceHigher) {
        RectF bounds = new RectF();
        Point lastPoint = path.getLastPoint();

        if (lastPoint == null) {
            Log.e(TAG, "last point is null pointer");
            setupPath(path);
            onPointDown(point, path, isForceHigher);
            return bounds;
        }
        final int pointCount = path.getPointCount();

        if (point.distanceTo(lastPoint) > 1.0f) {
            float nextWidth;
            // Width scales with point.p, and the part of p above 1500 counts 2.5 times. With
            // strokeWidth 4, p = 700 gives 2, and p = 1700 gives (1500 + 500) * 4 / 1400 ≈ 5.71.
            // Both branches give 1500/1400 of strokeWidth at p = 1500, so the width does not jump
            // there.
            if (isForceHigher) {
                int p = point.p;
                //pressureFactor应该设置多少？
                if (point.p >= 1500) {
                    nextWidth = (float) ( (1500 + ((p - 1500) * 2.5)) * strokeWidth / 1400);
                    pressureFactor = (float) ((1500 + ((p - 1500) * 2.5)) / 1400);
                }else {
                    nextWidth = p * strokeWidth / 1400;
                    pressureFactor = p / 1400f;
                }
                // The saturation of the path colour is multiplied by pressureFactor; for example,
                // p = 700 gives a factor of 0.5 and halves it.
                Color.colorToHSV(path.getPaintColor(), hsv);
                hsv[1] *= pressureFactor;
            } else {
                // Speed is smoothed with weight 0.2 on the new value and 0.8 on the previous one:
                // a speed of 10 after lastVelocity 0 gives 2, so sudden changes reach the width
                // gradually.
                float velocity = point.velocityFrom(lastPoint);
                float adjustedVelocity = 0.2f * velocity + 0.8f * lastVelocity;
                nextWidth = taperedWidth(adjustedVelocity);
                lastVelocity = adjustedVelocity;
            }

            final Point midPoint = midpoint(lastPoint, point);

            // Later pieces run from the midpoint of the previous two points to the new midpoint,
            // with the last stored point as control, so pieces meet at midpoints.
            if (pointCount == 1) {
                path.setPenPosition(lastPoint.x, lastPoint.y);
                bounds = drawLineSegments(nextWidth, lastPoint, midPoint, 0f, path, canvas);
            } else if (pointCount > 1) {
                final ArrayList<Point> points = path.getPoints();
                Point secondToLastPoint = points.get(pointCount - 2);
                Point startPoint = midpoint(secondToLastPoint, lastPoint);
                bounds = drawQuadraticCurve(nextWidth, startPoint, midPoint, 0f, path, canvas);
            }

            // The width is stored only after drawing, because the draw methods read lastWidthAlt
            // or lastWidth as the starting width of the current piece.
            if (isForceHigher) {
                lastWidthAlt = nextWidth;
            } else {
                lastWidth = nextWidth;
            }

            // The point is added last because drawQuadraticCurve takes path.getLastPoint() as its
            // control point, which must still be the previous point.
            path.addPoint(point);
        }
        return bounds;
    }

    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isForceHigher) {
        RectF bounds = new RectF();
        final int pointCount = path.getPointCount();

        if (pointCount == 0) {
            return bounds;
        }
        // The else branch draws the tail from the last midpoint to the up point with end width 0.
        // It reads points.get(pointCount - 2), so it needs at least two stored points.
        if (path.isValid()) {
            bounds = drawDot(path.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point lastPoint = path.getLastPoint();
            final ArrayList<Point> points = path.getPoints();
            Point secondToLastPoint =  points.get(pointCount - 2);
            Point startPoint = midpoint(secondToLastPoint, lastPoint);
            bounds = drawLineSegments(0, startPoint, point, 0f, path, canvas);
            if (isForceHigher) {
                path.addPoint(point);
            }
        }
        return bounds;
    }

    /**
     * 写线条
     * @param end 终点处的线宽
     * @param start 绘图路径起点
     * @param point 绘图路径的终点
     * @param width 未使用
     */
    @Override
    RectF drawLineSegments(float end, Point start, Point point, float width, DrawingPath path, Canvas canvas) {
        RectF bounds = new RectF();
        // There is one step per unit of distance, rounded up: a 5-unit segment gives 5 steps, and
        // a zero-length segment gives none, leaving the bounds at the start point.
        float step = (float) Math.ceil(point.distanceTo(start));

        float startVal;
        if (path.isFirstPointStandard()) {
            startVal = lastWidthAlt;
        } else {
            startVal = lastWidth;
        }

        Point penPosition = path.getPenPosition();
        strokePath.moveTo(start.x, start.y);
        strokePaint.setStrokeWidth(startVal);
        int i;
        float prevX = start.x;
        float prevY = start.y;

        float maxX = start.x;
        float maxY = start.y;
        float minX = start.x;
        float minY = start.y;
        Logger.debug(TAG, "linearShiftyWidth: ");
        for (i = 1; i <= step; i++) {
            float factor = i / step;
            float x = ((1 - factor) * start.x) + (factor * point.x);
            float y = ((1 - factor) * start.y) + (factor * point.y);
            // Position and width move together linearly: from startVal 2 to end 4 over 5 steps,
            // the widths are 2.4, 2.8, 3.2, 3.6 and 4. A computed width of 0, as in the tail drawn
            // by onPointUp, leaves the previous width on the paint.
            float strokeVal = startVal + ((end - startVal) * factor);
            if (strokeVal != 0) {
                strokePaint.setStrokeWidth(strokeVal);
            }

            canvas.drawLine(prevX, prevY, x, y, strokePaint);
            prevX = x;
            prevY = y;
            //Set the geometric assets for convenience of move painter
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
        strokePath.rewind();
        strokePath.moveTo(point.x, point.y);
        bounds.left = minX;
        bounds.top = minY;
        bounds.right = maxX;
        bounds.bottom = maxY;
        // A line of width w reaches w/2 beyond its centre, so (0,0) to (3,4) with widths 2 and 4
        // becomes (-2,-2) to (5,6).
        bounds.inset(-Math.max(startVal, end) / 2f, -Math.max(startVal, end) / 2f);

        return bounds;
    }

    @Override
    float taperedWidth(float adjustedVelocity) {
        float minThickness = 1.0f;
        float maxThickness = 2.0f;

        // Faster moves give thinner lines. With strokeWidth 6, speed 3 gives 3, while speed 5
        // gives 1, which is raised to the floor of 2 that applies from strokeWidth 5 up; thinner
        // brushes have a floor of 1.
        float width = strokeWidth - (adjustedVelocity * minThickness);

        if (strokeWidth >= 5.0f) {
            return Math.max(width, maxThickness);
        } else {
            return Math.max(width, minThickness);
        }
    }

    /**
     * 把边角进行圆滑处理
     */
    @Override
    RectF drawQuadraticCurve(float end, Point start, Point point, float width, DrawingPath path, Canvas canvas) {
        RectF bounds = new RectF();

        Point controlPoint = path.getLastPoint();
        // 线宽小于该值时逐段画直线
        float minThickness = 3;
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

        boolean isStart = path.isFirstPointStandard();
        if (isStart) {
            startVal = lastWidthAlt;
        } else {
            startVal = lastWidth;
        }

        Point penPosition = path.getPenPosition();
        strokePath.moveTo(start.x, start.y);
        strokePaint.setStrokeWidth(startVal);
        // When path.isFirstPointStandard() is true, the stroke colour comes from hsv, the
        // saturation-scaled colour set in onPointMove.
        if (isStart) {
            strokePaint.setColor(Color.HSVToColor(hsv));
        }

        for (i = 1; i <= step; i++) {
            float factor = i / step;
            // This is the quadratic Bézier point (1-t)² start + 2t(1-t) control + t² end, with t =
            // factor.
            float x = (float) (Math.pow(1-factor, 2)*start.x + 2*factor*(1-factor) * controlPoint.x + Math.pow(factor, 2)*point.x);
            float y = (float) (Math.pow(1-factor, 2)*start.y + 2*factor*(1-factor)* controlPoint.y + Math.pow(factor, 2)*point.y);
            strokeVal = startVal + ((end - startVal) * factor);
            // With either end width under 3, each step is drawn as its own line at its own width.
            // For thicker strokes, steps are appended to strokePath while the paint's width stays
            // within 0.1 of the wanted width, and the path is drawn and restarted once the width
            // drifts further or at the last step. For example, startVal 4 and end 4.3 over 10
            // steps appends steps 1 to 3, then at step 4 draws at width 4 and sets 4.12.
            if (end < minThickness || startVal < minThickness) {
                if (strokeVal != 0) {
                    strokePaint.setStrokeWidth(strokeVal);
                }
                canvas.drawLine(prevX, prevY, x, y, strokePaint);
                penPosition.set(x, y);
            } else if (i < step && Math.abs(strokePaint.getStrokeWidth() - strokeVal) < 0.1f) {
                Logger.debug(TAG, "Math.abs(mStrokePaint.getStrokeWidth() - strokeVal) < 0.1f" + step);
                strokePath.lineTo(x, y);
            } else {
                strokePath.lineTo(x, y);
                Logger.debug(TAG, "bezierShiftyWidth: factor" + strokeVal / end);
                Logger.debug(TAG, "" + (int) (strokeVal / path.getPaintWidth() * 255.0f));
                path.getPaintWidth();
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
        bounds.inset(-Math.max(startVal, end) / 2f, -Math.max(startVal, end) / 2f);
        Logger.debug(TAG, "bezierShiftyWidth drawedPoint ->" + penPosition.x + penPosition.y
                + "endPoint" + point.x + "," + point.y);

        return bounds;
    }

    @Override
    public RectF drawDot(Point point, float end, Canvas canvas) {
        float strokeWidth = end;
        RectF bounds = new RectF();

        Paint dotPaint = this.dotPaint;
        // drawPoint sizes the dot by the paint's stroke width, so end sets the dot's size.
        dotPaint.setStrokeWidth(end);
        canvas.drawPoint(point.x, point.y, dotPaint);
        bounds.left = point.x - strokeWidth / 2f;
        bounds.top = point.y - strokeWidth / 2f;
        // Bounds span the dot's width, centred on the point.
        bounds.right = point.x + strokeWidth / 2f;
        bounds.bottom = point.y + strokeWidth / 2f;
        return bounds;
    }
}
