/*
 * ARouter service at "/note/service" that sets up and tears down the app-wide managers for the
 * note module. init starts the Sonic web engine on a background thread, then creates the BLE,
 * update, cloud storage, operation card, DFU, analytics and share-note managers. destroy releases
 * the BLE, update and operation card managers and disposes share-note work. Save requests travel
 * over RxBus: a sticky NamedItem is handled by the attachActivity subscription while the activity
 * is resumed, and otherwise a plain LabelItem is posted. The cloud methods delegate to
 * CloudManager.
 */
package com.calnefen.rydrawing.service;

import android.content.Context;
import android.content.res.Configuration;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.cloud.ShareNoteManager;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.event.LabelItem;
import com.calnefen.rydrawing.event.NamedItem;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.operation.OperationCardManager;
import com.calnefen.rydrawing.sonic.SonicRuntimeImpl;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateManager;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSessionConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

@Route(path = "/note/service")
public class NoteServiceImpl implements NoteActivityCallback {
    /**
     * Log tag used by startSonicEngine.
     */
    private static final String TAG = "NoteServiceImpl";

    /**
     * Any exception from BleManager is printed and swallowed, so callers never see a failure from
     * this method.
     */
    @Override
    public void disconnectDevice(boolean byUser) {
        try {
            // Disconnects only when connected, passing byUser through. Reconnect is re-enabled
            // and a running scan stopped either way.
            if (BleManager.requireInstance().isConnected()) {
                BleManager.requireInstance().disconnect(byUser);
            }

            BleManager.requireInstance().setReconnectEnabled(true);
            BleManager.requireInstance().stopScanIfRunning();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sonic startup runs first but returns at once, because its work runs on the computation
     * scheduler. The managers are then created with the context.
     */
    @Override
    public void init(Context context) {
        startSonicEngine(context);

        BleManager.getInstance(context);
        UpdateManager.initialize(context);
        NoteCosManager.initialize(context);
        OperationCardManager.initialize(context);
        DfuUpdateManager.initialize(context);
        AnalyticsTracker.getInstance(context);
        ShareNoteManager.initialize(context);
    }

    @Override
    public void destroy() {
        BleManager.requireInstance().destroy();
        UpdateManager.getInstance().destroy();
        OperationCardManager.getInstance().destroy();
        ShareNoteManager.getInstance().disposeAll();
    }

    /**
     * Subscribes to sticky NamedItem events until the activity's PAUSE event, and handles them on
     * the main thread. Each attach, typically on resume, therefore starts a fresh subscription.
     */
    @Override
    public void attachActivity(final BaseActivity activity) {
        RxBus.getInstance().observeSticky(NamedItem.class)
                .compose(activity.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.PAUSE))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NamedItem>() {
                    @Override
                    public void accept(NamedItem namedItem) throws Exception {
                        // An item that arrives while the activity is not resumed is left sticky
                        // rather than handled.
                        if (!activity.isResumed()) {
                            return;
                        }

                        ShareNoteManager.getInstance().onSaveRequest(namedItem.sign,
                                namedItem.noteId,
                                namedItem.oprNo);

                        // Clears the sticky copy once it has been handled.
                        RxBus.getInstance().removeSticky(NamedItem.class);
                    }
                });
    }

    /**
     * With sticky set, a NamedItem is posted for attachActivity to pick up. Otherwise a LabelItem
     * is posted, which attachActivity does not observe.
     */
    @Override
    public void postSaveRequest(String sign, String noteId, int oprNo, boolean sticky) {
        if (sticky) {
            NamedItem item = new NamedItem(sign, noteId, oprNo);
            RxBus.getInstance().postSticky(item);
        } else {
            LabelItem item = new LabelItem(sign, noteId, oprNo);
            RxBus.getInstance().post(item);
        }
    }

    @Override
    public void reloadUserConfig() {
        UserConfig.getInstance().initConfig();
    }

    @Override
    public void initCloud() {
        CloudManager.getInstance().init();
    }

    /**
     * Called once the user has logged out: the cloud state of that account is released.
     */
    @Override
    public void releaseCloud() {
        CloudManager.getInstance().release();
    }

    @Override
    public void syncCloud() {
        CloudManager.getInstance().startSync();
    }

    @Override
    public void checkUpdate() {
        UpdateManager.getInstance().checkUpdate();
    }

    /**
     * The argument is not used.
     */
    @Override
    public void resumePendingSave(int unused) {
        ShareNoteManager.getInstance().repostPendingSave();
    }

    @Override
    public UserCloudCapacity getCloudCapacity() {
        return CloudManager.getInstance().getCapacity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CloudManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void dismissAd(Context context) {
        AdManager.getDefault(context).dismiss();
    }

    /**
     * Runs on the computation scheduler. It creates the Sonic engine if no instance exists yet,
     * polls isSonicAvailable, then pre-creates a session for the store URL and emits the boolean
     * result.
     */
    private void startSonicEngine(final Context context) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                if (!SonicEngine.isGetInstanceAllowed()) {
                    SonicEngine.createInstance(new SonicRuntimeImpl(context.getApplicationContext()), new SonicConfig.Builder().build());
                }
                SonicSessionConfig.Builder sessionConfigBuilder = new SonicSessionConfig.Builder();
                sessionConfigBuilder.setSupportLocalServer(true);
                boolean sessionCreated = false;
                int i = 0;
                // 最多等待 8 次，每次 50ms
                while (!sessionCreated && i++ < 8) {
                    sessionCreated = SonicEngine.getInstance().isSonicAvailable();
                    if (!sessionCreated) {
                        Thread.sleep(50);
                    }
                }

                Logger.logInfo(TAG, "startSonicEngine i = " + i);
                String noteUrl = LanguageUtils.buildStoreUrl();
                try {
                    emitter.onNext(SonicEngine.getInstance().preCreateSession(noteUrl, sessionConfigBuilder.build()));
                    emitter.onComplete();
                } catch (Exception ex) {
                    Logger.logInfo(TAG, "startSonicEngine e = " + ex.getMessage());
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                Logger.logInfo(TAG, "startSonicEngine " + (success ? "success" : "fail"));
            }
        }, new Consumer<Throwable>() {
            // Gets exceptions thrown elsewhere in subscribe, for example by createInstance or
            // Thread.sleep, which RxJava routes to onError.
            @Override
            public void accept(Throwable throwable) throws Exception {
                Logger.logInfo(TAG, "startSonicEngine: error = " + throwable.getMessage());
            }
        });
    }
}
