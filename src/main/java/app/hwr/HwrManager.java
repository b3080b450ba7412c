/*
 * Client for a bound handwriting-recognition service. initialize binds with a language and a key.
 * Once the service is connected, each recognition call (adding paths, convert, cancel, clear,
 * language) is posted as a one-shot task on the RxJava io scheduler and forwarded over binder.
 * Results and errors come back through a RecognitionCallback stub and are relayed to the single
 * registered HwrResultListener, which also receives the exception from any failed call. Most calls
 * made before onServiceConnected or after release return early because hwrService is null. Stored
 * results go straight through RecoResultManager and do not need the service.
 */
package app.hwr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.calnefen.hwr.HwrRecognizer;
import com.calnefen.hwr.HwrResultListener;
import com.calnefen.hwr.HwrSession;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.recokit.aidl.HwrService;
import com.calnefen.recokit.aidl.IHwrManager;
import com.calnefen.recokit.aidl.RecognitionCallback;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.store.RecoResultManager;
import com.calnefen.rydrawing.util.DeviceUtils;
import com.calnefen.rydrawing.util.Logger;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public final class HwrManager implements HwrRecognizer, HwrSession {

    private static final String TAG = "HWR";

    /**
     * volatile for the double-checked locking in getInstance. release sets it back to null, so the
     * next getInstance builds a new object.
     */
    private static volatile HwrManager instance;

    /**
     * Set in onServiceConnected and cleared in release; null means the service is not yet
     * connected or has been released.
     */
    private IHwrManager hwrService;

    private ServiceConnection mHwrConnection;

    private Context context;
    /**
     * Holds the return of bindService. It can be true before hwrService is set, because the
     * connection arrives asynchronously.
     */
    private boolean bound;

    private HwrManager() {
    }

    public static HwrManager getInstance() {
        if (instance == null) {
            synchronized (HwrManager.class) {
                if (instance == null) {
                    instance = new HwrManager();
                }
            }
        }
        return instance;
    }

    public boolean isConnected() {
        // Differs from isRecognizing: this becomes true only after onServiceConnected has run,
        // while bound is true as soon as bindService succeeds.
        return hwrService != null;
    }

    private static void resetInstance() {
        instance = null;
    }

    @Override
    public void addPath(final DrawingPath path) {
        if (hwrService == null) {
            return;
        }
        // The binder transaction runs on the io scheduler, off the caller's thread. The disposable
        // is kept so release can dispose pending work.
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    Logger.debug(TAG, "addDrawingPath: " + hwrService + path.getPoints().size());
                    hwrService.addDrawingPath(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());
    }

    @Override
    public void addPaths(List<DrawingPath> paths) {
        // Appends without clearing first; addDrawingPaths(paths, true) replaces what the service
        // holds.
        addDrawingPaths(paths, false);
    }

    @Override
    public void cancel() {
        Logger.debug(TAG, "cancel: ");
        if (hwrService == null) {
            return;
        }
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    hwrService.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());
    }

    @Override
    public void clear() {
        Logger.debug(TAG, "clear: " + hwrService);
        if (hwrService == null) {
            return;
        }
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    hwrService.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());
    }

    @Override
    public void convertWaitForIdle() {
        Logger.debug(TAG, "convertWaitForIdle: ");
        // Unlike the other calls, this checks hwrService inside the task on the io thread rather
        // than before scheduling, so a task is scheduled even when not connected.
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (hwrService != null) {
                    try {
                        hwrService.convertWaitForIdle();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (resultListener != null) {
                            resultListener.onException(e);
                        }
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());

    }

    @Override
    public void convert() {
        if (hwrService == null) {
            return;
        }
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    Logger.debug(TAG, "convert: ");
                    hwrService.convert();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());

    }

    @Override
    public void setLanguage(final String language) {
        if (hwrService == null) {
            return;
        }
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    hwrService.setRecoLanguage(language);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe());
    }

    @Override
    public void initialize(Context context, byte[] key, String language) {
        // Kept for unbindService in release and for the analytics event sent on oversized
        // transfers.
        this.context = context;
        Logger.debug(TAG, "start init");
        // Times only the bindService call; the connection itself arrives later, in
        // onServiceConnected.
        long time = System.currentTimeMillis();
        bindHwrService(context, key, language);
        Logger.debug(TAG, "init cost : " + (System.currentTimeMillis() - time));
    }

    /**
     * Unbinds whenever bindService succeeded, connected yet or not. Afterwards context and
     * resultListener are null, so initialize and registerOnResultListener must be called again.
     */
    @Override
    public void release() {
        Logger.debug(TAG, "release: ");
        if (hwrService != null || bound) {
            if (bound) {
                context.unbindService(mHwrConnection);
                bound = false;
            }
            hwrService = null;
        }
        context = null;
        resultListener = null;
        // Disposes every tracked subscription, so service calls still queued are dropped; the
        // CompositeDisposable stays usable for later adds.
        disposables.clear();
        // Any caller still holding this object keeps a released instance, while getInstance now
        // returns a new one.
        resetInstance();
    }

    @Override
    public RecoResult getResult(String noteUuid) {
        // Reads local storage through RecoResultManager and needs no service connection.
        return RecoResultManager.getLatestByNoteUuid(noteUuid);
    }

    @Override
    public void removeResult(String noteUuid) {
        RecoResultManager.deleteByNoteUuid(noteUuid);
    }

    /**
     * A null result is ignored here, while updateResult passes it through.
     */
    @Override
    public void addResult(RecoResult result) {
        if (result != null) {
            RecoResultManager.saveResult(result);
        }
    }

    @Override
    public void updateResult(RecoResult result) {
        RecoResultManager.updateResult(result);
    }

    public void copyRecoResult(String copyFrom, String copyTo) {
        // Nothing happens when copyFrom has no result. Otherwise the fetched object gets empty
        // text, count 0 and the new note uuid, and is passed to saveResult.
        RecoResult result = getResult(copyFrom);
        if (result != null) {
            result.setRecoText("");
            result.setNoteUuid(copyTo);
            result.setRecoNum(0);
            RecoResultManager.saveResult(result);
        }
    }

    /**
     * True while the recognition service is bound, that is from initialize until release.
     */
    public boolean isRecognizing() {
        return bound;
    }

    /**
     * Saves the language with this display name as the current one and switches the service to
     * its locale.
     */
    public void setLanguageKey(String language) {
        RecoLanguageManager.requireInstance().setCurrentLanguage(language);
        // The display name is stored first, and the locale mapped from it is then sent to the
        // service.
        setLanguage(RecoLanguageManager.requireInstance().getLocaleForName(language));
    }

    /**
     * Stops the running recognition and drops the paths the service holds.
     */
    public void reset() {
        // Schedules cancel before clear; both are no-ops when not connected.
        cancel();
        clear();
    }

    /**
     * Only one listener is held, and registering replaces the previous one. It is read from binder
     * callback threads and from io tasks.
     */
    private HwrResultListener resultListener;

    @Override
    public void registerOnResultListener(HwrResultListener listener) {
        Logger.debug(TAG, "registerOnResultListener: " + listener);
        resultListener = listener;
    }

    public void addDrawingPaths(List<DrawingPath> paths, boolean clearBeforeAdd) {
        Logger.debug(TAG, "addDrawingPathList: " + hwrService);
        if (hwrService == null || paths == null) {
            return;
        }
        addDisposable(Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                int pathSize = paths.size();
                int totalPointCount = 0, pointCounter = 0;
                // The initial capacity of pathSize/3 only presizes the list; chunks are actually
                // cut by point count.
                List<DrawingPath> pathChunk = new ArrayList<>(pathSize / 3);
                try {
                    // Clear and add run in the same task, so the clear always comes before the
                    // add.
                    if (clearBeforeAdd) {
                        hwrService.clear();
                    }
                    // First tries the whole list in one binder transaction and falls back to
                    // chunks only when that throws TransactionTooLargeException.
                    hwrService.addDrawingPathList(paths);
                } catch (TransactionTooLargeException e) {
                    // Too large for one binder call: resend in chunks of about 5000 points.
                    int counter = 0;
                    // Worked example with paths of 3000, 2500 and 1000 points. After the second
                    // path, pointCounter is 5500, which is at least 5000, so paths one and two go
                    // with false. The third path is the last, so it goes with true and the loop
                    // ends.
                    for (DrawingPath item : paths) {
                        counter++;
                        pathChunk.add(item);
                        pointCounter += item.getPointCount();
                        // The last path always ends the loop and is sent with true, whatever its
                        // point count.
                        if (counter >= pathSize) {
                            addDrawingPathChunk(pathChunk, true);
                            break;
                        } else {
                            if (pointCounter >= 5000) {
                                addDrawingPathChunk(pathChunk, false);
                                pathChunk.clear();
                                totalPointCount += pointCounter;
                                pointCounter = 0;
                            }
                        }
                    }

                    // Analytics event carrying the device model, SDK version and the counted point
                    // total.
                    MobclickAgent.onEvent(context, "transaction_too_large", DeviceUtils.getModel() + DeviceUtils.getSdkVersion() + "    totalPoints:  " + totalPointCount);
                    Logger.error(TAG, "addDrawingPathList points count is ; " + totalPointCount);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "addDrawingPathList points count is RemoteException" + e.toString());
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe());
    }

    /**
     * Runs on the calling task's io thread, so chunks go one after another in list order. A failed
     * chunk is reported and the loop continues with the next one.
     */
    private void addDrawingPathChunk(List<DrawingPath> pathChunk, boolean clear) {
        try {
            hwrService.addLargePaths(pathChunk, clear);
        } catch (Exception e) {
            e.printStackTrace();
            if (resultListener != null) {
                resultListener.onException(e);
            }
        }

    }

    /**
     * A second bind first runs release(), which also clears resultListener and the singleton. That
     * is why context and the singleton are restored here and the listener must be registered
     * again.
     */
    private void bindHwrService(Context context, byte[] key, String... language) {
        Logger.debug(TAG, "bindHwrService: mIsServiceBound" + bound);
        // A second bind first runs release(), which also clears resultListener and the singleton.
        // That is why context and the singleton are restored here, and the listener must be
        // registered again.
        if (bound) {
            release();
            this.context = context;
            instance = this;
        }
        // Explicit intent to HwrService. The "lan" extra carries the locale and "certificate"
        // carries the key bytes.
        Intent intent = new Intent(context, HwrService.class);
        String LANGUAGE;
        // A missing or empty language falls back to the stored current locale; for example,
        // initialize(ctx, key, "") uses getCurrentLocale().
        if (language != null && language.length > 0 && !language[0].isEmpty()) {
            LANGUAGE = language[0];
        } else {
            LANGUAGE = RecoLanguageManager.requireInstance().getCurrentLocale();
        }

        Logger.debug(TAG, "bindHwrService: LANGUAGE" + LANGUAGE);
        intent.putExtra("lan", LANGUAGE);
        intent.putExtra("certificate", key);
        // A new connection object is made for each bind, so release unbinds the one last passed to
        // bindService.
        mHwrConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.debug(TAG, "onServiceConnected: ");
                hwrService = IHwrManager.Stub.asInterface(service);
                try {
                    Logger.debug(TAG, "onServiceConnected:  mHwrManager.registerOnResultListener");
                    // These callbacks run on binder threads and forward to whatever resultListener
                    // is set at that moment; with no listener, results are dropped.
                    hwrService.registerOnResultListener(new RecognitionCallback.Stub() {
                        @Override
                        public void onResult(String textList) throws RemoteException {
                            Logger.debug(TAG, "onResult: " + textList + String.valueOf(resultListener));

                            if (resultListener != null) {
                                resultListener.onResult(textList);
                            }
                        }

                        @Override
                        public void onEngineError(String errMsg) throws RemoteException {
                            Logger.debug(TAG, "onCreateEngineError: " + errMsg + String.valueOf(resultListener));
                            if (resultListener != null) {
                                resultListener.onEngineCreateError(errMsg);
                            }
                        }

                        @Override
                        public void onError() throws RemoteException {
                            Logger.debug(TAG, "onError: ");
                            if (resultListener != null) {
                                resultListener.onError();
                            }
                        }


                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (resultListener != null) {
                        resultListener.onException(e);
                    }
                }
                // onRecognitionReady fires even when registering the callback threw, after
                // onException.
                if (resultListener != null) {
                    resultListener.onRecognitionReady();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.debug(TAG, "onServiceDisconnected: ");
                if (resultListener != null) {
                    resultListener.onDisconnected();
                }
            }
        };


        // If bindService returns false, bound stays false and release skips unbindService.
        bound = context.bindService(intent, mHwrConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Holds every pending service-call subscription until release clears it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

}
