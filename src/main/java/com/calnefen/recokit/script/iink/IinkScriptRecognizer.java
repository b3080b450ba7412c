/*
 * Converts drawing paths into pointer events on an iink editor and exports the editor's root block
 * as plain text to a registered listener. initialize creates one static engine shared by all
 * instances, sets the search paths, temp folder and language, builds a renderer and an editor
 * sized to a fixed view, and opens a content package with a text part; setLanguage swaps in a new
 * part. Strokes arrive one at a time through addPath on the caller's thread, or in bulk through
 * addPaths, which batches them on a worker pool and exports after the final batch. convert and
 * convertWaitForIdle run exports on demand, and release closes part, package, editor and engine in
 * that order.
 */
package com.calnefen.recokit.script.iink;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evtatec.iink.Configuration;
import com.evtatec.iink.ContentPackage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.IRenderTarget;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.PointerEvent;
import com.evtatec.iink.PointerEventType;
import com.evtatec.iink.PointerType;
import com.evtatec.iink.Renderer;
import com.calnefen.hwr.HwrRecognizer;
import com.calnefen.hwr.HwrResultListener;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.pentab.PenType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feeds strokes to an iink Editor and exports its root block as plain text. initialize(Context, byte[],
 * String) must run first, since every other entry point uses the editor or configuration it
 * builds.
 */
public class IinkScriptRecognizer implements HwrRecognizer, IRenderTarget{
    private static final String LOG_TAG = "ScriptRecongnition";

    /**
     * Upper bound on events per pointerEvents call in processPaths; a single path longer than this
     * is still sent alone, because the cap is only checked once a batch already holds points.
     */
    private static final int MAX_POINT_BATCH = 10000;
    private static final int MSG_CONVERT_WAIT_FOR_IDLE = 1;
    /**
     * Delay before the follow-up export that convert() schedules on the main-thread handler.
     */
    private static final int IDLE_DELAY_MS = 300;
    /**
     * Compared with a path's point count in addPathByPointEvents, where 2 points need only DOWN
     * and UP.
     */
    private static final int DEFAULT_FLAG = 2;
    private static final int PAGE_WIDTH_DEVICE_UNITS = 9035;
    private static final double PAGE_WIDTH_INCHES = 5.905511811023622;
    private static final int PAGE_HEIGHT_DEVICE_UNITS = 12649;
    private static final double PAGE_HEIGHT_INCHES = 8.26771653543307;

    private static final int VIEW_WIDTH = 1080;
    private static final int VIEW_HEIGHT = 1512;

    /**
     * Content type passed to createPart each time recreatePart builds a part.
     */
    String partType = "Text";

    /**
     * Static, so one engine serves every instance; initialize creates it only while it is null,
     * and release nulls it so the next initialize builds a new one.
     */
    private static Engine engine;
    private WriteRecoExecutor executor;
    private Context context;
    private ContentPart part;
    private ContentPackage contentPackage;
    private Editor editor;
    private Configuration configuration;
    private HwrResultListener resultListener;

    /**
     * Filled by loadFonts before the editor is built, keyed by the name read from each font file,
     * and handed to FontMetricsProvider.
     */
    private Map<String, Typeface> fontMap = new HashMap<>();
    private File currentFile;

    /**
     * Every pointer event sent uses these fixed pressure and timestamp values rather than the
     * point's own time and pressure.
     */
    private static final float POINTER_PRESSURE = 0.16078432F;
    private static final int POINTER_TIME = 74378325;

    /**
     * Needs the configuration built by initialize(Context, byte[], String). The new part is created after
     * the language is set.
     */
    @Override
    public void setLanguage(String language) {
        Logger.logInfo(LOG_TAG, "setRecoLanguage:" + language);
        // Setting the key alone leaves the current part as it is; recreatePart attaches a fresh
        // part to the editor.
        configuration.setString("lang", language);
        recreatePart();
    }

