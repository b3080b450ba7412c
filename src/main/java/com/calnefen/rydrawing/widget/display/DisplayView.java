/*
 * Replays a list of drawn paths point by point onto offscreen 1080x1512 bitmaps and shows them
 * scaled to the view's width, with play, pause, speed, progress and jump-to-path controls. It can
 * also split a note's paths into two notes and compose video frames for an encoder queue. setPaths
 * must run first: it allocates the bitmaps, paints and renderer, and flattens every path into one
 * point list whose first, last and single points get type markers. startDisplay runs a 16 ms
 * main-thread interval whose consumer advances pointsPerTick points per tick. The end of playback
 * is signalled by throwing, which the subscription's error handler turns into a reset of the
 * indices.
 */
package com.calnefen.rydrawing.widget.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.calnefen.videokit.VideoEncoder;
import com.calnefen.videokit.listener.ExportProgressListener;
import com.calnefen.videokit.frame.EncodedFrame;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DisplayView extends View {

    private static final String TAG = "DisplayView";
    /**
     * Holds only the stroke currently being replayed; it is cleared at each stroke start and
     * composited onto strokeBitmap when the stroke finishes.
     */
    private Bitmap paintedBitmap;
    /**
     * Accumulates every finished stroke; paint type 4 strokes are drawn straight onto it instead
     * of going through paintedBitmap.
     */
    private Bitmap strokeBitmap;
    private Bitmap overlayBitmap;
    private Bitmap maskBitmap;
    private Bitmap backgroundBitmap;
    private ProgressListener progressListener;
    private Canvas paintedCanvas;
    private Canvas strokeCanvas;
    private Bitmap baseBitmap;
    private Canvas tempCanvas;
    private Matrix drawMatrix;
    private Matrix frameMatrix;
    private Bitmap previewBitmap;
    private Canvas previewCanvas;
    private DrawingHelper pathRenderer;
    private DrawingHelper spareRenderer;
    private volatile Disposable displayTask;
    /**
     * Eight values, one x and one y radius for each of the four corners of the clip used in
     * onDraw.
     */
    private float[] cornerRadii = {15, 15, 15, 15, 15, 15, 15, 15};
    private long elapsedTime;
    private Paint defaultPaint;
    private Paint alphaPaint;
    private Canvas tempCanvas2;
    private float savedX;
    private float savedY;
    private int paintColor;
    private int paintAlpha;
    private float paintWidth;
    private int paintType;
    private int backgroundId;
    private Consumer<Long> consumer;

    private static final int SPEED_SLOW = 2;
    private static final int SPEED_MEDIUM = 6;
    private static final int SPEED_FAST = 12;
    /**
     * Volatile because the speed setters may be called from any thread while the interval consumer
     * reads it on the main thread.
     */
    private volatile int pointsPerTick = SPEED_SLOW;

    private static final int FRAME_INTERVAL_MS = 16;
    /**
     * Flattened points of all non-empty paths in order; pointIndex walks this list while pathIndex
     * walks paths, and both advance together because paths without points are skipped in both
     * places.
     */
    private ArrayList<Point> points = new ArrayList<>();
    private int pointIndex;
    private int pathIndex;
    /**
     * View width divided by 1080, so the 1080-wide bitmaps fill the view.
     */
    private float scale;
    private int totalPoints;
    private volatile DrawingPath currentPath;
    private List<DrawingPath> paths;
    private boolean needPressure;
    private Disposable frameDisposable;
    /**
     * True once the last replayed point finished a path, so no partial stroke is pending; false
     * while a stroke is mid-way and onDraw must also show paintedBitmap.
     */
    private boolean frameDirty;
    private long lastFrameTime;

    private ExportProgressListener saveProgressListener;
    private boolean shadowEnabled;
    private String pendingTag;
    private int frameIndex;
    private int frameTotal;
    private ArrayBlockingQueue<EncodedFrame> frameQueue;
    private int pixelCount;
    private int[] pixelBuffer;
    private Bitmap pixelBitmap;
    private Canvas frameCanvas;
    private int frameWidth;
    private int frameHeight;
    private volatile boolean stopped;
    private VideoEncoder encodeTask;
    private volatile DrawingPath pendingPath;
    private TipDialog saveDialog;
    private TipDialog progressDialog;
    private Disposable pendingDisposable;
    private float savedScaleX;
    private float savedScaleY;
    /**
     * Number of paths per cumulative page snapshot; renderPages may enlarge it so that no more
     * than MAX_PAGES snapshots are needed.
     */
    private int pagePathCount = 50;
    private static final int MAX_PAGES = 10;
    private List<Bitmap> pageBitmaps = new ArrayList<>(MAX_PAGES);

    public DisplayView(Context context) {
        this(context, null);
    }

    /**
     * Created once and cached, so every startDisplay subscribes the same consumer, and it keeps
     * reading the shared index fields rather than its own copies.
     */
    @NonNull
    private Consumer<Long> getConsumer() {
        if (consumer != null) {
            return consumer;
        }
        return consumer = new Consumer<Long>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Long aLong) throws Exception {
                // Bitmaps are gone after release, so the tick ends playback instead of drawing.
                if (paintedBitmap == null) {
                    throwDisplayEnd();
                    return;
                }
                // Each tick replays up to pointsPerTick points; at 16 ms per tick the slow speed
                // of 2 gives about 125 points per second.
                for (int i = 0; i < pointsPerTick; i++) {
                    // Empty paths add no points in setPaths, so they are skipped here too to keep
                    // pathIndex pointing at the path that owns points[pointIndex].
                    while (pathIndex < paths.size() && hasNoPoints(paths.get(pathIndex))) {
                        pathIndex++;
                    }
                    // Running out of either list means playback is complete; the exception reaches
                    // the error consumer in startDisplay.
                    if (pointIndex >= points.size() || pathIndex >= paths.size()) {
                        throwDisplayEnd();
                        return;
                    }
                    final Point point = points.get(pointIndex);
                    // first point of a stroke or the point of a single-point path
                    if (point.type == 1 || point.type == 3) {
                        // Pressure mode is chosen from the p value of a stroke's first point, or
                        // of a single point, and stays in force for the rest of that stroke.
                        needPressure = point.p != 60000;
                    }
                    final DrawingPath drawingPath = paths.get(pathIndex);
                    Logger.debug(TAG,"mPathIndex -> " + pathIndex + "  mPointIndex  -> " + pointIndex);
                    // Paint type 4 draws directly onto the accumulated strokes; every other type
                    // draws into paintedBitmap so the whole stroke can later be blended once with
                    // its alpha.
                    final Canvas itemCanvas = drawingPath.getPaintType() == 4 ? strokeCanvas : paintedCanvas;
                    Logger.debug(TAG,"mConsumer accept  mPathIndex -> " + pathIndex + "  mPointIndex -> " + pointIndex + "  point.type -> " + point.type);
                    switch (point.type) {
                        // point inside a stroke
                        case 0:
                            // Draws the next segment of the current stroke; frameDirty false tells
                            // onDraw to overlay the partial stroke, and progress is reported on
                            // every fifth point to limit callbacks.
                            pathRenderer.renderPathBounds(point, currentPath, itemCanvas, needPressure);
                            frameDirty = false;
                            if (pointIndex % 5 == 0) {
                                notifyProgress();
                            }
                            break;
                        // first point of a stroke
                        case 1:
                            // Wipes the previous partial stroke, then copies this path's paint
                            // into currentPath and into the view's paint fields so onDraw and the
                            // final blend use this stroke's alpha and type.
                            paintedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            copyPaint(drawingPath, currentPath);
                            pathRenderer.computePathBounds(point, currentPath, needPressure);
                            frameDirty = false;
                            if (pointIndex % 5 == 0) {
                                notifyProgress();
                            }
                            break;
                        // last point of a stroke
                        case 2:
                            Logger.debug(TAG,"mConsumer accept  END -> " + pathIndex + "  mPointIndex -> " + pointIndex + "  point.type -> " + point.type + "  point.x -> " + point.x + "point.y ->" + point.y);
                            // Without pressure the segment up to the last point is rendered first,
                            // then the stroke is finished on the same canvas.
                            if (!needPressure) {
                                pathRenderer.renderPathBounds(point, currentPath, itemCanvas, false);
                            }
                            pathRenderer.drawPathBounds(point, currentPath, itemCanvas, needPressure);
                            pathIndex++;
                            frameDirty = true;
                            // currentPath is reused for the next stroke, so it is reset once this
                            // one is done.
                            currentPath.reset();
                            // Blends the finished stroke into strokeBitmap; alpha 255 or paint
                            // type 1 use the opaque default paint, otherwise alphaPaint is set to
                            // the stroke alpha and put back to 255 because onDraw shares it.
                            if (paintType != 4) {
                                alphaPaint.setAlpha(paintAlpha);
                                strokeCanvas.drawBitmap(paintedBitmap, frameMatrix, paintAlpha == 255 || paintType == 1 ? defaultPaint : alphaPaint);
                                alphaPaint.setAlpha(255);
                            }
                            notifyProgress();
                            break;
                        // path with a single point
                        case 3:
                            copyPaint(drawingPath, currentPath);
                            paintedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            pathRenderer.drawDot(point, currentPath, itemCanvas);
                            pathIndex++;
                            frameDirty = true;
                            currentPath.reset();
                            if (paintType != 4) {
                                alphaPaint.setAlpha(paintAlpha);
                                strokeCanvas.drawBitmap(paintedBitmap, frameMatrix,  paintAlpha == 255 || paintType == 1 ? defaultPaint : alphaPaint);
                                alphaPaint.setAlpha(255);
                            }
                            notifyProgress();
                            break;
                    }
                    pointIndex++;
                }
                // Playback continues while a subscription is recorded; once resetConsumer has
                // cleared displayTask, the tick ends by throwing.
                if (displayTask != null) {
                    return;
                }
                throwDisplayEnd();
            }
        };
    }

    /**
     * Mirrors the skip rules in setPaths: an empty path, or a non-valid path with no point list,
     * contributes no points.
     */
    private static boolean hasNoPoints(DrawingPath path) {
        return path.isEmpty() || (!path.isValid() && ListUtils.isListEmpty(path.getPoints()));
    }

    /**
     * Waits 800 ms, then throws an unchecked exception that aborts whatever frame work called it.
     */
    private void sleepAndThrow() {
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        throw new RuntimeException();
    }

    /**
     * Copies frameWidth by frameHeight pixels of pixelBitmap into the one shared pixelBuffer and
     * queues them; put blocks while the queue is full, which holds back frame production until the
     * encoder takes frames.
     */
    private void pushPixels(boolean isLast) {
        if (pixelBitmap == null) {
            return;
        }

        try {
            pixelBitmap.getPixels(pixelBuffer, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            if (encodeTask.failed) {
                sleepAndThrow();
            }
            frameQueue.put(new EncodedFrame(pixelBuffer, isLast));
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copies the saved scale values and takes the paint settings of the current path.
     */
    private void savePaintState() {
        savedY = savedScaleY;
        savedX = savedScaleX;
        setPaint(currentPath);
    }

    /**
     * Both paints share the same flags; alphaPaint has its alpha changed only around single draws
     * and is always set back to 255 afterwards.
     */
    private void initPaints() {
        defaultPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        alphaPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        frameMatrix = new Matrix();
        paintColor = DrawingDefaults.defaultPenColor ;
        paintAlpha = 255;
        paintWidth = 5.f;
    }

    private void setPaint(DrawingPath path) {
        paintType = path.getPaintType();
        paintWidth = path.getPaintWidth();
        paintColor = path.getPaintColor();
        paintAlpha = path.getPaintAlpha();
    }

    public int getPaintAlpha() {
        return paintAlpha;
    }

    public int getPaintColor() {
        return paintColor;
    }

    public int getPaintType() {
        return paintType;
    }

    /**
     * Integer division truncates: 1000 points give 4 and fewer than 210 points give 0.
     */
    public int getVideoTime() {
        return totalPoints / 210;
    }

    /**
     * Ending by exception stops the interval subscription, which then runs the error consumer that
     * resets the indices.
     */
    private void throwDisplayEnd() throws Exception {
        throw new Exception("Display End!");
    }

    /**
     * Disposes both subscriptions so no tick or frame work touches the view after it leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (displayTask != null && !displayTask.isDisposed()) {
            displayTask.dispose();
        }

        if (frameDisposable != null && !frameDisposable.isDisposed()) {
            frameDisposable.dispose();
        }
    }

    /**
     * Progress is pointIndex over totalPoints minus 1, so 101 points at index 50 report 0.5; a
     * single point reports 1 to avoid dividing by zero.
     */
    private void notifyProgress() throws Exception {
        if (progressListener != null) {
            if (totalPoints == 1) {
                progressListener.onProgress(1);
            } else {
                progressListener.onProgress(pointIndex * 1f / (totalPoints - 1));
            }
        }
        invalidate();
        // Ends playback only when the last point is reached and no stroke is left half-drawn.
        if (pointIndex >= totalPoints - 1 && frameDirty) {
            throwDisplayEnd();
        }
    }

    /**
     * Rewinds to the first path and point but leaves the bitmaps untouched, so the last drawn
     * image stays on screen until resetDisplay clears it.
     */
    private void resetConsumer() {
        if (displayTask != null && !displayTask.isDisposed()) {
            displayTask.dispose();
            displayTask = null;
        }

        pointIndex = 0;
        pathIndex = 0;
    }

    /**
     * Synchronized with updateSplit so a redraw never reads strokeBitmap while it is being
     * rebuilt; layers background, finished strokes, then the partial stroke, all clipped to a
     * rounded rectangle and scaled from 1080 wide.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(strokeBitmap == null) {
            return;
        }
        android.graphics.Path path = new android.graphics.Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadii, android.graphics.Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        canvas.scale(scale, scale);

        canvas.drawBitmap(backgroundBitmap, frameMatrix, defaultPaint);

        // Type 4 strokes already sit on strokeBitmap, so the partial-stroke layer is not drawn.
        if (paintType == 4) {
            canvas.drawBitmap(strokeBitmap, frameMatrix, defaultPaint);
            canvas.restore();
            return;
        }
        if (frameDirty) {
            canvas.drawBitmap(strokeBitmap, frameMatrix, defaultPaint);
        } else {
            canvas.drawBitmap(strokeBitmap, frameMatrix, defaultPaint);
            alphaPaint.setAlpha(paintAlpha);
            canvas.drawBitmap(paintedBitmap, frameMatrix, paintAlpha == 255 || paintType == 1 ? defaultPaint : alphaPaint);
            alphaPaint.setAlpha(255);
        }
        canvas.restore();
    }

    /**
     * For example, a 540 pixel wide view gives a scale of 0.5.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scale = getMeasuredWidth() / 1080.0F;
    }

    public void setOnProgressChangeListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public void setPaintType(int paintType) {
        this.paintType = paintType;
    }

    public void setVideoSaveProgressListener(ExportProgressListener progressListener) {
        this.saveProgressListener = progressListener;
    }

    public DisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts over when nothing has played yet or the last point was reached; otherwise resumes
     * from the current indices.
     */
    public void startDisplay() {
        Logger.debug(TAG, "display--: " + pointIndex + "..." + pathIndex);
        if ((pointIndex == 0 && pathIndex == 0) || pointIndex >= totalPoints - 1) {
            resetDisplay();
        }
        // Ticks on the main thread, so the consumer can draw on the canvases and invalidate
        // directly.
        displayTask = Observable.interval(FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(getConsumer(), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.logInfo(TAG, "error = " + throwable.getMessage());
                        resetConsumer();
                    }
                });
    }

    /**
     * True at the last point or one past it, since the end can be detected at either index.
     */
    public boolean isAtEnd() {
        return (pointIndex == totalPoints - 1) || (pointIndex == totalPoints);
    }

    /**
     * Stops ticking and settles the display so a later startDisplay can resume from the same
     * indices.
     */
    public void pauseDisplay() {
        Logger.logInfo(TAG, "display pause mPointIndex1 = " + pointIndex);
        if (displayTask != null && !displayTask.isDisposed()) {
            displayTask.dispose();
            // A stroke was mid-way, so the screen is refreshed to show it; an end exception here
            // means the last point was already reached and the indices are reset.
            if (!frameDirty) {
                try {
                    notifyProgress();
                } catch (Exception e) {
                    resetConsumer();
                }
            }
        }
        Logger.logInfo(TAG, "display pause mPointIndex2 = " + pointIndex);
        // After a finished stroke, the in-progress layer is cleared because its content is already
        // blended into strokeBitmap.
        if (paintedBitmap != null && frameDirty) {
            paintedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        // Reports the paused position unless it is the last point, as in notifyProgress.
        if (progressListener != null && pointIndex != totalPoints - 1) {
            progressListener.onProgress(pointIndex * 1f / (totalPoints - 1));
        }
    }

    /**
     * Draws every path onto strokeBitmap as the final image, then builds cumulative page snapshots
     * that updateSplit uses to jump backwards without replaying from the start.
     */
    public void renderPages() {
        resetDisplay();
        pathRenderer.drawPaths(paths, strokeCanvas, null);
        postInvalidate();
        // With 120 paths and 50 per page this gives (119 / 50) = 2; an empty list gives 0 and
        // returns early.
        int pageNum = Math.min((paths.size() - 1) / pagePathCount, MAX_PAGES);
        if (pageNum < 1) {
            return;
        }
        // From 551 paths on, pages are widened to the rounded-up share of eleven: 600 paths give
        // 54 remainder 6, so 55 per page.
        if (paths.size() >= pagePathCount * (MAX_PAGES + 1) + 1) {
            pagePathCount = paths.size() / (MAX_PAGES + 1);
            if (paths.size() % (MAX_PAGES + 1) != 0) {
                pagePathCount += 1;
            }
        }

        pageBitmaps.clear();

        // Each snapshot is cumulative. Page k holds paths 0 to (k + 1) * pagePathCount - 1 drawn
        // in the 1080x1512 space, and updateSplit starts from it.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        pathRenderer.drawPaths(paths.subList(0, pagePathCount), canvas, null);
        pageBitmaps.add(bitmap);

        // Each further page copies the previous snapshot and adds the next pagePathCount paths, so
        // page i holds every path up to the end of its chunk.
        for (int i = 1; i < pageNum - 1; i++) {
            Bitmap copy = pageBitmaps.get(i - 1).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvasCopy = new Canvas(copy);
            pathRenderer.drawPaths(paths.subList(i * pagePathCount, Math.min(pagePathCount * (i + 1), paths.size())), canvasCopy, null);
            pageBitmaps.add(i, copy);
        }
    }

    public void setSlowSpeed() {
        pointsPerTick = SPEED_SLOW;
    }

    public void setMediumSpeed() {
        pointsPerTick = SPEED_MEDIUM;
    }

    public void setFastSpeed() {
        pointsPerTick = SPEED_FAST;
    }

    /**
     * Recycled bitmaps are set to null so later calls see them as absent; overlayBitmap and
     * maskBitmap are always released together.
     */
    public void release() {
        if (displayTask != null && !displayTask.isDisposed()) {
            displayTask.dispose();
        }
        if (paintedBitmap != null) {
            paintedBitmap.recycle();
            paintedBitmap = null;
        }
        if (strokeBitmap != null) {
            strokeBitmap.recycle();
            strokeBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
            maskBitmap.recycle();
            maskBitmap = null;
        }
        if (pixelBitmap != null) {
            pixelBitmap.recycle();
            pixelBitmap = null;
        }
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }

        pageBitmaps.clear();
    }

    /**
     * The preview bitmap is allocated once and cleared on reuse, then the given bitmap is drawn at
     * its origin.
     */
    public void drawPreview(Bitmap bitmap) {
        if (previewBitmap == null) {
            previewBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
            previewCanvas = new Canvas(previewBitmap);
        } else {
            previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        previewCanvas.drawBitmap(bitmap, 0, 0, defaultPaint);
    }

    /**
     * Must run before playback or any other drawing call; it rebuilds the renderer and paints and
     * reflattens the points, while initBitmaps allocates only on the first call.
     */
    public void setPaths(List<DrawingPath> paths, int backgroundId, String backgroundImgPath) {
        pathRenderer = new DrawingHelper();
        initBitmaps(backgroundId, backgroundImgPath);
        initPaints();
        pointIndex = 0;
        pathIndex = 0;
        this.paths = paths;

        // Marks the caller's Point objects in place: 3 for a single-point path, 1 for a stroke
        // start and 2 for a stroke end; inner points keep their own type.
        points.clear();
        for (int i = 0, l = this.paths.size(); i < l; i++) {
            DrawingPath drawingPath = this.paths.get(i);
            if (drawingPath.isEmpty()) {
                Logger.error(TAG, "initDisplayView: path is empty!!!");
                continue;
            }
            // A valid path is replayed as one dot, so only its first point enters the list.
            if (drawingPath.isValid()) {
                drawingPath.getFirstPoint().type = 3;
                points.add(drawingPath.getFirstPoint());
                continue;
            }
            if (ListUtils.isListEmpty(drawingPath.getPoints())) {
                continue;
            }
            // For a non-valid path with one point, first and last are the same object, so it ends
            // up as type 2.
            drawingPath.getFirstPoint().type = 1;
            drawingPath.getLastPoint().type = 2;
            points.addAll(drawingPath.getPoints());
        }
        totalPoints = points.size();
    }

    /**
     * Redraws strokeBitmap to show paths 0 to endIndex inclusive; endIndex must be below
     * paths.size().
     */
    public synchronized void updateSplit(int startIndex, int endIndex) {
        if (startIndex == endIndex) return;
        Bitmap lastBitmap = null;
        int start = 0;
        boolean hasPage = false;
        // Moving backwards clears the strokes and restarts from the nearest snapshot at or before
        // endIndex instead of from nothing.
        if (startIndex > endIndex) {
            if (!ListUtils.isListEmpty(pageBitmaps)) {
                // With 50 paths per page and endIndex 120, page 1 (paths 0 to 99) is used and
                // drawing resumes at path 100; endIndex below 50 gives -1, so drawing starts at
                // path 0.
                int startPage = Math.min(endIndex / pagePathCount - 1, pageBitmaps.size() - 1);
                if (startPage >= 0) {
                    lastBitmap = pageBitmaps.get(startPage);
                    start = (startPage + 1) * pagePathCount;
                    hasPage = true;
                }
            }
            strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (hasPage) {
                strokeCanvas.drawBitmap(lastBitmap, new Matrix(), defaultPaint);
            }
        }

        // Moving forwards keeps the current strokes and draws only startIndex to endIndex on top;
        // a negative startIndex leaves start at 0.
        if (startIndex < endIndex && startIndex >= 0) {
            start = startIndex;
        }
        List<DrawingPath> renderList = paths.subList(start, endIndex + 1);
        pathRenderer.drawPaths(renderList, strokeCanvas, null);
        invalidate();
    }

    /**
     * Requires setPaths first, since strokeCanvas is created there.
     */
    public void resetDisplay() {
        pointIndex = 0;
        pathIndex = 0;
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Splits the paths at the current playback point into copies for srcNote and desNote, fills in
     * each note's size and operation count, and returns a rendered image of each half.
     */
    public ArrayList<Bitmap> splitNote(Note srcNote, Note desNote) {

        int pathSize = paths.size();
        boolean needStop = false;
        // The split point is counted in points, so running point totals locate the path that
        // contains it.
        int splitIndex = pointIndex;
        int currentIndex = 0;
        ArrayList<DrawingPath> firstPaths = new ArrayList<>();
        ArrayList<DrawingPath> secondPaths = new ArrayList<>();

        for (int i = 0; i < pathSize; i++) {
            DrawingPath copyPath;
            DrawingPath drawingPath = paths.get(i);
            if (needStop) {
                copyPath = NoteUtils.copyPathForNote(drawingPath, desNote.getUuid(), true);
                copyPath.setNumber(secondPaths.size() + 1);
                secondPaths.add(copyPath);
                continue;
            }

            Logger.debug(TAG, "firstNote" + i);
            // For example, paths of 4 and 5 points with split 6: the first total, 4, is below 6 so
            // that path goes to srcNote; the second total, 9, passes 6, so that path is divided.
            currentIndex += drawingPath.getPointCount();
            if (currentIndex < splitIndex) {
                copyPath = NoteUtils.copyPathForNote(drawingPath, srcNote.getUuid(), true);
                copyPath.setNumber(firstPaths.size() + 1);
                firstPaths.add(copyPath);
            } else {
                needStop = true;
                // A path ending exactly at the split belongs wholly to the first note; every later
                // path goes to the second.
                if (currentIndex == splitIndex) {
                    copyPath = NoteUtils.copyPathForNote(drawingPath, srcNote.getUuid(), true);
                    copyPath.setNumber(firstPaths.size() + 1);
                    firstPaths.add(copyPath);
                } else {
                    //在路径中间
                    final DrawingPath copyFirstPath = NoteUtils.copyPathForNote(drawingPath, srcNote.getUuid(), false);
                    final DrawingPath copySecondPath = NoteUtils.copyPathForNote(drawingPath, desNote.getUuid(), false);
                    // Point copies are added to fresh path copies, so the source path keeps all
                    // its points.
                    List<Point> points = drawingPath.getPoints();
                    int pointSize = points.size();
                    // Rewinds to the count before this path; in the example it becomes 4, so
                    // points 0 and 1 go to the first half, point 2 goes to both, and points 3 and
                    // 4 go to the second.
                    currentIndex -= pointSize;
                    for (int j = 0; j < pointSize; j++) {
                        Point point = points.get(j);
                        if (j < splitIndex - currentIndex) {
                            copyFirstPath.addPoint(point);
                        } else if (j == splitIndex - currentIndex) {
                            copyFirstPath.addPoint(point);
                            copySecondPath.addPoint(point);
                        } else {
                            copySecondPath.addPoint(point);
                        }
                    }

                    copyFirstPath.setNumber(firstPaths.size() + 1);
                    copyFirstPath.encodeBytes();
                    // The divided path opens the second note, so later paths there are numbered
                    // from 2.
                    copySecondPath.setNumber(1);
                    copySecondPath.encodeBytes();
                    firstPaths.add(copyFirstPath);
                    secondPaths.add(copySecondPath);
                }
            }

        }
        // Each note's size and operation counter are taken from its own copied paths.
        srcNote.setSize(NoteUtils.calculatePathsSize(firstPaths));
        srcNote.setCurOprNo(firstPaths.size());
        desNote.setSize(NoteUtils.calculatePathsSize(secondPaths));
        desNote.setCurOprNo(secondPaths.size());
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        bitmaps.add(NoteUtils.renderNoteImage(srcNote, firstPaths));
        bitmaps.add(NoteUtils.renderNoteImage(desNote, secondPaths));
        return bitmaps;
    }

    /**
     * Copies paths 0 to operationIndex for note1Uuid and the rest for note2Uuid, each numbered
     * from 1; -1 sends all paths to the second list, and any index outside -1 to size minus 1
     * returns null.
     */
    public List<List<DrawingPath>> splitOperations(Note note, int operationIndex, String note1Uuid, String note2Uuid) {
        List<DrawingPath> paths = note.getOperationArray();
        if (operationIndex < -1 || operationIndex > paths.size() - 1) {
            return null;
        }

        List<DrawingPath> note1Paths = new ArrayList<>();
        List<DrawingPath> note2Paths = new ArrayList<>();

        for (int i = 0; i <= operationIndex; i++) {
            DrawingPath copyPath = NoteUtils.copyPathForNote(paths.get(i), note1Uuid, true);
            copyPath.setNumber(note1Paths.size() + 1);
            note1Paths.add(copyPath);
        }

        for (int i = operationIndex + 1; i < paths.size(); i++) {
            DrawingPath copyPath = NoteUtils.copyPathForNote(paths.get(i), note2Uuid, true);
            copyPath.setNumber(note2Paths.size() + 1);
            note2Paths.add(copyPath);
        }

        List<List<DrawingPath>> result = new ArrayList<>(2);
        result.add(note1Paths);
        result.add(note2Paths);

        return result;
    }

    /**
     * Skipped once the working bitmaps exist, so a later call keeps the first background.
     */
    private void initBitmaps(int backgroundId, String backgroundImgPath) {
        if (paintedBitmap != null && strokeBitmap != null) {
            return;
        }
        this.backgroundId = backgroundId;
        backgroundBitmap = NoteUtils.loadBackgroundBitmap(this.backgroundId, backgroundBitmap);
        Bitmap bitmap = NoteUtils.loadBitmap(backgroundImgPath);
        if (bitmap != null) {
            // Canvas needs a mutable bitmap, so an immutable background is copied before the image
            // is drawn on it.
            if (!backgroundBitmap.isMutable()) {
                backgroundBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(backgroundBitmap);
            Matrix matrix = new Matrix();
            // For example, a width of 2160 gives 2 and a width of 1620 gives 1.5.
            float scale = backgroundBitmap.getWidth() / 1080f;
            matrix.preScale(scale, scale);
            canvas.drawBitmap(bitmap, matrix, defaultPaint);
        }

        // Working bitmaps use the fixed 1080x1512 space that onDraw later scales to the view.
        paintedBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        paintedCanvas = new Canvas(paintedBitmap);
        strokeBitmap = Bitmap.createBitmap(1080, 1512, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBitmap);
        drawMatrix = new Matrix();
        currentPath = new DrawingPath();
    }

    /**
     * Sets the view's paint fields as well as the target path, because onDraw and the stroke blend
     * read those fields.
     */
    private void copyPaint(DrawingPath src, DrawingPath des) {
        paintType = src.getPaintType();
        paintWidth = src.getPaintWidth();
        paintColor = src.getPaintColor();
        paintAlpha = src.getPaintAlpha();

        des.setPaintType(paintType);
        des.setPaintWidth(paintWidth);
        des.setPaintColor(paintColor);
        des.setPaintAlpha(paintAlpha);
    }

    // Composes one video frame and queues its pixels; the last frame is repeated 22 more times.
    private void emitFrame(ObservableEmitter<Integer> emitter, DrawingPath path, boolean pathFinished) {
        // Completes the frame stream once stopped is set, without touching the canvases.
        if (stopped) {
            emitter.onComplete();
            return;
        }
        // frameIndex counts frames and is compared with frameTotal to find the final frame.
        frameIndex++;
        frameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The base layer is always drawn unshifted; the shadow offset of 20 applies only to the
        // layers drawn after it.
        drawMatrix.reset();
        frameCanvas.drawBitmap(baseBitmap, drawMatrix, defaultPaint);
        if (shadowEnabled) {
            drawMatrix.postTranslate(20.0F, 20.0F);
        }
        // Type 4 and finished paths show only the mask layer, and the final frame also drives the
        // progress count up to frameTotal plus 22.
        if (paintType == 4) {
            frameCanvas.drawBitmap(maskBitmap, drawMatrix, defaultPaint);
            if (frameIndex == frameTotal) {
                for (int i = 0; i < 22; i++) {
                    pushPixels(false);
                    saveProgressListener.onProgressChange(frameTotal + 22, frameIndex++);
                }
                pushPixels(true);
            } else {
                pushPixels(false);
            }
        } else if (pathFinished) {
            frameCanvas.drawBitmap(maskBitmap, drawMatrix, defaultPaint);
            if (frameIndex == frameTotal) {
                for (int i = 0; i < 22; i++) {
                    pushPixels(false);
                    saveProgressListener.onProgressChange(frameTotal + 22, frameIndex++);
                }
                pushPixels(true);
            } else {
                pushPixels(false);
            }
        } else {
            // A path still being drawn is overlaid with its own alpha, using the opaque paint at
            // alpha 255.
            frameCanvas.drawBitmap(maskBitmap, drawMatrix, defaultPaint);
            alphaPaint.setAlpha(path.getPaintAlpha());
            frameCanvas.drawBitmap(overlayBitmap, drawMatrix, path.getPaintAlpha() == 255 ? defaultPaint : alphaPaint);
            alphaPaint.setAlpha(255);
            pushPixels(false);
        }
        // An encoder failure aborts the stream by throwing; otherwise subscribers receive the
        // current frame number.
        if (encodeTask.failed) {
            sleepAndThrow();
        } else {
            emitter.onNext(frameIndex);
        }
    }

    /**
     * Receives playback progress as a fraction where 1 means the last point.
     */
    public interface ProgressListener {
        void onProgress(float progress);
    }
}
