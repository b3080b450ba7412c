/*
 * Rebuilds a note's drawing from raw board samples of x, y, pressure and time, all drawn with one
 * fixed default pen. onBoardDrawing scales each sample and decides from the current stroke's point
 * count, the pressure and the gap since the last sample whether it starts, extends or ends a
 * stroke. A gap of more than 300 ms splits a stroke in two. Each finished stroke is numbered,
 * encoded and collected in getPaths. When the pen is translucent, each finished stroke is
 * composited onto a separate result bitmap at the pen's alpha, and the board bitmap is then
 * cleared.
 */
package com.calnefen.rydrawing.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;

import java.util.ArrayList;

public class NoteHelper {
    private static final String TAG = "NoteHelper";

    /**
     * Fixed at construction from the default pen's alpha, where only 255 counts as opaque. It
     * decides which bitmap getBitmap returns.
     */
    private final boolean mIsAlphaNote;

    /**
     * Incremented before use, so finished strokes are numbered 1, 2, 3 and so on.
     */
    private int mNumber;
    private Bitmap mBoardBitmap;
    private Canvas mBoardCanvas;
    private DrawingHelper mDrawingHelper;
    private DrawingPath mBoardPath;
    /**
     * These three fields keep the previous sample, so that a stroke broken by a time gap can be
     * closed at its last real point and time.
     */
    private long mLastBoardPointTime;
    private float mLastBoardX;
    private float mLastBoardY;
    private ArrayList<DrawingPath> mPaths;

    private Paint mPaint;
    private Bitmap mResultBitmap;
    private Canvas mResultCanvas;
    private Matrix mMatrix;

    private Pen mDefaultPen;
    private String mUuid;

    public NoteHelper(String uuid,Pen defaultPen) {
        this.mUuid = uuid;
        this.mDefaultPen = defaultPen;
        mPaths = new ArrayList<>();

        // Fixed at 1080 by 1512, the same as Note's default canvas size.
        mBoardBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        mBoardCanvas = new Canvas(mBoardBitmap);

        mIsAlphaNote = mDefaultPen.getAlpha() != 255;

        if (mIsAlphaNote) {
            mResultBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
            mResultCanvas = new Canvas(mResultBitmap);

            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setAlpha(mDefaultPen.getAlpha());

            // An identity matrix, so the board bitmap is drawn onto the result bitmap at the
            // origin without any scaling.
            mMatrix = new Matrix();

        }

        mBoardPath = createDrawingPath();
        mDrawingHelper = new DrawingHelper();

    }

    private void add2Paths(DrawingPath path) {
        path.setNumber(++mNumber);
        path.encodeBytes();
        mPaths.add(path);
    }

    private DrawingPath createDrawingPath() {
        DrawingPath stroke = new DrawingPath();
        initDrawingPath(stroke);
        return stroke;
    }

    /**
     * Also used on the reused board path at each pen-down, so every stroke takes the same default
     * pen settings.
     */
    private void initDrawingPath(DrawingPath stroke) {
        stroke.setPaintAlpha(mDefaultPen.getAlpha());
        stroke.setPaintColor(mDefaultPen.getLineColor());
        stroke.setPaintType(mDefaultPen.getType());
        stroke.setPaintWidth(mDefaultPen.getLineWidth());
        stroke.setNoteUuid(mUuid);
    }

    private RectF onBoardDownEvent(float raw_x, float raw_y, int pressure, long time) {
        initDrawingPath(mBoardPath);
        Point point = new Point(raw_x, raw_y, pressure, time);
        // Callers ignore the returned bounds. The call matters for starting the stroke in the
        // path.
        return mDrawingHelper.computePathBounds(point, mBoardPath, true);
    }

    private void onBoardMoveEvent(float raw_x, float raw_y, int pressure, long time, DrawingPath stroke) {
        Point point = new Point(raw_x, raw_y, pressure, time);
        mDrawingHelper.renderPathBounds(point, stroke, mBoardCanvas, true);

    }

    private void onBoardUpEvent(float raw_x, float raw_y, int pressure, long time, DrawingPath stroke) {
        Point point = new Point(raw_x, raw_y, pressure, time);
        // Finishes the stroke, stores it, and then starts a fresh path, because the point count of
        // mBoardPath tells the next sample whether a stroke is in progress.
        mDrawingHelper.drawPathBounds(point, stroke, mBoardCanvas, true);
        add2Paths(stroke);
        mBoardPath = createDrawingPath();
        // The whole stroke is drawn at the paint's alpha onto the result bitmap. The board is then
        // cleared so the next stroke starts on an empty layer.
        if (mIsAlphaNote) {
            mResultCanvas.drawBitmap(mBoardBitmap, mMatrix, mPaint);
            BitmapUtils.clearCanvas(mBoardCanvas);
        }
    }

    /**
     * Returns the same bitmap instance each time, so strokes drawn later also show up in a bitmap
     * that was fetched earlier.
     */
    public Bitmap getBitmap() {
        if (mIsAlphaNote) {
            return mResultBitmap;
        }
        return mBoardBitmap;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DrawingPath> getPaths() {
        return mPaths;
    }

    // Converts raw board coordinates to canvas coordinates
    private static final float SCALE = 0.11953514F;

    public void onBoardDrawing(int rawX, int rawY, int pressure, long time) {
        float x = rawX * SCALE;
        float y = rawY * SCALE;
        int pointCount = mBoardPath.getPointCount();

        // A zero-pressure sample with no stroke in progress is ignored, and it also leaves the
        // last-sample fields unchanged.
        if ((pointCount == 0) && (pressure == 0)) {
            return;
        }
        if ((pointCount == 0) && (pressure > 0)) {
            onBoardDownEvent(x, y, pressure, time);
        } else if ((pointCount > 0) && (pressure == 0)) {
            onBoardUpEvent(x, y, pressure, time, mBoardPath);
        } else if ((pointCount > 0) && ((time - mLastBoardPointTime) > 300L)) {
            onBoardUpEvent(mLastBoardX, mLastBoardY, 0, mLastBoardPointTime, mBoardPath);
            onBoardDownEvent(x, y, pressure, time);
        } else if (pressure > 0) {
            onBoardMoveEvent(x, y, pressure, time, mBoardPath);
        }
        // Updated after every sample that was not ignored, including the one that ends a stroke.
        mLastBoardPointTime = time;
        mLastBoardX = x;
        mLastBoardY = y;
    }

}