    @Override
    public void initialize(Context context, byte[] certificateBytes, String lang) {
        this.context = context;

        if (certificateBytes == null) {
            Logger.error(LOG_TAG, "use default Certificate!!!");
            certificateBytes = CertificateProvider.getDefaultCertificate();
        }
        Logger.error(LOG_TAG, "LANGUAGE:" + lang);

        // Create engine
        if (engine == null) {
            try {
                engine = Engine.create(certificateBytes);
                Logger.error(LOG_TAG, "engine create");
            } catch (Exception e) {
                // The listener is reached only if registerOnResultListener ran before initialize;
                // the early return leaves configuration and editor unset.
                if (resultListener != null) {
                    resultListener.onEngineCreateError(e.getMessage());
                }
                return;
            }
        }
        executor = new WriteRecoExecutor();
        // Configure recognition
        configuration = engine.getConfiguration();
        String confDir = "zip://" + context.getPackageCodePath() + "!/assets/" + "conf";
        String userConfDir = context.getFilesDir() + "/lang/recognition-assets/conf";
        configuration.setStringArray("configuration-manager.search-path", new String[]{confDir, userConfDir});
        String tempDir = context.getFilesDir().getPath() + File.separator + "tmp";
        configuration.setString("content-package.temp-folder", tempDir);

        configuration.setBoolean("text.guides.enable", false);
        if (!TextUtils.isEmpty(lang)) {
            configuration.setString("lang", lang);
        }

        configuration.setBoolean("export.jiix.text.chars", true);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Fonts must be loaded before fontMap is passed to FontMetricsProvider below.
        loadFonts();
        // Create the editor
        Renderer renderer = engine.createRenderer(metrics.xdpi, metrics.ydpi, this);
        editor = engine.createEditor(renderer);
        editor.setViewSize(VIEW_WIDTH, VIEW_HEIGHT);
        editor.setFontMetricsProvider(new FontMetricsProvider(metrics, fontMap));
        // Create the package where the part will be stored
        recreatePart();
    }

    /**
     * Runs on a worker thread. Paths whose getPointCount() is 1 or less are dropped. The rest are sent in
     * batches that each use one tool and hold at most MAX_POINT_BATCH events. If no paths remain,
     * "" is reported to the listener.
     */
    private void processPaths(List<DrawingPath> paths) {
        Logger.error(LOG_TAG, "LENGTH:" + paths.size());
        // 过滤只有一个点的Path
        List<DrawingPath> multiPointPaths = new ArrayList<>(50);
        if (paths != null && paths.size() > 0) {
            for (int i = 0; i < paths.size(); i++) {
                if (paths.get(i).getPointCount() > 1) {
                    multiPointPaths.add(paths.get(i));
                }
            }
        }

        // Example: paths of 300 and 200 pen points, 50 eraser points, then 100 pen points give
        // three batches: [0,2) pen with 500 points, [2,3) eraser, and [3,4) pen marked last.
        final int forSize = multiPointPaths.size();
        if (forSize > 0) {
            // 工具类型
            // 当前是否是橡皮擦
            boolean isEraser = multiPointPaths.get(0).getPaintType() == PenType.ERASER;
            // 当前批次是否为橡皮擦
            boolean checkTool = isEraser;

            int pointTotal;
            boolean reachedLast = false;
            int startIndex = 0;
            int endIndex = 0;

            // 分批发送Path
            while (startIndex < forSize) {
                pointTotal = 0;
                for (int i = startIndex; i < forSize; i++) {
                    DrawingPath path = multiPointPaths.get(i);

                    // 判断工具类型
                    if (path.getPaintType() == PenType.ERASER) {
                        // A pen-to-eraser switch closes the current pen batch at i; isEraser is
                        // already flipped, so the next batch starting at i does not break again on
                        // the same path.
                        if (!isEraser) {
                            isEraser = true;
                            checkTool = false;
                            endIndex = i;
                            break;
                        } else {
                            checkTool = true;
                        }
                    } else {
                        if (isEraser) {
                            isEraser = false;
                            checkTool = true;
                            endIndex = i;
                            break;
                        } else {
                            checkTool = false;
                        }
                    }

                    // 防止一次发送的点数超过10000
                    if (pointTotal > 0 && pointTotal + path.getPointCount() > MAX_POINT_BATCH) {
                        Logger.error(LOG_TAG, "截断:" + startIndex + "+" + i);
                        endIndex = i;
                        break;
                    } else {
                        pointTotal += path.getPointCount();
                    }

                    // Once set, reachedLast stays true and turns endIndex into forSize, so the
                    // loop ends after this batch.
                    if (i == forSize - 1) {
                        reachedLast = true;
                    }
                }
                if (reachedLast) {
                    endIndex = forSize;
                }
                // A batch that took no points ends processing without any export.
                if (pointTotal == 0) {
                    return;
                }
                sendPointerEvents(multiPointPaths, startIndex, endIndex, pointTotal, checkTool, reachedLast);
                startIndex = endIndex;
            }
        } else {
            if (resultListener != null) {
                resultListener.onResult("");
            }
        }
    }

