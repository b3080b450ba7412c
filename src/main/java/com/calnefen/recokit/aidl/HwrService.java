/*
 * Runs the ink script recognizer as a bound service and exposes it to other processes through the
 * IHwrManager binder. onCreate builds the engine and registers a listener that forwards results
 * and errors to the RecognitionCallback the client registered last. onBind then reads the language
 * and certificate extras and initializes the engine, so the engine exists before any binder call
 * reaches it. Most binder methods pass straight to the engine, while addLargePaths collects chunks
 * in pendingPaths until the final one arrives. onDestroy ends the whole process.
 */
package com.calnefen.recokit.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.calnefen.hwr.HwrResultListener;
import com.calnefen.recokit.script.iink.IinkScriptRecognizer;
import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HwrService extends Service {
    private static final String TAG = "HwrService";
    public static final String EXTRA_LANGUAGE = "lan";
    public static final String EXTRA_CERTIFICATE = "certificate";
    private IinkScriptRecognizer engine;
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Last callback a client registered; results and errors are dropped while it is null.
     */
    private RecognitionCallback resultListener;
    /**
     * The engine's refusal from onBind, which runs before any client can register its callback;
     * it is handed to the callback when that registers.
     */
    private String engineError;
    /**
     * Collects addLargePaths chunks until the last one arrives. It is emptied when the collected
     * chunks are handed to the engine.
     */
    private ArrayList<DrawingPath> pendingPaths = new ArrayList<>();

    /**
     * Server side of IHwrManager; each method is reached through Stub.onTransact.
     */
    private Binder binder = new IHwrManager.Stub() {

        @Override
        public void convert() throws RemoteException {
            Logger.debug(TAG, "convert: ");
            engine.convert();
        }

        @Override
        public void convertWaitForIdle() throws RemoteException {
            Logger.debug(TAG, "convertWaitForIdle: ");
            engine.convertWaitForIdle();
        }

        @Override
        public void addDrawingPathList(List<DrawingPath> pathList) throws RemoteException {
            Logger.debug(TAG, "addDrawingPathList: remote" + Thread.currentThread().getName());
            // The cast holds for calls through onTransact, where Parcel.createTypedArrayList
            // builds an ArrayList. A same-process caller using asInterface gets this object
            // directly and must pass an ArrayList itself.
            engine.addPaths((ArrayList<DrawingPath>) pathList);
        }

        @Override
        public void addDrawingPath(DrawingPath path) throws RemoteException {
            Logger.debug(TAG, "addDrawingPath: ");
            engine.addPath(path);
        }

        @Override
        public void registerOnResultListener(RecognitionCallback callback) throws RemoteException {
            Logger.debug(TAG, "registerOnResultListener: " + callback);
            resultListener = callback;
            if (callback != null && engineError != null) {
                callback.onEngineError(engineError);
            }
        }

        @Override
        public void cancel() throws RemoteException {
            Logger.debug(TAG, "cancel: ");
            engine.cancel();
        }

        @Override
        public void setRecoLanguage(String language) throws RemoteException {
            Logger.debug(TAG, "setRecoLanguage: " + language);
            engine.setLanguage(language);

        }

        @Override
        public void clear() throws RemoteException {
            Logger.debug(TAG, "clear: ");
            engine.clear();
        }

        @Override
        public void release() throws RemoteException {
            Logger.debug(TAG, "release: ");
            engine.release();
        }

        @Override
        public void addLargePaths(List<DrawingPath> pathList, boolean isCombinationFinished) throws RemoteException {
            // The engine receives a copy of the collected chunks, and pendingPaths is emptied for
            // the next chunk set.
            pendingPaths.addAll(pathList);
            Logger.debug(TAG, "addLargePaths: " + isCombinationFinished);
            // Example: chunks of 3, 3 and 2 paths, with only the last flagged finished, reach the
            // engine as one list of 8.
            if (isCombinationFinished) {
                ArrayList<DrawingPath> paths = new ArrayList<>(pendingPaths);
                pendingPaths.clear();
                engine.addPaths(paths);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind: " + binder);
        // A missing extra yields null, which is then passed to initialize.
        String language = intent.getStringExtra(EXTRA_LANGUAGE);
        byte[] certificate = intent.getByteArrayExtra(EXTRA_CERTIFICATE);
        // Cleared before initializing, so a refusal left from an earlier bind is not replayed to a
        // new client.
        engineError = null;
        engine.initialize(getApplicationContext(), certificate, language);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate: ");
        engine = new IinkScriptRecognizer();
        // Each forwarding call catches the RemoteException raised when the client process has
        // gone, and prints it instead of passing it on.
        engine.registerOnResultListener(new HwrResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(String json) {
                Logger.debug(TAG, "onReconResultGet: " + json + String.valueOf(resultListener));
                try {
                    if (resultListener != null) {
                        resultListener.onResult(json);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onEngineCreateError(String error) {
                Logger.debug(TAG, "onCreateEngineError: " + error);
                // Kept so registerOnResultListener can replay it to a client that registers later.
                engineError = error;
                try {
                    if (resultListener != null) {
                        resultListener.onEngineError(error);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
                Logger.debug(TAG, "onError: ");
                try {
                    if (resultListener != null) {
                        resultListener.onError();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy: ");
        super.onDestroy();
        destroyed.set(true);
        // Kills this service's own process, so the engine and any pending paths go with it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind: ");
        // Returns Service.onUnbind's default result, false, so onRebind is not called for later
        // binds.
        return super.onUnbind(intent);
    }
}
