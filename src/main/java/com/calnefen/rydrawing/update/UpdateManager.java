/*
 * Checks a market endpoint for a newer build of the app, offers it in a dialog, downloads the
 * package and hands it to the system installer. A check runs through doUpdate, which stores the
 * result in updateInfo and the reported version code in preferences, then may call
 * showUpdateInfoDialog. A dialog click passes through the storage permission request and
 * preCheckDownload to doDownload and downloadApk. The download's Rx observer drives an optional
 * progress notification and the UpdateEventListener, and on success calls installNewApk.
 * initialize must run before getInstance, and all state lives in one process-wide instance.
 */
package com.calnefen.rydrawing.update;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.calnefen.rydrawing.activity.UpdateActivity;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.update.dialog.ForceUpdateDialog;
import com.calnefen.rydrawing.update.dialog.UpdateDialog;
import com.calnefen.rydrawing.update.download.DownloadHttpClient;
import com.calnefen.rydrawing.update.download.DownloadProgressListener;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Action;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateManager {

    private static final String TAG = "UpdateManager";

    /**
     * Preference key holding the time, in milliseconds, that the normal update dialog was last
     * clicked; showUpdateInfoDialog compares it with CHECK_DELAY.
     */
    private static final String LAST_CHECK_TIME = "last_check_time";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, so the optional update dialog appears at most once a
     * day.
     */
    private static final long CHECK_DELAY = 24L * 60 * 60 * 1000;

    /**
     * The same id is used by notify and cancel, so the progress notification is updated in place
     * and removed by that id.
     */
    private static final int NOTIFICATION_ID = 3;

    /**
     * Preference key for the version code reported by the last completed check, or the installed
     * version code when none was reported.
     */
    private static final String NEW_VERSION_CODE_FLAG = "n_v_f";

    /**
     * volatile so that the double-checked lock in initialize publishes a fully built instance to
     * other threads.
     */
    private static volatile UpdateManager sInstance;

    /**
     * Static, unlike the other download state. downloadApk sets it and only resetUpdateFlags
     * clears it, so a second download is refused while one runs.
     */
    private static boolean isDownloading = false;

    /**
     * Holds the application context, so the singleton never keeps an Activity alive.
     */
    private Context mContext;

    private BroadcastReceiver networkReceiver;

    /**
     * Last result from the server, null until a check delivers one. The dialog and download paths
     * read its app and apkUrl fields without testing them for null.
     */
    private UpdateInfo updateInfo;

    /**
     * Handle of the running download, kept so cancelUpdate can stop it.
     */
    private Disposable currentDisposable;

    /**
     * Created in the download's onSubscribe and nulled by resetUpdateFlags; progress notifications
     * are skipped while it is null.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder builder;

    private UpdateEventListener updateEventListener;

    /**
     * Read from preferences only in the constructor. Later checks write the preference but not
     * this field, so getLastCheckHasNewVersion reflects the value stored before this instance was
     * built.
     */
    private int newVersion;

    private UpdateManager(Context context) {
        mContext = context.getApplicationContext();
        networkReceiver = new NetBroadcastReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The receiver stays registered for the life of the instance, until destroy unregisters
        // it.
        mContext.registerReceiver(networkReceiver, filter);

        // Falls back to the installed version code when no check has stored one, so
        // getLastCheckHasNewVersion starts out false.
        newVersion = SettingsManager.getDefaultPrefs().getInt(NEW_VERSION_CODE_FLAG, AppHolder.VERSION.getVersionCode());
    }

    /**
     * Entry point from the dialogs: downloads updateInfo's APK to the cache path with a
     * notification. It requires updateInfo and its app to be non-null.
     */
    private void doDownload() {
        if (isDownloading) {
            return;
        }
        downloadApk(updateInfo.app.apkUrl, getDownloadApkPath(), true);
    }

    /**
     * Runs the server check on the io scheduler and delivers callbacks on the main thread.
     * needNotification decides whether a found update opens a dialog.
     */
    private void doUpdate(final OnCheckUpdateListener listener, final boolean needNotification) {
        Logger.debug("updatemanager packagename", mContext.getPackageName());
        Logger.debug("updatemanager version", AppHolder.VERSION.getVersionCode() + "");
        // The listener is held weakly, so one that has been garbage-collected simply misses the
        // callbacks.
        final WeakReference<OnCheckUpdateListener> mWeakReference = listener == null ? null : new WeakReference<>(listener);
        getUpdateService().checkUpdate(mContext.getPackageName(), AppHolder.VERSION.getVersionCode()).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<UpdateInfo>() {
                    Disposable disposable;

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull UpdateInfo info) {
                        if (info == null) {
                            return;
                        }
                        Logger.debug(TAG, info.toString());
                        // Only non-null results replace updateInfo, but a result with no app is
                        // still stored.
                        setUpdateInfo(info);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Logger.error(TAG, "onError: " + e.getMessage());

                        if (mWeakReference != null) {
                            OnCheckUpdateListener lis = mWeakReference.get();
                            if (lis != null) {
                                lis.onError();
                            }
                        }
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {
                        // Stores the reported version code, or the installed code when there is no
                        // app. For example, with 10 installed and 12 reported by the server, 12 is
                        // stored.
                        SettingsManager.getDefaultPrefs().edit().putInt(NEW_VERSION_CODE_FLAG,
                                updateInfo == null || updateInfo.app == null ?
                                        AppHolder.VERSION.getVersionCode() :
                                        updateInfo.app.versionCode).apply();

                        if (mWeakReference != null) {
                            OnCheckUpdateListener lis = mWeakReference.get();
                            if (lis != null) {
                                lis.onCheckComplete(updateInfo);
                            }
                        }

                        // A dialog appears only when the caller asked for one and the result
                        // carries a download URL.
                        if (needNotification && updateInfo != null && updateInfo.app != null && updateInfo.app.apkUrl != null) {
                            showUpdateInfoDialog();
                        }
                        disposable.dispose();
                    }
                });
    }

    private UpdateService getUpdateService() {
        return RyHttpClient.getInstance().getService(UpdateService.class);
    }

    /**
     * Double-checked locking: the unlocked test avoids synchronizing once the instance exists, and
     * the locked test stops two threads from both constructing it.
     */
    public static UpdateManager initialize(Context context) {
        if (sInstance == null) {
            synchronized (UpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Fails fast when initialize has not run, because the instance needs a Context.
     */
    public static UpdateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        } else {
            return sInstance;
        }
    }

    /**
     * Dismisses the update dialog and then continues to the network checks.
     */
    private void permissionGranted(DialogInterface dialog) {
        dialog.dismiss();
        preCheckDownload();
    }

    /**
     * Requires a connection. On a non-Wi-Fi connection it asks for confirmation in the current
     * activity, and nothing happens if that activity is not resumed. On Wi-Fi the download starts
     * straight away.
     */
    private void preCheckDownload() {
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            ToastUtils.makeToast(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!NetworkUtils.isWifiConnected(mContext)) {
            BaseActivity activity = AppHolder.getApp().getCurrentActivity();
            if (activity != null && !activity.isFinishing() && activity.isResumed()) {
                Dialog dialog = new CustomDialog.NormalDialogBuilder(activity)
                        .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                        .setMessage(R.string.board_settings_dfu_view_not_wifi_tip_message)
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doDownload();
                            }
                        }).create();

                // The activity may have paused or started finishing while the dialog was built, so
                // its state is tested again before showing.
                if (!activity.isFinishing() && activity.isResumed()) {
                    dialog.show();
                }
            }
        } else {
            doDownload();
        }
    }

    public void checkUpdate() {
        // Does nothing; network changes do not start a new check.
    }

    /**
     * Checks without showing a dialog; the outcome reaches only the listener.
     */
    public void checkUpdate(OnCheckUpdateListener listener) {
        doUpdate(listener, false);
    }

    /**
     * Unregisters the connectivity receiver and stops any download; call it when the singleton is
     * no longer needed.
     */
    public void destroy() {
        if (networkReceiver != null) {
            mContext.unregisterReceiver(networkReceiver);
        }
        cancelUpdate();
    }

    /**
     * A fixed file in the app cache. Each download overwrites it, and installNewApk reads the same
     * path.
     */
    public String getDownloadApkPath() {
        return mContext.getCacheDir() + File.separator + "update.apk";
    }

    /**
     * Compares against the version code loaded in the constructor. For example, a stored 12
     * against an installed 10 returns true.
     */
    public boolean getLastCheckHasNewVersion() {
        return newVersion > AppHolder.VERSION.getVersionCode();
    }

    /**
     * Stops the download, removes its notification, notifies the listener once and drops it, then
     * clears the download flags so a new download can start.
     */
    public void cancelUpdate() {
        if ((currentDisposable != null) && (!currentDisposable.isDisposed())) {
            currentDisposable.dispose();
        }
        if (builder != null && notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if (updateEventListener != null) {
            updateEventListener.onCancel();
            updateEventListener = null;
        }
        if (isDownloading) {
            if (updateEventListener != null) {
                updateEventListener.onCancel();
                updateEventListener = null;
            }
        }
        resetUpdateFlags();
    }

    /**
     * 下载安装包
     *
     * @param downloadUrl      下载地址
     * @param destPath         保存路径
     * @param needNotification 是否显示通知
     */
    public synchronized void downloadApk(String downloadUrl, final String destPath, final boolean needNotification) {
        // The method is synchronized, so the isDownloading test and set below cannot interleave
        // between two callers.
        Logger.logInSi(TAG, "downloadApk: url = " + downloadUrl);
        String convertedUrl = null;
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            ToastUtils.makeToast(mContext, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // Tested after the connectivity check, so a repeat call made while a download runs returns
        // without showing a toast.
        if (isDownloading) {
            return;
        }
        if(needNotification) {
            ToastUtils.makeToast(mContext, R.string.update_dialog_start_tips_android, Toast.LENGTH_SHORT).show();
        }
        isDownloading = true;
        // The client is built with the URL after UrlUtils.stripToDirectory, while download() below
        // receives the full downloadUrl.
        convertedUrl = UrlUtils.stripToDirectory(downloadUrl);

        DownloadHttpClient client = new DownloadHttpClient(convertedUrl, new DownloadProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                Logger.debug(TAG, "bytesRead = " + bytesRead + " /contentLength");
                if (updateEventListener != null) {
                    updateEventListener.onProgress(bytesRead, contentLength, done);
                }
                if (needNotification && builder != null && notificationManager != null) {
                    // Gives the percentage of bytes read. For example, 512 of 2048 gives 0.25 ×
                    // 100 = 25.
                    int floatProgress = (int) (((float) bytesRead / ((float) contentLength + 0f)) * 100);
                    builder.setProgress(100, floatProgress, false);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                    // Set after notify, so this text appears on the next progress update.
                    builder.setContentInfo(mContext.getString(R.string.update_dialog_downloaded_android) + floatProgress + "%");
                }
            }
        });

        client.download(mContext, downloadUrl, destPath, new Observer() {
            boolean error;

            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Kept so that cancelUpdate can dispose the running download.
                currentDisposable = d;
                if (updateEventListener != null) {
                    updateEventListener.onStart();
                }
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                if (needNotification) {
                    // Android 8.0 and later need a channel before a notification can be posted;
                    // this channel is silent and shows no badge or light.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel("1", mContext.getResources().getString(R.string.update_dialog_find_new_version_downloading), NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(false);//如果使用中的设备支持通知灯，则说明此通知通道是否应显示灯
                        notificationChannel.setShowBadge(false);//是否显示角标
                        notificationChannel.enableVibration(false);
                        notificationChannel.setSound(null, null);
                        notificationManager.createNotificationChannel(notificationChannel);
                        builder = new NotificationCompat.Builder(mContext, "1");
                    } else {
                        builder = new NotificationCompat.Builder(mContext);
                    }
                    builder.setSmallIcon(R.drawable.icon)
                            .setContentTitle(mContext.getString(R.string.update_dialog_going_android))
                            .setContentText(mContext.getString(R.string.update_dialog_find_new_version_downloading));
                    Intent forcedIntent = new Intent(mContext, UpdateActivity.class);
                    forcedIntent.putExtra("mode", UpdateActivity.MODE_APP);
                    // Tapping the notification opens UpdateActivity in app mode, and
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent.
                    PendingIntent intent = PendingIntent.getActivities(mContext, 0, new Intent[]{forcedIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(intent);
                }
            }

            @Override
            public void onNext(@NonNull Object file) {
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (updateEventListener != null) {
                    updateEventListener.onError(e);
                }
                // On Android 8.0 and later, deleting the channel also removes its notification;
                // older versions cancel it by id.
                if (needNotification && notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager.deleteNotificationChannel("1");
                    } else {
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                }
                resetUpdateFlags();
                // Recorded so that onComplete skips the install if it runs after an error.
                error = true;
            }

            @Override
            public void onComplete() {
                if (updateEventListener != null) {
                    updateEventListener.onComplete();
                }
                if (needNotification && notificationManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager.deleteNotificationChannel("1");
                    } else {
                        notificationManager.cancel(NOTIFICATION_ID);
                    }
                }

                if (!error) {
                    installNewApk();
                }
                // The flags are cleared only after the install intent is sent, so isDownloading
                // stays true until then.
                resetUpdateFlags();
            }
        });
    }

    /**
     * Ends a download cycle. Clearing isDownloading lets the next downloadApk proceed, and nulling
     * builder and notificationManager stops further progress notifications.
     */
    private void resetUpdateFlags() {
        isDownloading = false;
        currentDisposable = null;
        notificationManager = null;
        builder = null;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Result of a check started through checkUpdate(listener). onCheckComplete receives whatever
     * updateInfo holds, which may be null or an earlier result if this check delivered none.
     */
    public interface OnCheckUpdateListener {

        void onCheckComplete(UpdateInfo info);

        void onError();
    }

    public class NetBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Acts only when an active network is available and a result is already held; it then
            // calls the no-argument checkUpdate.
            if (info != null && info.isAvailable()) {
                if (updateInfo != null) {
                    checkUpdate();
                }
            }
        }
    }

    /**
     * Shows a dialog only in a resumed, non-finishing BleBaseActivity. Forced updates
     * (forceUpdateFlag 1) always show ForceUpdateDialog. Other updates show at most once per
     * CHECK_DELAY after the last click.
     */
    private void showUpdateInfoDialog() {
        BaseActivity activity = AppHolder.getApp().getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof BleBaseActivity)) {
            return;
        }
        final BleBaseActivity frontActivity = (BleBaseActivity) activity;
        if (!frontActivity.isFinishing() && frontActivity.isResumed()) {
            final UpdateInfo info = UpdateManager.getInstance().getUpdateInfo();
            if(info == null) {
                return;
            }
            if (updateInfo.app.forceUpdateFlag == 1) {
                ForceUpdateDialog forcedDialog = new ForceUpdateDialog(frontActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With storage permission already held, the forced flow opens
                        // UpdateActivity directly. Otherwise it asks for permission, and a denial
                        // only records an analytics event.
                        if (AndPermission.hasPermissions(frontActivity, LanguageUtils.getStoragePermissions())) {
                            UpdateActivity.startForced(frontActivity);
                        } else {
                            AndPermission.with(frontActivity)
                                    .runtime()
                                    .permission(LanguageUtils.getStoragePermissions())
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            AnalyticsTracker.requireInstance().trackAllowStorage();
                                            UpdateActivity.startForced(frontActivity);
                                        }
                                    }).onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    AnalyticsTracker.requireInstance().trackRefuseStorage();
                                }
                            }).start();
                        }
                    }
                });
                forcedDialog.setVersion(this.updateInfo.app.versionName);
                // Uses the Chinese text when the device language is Chinese and the English text
                // otherwise.
                forcedDialog.setUpdateInfo(LanguageUtils.isChinese() ? info.app.updateInfo : info.app.englishUpdate);
                forcedDialog.showDialog();
            } else {
                UpdateDialog normalUpdateDialog;
                long lastCheckTime = SettingsManager.getDefaultPrefs().getLong(LAST_CHECK_TIME, 0);
                // For example, a click 10 hours ago gives 36,000,000 < 86,400,000, so no dialog
                // appears. A stored 0 means never clicked, so the dialog shows.
                if ((System.currentTimeMillis() - lastCheckTime) < CHECK_DELAY) {
                    return;
                }
                normalUpdateDialog = new UpdateDialog(frontActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // The timestamp is saved on any button, so dismissing the dialog also
                        // starts the one-day quiet period.
                        SettingsManager.getDefaultPrefs().edit()
                                .putLong(LAST_CHECK_TIME, System.currentTimeMillis()).apply();

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (AndPermission.hasPermissions(frontActivity, LanguageUtils.getStoragePermissions())) {
                                permissionGranted(dialog);
                            } else {
                                AndPermission.with(frontActivity)
                                        .runtime()
                                        .permission(LanguageUtils.getStoragePermissions())
                                        .onGranted(new Action<List<String>>() {
                                            @Override
                                            public void onAction(List<String> data) {
                                                AnalyticsTracker.requireInstance().trackAllowStorage();
                                                permissionGranted(dialog);
                                            }
                                        }).onDenied(new Action<List<String>>() {
                                    @Override
                                    public void onAction(List<String> data) {
                                        AnalyticsTracker.requireInstance().trackRefuseStorage();
                                    }
                                })
                                        .start();
                            }
                        }
                    }
                });
                normalUpdateDialog.setVersion(updateInfo.app.versionName);
                normalUpdateDialog.setUpdateInfo(LanguageUtils.isChinese() ? info.app.updateInfo : info.app.englishUpdate);
                normalUpdateDialog.showDialog();
            }
        }
    }

    /**
     * 安装新版本
     */
    public void installNewApk() {
        // Opens the system package installer on the cached APK; FLAG_ACTIVITY_NEW_TASK is needed
        // because it starts from the application context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(getDownloadApkPath());
        Uri systemUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemUri = FileProvider.getUriForFile(mContext,
                    "com.calnefen.rydrawing.fileprovider", file);
        } else {
            systemUri = Uri.fromFile(file);
        }
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(systemUri, "application/vnd.android.package-archive");

        mContext.startActivity(intent);
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    /**
     * The listener receives one download's start, progress, error, completion and cancel events;
     * cancelUpdate clears it.
     */
    public void setUpdateEventListener(UpdateEventListener updateEventListener) {
        this.updateEventListener = updateEventListener;
    }

    /**
     * Download callbacks set through setUpdateEventListener; onCancel comes only from
     * cancelUpdate.
     */
    public interface UpdateEventListener {
        void onStart();

        void onProgress(long progress, long total, boolean done);

        void onError(Throwable e);

        void onComplete();

        void onCancel();
    }
}
