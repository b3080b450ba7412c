/*
 * Erases pixels along a stroke by drawing with a paint whose DST_OUT transfer mode clears whatever
 * lies under it. Each move draws one smoothed piece ending at the midpoint of the last two points,
 * then appends the new point to the DrawingPath. The path's points and pen position carry the
 * stroke's state from one call to the next. Each draw method returns a rectangle around what it
 * touched, padded by the paint width.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.PaintUtils;

public class EraserBrush extends BasePen {

    private static final String TAG = "Eraser";
    private Path erasePath = new Path();
    private Paint erasePaint;

    public EraserBrush() {
        super();
        erasePaint = PaintUtils.newPaint();

        PaintUtils.configurePaint(erasePaint, 0,
                255, 60f, false);
        // DST_OUT keeps the destination only where the source is transparent, so these opaque
        // strokes clear the canvas instead of adding colour.
        PorterDuffXfermode eraser = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        erasePaint.setXfermode(eraser);
    }

    @Override
    public RectF onPointMove(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isForceHigher) {
        RectF controlPointRectF = new RectF();
        Point lastPoint = path.getLastPoint();
        final int pointCount = path.getPointCount();

        // With no stored point the move is treated as a new stroke: the path is set up, and the
        // base class's onPointDown handles the point and supplies the returned rectangle.
        if (lastPoint == null) {
            Log.e(TAG, "last point is null pointer");
            setupPath(path);
            controlPointRectF = onPointDown(point, path, isForceHigher);
            return controlPointRectF;
        }

        // A move of one unit or less draws nothing and stores nothing, and an empty rectangle is
        // returned.
        if (point.distanceTo(lastPoint) > 1.0f) {
            Point midPoint;
            float startX = lastPoint.x;
            float startY = lastPoint.y;
            // The first piece is a straight line from the only stored point to the midpoint
            // between it and the new point, and that midpoint becomes the pen position for the
            // next call.
            if (pointCount == 1) {
                midPoint = midpoint(lastPoint, point);
                erasePath.moveTo(lastPoint.x, lastPoint.y);
                erasePath.lineTo(midPoint.x, midPoint.y);
                path.setPenPositionFrom(midPoint);
            } else {
                // Later pieces curve from the previous midpoint, through the last point, to the
                // new midpoint, so consecutive pieces meet at midpoints and join without corners.
                Point startPoint = path.getPenPosition();
                startX = startPoint.x;
                startY = startPoint.y;
                erasePath.moveTo(startPoint.x, startPoint.y);
                midPoint = midpoint(lastPoint, point);
                erasePath.quadTo(lastPoint.x, lastPoint.y, midPoint.x, midPoint.y);
                path.setPenPositionFrom(midPoint);
            }
            path.addPoint(point);
            erasePaint.setStrokeWidth(path.getPaintWidth());
            canvas.drawPath(erasePath, erasePaint);
            // Rewinding keeps only the next piece in the path; without it, each draw would erase
            // every earlier piece again.
            erasePath.rewind();
            // For lastPoint (10,10), pen position (5,10), new point (20,10) and width 8, the
            // midpoint is (15,10), x spans 5 to 15 and y stays at 10, so the rectangle is (-3,2)
            // to (23,18).
            float minX = Math.min(lastPoint.x < midPoint.x ? lastPoint.x : midPoint.x, startX);
            float maxX = Math.max(lastPoint.x > midPoint.x ? lastPoint.x : midPoint.x, startX);
            float minY = Math.min(lastPoint.y < midPoint.y ? lastPoint.y : midPoint.y, startY);
            float maxY = Math.max(lastPoint.y > midPoint.y ? lastPoint.y : midPoint.y, startY);

            controlPointRectF.left = minX - path.getPaintWidth();
            controlPointRectF.right = maxX + path.getPaintWidth();
            controlPointRectF.top = minY - path.getPaintWidth();
            controlPointRectF.bottom = maxY + path.getPaintWidth();
        }
        return controlPointRectF;
    }

    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean isForceHigher) {
        RectF controlPointRectF = new RectF();
        // When path.isValid() is true the stroke ends as one dot at its first point. Otherwise a
        // straight line closes the gap from the pen position to the last stored point, and the up
        // point itself is stored only when isForceHigher is set.
        if (path.isValid()) {
            controlPointRectF = drawDot(path.getFirstPoint(), path.getPaintWidth(), canvas);
        } else {
            Point lastPoint = path.getLastPoint();
            Point penPosition = path.getPenPosition();
            erasePath.moveTo(penPosition.x, penPosition.y);
            erasePath.lineTo(lastPoint.x, lastPoint.y);
            erasePaint.setStrokeWidth(path.getPaintWidth());
            canvas.drawPath(erasePath, erasePaint);
            erasePath.rewind();
            path.setPenPositionFrom(lastPoint);
            if (isForceHigher) {
                path.addPoint(point);
            }
            float minX = penPosition.x < lastPoint.x ? penPosition.x : lastPoint.x;
            float maxX = penPosition.x > lastPoint.x ? penPosition.x : lastPoint.x;
            float minY = penPosition.y < lastPoint.y ? penPosition.y : lastPoint.y;
            float maxY = penPosition.y > lastPoint.y ? penPosition.y : lastPoint.y;

            controlPointRectF.left = minX - path.getPaintWidth();
            controlPointRectF.right = maxX + path.getPaintWidth();
            controlPointRectF.top = minY - path.getPaintWidth();
            controlPointRectF.bottom = maxY + path.getPaintWidth();
        }
        return controlPointRectF;
    }

    @Override
    public RectF drawDot(Point point, float width, Canvas canvas) {
        RectF bounds = new RectF();
        erasePaint.setStrokeWidth(width);
        canvas.drawPoint(point.x, point.y, erasePaint);
        bounds.left = point.x - width / 2;
        bounds.top = point.y - width / 2;
        bounds.right = point.x + width / 2;
        bounds.bottom = point.y + width / 2;
        return bounds;
    }
}
