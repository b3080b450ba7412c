/*
 * Implements a zoomable drawing surface on a fixed 1080×1512 canvas that takes strokes from two
 * sources: finger touches through onTouch and externally fed board input through onBoardInput.
 * Each stroke is rendered by the helper into a staging bitmap (the stroke layer for touch, the
 * preview layer for board input) and merged into currentBitmap when it ends, except with paint
 * type 4, which renders straight into currentBitmap. onDraw composes background, stamp, committed
 * bitmap, staging layers and cursor under transformMatrix, choosing what to draw from drawState,
 * pendingAction and cursorState, which the input handlers set just before calling invalidate. Undo
 * and redo swap whole bitmap snapshots kept in capped lists, and each step also moves the last
 * path between paths and redoPaths. Two-finger gestures pan and zoom transformMatrix, and on
 * release an animator eases it back into the allowed scale and position.
 */
package com.calnefen.rydrawing.widget.drawingview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.UiUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DrawingView extends View
        implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * drawState takes the STATE_* values, pendingAction takes ACTION_PATH_START or
     * ACTION_PATH_END, and cursorState takes the CURSOR_* values; all of them are reset to zero or
     * STATE_IDLE once onDraw has consumed them.
     */
    public static final int STATE_IDLE = 0; //无状态
    public static final int STATE_LAYOUT = 1; //布局
    public static final int STATE_UNDO_REDO = 2; //撤销重做
    public static final int STATE_TOUCH = 3; //触摸 (一次触摸事件完成)
    public static final int STATE_STROKE = 4; //笔画  (触摸多次完成)
    public static final int STATE_PAN = 9; //平移
    public static final int ACTION_PATH_START = 5; //笔画(路径开始)
    public static final int ACTION_PATH_END = 6; //完成
    public static final int CURSOR_MOVE = 7; //光标移动
    public static final int CURSOR_HOVER_END = 8; //笔离开屏幕
    public static final int CURSOR_START = 10; //光标开始
    /**
     * ZOOM_MAX is an absolute matrix scale, compared against getScale() in animateToBounds; the
     * lower limit actually used there is displayScale.
     */
    public static final float ZOOM_MAX = 3F; //最大缩放
    public static final float ZOOM_MIN = 1F; //最小缩放
    public static final float ZOOM_OUT_STEP = 0.8f;
    public static final float ZOOM_IN_STEP = 1.2f;
    private static final String TAG = "DrawingView";
    /**
     * Capacity of undoBitmaps, read from LanguageUtils.getMemoryTier in the constructor;
     * commitUndoSnapshot evicts the oldest snapshot once this many are held.
     */
    public int maxUndoSteps;
    /**
     * 设置是否布局状态
     */
    private boolean layoutSuspended;
    private int drawState; //当前 View 状态
    private boolean drawingEnabled = true; //是否开启绘制
    private boolean touchEnabled = true; //是否开启触控
    /**
     * Paths in stroke order; undo moves the last entry into redoPaths and redo moves it back, and
     * any new edit clears redoPaths in commitUndoSnapshot.
     */
    private ArrayList<DrawingPath> paths = new ArrayList<>();
    private ArrayList<DrawingPath> redoPaths = new ArrayList<>();
    /**
     * 缩放
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Maps canvas coordinates (0..1080, 0..1512) to view pixels; it is built only from scales and
     * translations, so element 0 of its values is the uniform zoom that getScale returns.
     */
    private Matrix transformMatrix; //变换矩阵
    private float[] matrixValues;
    private boolean multiTouchActive; //是否进行多指触控
    private boolean panStarted; //是否开始平移
    /**
     * Average position of all pointers from the latest move, compared with lastFocusX/Y in panView
     * to get the pan delta.
     */
    float touchCenterX, touchCenterY;
    private float lastFocusX, lastFocusY;
    private int lastPointerCount;
    private MatrixAnimator matrixAnimator;
    /**
     * Focus of the most recent scale or multi-finger move, in view pixels; animateToBounds scales
     * around it when clamping the zoom.
     */
    private Point scaleFocus;
    /**
     * 绘制布局参数 （未进行 Scale + Translate ）
     */
    private float topInset; // 预留的顶部高度
    /**
     * Fit scale from resetLayout: the largest factor at which the whole 1080×1512 canvas fits
     * below topInset.
     */
    private float displayScale = 1f; // 缩放
    private float centerX, centerY; // X,Y 中心点
    private Bitmap backgroundBitmap;
    private Bitmap stampBitmap;
    /**
     * 绘制辅助类 及绘制图层/矩阵
     */
    private DrawingHelper pathRenderer;
    /**
     * 画笔及设置
     */
    @ColorInt
    private int paintColor; // 画笔颜色
    @IntRange(from = 0, to = 255)
    private int paintAlpha; // 画笔透明度
    private float paintWidth; // 宽度
    private int paintType; // 类型
    private Paint alphaPaint; // 透明画笔
    private Paint bitmapPaint;
    /**
     * 撤销重做
     */
    private OnUndoListener undoListener; //处理撤销变化事件
    private OnRedoListener redoListener; //处理重做变化事件
    /**
     * Snapshots of currentBitmap taken before each edit; the last one is the state that undo
     * restores, and redoBitmaps holds the bitmaps undo replaced.
     */
    private LinkedList<Bitmap> undoBitmaps;
    private LinkedList<Bitmap> redoBitmaps;
    /**
     * Pool of cleared 1080×1512 bitmaps that obtainBitmap hands out before allocating new ones.
     */
    private LinkedList<Bitmap> recycledBitmaps;
    /**
     * Cursor 相关
     */
    private boolean cursorVisible; //当前鼠标指针 是否显示
    private boolean cursorDirty; //当前鼠标指针 是否开始变化
    private Point touchPoint; //当前触摸位置
    private Point cursorPoint; //当前头笔坐标

    private DrawingPath activePath;
    /**
     * Board-input path being built; it is created lazily on the first onBoardInput and replaced
     * with a fresh path in onTouchUp, so its point count tells whether a board stroke is in
     * progress.
     */
    private DrawingPath currentPath; //该次落笔到抬笔中移动的所有坐标
    private long lastTouchTime; //最后一次触碰时间
    private long lastPointTime; //最后一次画布时间
    private OnDrawingListener drawingListener;
    /**
     * 笔记所属
     */
    private String uuid; //笔记id Uuid
    /**
     * 标记类
     */
    private boolean outOfBounds;
    /**
     * Set after a stroke or redraw changes currentBitmap; commitUndoSnapshot copies the bitmap
     * only when this is set, so repeated calls between edits add at most one snapshot.
     */
    private boolean needsUndoSnapshot; //是否需要 Undo快照
    private boolean needsLayerRefresh; //是否需要 笔层刷新
    private boolean needsPreviewRefresh; //是否需要 预览刷新
    /**
     * ACTION_PATH_START or ACTION_PATH_END from touch handling, consumed and reset to zero by
     * onDraw.
     */
    private int pendingAction; //完成状态
    private int cursorState; //当前状态
    /**
     * 渲染缓冲 - 资源
     */
    private Canvas tempCanvas;
    private Canvas drawLayerCanvas;
    private Canvas previewCanvas;
    private Canvas currentCanvas;
    /**
     * currentBitmap holds committed strokes, strokeLayerBitmap stages the touch stroke in progress
     * and previewBitmap stages the board stroke in progress; all are 1080×1512 and drawn through
     * drawMatrix.
     */
    private Bitmap strokeLayerBitmap;
    private Bitmap previewBitmap;
    private Bitmap cursorBitmap;
    private Bitmap currentBitmap;
    /**
     * Kept at identity except while drawCursor uses it, because every other drawBitmap call in
     * this class relies on it drawing bitmaps unscaled at the canvas origin.
     */
    private Matrix drawMatrix; // 绘制矩阵
    private Paint cursorPaint;
    /**
     * Holds the board cursor timer subscription so onDetachedFromWindow can stop it.
     */
    private CompositeDisposable disposables;
    /**
     * Reused by getMatrixRectF, so the RectF it returns is overwritten by the next call.
     */
    RectF tempRect; //缩放 RectF
    private Matrix tempMatrix;
    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view listens to its own touches, so onTouch receives every event before
        // onTouchEvent.
        setOnTouchListener(this);
        disposables = new CompositeDisposable();

        TypedArray typedArray = null;
        try {
            //获取所有style属性
            typedArray = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.DrawingView, defStyleAttr, 0);
            applyStyle(typedArray);
        } finally {
            //回收typedArray
            if (typedArray != null) {
                typedArray.recycle();
            }
        }

        scaleDetector = new ScaleGestureDetector(context, this);
        transformMatrix = new Matrix();
        matrixValues = new float[9];
        scaleFocus = new Point();
        tempMatrix = new Matrix();
        tempRect = new RectF();
        undoBitmaps = new LinkedList<>();
        redoBitmaps = new LinkedList<>();
        recycledBitmaps = new LinkedList<>();
        tempCanvas = new Canvas();
        drawMatrix = new Matrix();
        pathRenderer = new DrawingHelper();
        // The bitmap layers are not created here; initLayers builds them on the first layout or on
        // setPreBitmap.
        maxUndoSteps = LanguageUtils.getMemoryTier(context);
    }

    private void applyStyle(TypedArray typedArray) {
        // touchPoint is allocated here because applyStyle runs before anything else reads it.
        touchPoint = new Point();
        // Read attributes from the styled typedArray.
        if (typedArray != null) {
            paintColor = typedArray.getColor(R.styleable.DrawingView_paintColor, DrawingDefaults.defaultPenColor);
            paintAlpha = typedArray.getInt(R.styleable.DrawingView_paintAlpha, 255);
            // With no attribute set the width defaults to 5 pixels, the same value used when no
            // TypedArray is available.
            paintWidth = typedArray.getDimensionPixelSize(R.styleable.DrawingView_paintWidth, 5);
        } else {
            paintColor = DrawingDefaults.defaultPenColor;
            paintAlpha = 255;
            paintWidth = 5;
        }
        // Create the paints that will be used to draw with
        alphaPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // The outline paint is used for the circle drawn at the touch point with paint type 4 and
        // passed to drawCursor calls but not used by them.
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(Color.BLACK);
        cursorPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 设置是否布局
        if (layoutSuspended) {return;}
        resetLayout(false);
        // initLayers only allocates when strokeLayerBitmap is still null, so later layouts keep
        // the drawn content.
        initLayers();
    }

    /**
     * Returns true on large screens or special devices, in which case resetLayout reserves no
     * toolbar height at the top.
     */
    public boolean hasNavigationBar() {
        // 大屏有导航 || 特殊手机导航
        return UiUtils.isLargeScreen(getContext().getResources()) || UiUtils.isSpecialDevice(
                getResources());
    }

    /**
     * 重置布局
     */
    public void resetLayout(boolean refresh) {
        // Fits the 1080×1512 canvas into the space below topInset. Example: measured 2160×1600
        // with topInset 88 gives scaleX 2, scaleY (1600-88)/1512 = 1, so displayScale 1, centerX
        // 1080, centerY 88+756 = 844, and since scaleX > scaleY the canvas is shifted right by
        // 1080-540 = 540 to sit centered.
        topInset = hasNavigationBar() ? 0 : getResources().getDimension(R.dimen.toolbar_height);
        float scaleX = (float) getMeasuredWidth() / 1080f;
        float scaleY = (getMeasuredHeight() - topInset) / 1512f;
        displayScale = Math.min(scaleX, scaleY);
        // 纵向居中、横向居顶／居中
        centerX = getMeasuredWidth() / 2f;
        centerY = topInset + displayScale * (1512 / 2f);

        // 重置矩阵
        transformMatrix.reset();
        transformMatrix.postScale(displayScale, displayScale);
        if (scaleX > scaleY) {
            transformMatrix.postTranslate(
                    centerX - (displayScale * 1080f) / 2f, topInset);
        } else {
            // When height is the looser dimension the canvas fills the width and starts directly
            // below topInset.
            transformMatrix.postTranslate(0, topInset);
        }
        // With refresh false only the geometry changes; the caller is expected to redraw, as
        // onLayout does.
        if (refresh) {
            // 请求状态
            drawState = STATE_LAYOUT;
            invalidate();
        }
    }


    /**
     * Canvas width in view pixels at the fit scale, ignoring any user zoom.
     */
    public float getRealWidthPixel() {
        return displayScale * 1080f;
    }

    public float getRealHeightPixel() {
        return displayScale * 1512f;
    }

    /**
     * Returns a 1080×1512 bitmap already bound to the given canvas, reusing a cleared one from
     * recycledBitmaps when possible; a new ARGB_8888 one costs 1080×1512×4 = 6,531,840 bytes.
     */
    private Bitmap obtainBitmap(Canvas canvas) {
        Bitmap bitmap;
        // 从缓存中获取
        if (!recycledBitmaps.isEmpty()) {
            bitmap = recycledBitmaps.removeFirst();
            canvas.setBitmap(bitmap);
        } else {
            bitmap = Bitmap.createBitmap(
                    1080,
                    1512,
                    Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
        }
        return bitmap;
    }

    /**
     * Canvas bounds in view pixels under the current zoom and pan.
     */
    private RectF getMatrixRectF() {
        tempRect.set(0, 0, 1080f, 1512f);
        transformMatrix.mapRect(tempRect);
        return tempRect;
    }

    /**
     * Computes the shift that pulls the transformed canvas back into view: when wider than the
     * view, its left edge may not be right of 0 and its right edge not left of the view width;
     * when narrower, it is pulled towards a centered position. Vertically the band is
     * displayScale×1512 pixels starting at topInset. Example: view 1080 wide, canvas 2160 wide
     * with left at 50 gives deltaX -50.
     */
    private void batchPostTranslateBounded() {
        RectF rect = getMatrixRectF();
        int width = getMeasuredWidth();
        int height = (int) (displayScale * 1512f);
        float deltaX = 0, deltaY = 0;

        if (rect.width() >= width) {
            // 边界检查
            if (rect.left > 0) {deltaX = -rect.left;}
            if (rect.right < width) {deltaX = width - rect.right;}
        } else if (rect.width() < width) {
            // 边界检查
            float center = (width - rect.width()) / 2f;
            if (rect.left > center) {deltaX = center - rect.left;}
            if (rect.right > center + rect.width()) {
                deltaX = center + rect.width() - rect.right;
            }
        }
        if (rect.height() >= height) {
            if (rect.top > topInset) {
                deltaY = topInset - rect.top;
            }
            // This check runs after the top check and wins when both apply.
            if (rect.bottom < height + topInset) {
                deltaY = height + topInset - rect.bottom;
            }
        } else if (rect.height() < height) {
            float center = (height - rect.height()) / 2f;
            if (rect.top > center + topInset) {
                deltaY = center + topInset - rect.top;
            }
            if (rect.bottom < height - center + topInset) {
                deltaY = center + topInset + rect.height() - rect.bottom;
            }
        }
        transformMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * 获取当前缩放值
     */
    public float getScale() {
        transformMatrix.getValues(matrixValues);
        return matrixValues[0];
    }

    public ArrayList<DrawingPath> getPaths() {
        return paths;
    }

    public Bitmap getBitmap() {
        return currentBitmap;
    }

    public Bitmap getStampBitmap() {
        return stampBitmap;
    }

    public Bitmap getBackgroudBitmap() {
        return backgroundBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything below is drawn in canvas units because transformMatrix is concatenated once
        // here; save/restore must stay paired on every return path.
        canvas.save();
        // 矩阵
        canvas.concat(transformMatrix);
        // 背景
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, drawMatrix, bitmapPaint);
        }
        // 印章层
        if (stampBitmap != null) {
            canvas.drawBitmap(stampBitmap, drawMatrix, bitmapPaint);
        }
        // 第一次绘制
        if (drawState == STATE_LAYOUT) { // 重置布局
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (cursorVisible) {
                drawCursor(canvas);
            }
            drawState = STATE_IDLE;
            needsUndoSnapshot = true;
            canvas.restore();
            return;
        }

        // After undo or redo only the swapped-in bitmap is shown; drawState stays STATE_UNDO_REDO
        // so later redraws keep this branch until input changes it.
        if (drawState == STATE_UNDO_REDO) { // Undo / Redo
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            // 重新显示头笔
            if (cursorVisible) {
                drawCursor(canvas);
            }
            canvas.restore();
            needsUndoSnapshot = true;
            return;
        }
        // 绘制缓存
        if (drawState == STATE_IDLE) { //手写笔输入
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (!needsPreviewRefresh && previewBitmap != null) {
                alphaPaint.setAlpha(paintAlpha);
                canvas.drawBitmap(previewBitmap, drawMatrix,
                        paintAlpha == 255 || paintType == 1
                                ? bitmapPaint
                                : alphaPaint);
                alphaPaint.setAlpha(0xFF);
            }
            if (cursorVisible) {
                drawCursor(canvas);
            }
            canvas.restore();
            return;
        }
        // 触摸绘制
        if (paintType != 4) {
            if (drawState == STATE_TOUCH) { // 触摸状态
                // The state is consumed before drawing, so a later invalidate without new input
                // falls back to the idle branch.
                drawState = STATE_IDLE;
                // A touch stroke in progress: committed bitmap, then any board preview, then the
                // touch stroke layer on top.
                if (pendingAction == ACTION_PATH_START) { //手指按下
                    canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                    alphaPaint.setAlpha(paintAlpha);
                    // 绘制预览
                    if (previewBitmap != null) {
                        canvas.drawBitmap(previewBitmap, drawMatrix, paintAlpha == 255
                                        || paintType == 1
                                ? bitmapPaint
                                : alphaPaint);
                    }
                    // 绘制层
                    canvas.drawBitmap(strokeLayerBitmap, drawMatrix, paintAlpha == 255
                            || paintType == 1
                            ? bitmapPaint
                            : alphaPaint);
                    alphaPaint.setAlpha(0xFF);
                    pendingAction = 0;
                } else {
                    // The stroke has already been merged into currentBitmap by onPathEnded, so the
                    // stroke layer is omitted and scheduled for replacement; the preview layer is
                    // drawn first, under the committed bitmap.
                    if (pendingAction == ACTION_PATH_END) { // 手指抬起
                        if (previewBitmap != null) {
                            alphaPaint.setAlpha(paintAlpha);
                            canvas.drawBitmap(previewBitmap, drawMatrix, paintAlpha == 255
                                            || paintType == 1
                                    ? bitmapPaint
                                    : alphaPaint);
                            alphaPaint.setAlpha(0xFF);
                        }
                        canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                        needsUndoSnapshot = true;
                        needsLayerRefresh = true;
                        pendingAction = 0;
                    }
                }
                if (cursorVisible) {
                    drawCursor(canvas);
                }
            }
            // Board strokes and panning share this branch; for a pan cursorState is usually zero,
            // so it falls through to the in-progress case below.
            if (drawState == STATE_STROKE || drawState == STATE_PAN) { // 笔绘制
                drawState = STATE_IDLE;
                if (cursorState == CURSOR_MOVE) { // 绘制光标移动
                    canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                    alphaPaint.setAlpha(paintAlpha);
                    // previewBitmap is used without a null check here because CURSOR_MOVE is only
                    // set by board input, which creates the preview layer first.
                    canvas.drawBitmap(previewBitmap, drawMatrix, paintAlpha == 255
                                    || paintType == 1
                            ? bitmapPaint
                            : alphaPaint);
                    canvas.drawBitmap(strokeLayerBitmap, drawMatrix, paintAlpha == 255
                            || paintType == 1
                            ? bitmapPaint
                            : alphaPaint);
                    alphaPaint.setAlpha(0xFF);
                    cursorState = 0;
                } else { // 光标画完
                    // A board stroke just ended and was merged by onTouchUp; the preview layer is
                    // left out and scheduled for replacement so the next stroke starts on an empty
                    // one.
                    if (cursorState == CURSOR_HOVER_END) { // 合并层+预览
                        alphaPaint.setAlpha(paintAlpha);
                        canvas.drawBitmap(strokeLayerBitmap, drawMatrix, paintAlpha == 255
                                || paintType == 1
                                ? bitmapPaint
                                : alphaPaint);
                        alphaPaint.setAlpha(0xFF);
                        canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                        needsUndoSnapshot = true;
                        cursorState = 0;
                        needsPreviewRefresh = true;
                    } else if (cursorState == CURSOR_START) { // 刷新
                        canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                        needsUndoSnapshot = true;
                        cursorState = 0;
                        needsPreviewRefresh = true;
                    } else { // 绘制中
                        canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
                        if (previewBitmap != null) {
                            alphaPaint.setAlpha(paintAlpha);
                            canvas.drawBitmap(previewBitmap, drawMatrix, paintAlpha == 255
                                            || paintType == 1
                                    ? bitmapPaint
                                    : alphaPaint);
                            alphaPaint.setAlpha(0xFF);
                        }
                        if (cursorVisible) {
                            drawCursor(canvas);
                        }
                    }
                }
                // cursorDirty is set on every board input, so the cursor is redrawn even in
                // branches that did not draw it above.
                if (cursorDirty) {
                    drawCursor(canvas);
                }
            }
        } else {
            // Paint type 4: currentBitmap already holds the rendered result, and a circle of the
            // paint width marks the finger while it is down.
            canvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
            if (pendingAction == ACTION_PATH_END || pendingAction == CURSOR_HOVER_END) {
                needsUndoSnapshot = true;
            }
            if (pendingAction == ACTION_PATH_START) {
                canvas.drawCircle(touchPoint.x, touchPoint.y, paintWidth / 2f, cursorPaint);
            }
            drawState = STATE_IDLE;
            pendingAction = 0;
            cursorState = 0;
            if (cursorVisible || cursorDirty) {
                drawCursor(canvas);
            }
        }
        canvas.restore();
    }

    /**
     * Starts a touch stroke in canvas coordinates. A point with negative x or y, or y beyond 1512,
     * is rejected and sets outOfBounds, which makes later moves and the up event be ignored for
     * this gesture.
     */
    private RectF onTouchDown(float x, float y, int pressure, long time) {
        RectF dirtyRect = new RectF();
        if (x < 0f || y < 0f || y > 1512f) {
            outOfBounds = true;
            return dirtyRect;
        }
        if (drawingListener != null) {
            drawingListener.onDrawingStateChanged(true, 3);
        }

        // 手指按下
        pendingAction = ACTION_PATH_START;

        // A fresh path picks up the paint settings current at the moment of touching down.
        activePath = createPath();
        Point point = new Point(x, y, pressure, time);
        dirtyRect = pathRenderer.computePathBounds(point, activePath, false);
        return dirtyRect;
    }

    /**
     * Ends a board stroke: renders the last point into the preview layer (or currentBitmap for
     * type 4), stores the path, starts a new empty currentPath and merges the preview layer into
     * currentBitmap with the stroke's alpha.
     */
    private RectF onTouchUp(float x, float y, int pressure, long time, DrawingPath path) {
        Logger.debug(TAG, "onBoardUpEvent: " + x + y + pressure + time);
        cursorState = CURSOR_HOVER_END;
        Point point = new Point(x, y, pressure, time);
        boolean eraser = paintType == 4;
        Canvas canvas = eraser ? currentCanvas : previewCanvas;
        RectF dirtyRect = pathRenderer.drawPathBounds(point, path, canvas, true);

        addPath(path);
        currentPath = createPath();

        if (drawingListener != null) {
            drawingListener.onDrawingStateChanged(false, 4);
        }
        // 刷新笔
        if (!eraser) {
            alphaPaint.setAlpha(paintAlpha);
            currentCanvas.drawBitmap(previewBitmap, drawMatrix, paintAlpha == 255
                            || paintType == 1
                    ? bitmapPaint
                    : alphaPaint);
            alphaPaint.setAlpha(0xFF);
        }
        // The preview layer is replaced on the next input by flushPendingBitmaps, and the merged
        // result becomes the next undo snapshot.
        needsPreviewRefresh = true;
        needsUndoSnapshot = true;
        return dirtyRect;
    }

    /**
     * Begins a board stroke; the snapshot is committed first so undo restores the picture from
     * before this stroke.
     */
    private RectF onStrokeStart(float x, float y, int pressure, long time) {
        commitUndoSnapshot();
        if (drawingListener != null) {
            drawingListener.onDrawingStateChanged(true, 4);
        }
        cursorState = CURSOR_MOVE;
        // Re-applies the current paint settings because currentPath was created at the end of the
        // previous stroke, possibly before the settings changed.
        applyPathStyle(currentPath);
        Point point = new Point(x, y, pressure, time);
        return pathRenderer.computePathBounds(point, currentPath, true);
    }

    private RectF onStrokeMove(float x, float y, int pressure, long time, DrawingPath path) {
        cursorState = CURSOR_MOVE;
        Point point = new Point(x, y, pressure, time);
        Canvas canvas = paintType == 4 ? currentCanvas : previewCanvas;
        return pathRenderer.renderPathBounds(point, path, canvas, true);
    }

    /**
     * Swaps staging layers flagged after a merge for cleared bitmaps; it runs at the start of the
     * next input rather than at merge time so the frame that shows the merge still has valid
     * layers.
     */
    private void flushPendingBitmaps() {
        if (needsLayerRefresh) {
            needsLayerRefresh = false;
            recycleBitmap(strokeLayerBitmap);
            strokeLayerBitmap = obtainBitmap(drawLayerCanvas);
        }
        if (needsPreviewRefresh) {
            needsPreviewRefresh = false;
            recycleBitmap(previewBitmap);
            previewBitmap = obtainBitmap(previewCanvas);
        }
    }

    /**
     * Allocates the stroke layer and committed bitmap once; the STATE_LAYOUT request makes the
     * next onDraw do a full redraw.
     */
    private void initLayers() {
        if (this.strokeLayerBitmap == null) {
            drawLayerCanvas = new Canvas();
            strokeLayerBitmap = obtainBitmap(drawLayerCanvas);
            currentCanvas = new Canvas();
            currentBitmap = obtainBitmap(currentCanvas);
            activePath = createPath();
            drawState = STATE_LAYOUT;
        }
    }

    /**
     * With the threshold at zero any finite movement counts, so panning begins on the first move
     * after the pointer count settles.
     */
    private boolean isBeyondSlop(float deltaX, float deltaY) {
        double slop = 0;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY) >= slop;
    }

    /**
     * Moves the canvas by the change in the pointer average since the previous move.
     */
    private void panView() {
        float deltaX = touchCenterX - lastFocusX;
        float deltaY = touchCenterY - lastFocusY;
        if (!panStarted) {
            panStarted = isBeyondSlop(deltaX, deltaY);
        }
        if (panStarted) {
            transformMatrix.postTranslate(deltaX, deltaY);
            drawState = STATE_PAN;
            invalidate();
        }
        lastFocusX = touchCenterX;
        lastFocusY = touchCenterY;
    }

    /**
     * Averages all pointer positions. When the number of pointers changes, the previous focus is
     * reset to the new average so adding or lifting a finger does not make the canvas jump.
     */
    private void updateFocus(MotionEvent me) {
        int count = me.getPointerCount();
        float fx = 0, fy = 0;
        for (int i = 0; i < count; i++) {
            fx += me.getX(i);
            fy += me.getY(i);
        }
        fx /= count;
        fy /= count;
        touchCenterX = fx;
        touchCenterY = fy;
        if (count != lastPointerCount) {
            panStarted = false;
            lastFocusX = fx;
            lastFocusY = fy;
            lastPointerCount = count;
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Logger.debug(TAG, "onScale: ScaleFactor" + detector.getScaleFactor());
        // Scaling is applied only after a second pointer has gone down in onTouch, so the
        // detector's early events are ignored.
        if (!multiTouchActive) {return true;}

        float scaleFactor = detector.getScaleFactor();
        scaleFocus.set(detector.getFocusX(), detector.getFocusY());
        // postScale around the focus keeps the point under the fingers fixed while zooming; limits
        // are applied later in animateToBounds.
        transformMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
                detector.getFocusY());
        drawState = STATE_PAN;
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // From the first pinch onward layouts no longer reset the zoom, until
        // setLayoutEnabled(true) is called.
        layoutSuspended = true;
        Logger.debug(TAG, "onScaleBegin: ScaleFactor" + detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Logger.debug(TAG, "onScaleEnd: ScaleFactor" + detector.getScaleFactor());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Requested before any early return, so a parent cannot intercept this gesture even while
        // drawing is disabled.
        if (getParent() != null) {getParent().requestDisallowInterceptTouchEvent(true);}
        if (!drawingEnabled) {return false;}
        if (!touchEnabled) {return false;}
        // Input is dropped while the snap-back animation runs, because it writes transformMatrix
        // on every frame.
        if (matrixAnimator != null && matrixAnimator.isRunning()) {return false;}
        Logger.debug(TAG, "onTouch: X -> " + event.getX() + " Y -> " + event.getY());
        // Staging layers that were merged by the previous stroke are replaced before this event
        // renders anything.
        flushPendingBitmaps();
        int action = event.getActionMasked();
        RectF rect = getMatrixRectF();
        // Converts view pixels to canvas units. Example: zoom 2 with canvas left edge at 100 maps
        // x = 300 to (300-100)/2 = 100.
        float currentX = (event.getX(0) - rect.left) / getScale();
        float currentY = (event.getY(0) - rect.top) / getScale();
        touchPoint.set(currentX, currentY);
        // The detector sees every event, including ones this switch ignores, so its gesture
        // tracking stays consistent.
        scaleDetector.onTouchEvent(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returns without invalidating; the first frame of the stroke is drawn on the
                // first move.
                onTouchDown(currentX, currentY, 60000, event.getEventTime());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (multiTouchActive) {return true;}
                multiTouchActive = true;

                // A second finger turns the gesture into pan and zoom. If there is no path or
                // isValid reports true, the path is dropped and the stroke layer is scheduled for
                // clearing; otherwise the one-finger stroke is finished at the current point.
                if (activePath == null || activePath.isValid()) {
                    activePath = null;
                    needsLayerRefresh = true;
                    return true;
                }

                commitUndoSnapshot();
                // Coordinates left of or above the canvas are clamped to 0 before the stroke is
                // ended, and outOfBounds stops further moves from drawing.
                if (currentX < 0 && currentY < 0) {
                    onPathMoved(0, 0, 60000, event.getEventTime(), activePath);
                    onPathEnded(0, 0, 60000, event.getEventTime(), activePath);
                    outOfBounds = true;
                } else {
                    if (currentX < 0) {
                        outOfBounds = true;
                        onPathMoved(0, currentY, 60000, event.getEventTime(), activePath);
                        onPathEnded(0, currentY, 60000, event.getEventTime(), activePath);
                    } else if (currentY < 0) {
                        outOfBounds = true;
                        onPathMoved(currentX, 0, 60000, event.getEventTime(), activePath);
                        onPathEnded(currentX, 0, 60000, event.getEventTime(), activePath);
                    } else {
                        onPathMoved(currentX, currentY, 60000, event.getEventTime(), activePath);
                        onPathEnded(currentX, currentY, 60000, event.getEventTime(), activePath);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // After the stroke left the canvas, the rest of this gesture is ignored until
                // ACTION_UP.
                if (outOfBounds) {return true;}
                if (multiTouchActive) {
                    scaleFocus.set(event.getX(), event.getY());
                    updateFocus(event);
                    panView();
                    return true;
                }
                // check current
                if (activePath == null) {
                    return true;
                } else if (event.getPointerCount() > 0 && event.getPointerId(0) == 0) {
                    if (currentX < 0 && currentY < 0) {
                        onPathMoved(0, 0, 60000, event.getEventTime(), activePath);
                        onPathEnded(0, 0, 60000, event.getEventTime(), activePath);
                        outOfBounds = true;
                    } else {
                        if (currentX < 0) {
                            outOfBounds = true;
                            onPathMoved(0, currentY, 60000, event.getEventTime(), activePath);
                            onPathEnded(0, currentY, 60000, event.getEventTime(), activePath);
                        } else if (currentY < 0) {
                            outOfBounds = true;
                            onPathMoved(currentX, 0, 60000, event.getEventTime(), activePath);
                            onPathEnded(currentX, 0, 60000, event.getEventTime(), activePath);
                        } else {
                            onPathMoved(currentX, currentY, 60000, event.getEventTime(),
                                    activePath);
                        }
                    }
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawingListener != null) {
                    drawingListener.onDrawingStateChanged(false, 3);
                }
                // For a pinch or an out-of-bounds gesture no stroke is ended here; the flags are
                // reset and, for a pinch only, the zoom and position are eased back into range.
                if (multiTouchActive || outOfBounds) {
                    animateToBounds(multiTouchActive);
                    lastPointerCount = 0;
                    multiTouchActive = false;
                    outOfBounds = false;
                    return true;
                }
                // check current
                if (activePath == null) {
                    return true;
                } else if (activePath.isValid()) {
                    commitUndoSnapshot();
                }
                if (currentX < 0 && currentY < 0) {
                    onPathEnded(0, 0, 60000, event.getEventTime(), activePath);
                } else {
                    if (currentX < 0) {
                        onPathEnded(0, currentY, 60000, event.getEventTime(), activePath);
                    } else if (currentY < 0) {
                        onPathEnded(currentX, 0, 60000, event.getEventTime(), activePath);
                    } else {
                        onPathEnded(currentX, currentY, 60000, event.getEventTime(), activePath);
                    }
                }

                break;
            default:
                return true;
        }
        // Every case that breaks out of the switch requests a touch-state redraw, which onDraw
        // resolves through pendingAction.
        drawState = STATE_TOUCH;
        invalidate();
        return true;
    }

    /**
     * Computes a target matrix and animates to it. The zoom is brought to at most ZOOM_MAX and at
     * least displayScale: zoom 4 gives factor 3/4 = 0.75, zoom 0.5 with displayScale 1 gives 2.
     * Then the canvas is centered horizontally if narrower than the view or its edges pulled to
     * the view edges, and vertically centered on centerY if shorter than the view or snapped to
     * topInset at the top or topInset+displayScale×1512 at the bottom.
     */
    private void animateToBounds(boolean multiTouch) {
        if (!multiTouch) {return;}
        float scale = getScale();
        int width = getWidth();
        int height = getHeight();
        boolean updateScaleRequired = false;

        float scaleNeeded = 1f;
        if (scale > ZOOM_MAX) {
            updateScaleRequired = true;
            scaleNeeded = ZOOM_MAX / scale;
        }
        // Checked after the upper limit; the two cannot both hold as long as displayScale is below
        // ZOOM_MAX.
        if (scale < displayScale) {
            updateScaleRequired = true;
            scaleNeeded = displayScale / scale;
        }

        float transformXNeeded = 0;
        float transformYNeeded = 0;
        tempMatrix.reset();
        tempMatrix.set(transformMatrix);
        tempMatrix.postScale(scaleNeeded, scaleNeeded, scaleFocus.x, scaleFocus.y);
        RectF rect = new RectF(0, 0, 1080f, 1512f);
        tempMatrix.mapRect(rect);

        if (rect.right - rect.left < width) {
            float center = width / 2f;
            float current = (rect.right + rect.left) / 2f;
            transformXNeeded = center - current;
        } else {
            if (rect.left > 0) {
                transformXNeeded = 0 - rect.left;
            } else if (rect.right < width) {
                transformXNeeded = width - rect.right;
            }
        }
        if (rect.bottom - rect.top < height) {
            float center = centerY;
            float current = (rect.bottom + rect.top) / 2f;
            transformYNeeded = center - current;
        } else {
            if (rect.top > topInset) {
                transformYNeeded = topInset - rect.top;
            } else if (rect.bottom < topInset + displayScale * 1512f) {
                float center = topInset + displayScale * 1512f;
                transformYNeeded = center - rect.bottom;
            }
        }
        // Exact comparison to zero is enough because the offsets stay 0 unless a branch above
        // assigned them.
        boolean updateLocationRequired = transformXNeeded != 0 || transformYNeeded != 0;

        if ((updateScaleRequired || updateLocationRequired)) {
            tempMatrix.reset();
            tempMatrix.set(transformMatrix);
            tempMatrix.postScale(scaleNeeded, scaleNeeded, scaleFocus.x, scaleFocus.y);
            tempMatrix.postTranslate(transformXNeeded, transformYNeeded);
            if (matrixAnimator == null) {
                matrixAnimator = new MatrixAnimator(transformMatrix, tempMatrix);
            } else {
                matrixAnimator.setMatrices(transformMatrix, tempMatrix);
            }

            // The animator copies the start and end values in setMatrices, so restarting it picks
            // up the new target.
            if (matrixAnimator.isRunning()) {
                matrixAnimator.cancel();
            }
            // animator matrix
            matrixAnimator.start();
        }
    }

    /**
     * encodeBytes is called before the path is stored or passed to the listener, so both see the
     * encoded form.
     */
    private void addPath(DrawingPath path) {
        path.encodeBytes();
        this.paths.add(path);
        if (this.drawingListener != null) {
            this.drawingListener.onPathAdded(path);
        }
    }

    public void setOnDrawingListener(OnDrawingListener listener) {
        this.drawingListener = listener;
    }

    /**
     * 画笔绘制
     */
    public void onBoardInput(int x, int y, int pressure, long time) {
        if (previewBitmap == null) {
            cursorBitmap = BitmapUtils.loadResourceBitmap(R.drawable.cursor);
            cursorPoint = new Point();
            previewCanvas = new Canvas();
            previewBitmap = obtainBitmap(previewCanvas);
            currentPath = createPath();
            Disposable disposable = Observable.interval(200, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {

                            // On the main thread every 200 ms: the cursor is hidden when no stroke
                            // is in progress and no input came for over 200 ms, and a stroke left
                            // open with no input for over 300 ms is ended.
                            if (cursorVisible && currentPath.getPointCount() == 0
                                    && System.currentTimeMillis() - lastTouchTime > 200) {
                                Logger.debug(TAG, "CursorTimer remove cursor");
                                drawState = STATE_LAYOUT;
                                cursorVisible = false;
                                invalidate();
                            } else if (System.currentTimeMillis() - lastTouchTime > 300
                                    && currentPath.getPointCount() > 0) {
                                finishBoardDrawing();
                            }
                        }
                    });
            disposables.add(disposable);
        }
        float scaledX = x * 0.11953514F;
        float scaledY = y * 0.11953514F;
        // The lazy setup above runs even while drawing is disabled, so finishBoardDrawing always
        // finds currentPath created.
        if (!drawingEnabled) {return;}
        lastTouchTime = System.currentTimeMillis();
        int count = currentPath.getPointCount();

        cursorDirty = true;
        // Hover before any stroke: only the cursor position is updated, and the CURSOR_START
        // redraw resets the preview layer.
        if (count == 0 && pressure == 0) { //开始绘制
            cursorPoint.set(scaledX, scaledY);
            cursorState = CURSOR_START;
            drawState = STATE_STROKE;
            lastPointTime = time;
            invalidate();
            return;
        }
        flushPendingBitmaps(); // 刷新层
        if (count == 0 && pressure > 0) { // 表示开始画笔
            onStrokeStart(scaledX, scaledY, pressure, time);
        } else if (count > 0 && (pressure == 0 || time - lastPointTime > 300)) {
            // 画笔结束
            onTouchUp(scaledX, scaledY, pressure, time, currentPath);
        } else if (pressure > 0) {
            //绘制步骤
            onStrokeMove(scaledX, scaledY, pressure, time, currentPath);
        }
        // The cursor follows the path's pen position rather than the raw sample.
        Point point = currentPath.getPenPosition();
        cursorPoint.set(point.x, point.y);
        drawState = STATE_STROKE;
        lastPointTime = time;
        invalidate();
    }

    /**
     * Ends an open board stroke by feeding a zero-pressure sample at the cursor position; dividing
     * by the same constant undoes the scaling in onBoardInput up to integer truncation, and the
     * time is six past the cursor point's time.
     */
    public void finishBoardDrawing() {
        if (currentPath == null || cursorPoint == null || currentPath.getPointCount() == 0) {
            return;
        }

        Logger.debug(TAG, "finishBoardDrawing: x -> " + (int) cursorPoint.x
                + " y -> " + (int) cursorPoint.y);
        onBoardInput(
                (int) (cursorPoint.x / 0.11953514F),
                (int) (cursorPoint.y / 0.11953514F),
                0,
                cursorPoint.time + 6L);
    }

    /**
     * True while a touch stroke has started but not been drawn as ended, or while a board stroke
     * is moving.
     */
    public boolean isDrawing() {
        return pendingAction == ACTION_PATH_START || cursorState == CURSOR_MOVE;
    }

    /**
     * Pushes currentBitmap onto the redo list and makes the newest snapshot current, rebinding
     * currentCanvas so later strokes draw into it. When only one snapshot remains before the call,
     * the undo listener is told undo is no longer available.
     */
    public void undo() {
        if (undoBitmaps.size() > 0) { //判断 动作栈是否有事件
            if (undoBitmaps.size() == 1) { //就做过一步  不能撤销了
                if (undoListener != null) {undoListener.onUndoStateChanged(false);}
            }
            if (redoListener != null) {
                //第2部起  可以重做了
                redoListener.onRedoStateChanged(true);
            }
            if (paths.size() > 0) {
                //撤销时  path移除 并添加到重做栈
                DrawingPath path = paths.remove(paths.size() - 1);
                redoPaths.add(path);
            }
            Logger.debug(TAG, "undo -> mPaths size" + paths.size()
                    + " mUndoBitmaps size " + undoBitmaps.size());
            // The bitmap is moved, not copied, so redo restores exactly what was on screen.
            redoBitmaps.add(currentBitmap);
            // 对bitmap和canvas 的重新绑定
            currentBitmap = undoBitmaps.removeLast();
            currentCanvas.setBitmap(currentBitmap);
            drawState = STATE_UNDO_REDO;
            invalidate();
        }
    }

    /**
     * Mirror of undo: currentBitmap goes back onto the undo list and the newest redo bitmap
     * becomes current, and the last undone path returns to paths.
     */
    public void redo() {
        if (redoBitmaps.size() > 0) {
            if (redoBitmaps.size() == 1) {
                if (redoListener != null) {redoListener.onRedoStateChanged(false);}
            }
            if (undoListener != null) {undoListener.onUndoStateChanged(true);}
            if (redoPaths.size() > 0) {
                DrawingPath path = redoPaths.remove(redoPaths.size() - 1);
                paths.add(path);
            }
            undoBitmaps.add(currentBitmap);
            currentBitmap = redoBitmaps.removeLast();
            currentCanvas.setBitmap(currentBitmap);
            drawState = STATE_UNDO_REDO;
            invalidate();
        }
    }

    /**
     * Copies currentBitmap into a pooled bitmap and appends it, evicting the oldest snapshot to
     * the pool once maxUndoSteps are held. Whether or not a copy is taken, any redo history is
     * discarded because a new edit is starting.
     */
    private void commitUndoSnapshot() {
        if (needsUndoSnapshot) {
            needsUndoSnapshot = false;
            if (undoBitmaps.size() >= maxUndoSteps) {
                recycleBitmap(undoBitmaps.removeFirst());
            }
            if (undoListener != null) {undoListener.onUndoStateChanged(true);}
            // obtainBitmap binds tempCanvas to the new snapshot, which the following draw fills
            // with a copy of currentBitmap.
            undoBitmaps.addLast(obtainBitmap(tempCanvas));
            tempCanvas.drawBitmap(currentBitmap, drawMatrix, bitmapPaint);
        }
        if (redoBitmaps.size() > 0 || redoPaths.size() > 0) {
            redoBitmaps.clear();
            redoPaths.clear();
            if (redoListener != null) {redoListener.onRedoStateChanged(false);}
            drawState = STATE_IDLE;
        }
    }

    /**
     * Clears the bitmap to transparent before pooling so obtainBitmap always returns an empty
     * bitmap.
     */
    private void recycleBitmap(Bitmap bitmap) {
        tempCanvas.setBitmap(bitmap);
        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        recycledBitmaps.add(bitmap);
    }

    /**
     * Only adds to paths; the bitmaps and undo history are unchanged.
     */
    public void addPaths(List<DrawingPath> allSavedPaths) {
        paths.addAll(allSavedPaths);
    }

    /**
     * Renders one touch sample into the stroke layer, or into currentBitmap for type 4. On the
     * second sample, once it is far enough from the first, the undo snapshot is committed; the
     * distance depends on the paint type, e.g. type 1 with width 5 needs more than 5×0.4 = 2
     * units, type 2 needs more than 0.15.
     */
    private RectF onPathMoved(float x, float y, int pressure, long time, DrawingPath path) {
        pendingAction = ACTION_PATH_START;
        Point point = new Point(x, y, pressure, time);
        Point last = path.getLastPoint();
        int count = path.getPointCount();
        switch (paintType) { // 判断当前笔类型
            case 0: {
                if (count == 1 && point.distanceTo(last) > 1) {
                    commitUndoSnapshot();
                }
                break;
            }
            case 1: {
                if (count == 1 && point.distanceTo(last) > paintWidth * 0.4f) {
                    commitUndoSnapshot();
                }
                break;
            }
            case 2: {
                if (count == 1 && point.distanceTo(last) > paintWidth * 0.03f) {
                    commitUndoSnapshot();
                }
                break;
            }
            case 3: {
                if (count == 1 && point.distanceTo(last) > 1) {
                    commitUndoSnapshot();
                }
                break;
            }
            case 4: {
                if (count == 1 && point.distanceTo(last) > 1) {
                    commitUndoSnapshot();
                }
                break;
            }
            default:
                break;
        }
        // renderPathBounds is called with false for touch, whereas board samples pass true.
        return pathRenderer.renderPathBounds(point, path, (paintType == 4 ? currentCanvas : drawLayerCanvas), false);
    }

    /**
     * 完成事件  及点
     */
    private RectF onPathEnded(float x, float y, int pressure, long time, DrawingPath path) {
        pendingAction = ACTION_PATH_END;
        Point point = new Point(x, y, pressure, time);
        boolean eraser = paintType == 4;
        Canvas canvas = eraser ? currentCanvas : drawLayerCanvas;
        RectF dirtyRect = pathRenderer.drawPathBounds(point, path, canvas, false);
        addPath(path);
        // Clearing activePath makes further moves and the up event of this gesture do nothing.
        activePath = null;
        if (!eraser) {
            alphaPaint.setAlpha(paintAlpha);
            currentCanvas.drawBitmap(strokeLayerBitmap, drawMatrix, paintAlpha == 255
                            || paintType == 1
                    ? bitmapPaint
                    : alphaPaint);
            alphaPaint.setAlpha(0xFF);
            needsUndoSnapshot = true;
            needsLayerRefresh = true;
        }
        return dirtyRect;
    }

    /**
     * 绘制光标
     */
    private void drawCursor(Canvas canvas) {
        cursorDirty = false;
        float size = 15f;
        float paintedSize = getScale() * size * 0.5f;
        if (paintedSize > size) {size = paintedSize;}
        scaleMatrixToSize(drawMatrix, cursorBitmap, size);
        drawMatrix.postTranslate(cursorPoint.x - size / 2, cursorPoint.y - size / 2);
        canvas.drawBitmap(cursorBitmap, drawMatrix, bitmapPaint);
        drawMatrix.reset();
        cursorVisible = true;
    }

    /**
     * New paths carry the paint settings current when they are created.
     */
    private DrawingPath createPath() {
        DrawingPath path = new DrawingPath();
        applyPathStyle(path);
        return path;
    }

    /**
     * 缩放
     */
    void scaleMatrixToSize(Matrix matrix, Bitmap bitmap, float size) {
        matrix.reset();
        matrix.setScale(size / bitmap.getWidth(), size / bitmap.getHeight());
    }

    /**
     * 设置是否绘制
     */
    public void setDrawingEnabled(boolean enabled) {
        if (!enabled) {finishBoardDrawing();}
        drawingEnabled = enabled;
    }

    /**
     * 设置是否触控
     */
    public void setTouchEnabled(boolean enabled) {touchEnabled = enabled;}

    /**
     * 设置是否布局
     */
    public void setLayoutEnabled(boolean enabled) {layoutSuspended = !enabled;}

    /**
     * Clears strokes, paths and history and takes fresh bitmaps from the pool, expecting
     * initLayers to have created currentCanvas and drawLayerCanvas; the preview layer is replaced
     * only if board input has created it.
     */
    public void reset() {
        finishBoardDrawing();
        drawState = STATE_LAYOUT;

        clearPaths();
        clearHistory();
        if (undoListener != null) {undoListener.onUndoStateChanged(false);}
        if (redoListener != null) {redoListener.onRedoStateChanged(false);}

        currentBitmap = obtainBitmap(currentCanvas);
        strokeLayerBitmap = obtainBitmap(drawLayerCanvas);
        if (previewBitmap != null) {
            previewBitmap = obtainBitmap(previewCanvas);
        }

        invalidate();

        touchEnabled = true;
        drawingEnabled = true;
    }

    /**
     * Copies the current paint settings and note id into the path.
     */
    private void applyPathStyle(DrawingPath path) {
        path.setPaintAlpha(paintAlpha);
        path.setPaintColor(paintColor);
        path.setPaintType(paintType);
        path.setPaintWidth(paintWidth);
        path.setNoteUuid(uuid);
    }

    public void setUuid(String noteUuid) {
        uuid = noteUuid;
    }

    public void clearPaths() {
        paths.clear();
    }

    /**
     * 设置笔记背景
     */
    public void setBackground(Bitmap bg) {
        backgroundBitmap = bg;
        drawState = STATE_LAYOUT;
        invalidate();
    }

    /**
     * Draws an existing picture into the committed bitmap, creating the layers first if no layout
     * has happened yet.
     */
    public void setPreBitmap(Bitmap pre) {
        if (pre == null) {return;}
        if (strokeLayerBitmap == null) {
            initLayers();
        }
        currentCanvas.drawBitmap(pre, drawMatrix, bitmapPaint);
        drawState = STATE_LAYOUT;
        invalidate();
    }

    public void setStampLayer(Bitmap stampLayer) {
        stampBitmap = stampLayer;
        drawState = STATE_LAYOUT;
        invalidate();
    }

    public float getCenterX() {return centerX;}

    public float getCenterY() {return centerY;}

    /**
     * The bitmaps are dropped from the lists, not returned to the pool.
     */
    public void clearHistory() {
        redoBitmaps.clear();
        undoBitmaps.clear();
        redoPaths.clear();
    }

    @ColorInt
    public int getPaintColor() {
        return paintColor;
    }

    /**
     * Setters take effect for paths created afterwards; an in-progress touch path keeps the
     * settings it was created with.
     */
    public void setPaintColor(@ColorInt int paintColor) {
        this.paintColor = paintColor;
    }

    @IntRange(from = 0, to = 255)
    public int getPaintAlpha() {
        return paintAlpha;
    }

    public void setPaintAlpha(@IntRange(from = 0, to = 255) int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    @FloatRange(from = 0f)
    public float getPaintWidth() {
        return paintWidth;
    }

    public void setPaintWidth(@FloatRange(from = 0f) float paintWidth) {
        this.paintWidth = paintWidth;
    }

    public int getPaintType() {
        return paintType;
    }

    public void setPaintType(int paintType) {
        this.paintType = paintType;
    }

    public void setUndoListener(OnUndoListener undoListener) {
        this.undoListener = undoListener;
    }

    public void setRedoListener(OnRedoListener redoListener) {
        this.redoListener = redoListener;
    }

    /**
     * Stops the snap-back animation and the board cursor timer so neither touches the view after
     * it leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (matrixAnimator != null) {
            matrixAnimator.cancel();
        }
        disposables.dispose();
    }

    /**
     * 回调接口
     */
    public interface OnUndoListener {
        void onUndoStateChanged(boolean active);
    }

    public interface OnRedoListener {
        void onRedoStateChanged(boolean active);
    }

    public interface OnDrawingListener {
        void onPathAdded(DrawingPath path);
        void onDrawingStateChanged(boolean isDrawing, int pointerType);
    }

    /**
     * Eases transformMatrix from one matrix to another over 200 ms by interpolating all nine
     * values with the animated fraction. Example: at fraction 0.5 a scale going from 4 to 3 is
     * 3.5.
     */
    private class MatrixAnimator extends ValueAnimator
            implements ValueAnimator.AnimatorUpdateListener {

        private static final int DEFAULT_DURATION = 200;

        private float[] startValues = new float[9];
        private float[] endValues = new float[9];
        private float[] currentValues = new float[9];

        public MatrixAnimator(Matrix start, Matrix end) {
            this(start, end, DEFAULT_DURATION);
        }

        public MatrixAnimator(Matrix start, Matrix end, long duration) {
            setFloatValues(0, 1f);
            setDuration(duration);
            addUpdateListener(this);

            // getValues copies into the arrays, so later changes to the passed matrices do not
            // affect a running animation.
            start.getValues(startValues);
            end.getValues(endValues);
        }

        public void setMatrices(Matrix start, Matrix end) {
            start.getValues(startValues);
            end.getValues(endValues);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (float) animation.getAnimatedValue();
            int count = currentValues.length;
            for (int i = 0; i < count; i++) {
                currentValues[i] =
                        startValues[i] + (endValues[i] - startValues[i]) * fraction;
            }
            // Writes the outer view's matrix directly on each frame and redraws.
            transformMatrix.setValues(currentValues);
            invalidate();
        }
    }

}
