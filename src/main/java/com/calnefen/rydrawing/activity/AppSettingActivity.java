/*
 * Builds the app settings screen. It reads stored preferences into its rows and switches, writes
 * changes back, and opens the screens for update, default pen, app language, skin, about and
 * recognition language. onCreate inflates the layout, wires views in initViews and starts an
 * update check whose completion redraws the version row. onResume refreshes the version,
 * default-pen label and recognition language, so changes made on child screens show on return. The
 * two cloud switches share one CloudSettings object from CloudManager: the auto-sync switch shows
 * or hides the Wi-Fi-only row, and turning Wi-Fi-only off goes through a confirmation dialog
 * before it is saved.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.kyleduo.switchbutton.SwitchButton;
import com.calnefen.hwr.HwrService2;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSettings;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.UpdateInfo;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.pentab.PenType;
import com.calnefen.rydrawing.widget.ryview.RyTextView;
import com.umeng.analytics.MobclickAgent;

public class AppSettingActivity extends BleBaseActivity implements View.OnClickListener {
    private RelativeLayout recoLanguageLayout;
    private RyTextView recoLanguageText;
    private RelativeLayout appLanguageLayout;
    private ImageView backButton;
    private ImageView updateRedPoint;
    private TextView versionText;
    private RelativeLayout defaultPenLayout;
    private TextView defaultPenText;
    private RelativeLayout appSkinLayout;
    private TextView appSkinText;
    private View updateLayout;
    private View aboutLayout;
    private SwitchButton watermarkSwitch;
    private View cloudAutoSyncLayout;
    private View cloudWifiLayout;
    private SwitchButton autoSyncSwitch;
    private SwitchButton wifiSyncSwitch;

    /**
     * Asks the update manager for release info. The version row is redrawn only when the check
     * completes; an error leaves the row as onResume drew it.
     */
    private void checkUpdate() {
        UpdateManager.getInstance().checkUpdate(new UpdateManager.OnCheckUpdateListener() {
            @Override
            public void onCheckComplete(UpdateInfo info) {
                refreshVersion();
            }

            @Override
            public void onError() { }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        // Every clickable row registers this activity as its listener, so all taps land in the
        // single onClick below and are told apart by view id.
        backButton.setOnClickListener(this);
        versionText = findViewById(R.id.app_update_tv);
        updateLayout = findViewById(R.id.app_update_layout);
        updateLayout.setOnClickListener(this);
        defaultPenLayout = findViewById(R.id.flyt_default_pen);
        defaultPenLayout.setOnClickListener(this);
        appLanguageLayout = findViewById(R.id.default_app_language);
        appLanguageLayout.setOnClickListener(this);
        appSkinLayout = findViewById(R.id.default_app_skin);
        appSkinLayout.setOnClickListener(this);
        appSkinText = findViewById(R.id.default_app_skin_tv);
        // The skin row shows the title the skin screen saved under "app_skin_title". Before any
        // skin has been picked, it falls back to the standard skin's name.
        String defaultSkinName = getString(R.string.app_skin_standard);
        String skinTitle = SettingsManager.getDefault().getString("app_skin_title", defaultSkinName);
        appSkinText.setText(skinTitle);

        aboutLayout = findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(this);
        updateRedPoint = findViewById(R.id.update_red_point);
        defaultPenText = findViewById(R.id.default_pen_tv);
        watermarkSwitch = findViewById(R.id.switchButton);
        // The switch is set without firing its listener. Loading the stored state (true when the
        // key is absent) therefore logs no analytics event and does not rewrite the preference.
        if (SettingsManager.getDefault().getBoolean("watermarke", true)) {
            watermarkSwitch.setCheckedImmediatelyNoEvent(true);
        } else {
            watermarkSwitch.setCheckedImmediatelyNoEvent(false);
        }
        // Each user toggle logs an on or off analytics event, then stores the new state under the
        // same "watermarke" key read above.
        watermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MobclickAgent.onEvent(AppSettingActivity.this, "watermark_on");
                } else {
                    MobclickAgent.onEvent(AppSettingActivity.this, "watermark_off");
                }
                SettingsManager.getDefault().putBoolean2("watermarke", isChecked);
            }
        });

        cloudAutoSyncLayout = findViewById(R.id.cloud_auto_sync);
        cloudAutoSyncLayout.setVisibility(View.GONE);
        cloudWifiLayout = findViewById(R.id.cloud_sync_wifi);
        autoSyncSwitch = findViewById(R.id.switch_auto_sync);
        wifiSyncSwitch = findViewById(R.id.switch_sync_wifi);
        updateLayout.setVisibility(View.GONE);

        if (!LoginHelper.isLogin()) {
            cloudAutoSyncLayout.setVisibility(View.GONE);
            cloudWifiLayout.setVisibility(View.GONE);
        }

        // Both cloud switch listeners below change this one settings instance in place and hand it
        // back to updateSettings, so the auto-sync and Wi-Fi-only values always travel together.
        final CloudManager cloudManager = CloudManager.getInstance();
        final CloudSettings settings = cloudManager.getSettings();

        // Initial states are applied without events, so the listeners below run only when the user
        // toggles a switch.
        autoSyncSwitch.setCheckedImmediatelyNoEvent(settings.autoSync);

        // Wi-Fi-only is offered only under auto-sync. With auto-sync off, its row is hidden and
        // its switch shown unchecked, but the stored autoSyncOnlyWifi value is left as it is.
        if (!settings.autoSync) {
            cloudWifiLayout.setVisibility(View.GONE);
            wifiSyncSwitch.setCheckedImmediatelyNoEvent(false);
        } else {
            cloudWifiLayout.setVisibility(View.VISIBLE);
            wifiSyncSwitch.setCheckedImmediatelyNoEvent(settings.autoSyncOnlyWifi);
        }

        autoSyncSwitch
            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning auto-sync off unchecks and hides the Wi-Fi-only row without touching
                    // settings.autoSyncOnlyWifi. Turning it back on restores that switch from the
                    // stored value. setCheckedNoEvent keeps the Wi-Fi listener, and so its
                    // confirmation dialog, from firing here.
                    if (!isChecked) {
                        wifiSyncSwitch.setCheckedNoEvent(isChecked);
                        cloudWifiLayout.setVisibility(View.GONE);
                    } else {
                        wifiSyncSwitch.setCheckedNoEvent(settings.autoSyncOnlyWifi);
                        cloudWifiLayout.setVisibility(View.VISIBLE);
                    }

                    // The new value is saved before a sync is started or cancelled, so the manager
                    // acts on the updated settings.
                    settings.autoSync = isChecked;
                    cloudManager.updateSettings(settings);

                    // Enabling starts a sync only if none is running; disabling cancels any sync
                    // already scheduled.
                    if (settings.autoSync) {
                        cloudManager.startSyncIfIdle();
                    } else {
                        cloudManager.cancelScheduledSync();
                    }

                    MobclickAgent.onEvent(AppSettingActivity.this, isChecked ? "sync_on" : "sync_off");
                }
            });

        wifiSyncSwitch
            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning Wi-Fi-only on is saved at once. Turning it off is not saved here but
                    // deferred to a confirmation dialog, whose Cancel puts the switch back. The
                    // analytics event below is logged either way, before the user answers.
                    if (isChecked) {
                        settings.autoSyncOnlyWifi = isChecked;
                        cloudManager.updateSettings(settings);
                    } else {
                        confirmWifiOnlySyncOff(settings, isChecked);
                    }

                    MobclickAgent.onEvent(AppSettingActivity.this, isChecked ? "WiFi_only_sync_on" : "WiFi_only_sync_off");
                }
            });

        recoLanguageLayout = findViewById(R.id.default_reco_language);
        recoLanguageLayout.setVisibility(View.GONE);

        if (!SettingsManager.getDefault().getBoolean("has_bind_device")) {
            recoLanguageLayout.setVisibility(View.GONE);
        }

        recoLanguageText = findViewById(R.id.default_reco_language_tv);
        recoLanguageLayout.setOnClickListener(this);
    }

    /**
     * Redraws the version row from the running app's version name with a "v" in front, so a
     * version name 2.1.0 shows as v2.1.0. It also hides the update red dot.
     */
    private void refreshVersion() {
        UpdateManager.getInstance().getUpdateInfo();
        versionText.setText("v" + AppHolder.instance.getVersionName());
        updateRedPoint.setVisibility(View.GONE);
    }

    /**
     * Looks up the handwriting-recognition service by its "/hwr/service" router path. If the
     * lookup returns null, the method returns early and the label keeps its current text.
     */
    private void loadRecognitionLanguage() {
        HwrService2 hwr = (HwrService2) ARouter.getInstance()
                .build("/hwr/service")
                .navigation();

        if (hwr == null) {
            return;
        }
        String language = hwr.getCurrentLanguage();
        recoLanguageText.setText(language);
        recoLanguageText.setResponsiveTextSize(
                 getResources().getDimensionPixelSize(R.dimen.app_setting_line_text),
                 getResources().getDimensionPixelSize(R.dimen.app_setting_line_text2));
    }

    /**
     * Maps the saved default pen's type to its label. An unrecognised type keeps the pen label set
     * as the starting value. For example, a PENCIL type shows app_setting_default_pencil, and
     * GEL_PEN shows the marker label.
     */
    void refreshDefaultPenText() {
        int res = R.string.app_setting_default_pen;
        switch (DefaultPenUtils
            .getDefaultPen()
            .getType()) {
            case PenType.PEN:
                res = R.string.app_setting_default_pen;
                break;
            case PenType.PENCIL:
                res = R.string.app_setting_default_pencil;
                break;
            case PenType.GEL_PEN:
                res = R.string.app_setting_default_marker;
                break;
            case PenType.BRUSH:
                res = R.string.app_setting_default_brush;
                break;
            default:
                break;
        }
        defaultPenText.setText(res);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.app_update_layout) {
            // The update screen opens only when a network is available; otherwise a short toast
            // appears. The tap analytics event below is logged in both cases.
            if (NetworkUtils.isNetworkAvailable(this)) {
                UpdateActivity.start(this);
            } else {
                ToastUtils.makeToast(this, getResources().getString(R.string.system_msg_no_network),
                        Toast.LENGTH_SHORT)
                    .show();
            }
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_version_upgrade");
        } else if (v
            .getId() == R.id.flyt_default_pen) {
            Intent intent = new Intent(AppSettingActivity.this, DefaultPenActivity.class);
            startActivity(intent);
            // Replaces the default transition with a slide-in from below for the default-pen
            // screen.
            overridePendingTransition(R.anim.note_down_slide_in, R.anim.note_empty);
        } else if (v.getId() == R.id.about_layout) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_about");
            Intent intent = new Intent(this, AboutProtocolActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.default_reco_language) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_recognition_language");
            // Opened by router path. The language chosen there is read back in onResume through
            // loadRecognitionLanguage.
            ARouter
                .getInstance()
                .build("/hwr/language")
                .navigation(this);
        } else if (v.getId() == R.id.default_app_language) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_language");
            Intent intent = new Intent(this, AppLanguageActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.default_app_skin) {
            MobclickAgent.onEvent(AppSettingActivity.this, "tap_app_skin");
            Intent intent = new Intent(this, AppSkinActivity.class);
            startActivity(intent);
        }
    }

    /**
     * initViews must run before checkUpdate, because the update callback writes to versionText and
     * updateRedPoint, which initViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_setting);
        initViews();
        checkUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on first show and on every return from a child screen. The version, default-pen and
     * recognition-language labels are therefore redrawn each time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshVersion();
        refreshDefaultPenText();
        loadRecognitionLanguage();
    }

    /**
     * Asks before switching Wi-Fi-only sync off. OK stores the unchecked value into the shared
     * settings and saves it. Cancel re-checks the switch without an event, so neither the listener
     * nor this dialog fires again, and the stored value stays on.
     */
    void confirmWifiOnlySyncOff(final CloudSettings settings, final boolean checked) {
        new CustomDialog.NormalDialogBuilder(AppSettingActivity.this)
                .setMessage(R.string.cloud_storage_WiFi_only_sync_off)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        settings.autoSyncOnlyWifi = checked;
                        CloudManager.getInstance().updateSettings(settings);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        wifiSyncSwitch.setCheckedNoEvent(true);
                    }
                }).create().show();
    }
}
