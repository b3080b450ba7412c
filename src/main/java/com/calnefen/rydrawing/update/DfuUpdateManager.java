/*
 * Singleton that asks the Dfu update service whether a newer package exists, and downloads it.
 * initialize must run once before getInstance. checkUpdate checks the input and the network, then
 * doUpdate queries on an IO thread and delivers on the main thread. It stores the reply in
 * updateInfo and passes it to the listener on completion. downloadFramework works apart from the
 * check and streams a file to disk through DownloadHttpClient.
 */
package com.calnefen.rydrawing.update;

import android.content.Context;
import android.util.Log;

import com.calnefen.rydrawing.net.DfuHttpClient;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.UrlUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;

public class DfuUpdateManager {
    private static final String TAG = "DfuUpdateManager";

    private DfuUpdateInfo updateInfo;
    private Context mContext;

    private OnCheckUpdateListener mCheckUpdateListener;

    /**
     * volatile so that the double-checked locking in initialize publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DfuUpdateManager sInstance;

    private DfuUpdateManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to whatever context the
        // caller passed.
        mContext = context.getApplicationContext();
    }

    public static DfuUpdateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return sInstance;
    }

    public static DfuUpdateManager initialize(Context ctx) {
        if (sInstance == null) {
            synchronized (DfuUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new DfuUpdateManager(ctx);
                }
            }
        }
        return sInstance;
    }

    public void checkUpdate(String versionName, int versionCode,
                            int deviceType, String sn,
                            OnCheckUpdateListener listener) {
        // When offline or given invalid input it returns silently, and the listener is neither
        // called nor stored.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return;
        }

        if (versionName == null || versionCode <= 0) {
            return ;
        }

        doUpdate(versionName, versionCode, deviceType, sn, listener);
    }

    /**
     * Nulling the field stops an in-flight check from calling back, but the request itself keeps
     * running.
     */
    public void clearCheckUpdateListener() {
        mCheckUpdateListener = null;
    }

    private void doUpdate(String versionName, int versionCode,
                          int deviceType, String sn,
                          OnCheckUpdateListener listener) {
        mCheckUpdateListener = listener;

        // language
        String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();

        getDfuService()
                .dfuCheckUpdate(versionName, versionCode, deviceType, sn, Locale.getDefault().getCountry(), language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DfuUpdateInfo>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull DfuUpdateInfo dfuUpdateInfo) {
                        if (dfuUpdateInfo == null) {
                            return;
                        }
                        setUpdateInfo(dfuUpdateInfo);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors are only logged, so a caller waiting on onCheckComplete gets no
                        // call after a failure.
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onComplete() {
                        // Passes the field rather than the emitted value, so if nothing was
                        // emitted the listener gets whatever updateInfo held before, possibly
                        // null.
                        if (mCheckUpdateListener != null) {
                            mCheckUpdateListener.onCheckComplete(updateInfo);
                        }
                    }
                });
    }

    public void downloadFramework(String url,
                                  DownloadProgressListener listener,
                                  String filePath,
                                  Observer observer) {
        // The base URL for the download client is derived from the full URL by UrlUtils. Progress
        // goes to listener and the outcome goes to observer.
        String baseUrl = UrlUtils.stripToDirectory(url);
        DownloadHttpClient downloadHttpClient = new DownloadHttpClient(baseUrl, listener);
        downloadHttpClient.download(mContext, url, filePath, observer);
    }

    public DfuUpdateService getDfuService() {
        return DfuHttpClient.getInstance().getService(DfuUpdateService.class);
    }

    public DfuUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(DfuUpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public interface OnCheckUpdateListener {
        void onCheckComplete(DfuUpdateInfo updateInfo);
    }
}
