/*
 * A process-wide holder for the banner cards. initialize has to run first and keeps only the
 * application context; getInstance throws until it has run. loadImageAndLinkUrl cancels any
 * request still running and asks the server on an io thread for the current region and language.
 * The reply replaces cardInfo only when its errorCode is 0, so getCardInfo keeps the earlier cards
 * after a failure, or the empty info at start. destroy drops the listener and the running request.
 */
package com.calnefen.rydrawing.operation;

import android.content.Context;

import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the settings-page banner cards from the server and keeps the last reply. The listener
 * hears about each load on the main thread.
 */
public final class OperationCardManager {

    private static final String TAG = "OperationCardManager";

    private static volatile OperationCardManager instance;

    private final Context context;

    /**
     * Starts as an empty info, so getCardInfo never returns null; volatile so that a reader on any
     * thread sees the newest reply.
     */
    private volatile OperationCardInfo cardInfo = new OperationCardInfo();

    private OnLoadingListener loadingListener;

    private Disposable disposable;

    private OperationCardManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking on the class; once an instance exists, later calls and their contexts
     * are ignored.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (OperationCardManager.class) {
                if (instance == null) {
                    instance = new OperationCardManager(context);
                }
            }
        }
    }

    public static OperationCardManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("OperationCardManager.initialize() was not called");
        }
        return instance;
    }

    public OperationCardInfo getCardInfo() {
        return cardInfo;
    }

    public void setLoadingListener(OnLoadingListener listener) {
        this.loadingListener = listener;
    }

    /**
     * Starts loading the cards. Returns false, without a request, when there is no network.
     */
    public boolean loadImageAndLinkUrl() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return false;
        }
        // Only the newest request reports to the listener; a disposed earlier request calls
        // neither consumer.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        OperationCardService service = RyHttpClient.getInstance().getService(OperationCardService.class);
        disposable = service.requestCards(LanguageUtils.getRegion(), LanguageUtils.getSupportedLanguageCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<OperationCardInfo>() {
                    @Override
                    public void accept(OperationCardInfo info) throws Exception {
                        // A null reply or one with a non-zero errorCode still counts as complete
                        // for the listener, but the old cards stay in place.
                        if (info != null && info.errorCode == 0) {
                            cardInfo = info;
                        }
                        if (loadingListener != null) {
                            loadingListener.onComplete();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "load cards failed: " + throwable.getMessage());
                        // Network and parsing errors end here, and cardInfo is left unchanged.
                        if (loadingListener != null) {
                            loadingListener.onError(throwable);
                        }
                    }
                });
        return true;
    }

    public void destroy() {
        loadingListener = null;
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public interface OnLoadingListener {

        void onComplete();

        void onError(Throwable throwable);
    }
}
