/*
 * Draws a stroke by stamping a bitmap from the drawable resources, tinted with each path's colour
 * in setupPath. Moves follow a midpoint pattern: a straight first piece, then curved pieces
 * through the last stored point. These are handed to the base class's drawStraightSegment and
 * drawBezierSegment, with 0.03 × strokeWidth as their third argument.
 */
package com.calnefen.rydrawing.widget.drawingview.brush;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;

import java.util.ArrayList;

public class MarkerBrush extends BasePen {

    private static final String TAG = "Marker";
    private Bitmap markerBitmap;

    public MarkerBrush() {
        super();
        Bitmap bitmap = BitmapUtils.loadResourceBitmap(R.drawable.iv_marker);
        // The copy is mutable (the true argument) and uses ARGB_8888, and the loaded bitmap is
        // recycled right after because only the copy is kept.
        markerBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
    }

    @Override
    public void setupPath(@NonNull DrawingPath path) {
        super.setupPath(path);
        // All strokes share this one bitmap, so it is tinted again with each new path's colour.
        BitmapUtils.tintBitmap(markerBitmap, path.getPaintColor());
    }

    /**
     * Draw a line segment from last point to new point with uniform color and width
     */
    @Override
    public RectF onPointUp(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean force) {
        RectF bounds = new RectF();
        final int pointCount = path.getPointCount();

        if (pointCount == 0) {
            return bounds;
        }

        // A path reporting isValid ends as a dot at the first point. Otherwise the last piece runs
        // straight from the previous midpoint to the last stored point, and the up point is stored
        // only when force is set; that branch needs two stored points.
        if (path.isValid()) {
            drawDot(path.getFirstPoint(), strokeWidth, canvas);
        } else {
            Point lastPoint = path.getLastPoint();
            final ArrayList<Point> points = path.getPoints();
            Point secondToLastPoint = points.get(pointCount - 2);
            Point startPoint = midpoint(secondToLastPoint, lastPoint);
            bounds = drawStraightSegment(startPoint,
                    lastPoint, 0.03f * strokeWidth, path, canvas);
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
        final int pointCount = path.getPointCount();
        if (lastPoint == null) {
            Log.e(TAG, "last point is null pointer");
            setupPath(path);
            bounds = onPointDown(point, path, force);
            return bounds;
        }
        // The point must move more than 3% of strokeWidth to be drawn and stored, for example 1.2
        // units for a width of 40.
        if (point.distanceTo(lastPoint) > 0.03f * strokeWidth) {
            final Point midPoint = midpoint(lastPoint, point);
            if (pointCount == 1) {
                bounds = drawStraightSegment(lastPoint, midPoint,
                        0.03f * strokeWidth, path, canvas);
            } else if (pointCount > 1) {
                final ArrayList<Point> points = path.getPoints();
                Point secondToLastPoint = points.get(pointCount - 2);
                Point startPoint = midpoint(secondToLastPoint, lastPoint);
                bounds = drawBezierSegment(startPoint, midPoint, 0.03f * strokeWidth, path, canvas);
            }
            path.addPoint(point);
        }
        return  bounds;
    }

    @Override
    public RectF drawDot(Point point, float end, Canvas canvas) {
        float strokeWidth = end;
        float width = end /2;
        fitMatrixToSize(this.matrix, markerBitmap, this.strokeWidth);
        // postTranslate applies after the fitted scale, so the bitmap's top-left lands at the
        // point minus half of end in canvas units, while its size follows the strokeWidth field
        // rather than end.
        this.matrix.postTranslate(point.x - width, point.y - width);
        canvas.drawBitmap(markerBitmap, this.matrix, paint);

        RectF bounds = new RectF();
        bounds.left = point.x - width;
        bounds.top = point.y - width;
        bounds.right = point.x - width + strokeWidth;
        bounds.bottom = point.y - width + strokeWidth;
        return bounds;
    }
}
