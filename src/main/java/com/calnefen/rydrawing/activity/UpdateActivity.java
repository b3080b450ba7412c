/*
 * Screen that offers either an app update (an APK download) or a firmware update for the connected
 * board, chosen by the mode extra. onCreate reads the extras, binds the views and loads update
 * info. It then shows either an "already latest" state or the new version with an update button.
 * Tapping update checks storage permission, then the network, then downloads the APK through
 * UpdateManager, or, after a confirm dialog, downloads the firmware package. The firmware path
 * continues through DfuDownloadListener, DfuChangeListener, startDfu and DfuProgressHandler. View
 * changes from callbacks go through a Handler made with the activity, and onDestroy detaches every
 * listener it set.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class UpdateActivity extends BleBaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys; the DFU version string is only displayed in the already-latest text and
     * is never compared.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_DFU_VERSION = "dfu_v";
    public static final String EXTRA_FORCE_UPDATE = "force_update";
    /**
     * The check and start paths test only for MODE_APP, so any other mode value takes the firmware
     * branch.
     */
    public static final int MODE_APP = 2;
    public static final int MODE_DFU = 1;
    private static final String TAG = "UpdateActivity";
    /**
     * Default until onCreate overwrites it from the intent, falling back to MODE_APP when the
     * extra is absent.
     */
    private int mode = MODE_APP;

    /**
     * Built on first use and then reused, so repeated taps show the same non-cancelable dialog.
     */
    private CustomDialog dfuConfirmDialog;

    private ImageView backButton;
    private View loadingLayout;
    private ProgressBar loadingProgressBar;
    private ImageView updateIconView;
    private TextView updateTipsView;
    private TextView updateButton;
    private TextView cancelButton;
    private TextView updateInfoView;
    private TextView titleView;
    private TextView checkUpdateView;
    private View progressLayout;
    private ProgressBar progressView;
    /**
     * Package-private so DfuChangeListener can set the tip text directly.
     */
    TextView progressTipsView;
    private View updateInfoLayout;

    /**
     * Created while the activity is constructed, so runnables posted here run on that thread's
     * looper; this lets callbacks update views.
     */
    private Handler handler = new Handler();

    /**
     * Created lazily in startDfu and reused across attempts; it is unregistered on completion,
     * abort, error and in onDestroy.
     */
    private DfuProgressHandler dfuProgressHandler;

    /**
     * True only when started through startForced; it hides the back and cancel buttons for the
     * life of the screen.
     */
    private boolean forceUpdate;

    /**
     * Receives APK download events; it is attached in downloadAppUpdate, or in loadUpdateInfo when
     * a download is already running, and is detached on cancel and in onDestroy.
     */
    private UpdateManager.UpdateEventListener updateEventListener = new UpdateManager.UpdateEventListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onProgress(long bytesRead, long contentLength, boolean done) {
            if (AppConfig.isDebugMode()) {
                Log.d(TAG, "update: bytesRead" + bytesRead + ", contentLength : " + contentLength);
            }
            // Both longs are cast to int and posted to the bar, e.g. 5,000,000 of 20,000,000 bytes
            // fills a quarter of it.
            updateProgress((int) contentLength, (int) bytesRead);
        }

        @Override
        public void onComplete() {
            hideProgressLayout();
        }

        @Override
        public void onCancel() {
            // Detaches the listener first so events that arrive after the cancel no longer reach
            // this screen, then calls switchToDFUMode with a null listener.
            UpdateManager.getInstance().setUpdateEventListener(null);
            BleManager.requireInstance().getDrawingManager().switchToDFUMode(null);
            hideProgressLayout();
        }

        @Override
        public void onError(Throwable throwable) {
            if (AppConfig.isDebugMode()) {
                Log.d(TAG, "onError: " + throwable.getMessage());
            }
            BleManager.requireInstance().getDrawingManager().switchToDFUMode(null);
            // Hiding the progress area brings back the update button, so the user can try again
            // after the toast.
            hideProgressLayout();
            ToastUtils.makeToast(UpdateActivity.this, R.string.app_settings_new_app_version_download_failed, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * No network shows a toast and stops. A non-Wi-Fi network asks for confirmation, and only OK
     * continues. Wi-Fi continues straight to the mode-specific update.
     */
    private void checkNetworkBeforeUpdate() {
        if (!NetworkUtils.isNetworkAvailable(UpdateActivity.this)) {
            ToastUtils.makeToast(UpdateActivity.this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!NetworkUtils.isWifiConnected(UpdateActivity.this)) {
            new CustomDialog.NormalDialogBuilder(UpdateActivity.this)
                    .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .setMessage(R.string.board_settings_dfu_view_not_wifi_tip_message)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startUpdateByMode();
                        }
                    })
                    .create()
                    .show();
        } else {
            startUpdateByMode();
        }
    }

    /**
     * Removes the cached firmware package at the path the download writes to, if the file exists.
     */
    private void deleteFrameworkFile() {
        File updateFile = new File(getFrameworkPath());
        if (FileUtils.isFileExists(updateFile)) {
            updateFile.delete();
        }
    }

    private void startUpdateByMode() {
        if (mode == MODE_APP) {
            downloadAppUpdate();

        } else {
            showDfuConfirmDialog();
        }
    }

    /**
     * Records the tap, shows the progress area, then starts the APK download with the cached
     * update info; progress, completion, cancel and errors come back through updateEventListener.
     */
    private void downloadAppUpdate() {
        AnalyticsTracker.requireInstance().trackEvent("tap_app_update");

        showProgressLayout();

        UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
        // With no cached info the method returns after the progress area is already shown, and no
        // download starts.
        if (updateInfo == null) {
            return;
        }

        // The listener is set before the download begins so the earliest progress events reach the
        // screen.
        UpdateManager.getInstance().setUpdateEventListener(updateEventListener);
        String downloadPath = UpdateManager.getInstance().getDownloadApkPath();
        UpdateManager.getInstance().downloadApk(updateInfo.app.apkUrl, downloadPath, false);
    }

    /**
     * Firmware download. Back and update are disabled until enableBackButton runs on a failure, an
     * abort or completion, and onBackPressed ignores back while the button is disabled.
     */
    private void downloadDfuFramework() {
        showProgressLayout();

        DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
        if (updateInfo == null) {
            return;
        }
        backButton.setEnabled(false);
        updateButton.setEnabled(false);
        // Uses the same path passed to downloadFramework below, so the file later flashed in
        // startDfu is the one downloaded.
        File file = new File(getFrameworkPath());
        progressTipsView.setText(R.string.board_settings_dfu_view_downloading);
        DfuUpdateManager.getInstance()
                .downloadFramework(updateInfo.data.downloadUrl,
                        new DfuDownloadListener(UpdateActivity.this, file),
                        getFrameworkPath(), new Observer() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull Object o) {

                            }

                            @Override
                            public void onError(@NonNull Throwable throwable) {
                                // Only a failure re-enables back here; the update button stays
                                // disabled.
                                enableBackButton();
                                ToastUtils.makeToast(UpdateActivity.this, R.string.app_settings_new_app_version_download_failed, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

    }

    private String getFrameworkPath() {
        // A fixed name in the app cache directory, so download, deletion and flashing all refer to
        // one file.
        return getApplication().getCacheDir() + "/framework_update.zip";
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the back button is disabled, which keeps the user on the screen
        // during a firmware download and flash.
        if (backButton.isEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_update);
        Intent intent = getIntent();
        // Extras are read before initViews because initViews hides buttons based on forceUpdate.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_APP);
        forceUpdate = intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
        initViews();
        // Views must be bound first, since loadUpdateInfo writes to them immediately.
        loadUpdateInfo();
        LanguageUtils.requestStoragePermission(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when flashing never started, so there is nothing to unregister.
        if (dfuProgressHandler != null) {
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
        }
        UpdateManager.getInstance().setUpdateEventListener(null);
        // Calls switchToDFUMode with a null listener so the DfuChangeListener that holds this
        // screen is replaced.
        BleManager.requireInstance().getDrawingManager().switchToDFUMode(null);
    }

    /**
     * App mode uses the cached info if it reports a newer version; otherwise it shows the spinner
     * and asks UpdateManager to check, and both "nothing new" and a failed check end in the
     * already-latest state. Firmware mode never checks online here: it relies only on the cached
     * DfuUpdateInfo, and null means already latest.
     */
    private void loadUpdateInfo() {
        if (mode == MODE_APP) {
            titleView.setText(R.string.app_settings_check_app_version_android);
            if (LanguageUtils.isSupportedLanguage()) {
                // The single-argument setTextSize uses scaled pixels, so this is 14sp;
                // onConfigurationChanged applies the same rule.
                titleView.setTextSize(14);
            }
            progressTipsView.setText(R.string.app_settings_update_downloading_android);
            UpdateInfo updateInfo = UpdateManager.getInstance().getUpdateInfo();
            if (updateInfo == null || !updateInfo.hasNew) {
                loadingLayout.setVisibility(View.VISIBLE);
                UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
                    @Override
                    public void onCheckComplete(UpdateInfo info) {
                        if (info == null || !info.hasNew) {
                            showAlreadyLatest();
                        } else {
                            showAppUpdateInfo(info);
                        }
                    }

                    @Override
                    public void onError() {
                        showAlreadyLatest();
                    }
                });
            } else {
                showAppUpdateInfo(updateInfo);
                // Reopening the screen while an APK download runs re-attaches the listener and
                // shows the progress area, so the bar picks up from the next event.
                if (UpdateManager.getInstance().isDownloading()) {
                    UpdateManager.getInstance().setUpdateEventListener(updateEventListener);
                    showProgressLayout();
                }
            }
        } else {
            titleView.setText(R.string.board_settings_dfu_view_title);
            DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
            if (updateInfo == null) {
                showAlreadyLatest();
            } else {
                showDfuUpdateInfo(updateInfo);
            }
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        loadingLayout = findViewById(R.id.loading_layout);
        loadingProgressBar = findViewById(R.id.update_progressbar);
        // The loading bar is driven by a rotation-style animation with a linear interpolator,
        // giving constant speed.
        Animation animation = AnimationUtils.loadAnimation(UpdateActivity.this, R.anim.progress_drawable);
        animation.setInterpolator(new LinearInterpolator());
        loadingProgressBar.startAnimation(animation);

        updateButton = findViewById(R.id.update_btn);
        updateButton.setOnClickListener(this);
        if (LocaleUtils.isJapanese() || LocaleUtils.isSupportedLanguage()) {
            // The dimension is applied in raw pixels for Japanese and other supported languages.
            updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimen(this, R.dimen.login_third_part_european_title_text_size));
        }
        cancelButton = findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        checkUpdateView = findViewById(R.id.tv_check_update);
        updateIconView = findViewById(R.id.update_icon);
        updateTipsView = findViewById(R.id.update_tips);
        updateInfoLayout = findViewById(R.id.update_info_layout);
        updateInfoView = findViewById(R.id.update_info);
        titleView = findViewById(R.id.title_view);
        progressLayout = findViewById(R.id.progress_layout);
        progressView = findViewById(R.id.progress_view);
        progressTipsView = findViewById(R.id.progress_tips_view);
        if (forceUpdate) {
            // INVISIBLE keeps the back button's space in the layout, while GONE removes the cancel
            // button entirely.
            backButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * OK asks UpdateManager to cancel the download; the screen is reset when the manager reports
     * onCancel to updateEventListener.
     */
    private void showCancelDownloadDialog() {
        new CustomDialog.NormalDialogBuilder(UpdateActivity.this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.update_dialog_cancel_download_android)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UpdateManager.getInstance().cancelUpdate();
                    }
                })
                .create()
                .show();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so only its two buttons close
     * it; OK starts the firmware download before dismissing.
     */
    private void showDfuConfirmDialog() {
        if (dfuConfirmDialog == null) {
            dfuConfirmDialog = new CustomDialog.NormalDialogBuilder(UpdateActivity.this)
                    .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .setMessage(R.string.board_settings_dfu_view_new_version_alert_clear_mesg)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadDfuFramework();
                            dialog.dismiss();
                        }
                    })
                    .create();
            dfuConfirmDialog.setCancelable(false);
        }
        dfuConfirmDialog.show();
    }

    private void showAlreadyLatest() {
        // Hides the spinner from the online check before showing the result.
        loadingLayout.setVisibility(View.GONE);
        updateIconView.setVisibility(View.VISIBLE);
        updateTipsView.setVisibility(View.VISIBLE);
        if (mode == MODE_APP) {
            updateIconView.setBackgroundResource(R.drawable.app_update_icon);
            // App mode shows the installed version name; firmware mode shows the version string
            // passed in the start intent.
            updateTipsView.setText(String.format(getResources().getString(R.string.app_settings_new_app_version_already_android),
                    AppHolder.VERSION.getVersionName()));
        } else {
            updateIconView.setBackgroundResource(R.drawable.note_skin_bg_cover_connected);
            updateTipsView.setText(String.format(getResources().getString(R.string.board_settings_dfu_view_already_latest_android),
                    getIntent().getStringExtra(EXTRA_DFU_VERSION)));

        }
    }

    /**
     * The tip is the new version name followed by the formatted size in parentheses.
     */
    private void showAppUpdateInfo(UpdateInfo info) {
        loadingLayout.setVisibility(View.GONE);
        updateIconView.setVisibility(View.VISIBLE);
        updateTipsView.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        updateInfoView.setVisibility(View.VISIBLE);
        updateIconView.setBackgroundResource(R.drawable.app_update_icon);
        updateTipsView.setText(String.format(getResources().getString(R.string.app_settings_new_app_version_available_android),
                info.app.versionName + " (" + LanguageUtils.formatFileSize(info.app.size) + ")"));
        // The change notes use the Chinese text when the app language is Chinese and the English
        // text otherwise.
        updateInfoView.setText(LanguageUtils.isChinese() ? info.app.updateInfo : info.app.englishUpdate);
    }

    private void showDfuUpdateInfo(DfuUpdateInfo info) {
        // Info that is present but has no data counts as no update.
        if (info.data == null) {
            showAlreadyLatest();
        } else {
            loadingLayout.setVisibility(View.GONE);
            updateIconView.setVisibility(View.VISIBLE);
            updateTipsView.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            updateInfoView.setVisibility(View.VISIBLE);
            updateIconView.setBackgroundResource(R.drawable.note_skin_bg_cover_connected);
            updateTipsView.setText(String.format(getResources().getString(R.string.board_settings_dfu_view_new_version_android),
                    info.data.versionName + " (" + LanguageUtils.formatFileSize(info.data.packageSize) + ")"));
            updateInfoView.setText(info.data.packageInfo);
        }
    }

    /**
     * Posted through the handler so download and DFU callbacks can call it; it re-enables only
     * back, not the update button.
     */
    void enableBackButton() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                backButton.setEnabled(true);
            }
        });
    }

    /**
     * The cancel button appears only for app downloads that are not forced; firmware downloads
     * never show it, and the update button is always hidden.
     */
    void showProgressLayout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                if (mode == MODE_APP) {
                    if (forceUpdate) {
                        cancelButton.setVisibility(View.GONE);
                    } else {
                        cancelButton.setVisibility(View.VISIBLE);
                    }
                }
                updateButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reverses showProgressLayout: hides the bar and restores the update button, and hides cancel
     * in app mode.
     */
    void hideProgressLayout() {
        progressLayout.setVisibility(View.GONE);
        if (mode == MODE_APP) {
            cancelButton.setVisibility(View.GONE);
        }
        updateButton.setVisibility(View.VISIBLE);
    }

    /**
     * Back finishes the screen and update goes through the permission and network checks; cancel
     * opens the cancel dialog.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        } else if (view.getId() == R.id.update_btn) {
            // With permission already granted the flow goes straight to the network check.
            // Otherwise it asks at runtime, and a grant continues the same way, while a denial is
            // only tracked and the screen stays as it was.
            if (AndPermission.hasPermissions(this, LanguageUtils.getStoragePermissions())) {
                checkNetworkBeforeUpdate();
            } else {
                AndPermission.with(this)
                        .runtime()
                        .permission(LanguageUtils.getStoragePermissions())
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                AnalyticsTracker.requireInstance().trackAllowStorage();
                                checkNetworkBeforeUpdate();
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                AnalyticsTracker.requireInstance().trackRefuseStorage();
                            }
                        })
                        .start();
            }

        } else if (view.getId() == R.id.cancel_btn) {
            showCancelDownloadDialog();
            // The event is recorded when the dialog opens, whichever button is then chosen.
            MobclickAgent.onEvent(this, "tap_version_update_cancel");
        }
    }

    /**
     * Re-reads dimension resources, which can resolve to different values under the new
     * configuration, and reapplies sizes, margins, paddings and text sizes to each view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        // Map keys pick the layout value to set: 0 left margin, 1 top margin, 2 right margin, 4 width, 5 height
        Map<Integer, Integer> dpMap = new HashMap<>();
        dpMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_update_back_btn_width);
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_back_btn_height);
        LayoutUtils.updateLayoutParams(resources, backButton, dpMap);

        int titleTextSizePx = resources.getDimensionPixelSize(R.dimen.note_update_title_text_size);
        // Same rule as loadUpdateInfo: 14sp for supported languages, otherwise the title dimension
        // in pixels.
        if (LanguageUtils.isSupportedLanguage()) {
            titleView.setTextSize(14);
        } else {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSizePx);
        }

        // Clearing is needed because one map is reused; otherwise the previous view's width and
        // height would also be applied to the loading layout.
        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_loading_layout_top);
        LayoutUtils.updateLayoutParams(resources, loadingLayout, dpMap);
        int checkUpdateTextSizePx = resources.getDimensionPixelSize(R.dimen.note_update_check_update_text_size);
        checkUpdateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkUpdateTextSizePx);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_update_loading_progress_bar_width);
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_loading_progress_bar_height);
        dpMap.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.note_update_loading_progress_bar_left);
        LayoutUtils.updateLayoutParams(resources, loadingProgressBar, dpMap);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_update_icon_width);
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_icon_height);
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_icon_top);
        LayoutUtils.updateLayoutParams(resources, updateIconView, dpMap);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_update_tips_top);
        LayoutUtils.updateLayoutParams(resources, updateTipsView, dpMap);
        int updateTipsPaddingPx = resources.getDimensionPixelSize(R.dimen.note_update_update_tips_horizontal_padding);
        updateTipsView.setPadding(updateTipsPaddingPx, 0, updateTipsPaddingPx, 0);
        int updateTipsTextSizePx = resources.getDimensionPixelSize(R.dimen.note_update_update_tips_text_size);
        updateTipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateTipsTextSizePx);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_update_update_btn_width);
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_update_btn_height);
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_update_btn_top);
        LayoutUtils.updateLayoutParams(resources, updateButton, dpMap);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_progress_layout_top);
        LayoutUtils.updateLayoutParams(resources, progressLayout, dpMap);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_progress_bar_height);
        dpMap.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.note_update_progress_bar_horizontal_margin);
        dpMap.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.note_update_progress_bar_horizontal_margin);
        LayoutUtils.updateLayoutParams(resources, progressView, dpMap);
        int progressTipsTextSizePx = resources.getDimensionPixelSize(R.dimen.note_update_progress_tips_text_size);
        progressTipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, progressTipsTextSizePx);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_update_cancel_btn_width);
        dpMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_update_cancel_btn_height);
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_cancel_btn_top);
        LayoutUtils.updateLayoutParams(resources, cancelButton, dpMap);

        dpMap.clear();
        dpMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_update_info_layout_top);
        LayoutUtils.updateLayoutParams(resources, updateInfoLayout, dpMap);
        int updateInfoPaddingPx = resources.getDimensionPixelSize(R.dimen.note_update_info_text_horizontal_padding);
        updateInfoView.setPadding(updateInfoPaddingPx, 0, updateInfoPaddingPx, 0);
        int updateInfoTextSizePx = resources.getDimensionPixelSize(R.dimen.note_update_info_text_size);
        updateInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateInfoTextSizePx);
    }

    /**
     * Opens the app-update screen in forced mode, which hides back and cancel.
     */
    public static void startForced(Activity activity) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_APP);
        intent.putExtra(EXTRA_FORCE_UPDATE, true);
        activity.startActivity(intent);
    }

    /**
     * Opens the app-update screen without forcing, so cancel appears during a download.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_APP);
        activity.startActivity(intent);
    }

    /**
     * Posts max and progress together so the bar never shows a progress from one update against
     * the max of another; in firmware mode each call also hides the update button.
     */
    void updateProgress(final int max, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressView.setMax(max);
                progressView.setProgress(progress);
                if (mode == MODE_DFU) {
                    updateButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Opens the firmware screen; the version string is only used in the already-latest text.
     */
    public static void startDfuMode(Activity activity, String version) {
        Intent intent = new Intent(activity, UpdateActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_DFU);
        intent.putExtra(EXTRA_DFU_VERSION, version);
        activity.startActivity(intent);
    }

    void startDfu(BluetoothDevice noteDevice, File framework) {
        // A null device returns without flashing.
        if (noteDevice == null) {
            return;
        }
        if (dfuProgressHandler == null) {
            dfuProgressHandler = new DfuProgressHandler();
        }
        // Registered before startUpdate so the earliest progress events from the flash are
        // received.
        RyDrawingManager.getInstance().registerProgressListener(dfuProgressHandler);
        BleManager.requireInstance()
                .getDrawingManager()
                .startUpdate(noteDevice.getName(),
                        noteDevice.getAddress(),
                        framework.getAbsolutePath());
    }

    /**
     * Listens to the Nordic DFU library's progress events; only progress, completion, abort and
     * error change the screen, and the other callbacks are left empty.
     */
    public class DfuProgressHandler implements DfuProgressListener {

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The reported percent is shifted down by five on a 0–100 bar, e.g. 50 shows as 45;
            // completion then sets the bar to 100.
            updateProgress(100, percent - 5);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Unregisters before anything else so no further DFU events reach the handler, then
            // calls switchToDFUMode with a null listener.
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
            BleManager.requireInstance().getDrawingManager().switchToDFUMode(null);
            updateProgress(100, 100);
            updateTipsView.setText(R.string.board_settings_dfu_view_update_success);
            ToastUtils.makeToast(UpdateActivity.this, R.string.board_settings_dfu_view_update_success, Toast.LENGTH_SHORT)
                    .show();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UpdateActivity.this, GalleryActivity.class);
                    intent.putExtra("n_s", true);
                    // With CLEAR_TOP and SINGLE_TOP, a GalleryActivity already in the task is
                    // brought forward and reused, and every screen above it, this one included, is
                    // closed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            // With the cached info cleared, reopening the firmware screen finds null and shows the
            // already-latest state.
            DfuUpdateManager.getInstance().setUpdateInfo(null);
            enableBackButton();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // The cached update info is kept, so the update can be started again from this screen.
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
            enableBackButton();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Shows the failure, unregisters and clears the cached info the same way completion
            // does, then re-enables back.
            ToastUtils.makeToast(UpdateActivity.this, R.string.board_settings_dfu_view_update_failed, Toast.LENGTH_SHORT)
                    .show();
            progressTipsView.setText(R.string.board_settings_dfu_view_update_failed);
            RyDrawingManager.getInstance().unregisterProgressListener(dfuProgressHandler);
            DfuUpdateManager.getInstance().setUpdateInfo(null);
            enableBackButton();
        }
    }
}
