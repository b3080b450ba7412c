/*
 * Renders DrawingPath strokes by dispatching on the path's paint type to one of five reusable
 * brush helpers: 0 fountain pen, 1 pencil, 2 marker, 3 brush, 4 eraser. The per-point methods
 * follow a stroke as it is drawn: computePathBounds on point-down, renderPathBounds on move,
 * drawPathBounds on up, and drawDot. They return the RectF the brush reports. drawSinglePath,
 * drawPaths and drawPathsWithBitmap replay finished strokes. The helpers are shared by every path,
 * so most calls first pass the current path to the helper's setupPath. A paint type outside 0 to 4
 * matches no case: nothing is drawn, and the bounds methods return an empty RectF.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.drawingview.brush.BrushPen;
import com.calnefen.rydrawing.widget.drawingview.brush.EraserBrush;
import com.calnefen.rydrawing.widget.drawingview.brush.PencilPen;
import com.calnefen.rydrawing.widget.drawingview.brush.MarkerBrush;
import com.calnefen.rydrawing.widget.drawingview.brush.MeasuredFountainPenBrush;

import java.util.List;

/**
 * DrawingPath的辅助类，根据不同的Brush类型调用不同的
 * 画笔工具类画对应类型的DrawingPath
 *
 */
public class DrawingHelper {


    /**
     * One instance per paint type, created once in the constructor and reused for every path. None
     * is tied to one path; setupPath rebinds each to the path being drawn.
     */
    private MeasuredFountainPenBrush penHelper;
    private PencilPen pencilHelper;
    private MarkerBrush markerHelper;
    private BrushPen brushHelper;
    private EraserBrush eraserHelper;
    private static final String TAG = "DrawingHelper";

    public DrawingHelper() {
        penHelper = new MeasuredFountainPenBrush();
        pencilHelper = new PencilPen();
        markerHelper = new MarkerBrush();
        brushHelper = new BrushPen();
        eraserHelper = new EraserBrush();
    }

    /**
     * 根据BrushType,设置Path对应的Helper
     * */
    public void preparePath(DrawingPath drawingPath) {
        // Only binds the matching helper to the path and draws nothing; an unknown paint type
        // leaves every helper untouched.
        switch (drawingPath.getPaintType()) {
            case 0:
                penHelper.setupPath(drawingPath);
                break;
            case 1:
                pencilHelper.setupPath(drawingPath);
                break;
            case 2:
                markerHelper.setupPath(drawingPath);
                break;
            case 3:
                brushHelper.setupPath(drawingPath);
                break;
            case 4:
                eraserHelper.setupPath(drawingPath);
                break;
        }
    }

    /**
     * Point-up handler. It returns the helper's reported bounds, or the all-zero RectF created
     * below when the paint type is outside 0 to 4.
     */
    public RectF drawPathBounds(@NonNull Point nextPoint, @NonNull DrawingPath drawingPath, @NonNull Canvas canvas, boolean needPressure) {
        RectF bounds = new RectF();
        switch (drawingPath.getPaintType()) {
            case 0:
                // onPointUp does not bind the helper, so it would work from whatever path it
                // last received through preparePath or computePathBounds. Set it up for this path
                // first.
                penHelper.setupPath(drawingPath);
                bounds = penHelper.onPointUp(nextPoint, drawingPath, canvas, needPressure);
                break;
            case 1:
                bounds = pencilHelper.onPointUp(nextPoint, drawingPath, canvas, needPressure);
                break;
            case 2:
                bounds = markerHelper.onPointUp(nextPoint, drawingPath, canvas, needPressure);
                break;
            case 3:
                bounds = brushHelper.onPointUp(nextPoint, drawingPath, canvas, needPressure);
                break;
            case 4:
                bounds = eraserHelper.onPointUp(nextPoint, drawingPath, canvas, needPressure);
                break;
        }
        return bounds;
    }

    /**
     * Point-down handler. It binds the helper to this path before onPointDown, so a new stroke
     * replaces whatever path the helper was last set up with. No canvas is taken; the result is
     * the bounds the helper reports.
     */
    public RectF computePathBounds(Point point, DrawingPath path, boolean needPressure) {
        RectF bounds = new RectF();
        switch (path.getPaintType()) {
            case 0:
                penHelper.setupPath(path);
                bounds = penHelper.onPointDown(point, path, needPressure);
                break;
            case 1:
                pencilHelper.setupPath(path);
                bounds = pencilHelper.onPointDown(point, path, needPressure);
                break;
            case 2:
                markerHelper.setupPath(path);
                bounds = markerHelper.onPointDown(point, path, needPressure);
                break;
            case 3:
                brushHelper.setupPath(path);
                bounds = brushHelper.onPointDown(point, path, needPressure);
                break;
            case 4:
                eraserHelper.setupPath(path);
                bounds = eraserHelper.onPointDown(point, path, needPressure);
                break;
        }
        return bounds;
    }

