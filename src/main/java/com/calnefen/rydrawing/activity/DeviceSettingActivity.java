/*
 * Displays and manages the connected drawing board: battery level, firmware version and update
 * badge, storage usage, device names and connection mode, plus actions for firmware update,
 * rebinding, clearing storage, renaming, password reset and mode switching. onCreate binds the
 * views, builds the event subscriptions, reads a battery level passed in the intent and refreshes
 * the labels. Board data then arrives as a chain: a battery result requests device info, and
 * device info starts an update check and requests storage info, whose result fills the usage
 * label. The four RxManager streams are registered in onResumed and removed in onPaused. The RxBus
 * connection-state stream lasts until destroy and resets the labels when the board drops.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.ExtraInfo;
import com.calnefen.rydrawing.model2.InfoRecord;
import com.calnefen.rydrawing.model2.ModeRecord;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model2.StrokeStyle;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class DeviceSettingActivity extends BleBaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceSetting";
    /**
     * Request code for the rename screen; onActivityResult reads the new name only for this code.
     */
    private static final int REQUEST_RENAME = 101;

    //相关的布局
    private View rebindLayout;
    private View clearLayout;
    private TextView batteryText;
    private ImageView batteryIcon;
    private ImageView dfuArrow;
    private TextView dfuText;
    private TextView clearPageText;
    private ImageView backBtn;
    private View dfuLayout;
    private ImageView dfuRedPoint;
    private TextView bindDevNameText;
    private BleManager deviceManager;
    private RyDrawingManager ryDrawingManager;
    /**
     * Streams created once in subscribeEvents; the RxManager ones are re-added and removed as the
     * activity resumes and pauses, while deviceStateSub comes from RxBus.
     */
    private Observable<ResultRecord> deviceStateSub;
    private Observable<ExtraInfo> batterySub;
    private Observable<InfoRecord> deviceInfoSub;
    private Observable<StrokeStyle> storageSub;
    private Observable<ModeRecord> clearSub;
    /**
     * Last device info received; while it is null the update screen is opened with an empty
     * version.
     */
    private InfoRecord deviceInfo;
    /**
     * Last storage result with code 10000; usedSize 0 makes the clear action show a
     * nothing-to-clear toast instead of the dialog.
     */
    private StrokeStyle storageInfo;
    /**
     * Battery level from the "battery_info" extra, -1 when absent; handleBatteryUpdate shows it
     * once if it is within 0 to 100 and then sets it to -1.
     */
    private int batteryLevel;
    /**
     * Time in milliseconds of the last not-connected toast, used to limit that toast to one per
     * 2000 ms.
     */
    private long lastToastTime;
    /**
     * Cleared by the first handleBatteryUpdate call made while connected, and that call does no
     * battery work.
     */
    private boolean firstResume = true;
    /**
     * Null until the first clear; holds the latest clearing dialog so the clear result can dismiss
     * it.
     */
    private CustomDialog.ProgressDialog2 progressDialog;
    /**
     * Firmware code from the last device info; while it is 0 the update red point stays hidden.
     */
    private int dfuVersionCode;
    private TextView customDevNameText;
    private TextView connectModeText;
    private View ownerLayout;
    private View renameLayout;
    private View resetPwdLayout;
    private View switchModeLayout;
    /**
     * Full display name, sent to the rename screen and replaced by its result; the label shows a
     * shortened form.
     */
    private String customDevName;

    /**
     * On confirm, the drawing manager is asked to remove all pages and a progress dialog is shown;
     * the ModeRecord subscription closes it when the clear result arrives. Cancel only closes the
     * dialog.
     */
    private void showClearConfirmDialog() {
        new CustomDialog.NormalDialogBuilder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.board_settings_alert_clear_mesg)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BleManager.requireInstance().getDrawingManager().removeAllPage();
                        showClearingDialog();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * The null check covers a clear result arriving before any clear was started from this screen.
     */
    private void dismissClearingDialog() {
        if (progressDialog == null)
            return;
        progressDialog.dismiss();
    }

    /**
     * Fetches the BleManager singleton and its drawing manager again on each call, so both fields
     * follow the current instance. When connected, only the battery is refreshed here and the
     * other labels wait for the event chain; when disconnected, every status label shows the
     * not-connected text.
     */
    private void refreshConnectionState() {
        deviceManager = BleManager.requireInstance();
        ryDrawingManager = deviceManager.getDrawingManager();
        if (deviceManager.isConnected()) {
            handleBatteryUpdate();
        } else {
            dfuText.setText(R.string.settings_no_connect);
            batteryText.setVisibility(View.VISIBLE);
            batteryText.setText(R.string.settings_no_connect);
            clearPageText.setText(R.string.settings_no_connect);
            customDevNameText.setText(R.string.settings_no_connect);
            connectModeText.setText(R.string.settings_no_connect);
        }
    }

    /**
     * Puts the shortened display name in the custom name row and the full name in the bound device
     * row; with no connected device both rows keep their text.
     */
    private void loadDeviceName() {
        BleDevice connectedDevice = BleManager.requireInstance().getConnectedDevice();
        if (connectedDevice != null) {
            customDevName = connectedDevice.getDisplayName();
            customDevNameText.setText(formatDeviceName(customDevName));
            bindDevNameText.setText(connectedDevice.getDisplayName());
        }
    }

    /**
     * Each subscription only observes its stream here; the RxManager streams deliver nothing until
     * onResumed registers them.
     */
    private void subscribeEvents() {
        batterySub = RxManager.getInstance().observeTag(ExtraInfo.class);
        batterySub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ExtraInfo>() {
                    @Override
                    public void accept(@NonNull ExtraInfo info) throws Exception {
                        // Only code 10000 takes the level from batteryLevel; any other code shows
                        // the icon for 100.
                        if (info.resultCode == 10000) {
                            batteryText.setVisibility(View.GONE);
                            showBattery(info.batteryLevel);
                        } else {
                            batteryText.setVisibility(View.GONE);
                            showBattery(100);
                        }
                        // Next link of the chain: asks for device info, which arrives on
                        // deviceInfoSub.
                        deviceManager.getDrawingManager().getDeviceDescInfo();
                    }
                });
        deviceInfoSub = RxManager.getInstance().observeTag(InfoRecord.class);
        deviceInfoSub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<InfoRecord>() {
                    @Override
                    public void accept(@NonNull InfoRecord info) throws Exception {
                        // Kept for the firmware update click, which passes its version to the
                        // update screen.
                        deviceInfo = info;
                        if (!TextUtils.isEmpty(info.firmwareVersion)) {
                            // For example, version "1.2.3" shows as "v1.2.3"; an empty version
                            // leaves the previous text.
                            dfuText.setText("v" + info.firmwareVersion);
                        }
                        BleDevice connectedDevice = deviceManager.getConnectedDevice();
                        String deviceName = "";
                        if (connectedDevice != null) {
                            deviceName = connectedDevice.getName();
                        }
                        // If no device is connected, the record's device name is shown, and
                        // checkUpdate receives an empty device name.
                        String deviceDisplayName = info.deviceName;
                        if (connectedDevice != null) {
                            deviceDisplayName = connectedDevice.getDisplayName();
                        }
                        bindDevNameText.setText(deviceDisplayName);

                        dfuVersionCode = info.firmwareCode;
                        // A cached update result with return code 0 is reused without asking
                        // again; otherwise the check runs and the red point is refreshed only when
                        // it returns code 0.
                        if (DfuUpdateManager.getInstance().getUpdateInfo() != null
                                && DfuUpdateManager.getInstance().getUpdateInfo().returnCode == 0) {
                            updateDfuRedPoint();
                        } else {
                            DfuUpdateManager.getInstance().checkUpdate(info.firmwareVersion, dfuVersionCode, info.hardwareModel,
                                    deviceName, new DfuUpdateManager.OnCheckUpdateListener() {
                                        @Override
                                        public void onCheckComplete(DfuUpdateInfo dfuInfo) {
                                            if (dfuInfo.returnCode == 0) {
                                                updateDfuRedPoint();
                                            }
                                        }
                                    });
                        }
                        // Last link of the chain: the storage result arrives on storageSub.
                        deviceManager.getDrawingManager().getDeviceStorageInfo();
                    }
                });
        deviceStateSub = RxBus.getInstance().observe(ResultRecord.class);
        // This subscription lives until DESTROY, but events are ignored while not resumed. Only
        // status 0 with newState 0 or 2 refreshes the labels, and each clear helper changes text
        // only when the board is disconnected.
        deviceStateSub.compose(this.<ResultRecord>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultRecord>() {
                    @Override
                    public void accept(@NonNull ResultRecord record) throws Exception {
                        if (!isResumed()) {
                            return;
                        }
                        if (record.status == 0 && (record.newState == 0 || record.newState == 2)) {
                            updateDfuRedPoint();
                            showBatteryDisconnected();
                            clearDeviceNameText();
                            clearPageCountText();
                            clearCustomNameText();
                            clearConnectModeText();
                            refreshConnectionState();
                        }
                    }
                });
        storageSub = RxManager.getInstance().observeTag(StrokeStyle.class);
        storageSub.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StrokeStyle>() {
                    @Override
                    public void accept(@NonNull StrokeStyle info) throws Exception {
                        if (info.resultCode == 10000) {
                            storageInfo = info;
                            // Shows used and total size separated by "/"; on any other code the
                            // fixed text "0k/16M" is shown and storageInfo keeps its earlier
                            // value.
                            clearPageText.setText(ConvertUtils.formatSize(info.usedSize, "0k") + "/" +
                                    ConvertUtils.formatSize(info.storageSize, "16M"));
                        } else {
                            clearPageText.setText("0k/16M");
                        }
                    }
                });
        clearSub = RxManager.getInstance().observeTag(ModeRecord.class);
        clearSub.subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ModeRecord>() {
            @Override
            public void accept(@NonNull ModeRecord record) throws Exception {
                // Any ModeRecord is taken as the end of a clear: the dialog closes, a success
                // toast shows and storage is queried again so the usage label updates.
                dismissClearingDialog();
                ToastUtils.makeToast(DeviceSettingActivity.this, R.string.board_settings_clear_success, Toast.LENGTH_SHORT).show();
                BleManager.requireInstance().getDrawingManager().getDeviceStorageInfo();
            }
        });
    }

    /**
     * When the board supports secure connection, the owner section shows only for master or public
     * mode, reset password only for master mode, and the mode label reads private for master and
     * public otherwise. With no connected device the owner section keeps its visibility. Without
     * secure connection support the owner section is hidden. The device name is loaded in both
     * branches.
     */
    private void refreshConnectMode() {
        if (ryDrawingManager.doesSupportSecurityConnection()) {
            loadDeviceName();
            BleDevice connectedDevice = BleManager.requireInstance().getConnectedDevice();
            if (connectedDevice != null) {
                int connMode = connectedDevice.getConnMode(true, deviceManager.isConnected());
                boolean isProprietary = connMode == BleDevice.CONN_MODE_MASTER || connMode == BleDevice.CONN_MODE_PUBLIC;
                setOwnerVisible(isProprietary);
                if (isProprietary) {
                    setResetPwdVisible(connectedDevice.isMasterMode());
                    showConnectMode(connectedDevice.getConnMode(true, deviceManager.isConnected()) == BleDevice.CONN_MODE_MASTER);
                }
            }

        } else {
            setOwnerVisible(false);
            loadDeviceName();
        }
    }

    /**
     * Must run before subscribeEvents and refreshConnectionState, which write into these views.
     */
    private void initViews() {
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        batteryText = (TextView) findViewById(R.id.battery_tv);
        batteryIcon = (ImageView) findViewById(R.id.battery_iv);
        dfuText = (TextView) findViewById(R.id.dfu_tv);
        dfuLayout = findViewById(R.id.dfu_layout);
        dfuLayout.setOnClickListener(this);
        rebindLayout = findViewById(R.id.rebind_layout);
        rebindLayout.setOnClickListener(this);
        dfuRedPoint = (ImageView) findViewById(R.id.dfu_red_point);
        dfuArrow = (ImageView) findViewById(R.id.dfu_arrow);
        clearLayout = findViewById(R.id.clear_layout);
        clearLayout.setOnClickListener(this);
        clearPageText = (TextView) findViewById(R.id.clear_page_tv);
        bindDevNameText = findViewById(R.id.bind_dev_name);
        ownerLayout = findViewById(R.id.ll_dev_owner);
        renameLayout = findViewById(R.id.rename_layout);
        renameLayout.setOnClickListener(this);
        customDevNameText = findViewById(R.id.custom_dev_name);
        resetPwdLayout = findViewById(R.id.reset_pwd_layout);
        resetPwdLayout.setOnClickListener(this);
        switchModeLayout = findViewById(R.id.switch_mode_layout);
        switchModeLayout.setOnClickListener(this);
        connectModeText = findViewById(R.id.connect_mode);
    }

    /**
     * Returns true when the board is not connected, so click handlers can return early. After a
     * toast, further taps within 2000 ms show nothing; a tap 2.5 s later shows it again.
     */
    private boolean rejectIfDisconnected() {
        boolean connected = BleManager.requireInstance().isConnected();
        if (!connected) {
            final long now = System.currentTimeMillis();
            if (now - lastToastTime > 2000) {
                lastToastTime = now;
                ToastUtils.makeToast(DeviceSettingActivity.this, R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT).show();
            }
        }
        return !connected;
    }

    /**
     * Hides the battery icon and shows the not-connected text in its place.
     */
    private void showBatteryDisconnected() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            batteryText.setVisibility(View.VISIBLE);
            batteryText.setText(R.string.settings_no_connect);
            batteryIcon.setVisibility(View.GONE);
        }
    }

    private void clearDeviceNameText() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            // Empties the bound name rather than showing the not-connected text used by the other
            // rows.
            bindDevNameText.setText("");
        }
    }

    private void clearPageCountText() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            clearPageText.setText("");
        }
    }

    private void clearConnectModeText() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            connectModeText.setText(R.string.settings_no_connect);
        }
    }

    private void clearCustomNameText() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            customDevNameText.setText(R.string.settings_no_connect);
        }
    }

    /**
     * The red point needs a connection, cached update data whose version code is above the
     * board's, and a board code other than 0. For example, server 120 and board 115 show it; board
     * 0 hides it.
     */
    private void updateDfuRedPoint() {
        boolean isConnected = BleManager.requireInstance().isConnected();
        if (!isConnected) {
            dfuText.setText(R.string.settings_no_connect);
            dfuRedPoint.setVisibility(View.GONE);
            return;
        }
        DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
        if (updateInfo != null) {
            if (updateInfo.data != null && updateInfo.data.versionCode > dfuVersionCode && dfuVersionCode != 0) {
                dfuRedPoint.setVisibility(View.VISIBLE);
                return;
            }
        }
        dfuRedPoint.setVisibility(View.GONE);
    }

    /**
     * Used only while connected. After the first call, a level from 0 to 100 is shown at once and
     * device info is requested; any other level, such as -1, triggers a battery query instead.
     */
    private void handleBatteryUpdate() {
        if (!firstResume) {
            if (batteryLevel >= 0 && batteryLevel <= 100) {
                batteryText.setVisibility(View.GONE);
                showBattery(batteryLevel);
                // The intent value is used only once; later refreshes ask the board for a fresh
                // reading.
                batteryLevel = -1;
                deviceManager.getDrawingManager().getDeviceDescInfo();
            } else {
                // The reading arrives on batterySub, which shows it and continues the chain.
                deviceManager.getDrawingManager().getBatteryInfo();
            }
        } else {
            firstResume = false;
        }
    }

    private void showClearingDialog() {
        // A new dialog is made for each clear; the field keeps only the latest one.
        progressDialog = new CustomDialog.ProgressDialog2(this, true);
        progressDialog.setMessage(getString(R.string.board_settings_clear_now));
        progressDialog.show();
    }

    private void showConnectMode(boolean isPrivate) {
        // True shows the private mode title, false the public one.
        connectModeText.setText(isPrivate ? R.string.app_settings_private_mode_title : R.string.app_settings_public_mode_title);
    }

    private void setOwnerVisible(boolean visible) {
        ownerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setResetPwdVisible(boolean visible) {
        resetPwdLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the four RxManager streams while paused; deviceStateSub stays subscribed and relies on
     * its isResumed check.
     */
    @Override
    protected void onPaused() {
        RxManager.getInstance().removeSubject(ExtraInfo.class, batterySub);
        RxManager.getInstance().removeSubject(InfoRecord.class, deviceInfoSub);
        RxManager.getInstance().removeSubject(StrokeStyle.class, storageSub);
        RxManager.getInstance().removeSubject(ModeRecord.class, clearSub);
    }

    /**
     * Re-adds the same Observable instances built in subscribeEvents, so onCreate must have run
     * first.
     */
    @Override
    protected void onResumed() {
        RxManager.getInstance().addSubject(ExtraInfo.class, batterySub);
        RxManager.getInstance().addSubject(InfoRecord.class, deviceInfoSub);
        RxManager.getInstance().addSubject(StrokeStyle.class, storageSub);
        RxManager.getInstance().addSubject(ModeRecord.class, clearSub);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled rename, is ignored.
        if (resultCode != Activity.RESULT_OK) {
            Logger.debug(TAG, "canceled or other exception!");
            return;
        }
        if (requestCode == REQUEST_RENAME) {
            // The new name comes back under "custom_dev_name" and replaces customDevName, so the
            // next rename starts from it.
            customDevName = data.getStringExtra("custom_dev_name");
            customDevNameText.setText(formatDeviceName(customDevName));
            bindDevNameText.setText(customDevName);
        }
    }

    /**
     * Every action except back and rebind first checks the connection and stops with a toast if it
     * is missing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        } else if (v.getId() == R.id.dfu_layout) {
            if (rejectIfDisconnected()) {
                return;
            }
            if (NetworkUtils.isNetworkAvailable(this)) {
                String version = (deviceInfo != null) ? deviceInfo.firmwareVersion : "";
                UpdateActivity.startDfuMode(DeviceSettingActivity.this, version);
            } else {
                ToastUtils.makeToast(this, getResources().getString(R.string.system_msg_no_network), Toast.LENGTH_SHORT).show();
            }
            // The analytics event is recorded whether or not the update screen opened.
            MobclickAgent.onEvent(this, "tap_firmware_update");
        } else if (v.getId() == R.id.rebind_layout) {
            Intent intent = new Intent(this, ConnectionActivity.class);
            // No connection check is made before rebinding; the connection screen opens with
            // "is_rebind" set to true.
            intent.putExtra("is_rebind", true);
            startActivity(intent);
            MobclickAgent.onEvent(this, "tap_replce_bonded_device");
        } else if (v.getId() == R.id.clear_layout) {
            if (rejectIfDisconnected()) {
                return;
            }
            // A null storageInfo, meaning no result with code 10000 yet, still lets the dialog
            // open.
            if (storageInfo != null && storageInfo.usedSize == 0) {
                ToastUtils.makeToast(this, R.string.board_settings_no_clear_content, Toast.LENGTH_SHORT).show();
                return;
            }
            showClearConfirmDialog();
            MobclickAgent.onEvent(this, "tap_clear_store");
        } else if (v.getId() == R.id.rename_layout) {
            if (rejectIfDisconnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_device_name");
            Intent renameIntent = new Intent(this, ChangeDevNameActivity.class);
            renameIntent.putExtra("custom_dev_name", customDevName);
            startActivityForResult(renameIntent, REQUEST_RENAME);
        } else if (v.getId() == R.id.reset_pwd_layout) {
            if (rejectIfDisconnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_change_band_device_psd");
            VerifyDevPwdActivity.start(this, VerifyDevPwdActivity.MODE_MODIFY_PASSWORD);
        } else if (v.getId() == R.id.switch_mode_layout) {
            if (rejectIfDisconnected()) {
                return;
            }
            MobclickAgent.onEvent(this, "tap_connection_mode");
            ChooseDeviceModeActivity.start(this, ChooseDeviceModeActivity.MODE_PRIVATE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_device_setting);
        initViews();
        subscribeEvents();
        Intent intent = getIntent();
        //获取外部传入的状态信息
        batteryLevel = intent.getIntExtra("battery_info", -1);
        refreshConnectionState();
        refreshConnectMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The disconnect helpers that follow change labels only when the
        // board is not connected.
        refreshConnectionState();
        updateDfuRedPoint();
        showBatteryDisconnected();
        clearDeviceNameText();
        clearPageCountText();
        refreshConnectMode();
    }

    /**
     * Names longer than 10 characters become the first 10 plus ".."; for example, "DrawingBoardX1"
     * becomes "DrawingBoa..". Null or shorter names are returned unchanged.
     */
    private String formatDeviceName(String originalName){
        if (originalName!= null && originalName.length() > 10){
            return new StringBuilder(originalName.substring(0, 10)).append("..").toString();
        }else {
            return originalName;
        }
    }

    /**
     * Makes the icon visible again after a disconnect hid it; the image for each level comes from
     * LanguageUtils.
     */
    private void showBattery(final int level) {
        batteryIcon.setVisibility(View.VISIBLE);
        batteryIcon.setBackgroundResource(LanguageUtils.getBatteryIconResId(level));
    }
}