    /**
     * Builds one event array covering paths [start, end): each path's first point is DOWN, its
     * last UP, the rest MOVE, and arrayPosition offsets each path so the array fills exactly
     * pointTotal slots.
     */
    private void sendPointerEvents(List<DrawingPath> paths, int start, int end, int pointTotal, boolean changeTool, boolean isLast) {
        PointerType pointerType = PointerType.PEN;
        if (changeTool) {
            // Before eraser strokes, waits for idle and exports without notifying, so the editor
            // has settled the ink to be erased.
            convertWaitForIdleNotSwitchThread(true, false);
            pointerType = PointerType.ERASER;
        }

        PointerEvent[] pointerEvents = new PointerEvent[pointTotal];
        DrawingPath path;
        int arrayPosition = 0;
        for (int i = start; i < end; i++) {
            path = paths.get(i);
            for (int j = 0; j < path.getPointCount(); j++) {
                Point point = path.getPoints().get(j);
                if (j == 0) {
                    pointerEvents[arrayPosition + j] = new PointerEvent(PointerEventType.DOWN, point.x, point.y, POINTER_TIME, POINTER_PRESSURE, pointerType, 0);
                } else if (j == path.getPointCount() - 1) {
                    pointerEvents[arrayPosition + j] = new PointerEvent(PointerEventType.UP, point.x, point.y, POINTER_TIME, POINTER_PRESSURE, pointerType, 0);
                } else {
                    pointerEvents[arrayPosition + j] = new PointerEvent(PointerEventType.MOVE, point.x, point.y, POINTER_TIME, POINTER_PRESSURE, pointerType, 0);
                }
            }
            arrayPosition += path.getPointCount();
        }
        try {
            editor.pointerEvents(pointerEvents, false);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "pointerEvents Exception:" + e.getMessage());
        }

