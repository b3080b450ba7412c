/*
 * Singleton that manages downloadable language resources. It fetches the list of available
 * languages, looks up one language's resource, and downloads and installs a resource zip. The
 * request methods call initServiceIfNeed, which lazily creates the Retrofit service. It also
 * registers a connectivity receiver that fetches the list again when a network appears and no list
 * is stored. Results are kept in langUpdateInfo and resourceInfo, and each flow reports to its own
 * listener. A download saves the zip in the cache directory, unzips it under files/lang and
 * records the installed version with RecoLanguageManager.
 */
package com.calnefen.rydrawing.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import app.hwr.RecoLanguageManager;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public final class LangUpdateManager {

    public static final String TAG = "LangUpdateManager";

    private LangUpdateInfo langUpdateInfo;
    private LangResourceInfo resourceInfo;
    private Context mContext;

    private LangUpdateService langUpdateService;

    /**
     * Guards against concurrent downloads. It is set in downloadResource and cleared when a
     * download fails or finishes, so a second request in between is ignored without any callback.
     */
    private static boolean isDownloading;
    private static volatile LangUpdateManager sInstance;

    /**
     * One listener per flow: the list check, the resource download and the single-resource lookup.
     * Each may be null, and every call site checks for that.
     */
    private LangUpdateEventListener checkUpdateEventListener;
    private LangUpdateEventListener downloadResourceListener;
    private LangUpdateEventListener getUrlEventListener;

    /**
     * The language being downloaded. doDownloadResource sets it, and completion reads it again to
     * build the zip path and record the version. It stays null until the first download, so
     * getCurrentDownloadLangKey throws before then.
     */
    private LanguageItem currentDownloadLang;
    private android.content.BroadcastReceiver networkReceiver;
    /**
     * Preference key for the time, in milliseconds since the epoch, when checkUpdate last ran.
     */
    private final static String LAST_CHECK_TIME = "lang_last_check_time";
    private final static long CHECK_DELAY = 24 * 1000 * 3600;

    private LangUpdateManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LangUpdateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return sInstance;
    }

    public static LangUpdateManager initialize(Context ctx) {
        if (sInstance == null) {
            synchronized (LangUpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new LangUpdateManager(ctx);
                }
            }
        }
        return sInstance;
    }

    /**
     * The null check on langUpdateService also gates the receiver registration, so the receiver is
     * registered at most once per instance. The request methods rely on this having run, since the
     * service field is otherwise null.
     */
    private void initServiceIfNeed() {
        if (langUpdateService == null) {
            langUpdateService = RyHttpClient.getInstance().getService(LangUpdateService.class);
            networkReceiver = new NetBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(networkReceiver, intentFilter);
        }
    }

    public void checkUpdate() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            return;
        }
        initServiceIfNeed();

        long last = SettingsManager.getDefaultPrefs().getLong(LAST_CHECK_TIME, 0);
        long now = System.currentTimeMillis();


        // The time is written before the query is sent, so it is recorded even when the request
        // then fails.
        SettingsManager.getDefaultPrefs().edit().putLong(LAST_CHECK_TIME, System.currentTimeMillis())
                .apply();
        docheckUpdate();
    }

    private void docheckUpdate() {

        // Only a non-null reply replaces the stored list. onError forwards the throwable to the
        // listener and disposes the subscription.
        langUpdateService
                .queryResources()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LangUpdateInfo>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(LangUpdateInfo langUpdateInfo) {
                        if (langUpdateInfo == null) {
                            return;
                        }
                        setUpdateInfo(langUpdateInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (checkUpdateEventListener != null) {
                            checkUpdateEventListener.onError(e);
                        }
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {
                        if (checkUpdateEventListener != null) {
                            checkUpdateEventListener.onComplete();
                        }
                    }
                });
    }

    public void doDownloadResource(LanguageItem data) {
        initServiceIfNeed();
        // Checked before currentDownloadLang is replaced, so a request made during a download
        // cannot change the language that the running download records on completion.
        if (isDownloading) {
            return;
        }
        this.currentDownloadLang = data;
        Logger.logInfo(TAG, " currentDownloadLang:" + currentDownloadLang.lang);
        downloadResource(data.url, getDownloadPath());
    }

    /**
     * synchronized so that the isDownloading test and set below happen as one step across threads.
     * When offline it only shows a toast, and no listener is called.
     */
    private synchronized void downloadResource(String downloadUrl, String filePath) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.makeToast(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        String baseUrl = UrlUtils.stripToDirectory(downloadUrl);
        // Progress arrives as bytes read out of the content length, with done marking the end. It
        // is forwarded to the download listener unchanged.
        DownloadHttpClient downloadHttpClient = new DownloadHttpClient(baseUrl, new DownloadProgressListener() {

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                if (downloadResourceListener != null) {
                    downloadResourceListener.onProgress(bytesRead, contentLength, done);
                }
            }
        });
        downloadHttpClient.download(mContext, downloadUrl, filePath, new Observer() {
            boolean error = false;

            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull Object o) {
                Logger.logInfo(TAG, "DownloadHttpClient onNext  ");
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Cleared on failure so that a later doDownloadResource can start again.
                isDownloading = false;
                if (downloadResourceListener != null) {
                    downloadResourceListener.onError(e);
                }
            }

            @Override
            public void onComplete() {
                // The zip path is rebuilt from currentDownloadLang, so it matches the path the
                // download was written to.
                String zipPath = getDownloadPath();
                // Extracts into the lang folder of the app's internal files directory.
                boolean unzipSuccess = FileUtils.unzip(zipPath, mContext.getFilesDir().toString() + "/lang");
                if (unzipSuccess) {
                    // The version is saved only after a successful unzip, keyed by the language
                    // key.
                    RecoLanguageManager.requireInstance().setSavedVersion(currentDownloadLang.lang, currentDownloadLang.version);
                    if (downloadResourceListener != null) {
                        downloadResourceListener.onComplete();
                    }

                } else {
                    if (downloadResourceListener != null) {
                        // A failed unzip is reported with a null throwable, so onError
                        // implementations must accept null.
                        downloadResourceListener.onError(null);
                    }
                }
                resetUpdateFlags();
                isDownloading = false;
            }
        });
    }

    private String getDownloadPath() {
        // getName keeps only the last path segment of the language key. A key of "en" gives
        // <cacheDir>/en.zip, and "packs/en" gives the same file.
        String name = new File(String.valueOf(currentDownloadLang.lang)).getName();
        return new File(mContext.getCacheDir(), name + ".zip").getPath();
    }

    private void resetUpdateFlags() {
        isDownloading = false;
    }

    private void setLangResourceInfo(LangResourceInfo resourceInfo) {
        this.resourceInfo = resourceInfo;
    }

    public void destroy() {
        if (networkReceiver != null) {
            // Unregisters the receiver, but langUpdateService stays set, so a later request on
            // this instance does not register it again.
            mContext.unregisterReceiver(networkReceiver);
        }
        cancelUpdate();
    }

    /**
     * The list check and the resource lookup call onComplete or onError, and the download also
     * calls onProgress.
     */
    public static interface LangUpdateEventListener {
        void onComplete();

        void onStart();

        void onError(Throwable e);

        void onProgress(long bytesRead, long contentLength, boolean done);

        void onCancel();
    }

    public LangUpdateInfo getLangUpdateInfo() {
        return langUpdateInfo;
    }

    public LangResourceInfo getLangResourceInfo() {
        return resourceInfo;
    }

    public String getCurrentDownloadLangKey() {
        return currentDownloadLang.lang;
    }

    private void setUpdateInfo(LangUpdateInfo langUpdateInfo) {
        this.langUpdateInfo = langUpdateInfo;
    }

    private void cancelUpdate() {

    }

    public void setCheckUpdateEventListener(LangUpdateEventListener eventListener) {
        this.checkUpdateEventListener = eventListener;
    }

    public void setDownloadResourceListener(LangUpdateEventListener downloadResourceListener) {
        this.downloadResourceListener = downloadResourceListener;
    }

    public void setGetUrlEventListener(LangUpdateEventListener getUrlEventListener) {
        this.getUrlEventListener = getUrlEventListener;
    }

    public class NetBroadcastReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // With an available active network, the list is fetched again only if none is stored,
            // which retries a check that never succeeded. This path skips checkUpdate, so the
            // last-check time is not updated.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                if (langUpdateInfo == null) {
                    docheckUpdate();
                }
            }
        }
    }

    public void getLangUpdateInfoHasUrl(String version, String lang) {
        initServiceIfNeed();
        // Cleared first so that after a failed lookup the getter returns null instead of an
        // earlier language's result.
        resourceInfo = null;
        Logger.logInfo(TAG, "version:" + version + " lang:" + lang);
        langUpdateService
                .queryResourceInfo(version, lang)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LangResourceInfo>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(LangResourceInfo langResourceInfo) {
                        if (langResourceInfo != null) {
                            // Stores the reply so that getLangResourceInfo returns it by the time
                            // onComplete fires.
                            resourceInfo = langResourceInfo;
                            LanguageItem data = langResourceInfo.data;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getUrlEventListener != null) {
                            getUrlEventListener.onError(e);
                        }
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {
                        if (getUrlEventListener != null) {
                            getUrlEventListener.onComplete();
                        }
                    }
                });
    }

    /**
     * Reads the static flag, which is true from the start of a download until it fails or its
     * completion handling ends.
     */
    public boolean isDownloading(){
        return isDownloading;
    }

}