    /**
     * Point-move handler. Unlike the other per-point methods it calls no setupPath, so each helper
     * keeps the path it was last set up with, for example by computePathBounds on point-down. The
     * eraser case is listed first, but the type-to-helper mapping is the same as elsewhere.
     */
    public RectF renderPathBounds(@NonNull Point point, @NonNull DrawingPath path, @NonNull Canvas canvas, boolean needPressure) {
        RectF rect = new RectF();
        switch (path.getPaintType()) {
            case 4:
                rect = eraserHelper.onPointMove(point, path, canvas, needPressure);
                break;
            case 0:
                rect = penHelper.onPointMove(point, path, canvas, needPressure);
                break;
            case 1:
                rect = pencilHelper.onPointMove(point, path, canvas, needPressure);
                break;
            case 2:
                rect = markerHelper.onPointMove(point, path, canvas, needPressure);
                break;
            case 3:
                rect = brushHelper.onPointMove(point, path, canvas, needPressure);
                break;
        }
        return rect;
    }

    /**
     * Binds the helper, then draws one point at the path's own paint width; unknown types draw
     * nothing.
     */
    public void drawDot(Point nextPoint, DrawingPath drawingPath, Canvas canvas) {
        switch (drawingPath.getPaintType()) {
            case 0:
                penHelper.setupPath(drawingPath);
                penHelper.drawDot(nextPoint, drawingPath.getPaintWidth(), canvas);
                break;
            case 1:
                pencilHelper.setupPath(drawingPath);
                pencilHelper.drawDot(nextPoint, drawingPath.getPaintWidth(), canvas);
                break;
            case 2:
                markerHelper.setupPath(drawingPath);
                markerHelper.drawDot(nextPoint, drawingPath.getPaintWidth(), canvas);
                break;
            case 3:
                brushHelper.setupPath(drawingPath);
                brushHelper.drawDot(nextPoint, drawingPath.getPaintWidth(), canvas);
                break;
            case 4:
                eraserHelper.setupPath(drawingPath);
                eraserHelper.drawDot(nextPoint, drawingPath.getPaintWidth(), canvas);
                break;
        }
    }

    /**
     * 将笔画绘制到Canvas
     *
     * @param paths 笔画
     * @param canvas Canvas
     * @param listener 回调
     */
    public void drawPaths(List<DrawingPath> paths, Canvas canvas, OnPathDrawnListener listener) {
        // A null list draws nothing and fires no callback.
        if (paths == null) {
            return;
        }
        // The listener gets every index from 0 to size - 1, including paths that drawSinglePath
        // skipped for having no points.
        for (int i=0; i<paths.size(); i++) {
            drawSinglePath(paths.get(i), canvas);
            Logger.logInfo(TAG, "draw path index: " + "  " + i);
            if (listener != null) {
                listener.onPathDrawn(i);
            }
        }
    }

    /**
     * Composites strokes one at a time into bitmapCanvas. Each non-eraser path is drawn on canvas,
     * then content is drawn into bitmapCanvas with that path's alpha, then canvas goes to
     * BitmapUtils.clearCanvas before the next path. Where content is the bitmap behind canvas, the
     * alpha is applied once to the whole stroke rather than per segment. Unlike drawPaths, paths
     * must be non-null here.
     */
    public void drawPathsWithBitmap(List<DrawingPath> paths, Bitmap content, Canvas canvas, Canvas bitmapCanvas, OnPathDrawnListener listener) {
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix matrix = new Matrix();
        for (int i=0; i<paths.size(); i++) {
            DrawingPath path = paths.get(i);
            if (path.getPaintType() != 4) {
                drawSinglePath(path, canvas);
                imagePaint.setAlpha(path.getPaintAlpha());
                // A null paint draws content without alpha modulation; this is used for fully
                // opaque paths (0xff) and for every pencil path (type 1), whatever its alpha.
                // Otherwise alpha 128, for example, draws content at about half opacity through
                // imagePaint. The identity matrix places content at the origin, unscaled.
                bitmapCanvas.drawBitmap(content, matrix, path.getPaintAlpha() == 0xff ||
                        path.getPaintType() == 1 ? null : imagePaint);
                BitmapUtils.clearCanvas(canvas);
            }else{
                // Eraser paths skip the intermediate canvas and draw directly on bitmapCanvas, so
                // they act on the strokes already composited there.
                drawSinglePath(path, bitmapCanvas);
            }
            if (listener != null) {
                listener.onPathDrawn(i);
            }
        }
    }

    /**
     * 将单个笔画绘制到Canvas
     *
     * @param path   笔画
     * @param canvas Canvas
     */
    public void drawSinglePath(DrawingPath path, Canvas canvas) {
        List<?> points = path.getPoints();
        // A null or empty point list is logged as an error and skipped before the paint type is
        // looked at.
        if (points == null || points.size() < 1) {
            Logger.error(TAG, "DrawingPathHelper drawPath()  -> path is invalid");
            return;
        }
        switch (path.getPaintType()) {
            case 0:
                penHelper.setupPath(path);
                penHelper.drawPath(path, canvas);
                break;
            case 1:
                pencilHelper.setupPath(path);
                pencilHelper.drawPath(path, canvas);
                break;
            case 2:
                markerHelper.setupPath(path);
                markerHelper.drawPath(path, canvas);
                break;
            case 3:
                brushHelper.setupPath(path);
                brushHelper.drawPath(path, canvas);
                break;
            case 4:
                eraserHelper.setupPath(path);
                eraserHelper.drawPath(path, canvas);
                break;
        }
    }

    public interface OnPathDrawnListener {
        /**
         * 绘制完成回调
         *
         * @param i 绘制的笔画是第i个笔画
         */
        void onPathDrawn(int i);
    }
}