        if (isLast) {
            // Only the final batch delivers the exported text to the listener.
            convertWaitForIdleNotSwitchThread(true, true);
        } else {
            if (changeTool) {
                convertWaitForIdleNotSwitchThread(true, false);
            }
        }
    }

    /**
     * Bound to the main looper; a delayed message turns into a convertAsync that waits for idle,
     * so the follow-up export runs on the worker pool.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONVERT_WAIT_FOR_IDLE) {
                Logger.error(LOG_TAG, "convertWaitForIdle-----------------------------------");
                convertAsync(true, true);
            }
        }
    };

    @Override
    public void addPath(DrawingPath path) {
        // 如果点数太少，不能做预测
        if (path != null) {
            ArrayList<Point> pointList = path.getPoints();
            if (pointList != null) {
                int pointSize = pointList.size();
                // Paths with at least one point go through; single-point paths get DOWN and UP at
                // the same point.
                if (pointSize >= 1) {
                    PointerType pointerType = PointerType.PEN;
                    if (path.getPaintType() == PenType.ERASER) {
                        pointerType = PointerType.ERASER;
                    }
                    addPathByPointEvents(path, pointSize, pointerType);
                }
            }
        }
    }

    /**
     * Returns the first unused FileN.iink in the files directory, skipping the name of
     * currentFile; with File1 and File2 present it returns File3.
     */
    private String nextFileName() {
        int num = 0;
        while (true) {
            num++;
            String tempName = "File" + num + ".iink";
            File file = new File(context.getFilesDir(), tempName);
            if (!file.exists()) {
                if (currentFile != null && currentFile.getName().equals(tempName)) {
                    continue;
                }
                return tempName;
            }
        }
    }
    File packageFile;

    private void convertWaitForIdleNotSwitchThread(boolean waitForFuture, boolean switchToMainThread) {
        Logger.error(LOG_TAG, "convertWaitForIdleNotSwitchThread");
        convertNow(waitForFuture, switchToMainThread);
        // Removing any pending message first leaves at most one follow-up export scheduled.
        if (!waitForFuture) {
            handler.removeMessages(MSG_CONVERT_WAIT_FOR_IDLE);
            Message msg = handler.obtainMessage(MSG_CONVERT_WAIT_FOR_IDLE);
            handler.sendMessageDelayed(msg, IDLE_DELAY_MS);
        }
    }

    private void recreatePart() {
        try {
            String fileName = nextFileName();
            packageFile = new File(context.getFilesDir(), fileName);
            // The package is created only on the first call; later calls add a new part to the
            // same package.
            if (contentPackage == null) {
                contentPackage = editor.getEngine().createPackage(packageFile);
            }
            ContentPart part = contentPackage.createPart(partType);
            ContentPart previousPart = this.part;
            this.part = part;
            // The new part is set on the editor before the old one is closed, so the editor never
            // holds a closed part; any exception is printed and the previous part stays in place.
            editor.setPart(part);
            if (previousPart != null && previousPart != part) {
                previousPart.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early when isEmpty() is true. getFirstPoint() gives the DOWN point and getLastPoint() the UP point, and with 1 or
     * 2 points no MOVE is sent. Otherwise the inner points go out as one MOVE array, e.g. 5 points
     * give 3 MOVEs.
     */
    private void addPathByPointEvents(DrawingPath drawingPath, int size, PointerType pointerType) {
        if (drawingPath.isEmpty()) {
            Logger.error(LOG_TAG, "addPathByPointEvents: path is empty!!!");
            return;
        }
        Point firstPoint = drawingPath.getFirstPoint();
        Point lastPoint = drawingPath.getLastPoint();

        pointerDown(firstPoint.x, firstPoint.y, firstPoint.time, pointerType, firstPoint.p);
        if (size == DEFAULT_FLAG || size == 1) {
            pointerUp(lastPoint.x, lastPoint.y, lastPoint.time, pointerType, lastPoint.p);
            return;
        }
        // Holds only the inner points; the first and last go through pointerDown and pointerUp, so
        // 5 points give 3 MOVEs.
        PointerEvent[] pointerEvents = new PointerEvent[size - 2];
        for (int i = 1; i < size - 1; i++) {
            Point point = drawingPath.getPoints().get(i);
            pointerEvents[i - 1] = new PointerEvent(PointerEventType.MOVE, point.x, point.y, POINTER_TIME, POINTER_PRESSURE, pointerType, 0);
        }
        editor.pointerEvents(pointerEvents, false);
        pointerUp(lastPoint.x, lastPoint.y, lastPoint.time, pointerType, lastPoint.p);
    }

    private void pointerDown(float x, float y, long ms, PointerType type, int points) {
        editor.pointerDown(x, y, POINTER_TIME, POINTER_PRESSURE, type, 0);
    }

    private void pointerMove(float x, float y, long ms, PointerType type, int points) {
        editor.pointerMove(x, y, POINTER_TIME, POINTER_PRESSURE, type, 0);
    }

    private void pointerUp(float x, float y, long ms, PointerType type, int points) {
        editor.pointerUp(x, y, POINTER_TIME, POINTER_PRESSURE, type, 0);
    }

    @Override
    public void clear() {
        if (editor != null) {
            // Clears the content of the current part; part and package stay open.
            editor.clear();
        }
    }

    @Override
    public void registerOnResultListener(HwrResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void addPaths(final List<DrawingPath> paths) {
        // Null input and calls before initialize has created the executor are ignored.
        if (paths == null) {
            return;
        }
        if (executor == null) {
            return;
        }
        // Work runs on the pool, so the caller returns at once and the result comes through the
        // listener.
        executor.getExecutor().submit(new Runnable() {

            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                processPaths(paths);
                Logger.error(LOG_TAG, "总耗时: " + (System.currentTimeMillis() - startTime));
            }
        });
    }

    @Override
    public void convertWaitForIdle() {
        // Exports only if the editor is already idle; otherwise nothing is exported and the
        // listener is not called.
        if (editor.isIdle()) {
            convertWaitForIdleNotSwitchThread(true, true);
        }
    }

    @Override
    public void convert() {
        // Exports at once without waiting for idle, then schedules a second export IDLE_DELAY_MS
        // later that waits for idle.
        convertAsync(false, true);
    }

    private void convertAsync(final boolean waitForIdle, final boolean switchToMainThread) {
        if (executor == null) {
            return;
        }

        executor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                convertNow(waitForIdle, switchToMainThread);
            }
        });

        if (!waitForIdle) {
            handler.removeMessages(MSG_CONVERT_WAIT_FOR_IDLE);
            Message msg = handler.obtainMessage(MSG_CONVERT_WAIT_FOR_IDLE);

            handler.sendMessageDelayed(msg, IDLE_DELAY_MS);
        }
    }

    /**
     * When waitForIdle is true, the export waits until the editor is idle. onResult is called on
     * the current thread, and only onError is posted to BaseApplication.mainHandler.
     */
    private void convertNow(boolean waitForIdle, boolean switchToMainThread) {
        Logger.error(LOG_TAG, "识别start:" + Thread.currentThread());
        long startTime = System.currentTimeMillis();
        if (waitForIdle) {
            editor.waitForIdle();
        }
        try {
            String result = editor.export_(editor.getRootBlock(), MimeType.TEXT);
            Logger.error(LOG_TAG, result);
            Logger.error(LOG_TAG, "识别cost : " + (System.currentTimeMillis() - startTime));
            Logger.error(LOG_TAG, "end:" + Thread.currentThread());

            // When false, the exported text is only logged and the listener is not called.
            if (!switchToMainThread) {
                return;
            }
            if (resultListener != null) {
                resultListener.onResult(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        resultListener.onError();
                    }
                }
            });
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public void release() {
        Logger.error(LOG_TAG, "release");

        // The listener is cleared first, so an export that finishes later finds no listener to
        // call.
        if (resultListener != null) {
            resultListener = null;
        }
        if (part != null) {
            // The part is closed before its package, and the editor is detached from its part
            // before it is closed.
            part.close();
            part = null;
        }
        if (contentPackage != null) {
            contentPackage.close();
            contentPackage = null;
        }
        if (editor != null) {
            editor.setPart(null);
            editor.close();
            editor = null;
        }
        // The engine is static, so closing it affects every instance that shares it.
        if (engine != null && !engine.isClosed()) {
            engine.close();
            engine = null;
        }
        if (handler != null) {
            handler.removeMessages(MSG_CONVERT_WAIT_FOR_IDLE);
        }
    }

    @Override
    public void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers) {

    }

    @Override
    public void invalidate(Renderer renderer, EnumSet<LayerType> layers) {

    }

    private void loadFonts() {
        AssetManager assetManager = context.getApplicationContext().getAssets();
        try {
            // An IOException while listing is logged; fonts already added stay in fontMap, and a
            // file whose name or typeface is null is skipped.
            for (String file : assetManager.list("fonts")) {
                String assetFile = "fonts" + File.separatorChar + file;
                String name = FontNameReader.readFontName(assetManager, assetFile);
                Typeface typeface = Typeface.createFromAsset(assetManager, assetFile);
                if (name != null && typeface != null) {
                    fontMap.put(name, typeface);
                }
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Failed to list fonts from assets");
        }
    }

}
