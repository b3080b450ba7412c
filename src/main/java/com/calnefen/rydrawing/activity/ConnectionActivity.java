/*
 * Lists drawing boards found by a Bluetooth scan and drives connecting to, disconnecting from and
 * verifying the chosen board, then opens the gallery screen once a connection counts as complete.
 * onCreate builds the views, and then bindEvents gets the shared BleManager and its drawing
 * manager, subscribes to three event streams and starts a scan if location permission is already
 * held. The three streams carry connection results, security and UID verification events, and
 * adapter and scan-result events. The handlers and the list adapter share the devices list and the
 * adapter's selected position, so each change to the list is followed by notifyDataSetChanged. A
 * board that supports secure connection is not complete on connect: it goes through a
 * security-state request, a UID check, and then the bind screen, the password popup or direct
 * success.
 */
package com.calnefen.rydrawing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.activation.DeviceActivationReporter;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.BleStateEvent;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.connection.DevNamePopup;
import com.calnefen.rydrawing.widget.connection.PasswordPopupWindow;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of BleBaseActivity. onPaused, onResumed and canDoNextOperation come from that
 * superclass and are used below.
 */
public class ConnectionActivity extends BleBaseActivity implements View.OnClickListener {
    public static final String TAG = "ConnectionActivity";
    /**
     * Request code for ScanActivity. onActivityResult answers an OK result by rescanning and then
     * routing on EXTRA_DEV_TYPE.
     */
    public static final int REQUEST_SCAN_CODE = 100;
    /**
     * Request code for the system location settings screen. When it returns, a scan starts only if
     * the GPS provider is now on.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 101;
    /**
     * Broadcast action that closes this screen through closeReceiver, which is registered in
     * onCreate.
     */
    public static final String ACTION_CLOSE_CONNECTION_PAGE = "com.calnefen.close.connectionpage";
    /**
     * Key read from the ScanActivity result. DEV_TYPE_BIND opens the bind screen, DEV_TYPE_CONNECT
     * shows the password popup, and any other value, including the -1 default, does nothing more.
     */
    public static final String EXTRA_DEV_TYPE = "dev_type";
    public static final int DEV_TYPE_BIND = 1;
    public static final int DEV_TYPE_CONNECT = 2;
    /**
     * Page states. initViews sets STATE_DEVICE_LIST before bindEvents runs, so handlers that check
     * for STATE_DEVICE_LIST find it already set.
     */
    private static final int STATE_INITIAL = 100;
    private static final int STATE_DEVICE_LIST = 101;
    /**
     * Upper limit on nickname length when the board's own name is sent as its nickname. For
     * example, a 25-character name is cut to its first 18 characters.
     */
    private static final int MAX_NICKNAME_LENGTH = 18;

    private ListView deviceListView;
    private LoadingButton connectButton;
    private LoadingButton unbindButton;
    private ImageView backButton;
    private ImageView scanButton;
    private PasswordPopupWindow optionsPopup;
    private DevNamePopup nicknamePopup;
    /**
     * Rows shown in the list. DeviceAdapter reads this list directly, so every add or clear is
     * followed by notifyDataSetChanged.
     */
    private List<BleDevice> devices = new ArrayList<>(8);
    private DeviceAdapter deviceAdapter;
    private BleManager bleManager;
    private RyDrawingManager drawingManager;
    private View devListLayout;
    private View titleLayout;

    private int state = STATE_INITIAL;

    /**
     * Last row the user tapped. The scan-result handler uses it to decide whether the connect
     * button should read "connect". The adapter keeps its own selectedPosition, and connect
     * actions read that one instead.
     */
    private int selectedIndex;
    /**
     * References to the event streams. The security and BLE streams are also detached from
     * RxManager on pause and attached again on resume.
     */
    private Observable<ResultRecord> drawingStateObservable;
    private Observable<BleStateEvent> bleEventObservable;
    private Observable<DeviceEvent> securityEventObservable;
    /**
     * Set when the user taps connect on the board that is already connected. The next disconnect
     * event then restores the idle button, and that event clears this flag.
     */
    private boolean isManualDisconnect;
    /**
     * Runs the delayed retries and rescans. It is created without an explicit Looper, so it uses
     * the looper of the thread that builds the activity.
     */
    private Handler delayHandler = new Handler();
    /**
     * Nickname last sent to the board. It is stored on the current device when the nickname result
     * (type 7, code 10000) arrives.
     */
    private String pendingNickname;
    /**
     * Both location permissions must be held before any scan starts.
     */
    String[] requiredPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Becomes true on the first tap of the connect button. Until then, checkPermissionAndScan
     * never shows a permission prompt.
     */
    private boolean hasRequestedPermission;
    /**
     * Start time, in milliseconds, of the last connect attempt. It bounds the 5-second window for
     * the error-133 retry and is reset to 0 on success.
     */
    long connectStartTime;
    /**
     * Counts automatic reconnects after error 133. Only one retry is allowed per failure chain,
     * and the counter is cleared on failure or success.
     */
    private int connectRetryCount;
    /**
     * Becomes 1 when a scan fails to start. A second failure leaves it at 1, so the next connect
     * tap rescans instead of connecting.
     */
    private int scanRetryCount;
    /**
     * Unregisters itself before finishing. If it has run, the unregister call in onDestroy throws,
     * and that exception is caught and logged there.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                unregisterReceiver(this);
                finish();
            } catch (Exception e) {
                Logger.error("closeReceiver", e.getMessage());
            }
        }
    };
    private boolean isRebind;

    /**
     * Finds the views, wires the list and buttons, and leaves the page in device-list state with
     * the connect button showing the scan title.
     */
    private void initViews() {
        deviceListView = findViewById(R.id.dev_list);

        devListLayout = findViewById(R.id.dev_list_layout);
        titleLayout = findViewById(R.id.title_layout);

        deviceAdapter = new DeviceAdapter();
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tap moves the highlight, sets the list background and relabels the buttons
                // for the tapped device. It then records the row in selectedIndex.
                deviceAdapter.setSelectedPosition(position);
                deviceAdapter.notifyDataSetChanged();
                updateListBackground();
                updateButtonState(devices.get(position));
                selectedIndex = position;
            }
        });

        connectButton = findViewById(R.id.connect_btn);
        connectButton.setOnClickListener(this);
        connectButton.setSelected(true);
        unbindButton = findViewById(R.id.unbind_btn);
        unbindButton.setText(R.string.board_settings_device_list_disconnect_tip);
        unbindButton.setOnClickListener(this);
        unbindButton.setVisibility(View.INVISIBLE);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        scanButton = findViewById(R.id.scan_btn);
        scanButton.setOnClickListener(this);
        // The back button is hidden when the launching intent's from_ac extra is 100.
        backButton.setVisibility(getIntentIntExtra("from_ac", -1) == 100 ? View.GONE : View.VISIBLE);
        state = STATE_DEVICE_LIST;
        devListLayout.setVisibility(View.VISIBLE);
        backButton.setBackgroundResource(R.drawable.back_icon);
        scanButton.setVisibility(View.VISIBLE);
        connectButton.setText(R.string.board_settings_scan_device_title);
    }

    /**
     * Shows the list background when at least one board is listed and the empty-state background
     * otherwise.
     */
    private void updateListBackground() {
        if (deviceListView != null) {
            if (devices.size() > 0) {
                deviceListView.setBackgroundResource(R.drawable.device_list_bg);
            } else {
                deviceListView.setBackgroundResource(R.drawable.no_device_bg);
            }
        }
    }

    /**
     * Back navigation, closeReceiver and openGallery all end up here, so the running scan is
     * stopped whichever way the screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        bleManager.stopScan();
    }

    /**
     * Detaches the security and BLE streams from RxManager while paused. The connection-result
     * stream comes from RxBus and is not touched here.
     */
    @Override
    protected void onPaused() {
        RxManager.getInstance().removeSubject(DeviceEvent.class, securityEventObservable);
        RxManager.getInstance().removeSubject(BleStateEvent.class, bleEventObservable);
    }

    /**
     * Attaches the same two streams again when resumed. This is the mirror of onPaused.
     */
    @Override
    protected void onResumed() {
        RxManager.getInstance().addSubject(DeviceEvent.class, securityEventObservable);
        RxManager.getInstance().addSubject(BleStateEvent.class, bleEventObservable);
    }

    /**
     * Must run after initViews, because every handler and startScan touch the adapter and buttons.
     * All three subscriptions end at DESTROY.
     */
    private void bindEvents() {
        bleManager = BleManager.requireInstance();
        drawingManager = bleManager.getDrawingManager();
        // Stops any scan left running by an earlier screen before new results are collected.
        bleManager.stopScan();

        drawingStateObservable = RxBus.getInstance().observe(ResultRecord.class);
        drawingStateObservable
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultRecord>() {
                    @Override
                    public void accept(@NonNull ResultRecord bean) throws Exception {
                        // Drops connection results whenever canDoNextOperation returns false.
                        if (!canDoNextOperation()) {
                            return;
                        }
                        switch (bean.status) {
                            // Status 1 is logged as a drawing-service error. For example, error
                            // 133 arriving 3000 ms after connecting, with connectRetryCount at 0,
                            // schedules one reconnect 500 ms later. A second 133 finds the count
                            // at 1 and falls through to the failure path.
                            case 1:
                                Logger.logInfo(TAG, "TYPE_ERROR: Drawing service error!");
                                long delta = System.currentTimeMillis() - connectStartTime;
                                // Retry once when GATT error 133 happens shortly after connecting
                                if (bean.resultCode == 133 && delta < 5000 &&
                                        connectRetryCount < 1) {
                                    ++connectRetryCount;
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list may have been cleared by a rescan during
                                            // the 500 ms delay, so a stale selected position is
                                            // ignored rather than read out of range.
                                            if (deviceAdapter.getSelectedPosition() >= devices.size()) {
                                                return;
                                            }
                                            BleDevice bleDevice =
                                                    devices.get(deviceAdapter.getSelectedPosition());
                                            if (bleDevice != null) {
                                                bleManager.connect(bleDevice.getDevice());
                                            }
                                        }
                                    }, 500);
                                    return;
                                } else {
                                    // Clears the retry count so the next manual attempt gets its
                                    // own retry. It then restores the idle connect button and
                                    // shows the failure toast.
                                    connectRetryCount = 0;
                                    if (state == STATE_DEVICE_LIST) {
                                        unbindButton.setVisibility(View.INVISIBLE);
                                        deviceListView.setEnabled(true);
                                        connectButton.setText(R.string.board_settings_device_list_connect);
                                        connectButton.stopLoading();
                                        connectButton.setSelected(true);
                                    }
                                    ToastUtils.makeToast(ConnectionActivity.this,
                                            R.string.board_settings_device_list_connect_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 0:
                                // newState 0 is logged as a disconnect and newState 2 is treated
                                // as connected.
                                switch (bean.newState) {
                                    case 0:
                                        Logger.logInfo(TAG, "STATE_DISCONNECTED: Drawing service " +
                                                "disconnected!");
                                        // Only a disconnect the user asked for resets the button
                                        // and unlocks the list. Other disconnects leave the UI as
                                        // it is.
                                        if (isManualDisconnect && state == STATE_DEVICE_LIST) {
                                            connectButton.setText(R.string.board_settings_device_list_connect);
                                            connectButton.stopLoading();
                                            connectButton.setSelected(true);
                                            unbindButton.setVisibility(View.INVISIBLE);
                                            deviceListView.setEnabled(true);
                                        }
                                        if (isManualDisconnect) {
                                            isManualDisconnect = false;
                                        }
                                        break;
                                    case 2:
                                        // Secure-capable boards are asked for their security state;
                                        // the DeviceEvent subscription below takes it from there.
                                        if (drawingManager.doesSupportSecurityConnection()) {
                                            drawingManager.requestSecurityState();
                                            break;
                                        }
                                        // Boards without secure connection count as connected at
                                        // once. They are marked connected and go straight to
                                        // onConnectSuccess.
                                        bleManager.markConnected();
                                        onConnectSuccess();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // Every result, handled or not, redraws the list so each row's connected
                        // flag matches the new link state.
                        deviceAdapter.notifyDataSetChanged();
                    }
                });

        securityEventObservable = RxManager.getInstance().observeTag(DeviceEvent.class);
        securityEventObservable.compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent event) throws Exception {
                        // Type 0 is logged as the security-state callback, and only result code
                        // 10000 is acted on. Data 0 leads to a UID check with the logged-in user's
                        // uid. Data 255 sends a new board to the bind screen and completes the
                        // connection for any other board.
                        switch (event.getType()) {
                            case 0:
                                if (event.getCode() == 10000) {
                                    if ((Integer) event.data == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((Integer) event.data == 255) {
                                        // A missing current device at this point is only logged,
                                        // and the connection is left unfinished.
                                        BleDevice bleDevice = bleManager.getCurrentDevice();
                                        if (bleDevice != null) {
                                            if (bleDevice.isNewDevice()) {
                                                startDeviceBind();
                                            } else {
                                                BleManager.showConnectedToast(ConnectionActivity.this);
                                                onConnectSuccess();
                                                bleManager.markConnected();
                                            }
                                        } else {
                                            Logger.error(TAG, "EVENT_CALLBACK_SECURITY_STATE bleDevice is null!");
                                        }
                                    }
                                } else {
                                    Logger.error(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + event.getCode());
                                }
                                break;
                            // Type 4 is logged as the UID-verification callback. With code 10000,
                            // data 0 completes the connection, data 1 asks for the password in the
                            // options popup, and other codes are logged.
                            case 4:
                                if (event.getCode() == 10000) {
                                    if ((Integer) event.data == 0) {
                                        BleManager.showConnectedToast(ConnectionActivity.this);
                                        onConnectSuccess();
                                        bleManager.markConnected();
                                    } else if ((Integer) event.data == 1) {
                                        showOptionsPopup();
                                    }
                                } else {
                                    Logger.error(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + event.getCode());
                                }
                                break;
                            // Type 7 with code 10000 completes the connection. It then copies
                            // pendingNickname onto the current device and reports that device's
                            // name and firmware version.
                            case 7:
                                if (event.getCode() == 10000) {
                                    bleManager.markConnected();
                                    BleManager.showConnectedToast(ConnectionActivity.this);
                                    onConnectSuccess();
                                    BleDevice bleDevice = bleManager.getCurrentDevice();
                                    if (bleDevice != null) {
                                        bleDevice.setNickname(pendingNickname);
                                        reportDeviceInfo(bleDevice);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        bleEventObservable = RxManager.getInstance().observeTag(BleStateEvent.class);
        bleEventObservable
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleStateEvent>() {
                    @Override
                    public void accept(@NonNull BleStateEvent event) throws Exception {
                        switch (event.type) {
                            // Type 4 carries adapter state changes. When Bluetooth goes off, the
                            // scan stops.
                            case 4:
                                switch (event.state) {
                                    case BluetoothAdapter.STATE_OFF:
                                        Logger.logInfo(TAG, "BLE_STATE_CHANGE: Bluetooth off!");
                                        bleManager.stopScan();
                                        break;
                                    case BluetoothAdapter.STATE_ON:
                                        Logger.logInfo(TAG, "BLE_STATE_CHANGE: Bluetooth on!");
                                        // Waits 1000 ms after the adapter turns on, then rescans
                                        // only if the page is still in device-list state. This
                                        // also resumes scans that startScan abandoned to enable
                                        // Bluetooth.
                                        delayHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (state == STATE_DEVICE_LIST) {
                                                    startScan();
                                                }
                                            }
                                        }, 1000);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Type 3 carries a found device. The manager's known BleDevice is
                            // reused when it has one; otherwise a new one is built from the
                            // event's device and data.
                            case 3:
                                if (event.device != null && drawingManager != null) {
                                    BleDevice bleDevice = bleManager.findDevice(event.device);
                                    if (bleDevice == null) {
                                        bleDevice = new BleDevice(event.device, (Integer) event.data);
                                    }
                                    // Duplicates, judged by BleDevice.equals, only refresh the
                                    // background and leave the button as it is. New boards are
                                    // appended and the list is redrawn.
                                    if (!devices.contains(bleDevice)) {
                                        devices.add(bleDevice);
                                        deviceAdapter.notifyDataSetChanged();
                                        updateListBackground();
                                    } else {
                                        updateListBackground();
                                        break;
                                    }
                                }
                                // The first result stops the scanning spinner. The label becomes
                                // "connect" unless the selected row is the connected board.
                                if (state == STATE_DEVICE_LIST) {
                                    connectButton.stopLoading();
                                    connectButton.setSelected(true);
                                    if (bleManager.isConnected()) {
                                        if (devices.size() > 0 && selectedIndex < devices.size() && !(bleManager.getCurrentDevice().equals(devices.get(selectedIndex)))) {
                                            connectButton.setText(R.string.board_settings_device_list_connect);
                                        }
                                    } else {
                                        connectButton.setText(R.string.board_settings_device_list_connect);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Starts a scan at once only if permission is already held. Otherwise the screen waits for
        // a tap on the connect button.
        checkPermissionAndScan();
    }

    /**
     * Returns true only when permission is held and a scan was attempted, and returns false in
     * every other case. It shows the system prompt only after the connect button has been tapped
     * once. When called from bindEvents at creation, it therefore never prompts.
     */
    private boolean checkPermissionAndScan() {
        if (AndPermission.hasPermissions(this, requiredPermissions)) {
            tryStartScan();
            return true;
        } else if (hasRequestedPermission) {
            // Granting permission enables Bluetooth and retries the scan after a delay. Denying it
            // restores the idle button.
            AndPermission.with(this)
                    .runtime()
                    .permission(requiredPermissions)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            onPermissionGranted();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            onPermissionDenied();
                        }
                    }).start();
        }
        return false;
    }

    /**
     * Opens the bind screen with the current board's name as original_ble_name. It does nothing
     * when there is no current device.
     */
    private void startDeviceBind() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice != null) {
            Intent intent = new Intent();
            intent.setClass(this, DeviceBindActivity.class);
            intent.putExtra("original_ble_name", bleDevice.getName());
            startActivity(intent);
        }
    }

    /**
     * Opens the login route and passes on the from_ac extra this screen was started with.
     */
    private void openLogin() {
        ARouter.getInstance()
                .build("/login/login")
                .withInt("from_ac", getIntent().getIntExtra("from_ac", -1))
                .navigation(this);
    }

    /**
     * Shows a non-cancellable prompt. Its positive button opens location settings with
     * REQUEST_LOCATION_SETTINGS so onActivityResult can rescan; if no activity handles that
     * intent, the error is logged and nothing opens.
     */
    private void showGpsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.write_board_state_app_location_jurisdiction)
                .setMessage(R.string.write_board_state_app_location_jurisdiction_jpop_up_windows)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.cloud_storage_sync_content2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "openGpsSetting: error = " + e.getMessage());
                }
            }
        }).setCancelable(false)
                .show();
    }

    /**
     * Checks the GPS provider only, so a device with only network location enabled counts as off
     * here.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * After initViews the state is already STATE_DEVICE_LIST, so the first block is skipped and
     * the scan-or-connect logic below decides what happens.
     */
    private void onConnectClicked() {
        if(state == STATE_INITIAL) {
            if (LoginHelper.isLogin()) {
                tryStartScan();
            } else {
                openLogin();
            }
        }

        // When a scan start has failed, scanRetryCount is above 0 and a tap rescans instead of
        // connecting. The counter is reset first so the rescan gets its own retry.
        if (state == STATE_DEVICE_LIST && scanRetryCount > 0) {
            scanRetryCount = 0;
            tryStartScan();
        } else {
            // With nothing listed there is nothing to connect. The tap only checks GPS and offers
            // the settings prompt.
            if (devices.size() == 0) {
                if (!isGpsEnabled()) {
                    showGpsDialog();
                }

                return;
            }

            connectButton.setSelected(true);
            connectButton.startLoading();
            connectButton.setText(R.string.board_settings_device_list_connecting);
            // Resets a selected position left past the end of the list, for example after a rescan
            // shrank it, to the first row.
            if (deviceAdapter.getSelectedPosition() >= devices.size()) {
                deviceAdapter.setSelectedPosition(0);
            }
            // Connect actions use the adapter's selected position, not selectedIndex.
            BluetoothDevice bluetoothDevice = devices.get(deviceAdapter.getSelectedPosition()).getDevice();

            // Tapping the connected board disconnects it, and isManualDisconnect lets the
            // disconnect event restore the button. Tapping any other board drops the current link,
            // connects the selected one and locks the list until a result arrives. Auto-reconnect
            // is turned off in both cases.
            if (bleManager.isConnected() && drawingManager.getConnectedDevice().equals(bluetoothDevice)) {
                isManualDisconnect = true;
                bleManager.setAutoReconnect(false);
                bleManager.disconnect(true);
                MobclickAgent.onEvent(this, "tap_disconnect");
            } else {
                // connectStartTime, set just below, opens the 5-second window that the error-133
                // retry checks.
                isManualDisconnect = false;
                bleManager.setAutoReconnect(false);
                bleManager.disconnect(true);
                bleManager.connect(bluetoothDevice);
                deviceListView.setEnabled(false);
                connectStartTime = System.currentTimeMillis();
                MobclickAgent.onEvent(this, "tap_peripheral_connect");
            }
        }
    }

    /**
     * Clears the retry state and shows the complete label. Both branches open the gallery with
     * needScan true, which also finishes this screen. Nothing opens when the device list is empty.
     */
    private void onConnectSuccess() {
        connectRetryCount = 0;
        connectStartTime = 0;
        connectButton.stopLoading();
        connectButton.setText(R.string.common_complete);

        if (!ListUtils.isListEmpty(devices)) {
            if (getIntent().getIntExtra("from_ac", -1) == 100) {
                openGallery(this, false, true);
            } else {
                openGallery(this, false, true);
            }
        }
    }

    /**
     * Rebuilds the list from scratch. When Bluetooth is off it asks to enable it and returns, and
     * the STATE_ON event rescans after the adapter comes up.
     */
    private void startScan() {
        if (drawingManager != null) {
            devices.clear();
            if(!drawingManager.isBluetoothEnable()) {
                BleManager.enableBluetooth();
                return;
            }

            // A connected board stays listed as the only row, at index 0, while new results
            // arrive. The buttons are relabelled for it only if the adapter's selection is also 0.
            BleDevice connectedDevice = bleManager.getCurrentDevice();
            if (bleManager.isConnected() && connectedDevice != null) {
                devices.add(connectedDevice);
                deviceAdapter.notifyDataSetChanged();
                updateListBackground();
                int lastIndex = devices.size() - 1;
                if (deviceAdapter.getSelectedPosition() == lastIndex) {
                    updateButtonState(connectedDevice);
                }
            } else {
                // Not connected: the button shows the scanning title and spinner, and the unbind
                // button is hidden.
                connectButton.setText(R.string.board_settings_scan_device_title);
                unbindButton.setVisibility(View.INVISIBLE);
                connectButton.startLoading();
                connectButton.setSelected(true);
            }

            try {
                // Stops any running scan before starting a new one. Integer.MAX_VALUE is passed as
                // the scan argument, and results arrive as type 3 BleStateEvents.
                bleManager.stopScan();
                boolean result = drawingManager.startScanRyDrawingDevice(Integer.MAX_VALUE);
                Logger.logInfo("startScanRyDrawingDevice", "result = " + result);
                if (!result) {
                    // Retry the scan once before giving up
                    if (scanRetryCount != 0) {
                        // A second failed start gives up and stops the spinner. scanRetryCount
                        // stays at 1, so the next connect tap tries a fresh scan.
                        connectButton.stopLoading();
                    } else {
                        // The first failed start marks one retry and tries again 500 ms later.
                        ++scanRetryCount;
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startScan();
                            }
                        }, 500);
                    }
                } else {
                    // A successful start clears the counter so a later failure gets its retry
                    // again.
                    scanRetryCount = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used by checkPermissionAndScan's grant handler. It acts only when enableBluetooth returns
     * true, stops any running scan and retries through tryStartScan after 1000 ms.
     */
    private void onPermissionGranted() {
        if (BleManager.enableBluetooth()) {
            if (bleManager.isScanning()) {
                bleManager.stopScan();
            }

            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryStartScan();
                }
            }, 1000);
        }
    }

    /**
     * Returns the button and list to idle after permission is refused.
     */
    private void onPermissionDenied() {
        connectButton.stopLoading();
        connectButton.setText(R.string.board_settings_scan_device_title);
        deviceListView.setEnabled(true);
    }

    /**
     * Does nothing without permission. With permission, it scans if GPS is on and otherwise shows
     * the GPS prompt.
     */
    private void tryStartScan() {
        if (AndPermission.hasPermissions(this, requiredPermissions)) {
            if (isGpsEnabled()) {
                startScan();
            } else {
                showGpsDialog();
            }
        }
    }

    /**
     * The popup and its dismiss listener are created once and reused, and the listener reads the
     * popup's state at dismiss time.
     */
    private void showNicknamePopup() {
        if (nicknamePopup == null) {
            nicknamePopup = new DevNamePopup(this);
            nicknamePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // When isConfirmed returns true, the typed nickname goes to the
                    // mode chooser. Otherwise the device's own name is sent as the nickname.
                    if (nicknamePopup.isConfirmed()) {
                        String nickname = nicknamePopup.getNickname();
                        ChooseDeviceModeActivity.start(ConnectionActivity.this, ChooseDeviceModeActivity.MODE_PUBLIC,
                                nickname);
                    } else {
                        // The fallback nickname is sent only while a board is connected and
                        // current; otherwise dismissing sends nothing.
                        BleDevice bleDevice = bleManager.getCurrentDevice();
                        if (bleManager.isConnected() && bleDevice != null) {
                            pendingNickname = bleDevice.getName();
                            // For example, a 25-character board name is sent as its first 18
                            // characters. The board's type 7 reply stores this value on the
                            // device.
                            if (pendingNickname.length() > MAX_NICKNAME_LENGTH) {
                                pendingNickname = pendingNickname.substring(0, MAX_NICKNAME_LENGTH);
                            }
                            drawingManager.requestSetNickName(pendingNickname);
                        }
                    }
                }
            });
        }

        // Anchored to the top of the window's decor view and pushed down by the x290 dimension.
        nicknamePopup.showAtLocation(this.getWindow().getDecorView(), Gravity.TOP, 0,
                (int) getResources().getDimension(R.dimen.x290));
    }

    /**
     * Shown only while a board is connected. Confirming drops the link with auto-reconnect off,
     * enables Bluetooth and opens the scan screen; cancelling leaves everything as it is.
     */
    private void showDisconnectDialog() {
        if (!bleManager.isConnected()) {
            return;
        }

        CustomDialog dialog = new CustomDialog.NormalDialogBuilder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.board_settings_device_list_alert_disconnect_tip)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The connection is checked again here because it may have dropped while
                        // the dialog was open.
                        if (bleManager.isConnected()) {
                            bleManager.setAutoReconnect(false);
                            bleManager.disconnect(true);
                        }
                        BleManager.enableBluetooth();
                        startScanActivity();
                        MobclickAgent.onEvent(ConnectionActivity.this, "tap_disconnect_immediately");
                    }
                }).create();
        dialog.show();
    }

    private void showOptionsPopup() {
        // Built once and reused. resetAlerts runs on both dismiss outcomes so the board's alerts
        // start over.
        if (optionsPopup == null) {
            // Created once, so the dismiss listener below serves every later showing.
            optionsPopup = new PasswordPopupWindow(this);
            optionsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // If the popup reports verification, the connection is completed. Otherwise
                    // the board is disconnected with disconnect(false) and the connect button is
                    // restored.
                    if (optionsPopup.isVerified()) {
                        bleManager.resetAlerts();
                        BleManager.showConnectedToast(ConnectionActivity.this);
                        onConnectSuccess();
                    } else {
                        if (bleManager.isConnected()) {
                            bleManager.disconnect(false);
                        }
                        connectButton.stopLoading();
                        connectButton.setText(R.string.board_settings_device_list_connect);
                        deviceListView.setEnabled(true);
                        unbindButton.setVisibility(View.INVISIBLE);
                        bleManager.resetAlerts();
                    }
                }
            });
        }

        optionsPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.TOP, 0,
                (int) getResources().getDimension(R.dimen.x290));
    }

    /**
     * Relabels the buttons for one row. The current board gets the disconnect label, and the
     * unbind button is shown only in master mode. Any other row gets the connect label with unbind
     * hidden.
     */
    private void updateButtonState(BleDevice device) {
        BleDevice connectedBleDevice = bleManager.getCurrentDevice();
        if (connectedBleDevice != null && connectedBleDevice.equals(device)) {
            if (connectedBleDevice.isMasterMode()) {
                connectButton.stopLoading();
                connectButton.setText(R.string.board_settings_device_list_alert_disconnect);
                connectButton.setSelected(true);
                unbindButton.setText(R.string.board_settings_device_list_disconnect_tip);
                unbindButton.setVisibility(View.VISIBLE);
            } else {
                connectButton.stopLoading();
                connectButton.setText(R.string.board_settings_device_list_alert_disconnect);
                unbindButton.setVisibility(View.INVISIBLE);
            }
        } else {
            connectButton.setText(R.string.board_settings_device_list_connect);
            unbindButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Opens ScanActivity for a result so its outcome reaches onActivityResult under
     * REQUEST_SCAN_CODE.
     */
    private void startScanActivity() {
        Intent intent = new Intent(this, ScanActivity.class);
        startActivityForResult(intent, REQUEST_SCAN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an OK scan, the list is rebuilt first and the flow then branches on the device
        // type the scan screen returned.
        if (requestCode == REQUEST_SCAN_CODE && resultCode == Activity.RESULT_OK) {
            startScan();
            int devType = data.getIntExtra(EXTRA_DEV_TYPE, -1);
            if (devType == DEV_TYPE_BIND) {
                startDeviceBind();
            } else if (devType == DEV_TYPE_CONNECT) {
                showOptionsPopup();
            }

        } else if (requestCode == REQUEST_LOCATION_SETTINGS && isGpsEnabled()) {
            // The result code from location settings is ignored. Only whether GPS is on now
            // decides whether to scan.
            startScan();
        }
    }

    @Override
    public void onBackPressed() {
        bleManager.stopScan();
        // The default back behaviour is replaced. When from_ac is 100, the gallery opens without a
        // scan request and this screen finishes; otherwise it simply finishes.
        if (getIntent().getIntExtra("from_ac", -1) == 100) {
            openGallery(this, false, false);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Unbind stops scanning and opens the password-check screen in unbind mode.
        if (v.getId() == R.id.unbind_btn) {
            bleManager.stopScan();
            MobclickAgent.onEvent(this, "tap_unlink_device_button");
            VerifyDevPwdActivity.start(this, VerifyDevPwdActivity.MODE_UNBIND);
        } else if (v.getId() == R.id.connect_btn) {
            // Records the first tap so checkPermissionAndScan may prompt from then on. With
            // permission held, the tap goes to onConnectClicked.
            hasRequestedPermission = true;
            if (AndPermission.hasPermissions(this, requiredPermissions)) {
                onConnectClicked();
            } else {
                // Without permission, the system prompt is shown. Both outcomes are tracked, and
                // granting starts a scan rather than a connection.
                AndPermission.with(this)
                        .runtime()
                        .permission(requiredPermissions)
                        .onGranted(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                AnalyticsTracker.requireInstance().trackAllowLocation();
                                // Acts only when enableBluetooth returns true. Any running scan is
                                // stopped and tryStartScan runs after 1000 ms.
                                if (BleManager.enableBluetooth()) {
                                    if (bleManager.isScanning()) {
                                        bleManager.stopScan();
                                    }

                                    delayHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            tryStartScan();
                                        }
                                    }, 1000);
                                }
                            }
                        })
                        .onDenied(new Action<List<String>>() {
                            @Override
                            public void onAction(List<String> data) {
                                // A refusal restores the scan title and unlocks the list.
                                AnalyticsTracker.requireInstance().trackRefuseLocation();
                                connectButton.stopLoading();
                                connectButton.setText(R.string.board_settings_scan_device_title);
                                deviceListView.setEnabled(true);
                            }
                        })
                        .start();
            }
        } else if (v.getId() == R.id.back_btn) {
            bleManager.stopScan();
            finish();
        } else if (v.getId() == R.id.scan_btn) {
            // The scan-code button asks for confirmation before dropping a live connection.
            // Otherwise it enables Bluetooth and opens the scan screen directly.
            if (bleManager.isConnected()) {
                showDisconnectDialog();
            } else {
                BleManager.enableBluetooth();
                startScanActivity();
            }

            MobclickAgent.onEvent(this, "tap_scan_code_bind");
        }
    }

    /**
     * Passes configuration changes to the nickname popup only after it has been created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (nicknamePopup != null) {
            nicknamePopup.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_activity_connection);

        // Read from the launching intent before the views and streams are set up.
        isRebind = getIntent().getBooleanExtra("is_rebind", false);
        // initViews must run before bindEvents, because bindEvents may start a scan that updates
        // the adapter and buttons.
        initViews();
        bindEvents();
        // Registered after setup so the close broadcast can end the screen. closeReceiver
        // unregisters itself when it fires.
        registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_CONNECTION_PAGE));

        // 检查升级
        UpdateManager.getInstance().checkUpdate();
    }

    @Override
    protected void onDestroy() {
        // 修复输入法内存泄漏问题
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);

        // This unregister throws when closeReceiver has already unregistered itself. The exception
        // is caught and logged so onDestroy still reaches super.
        try {
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            Logger.error("closeReceiver", e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent can request a rescan through is_need_scan. setIntent is not called, so
        // getIntent elsewhere keeps returning the intent that started the screen.
        boolean isNeedScan = intent.getBooleanExtra("is_need_scan", false);
        if (isNeedScan) {
            tryStartScan();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter != null) {
            deviceAdapter.notifyDataSetChanged();
            // Re-syncs the button labels with the selected row when the screen comes back, for
            // example after the bind or password screens. An out-of-range selection is skipped.
            int selectedIndex = deviceAdapter.getSelectedPosition();
            if (selectedIndex < ListUtils.sizeOf(devices)) {
                updateButtonState(devices.get(selectedIndex));
            }
        }

    }

    /**
     * Starts the gallery with the n_s and n_s_d flags, then finishes the caller, so the calling
     * screen does not remain behind it.
     */
    public static void openGallery(Activity from, boolean needSelect, boolean needScan) {
        Intent intent = new Intent();
        intent.setClass(from, GalleryActivity.class);
        intent.putExtra("n_s", needSelect);
        intent.putExtra("n_s_d", needScan);
        from.startActivity(intent);
        from.finish();
    }

    private void reportDeviceInfo(BleDevice bleDevice) {
        // Takes the firmware version from the shared drawing manager. The report result is only
        // logged, and the subscription ends at DESTROY.
        String firmwareVersion = BleManager.requireInstance().getDrawingManager().getFirmwareVersion();
        DeviceActivationReporter.getInstance().reportDeviceInfo(bleDevice.getName(), firmwareVersion)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultData<String>>() {
                    @Override
                    public void accept(ResultData<String> data) throws Exception {
                        Logger.logInfo(TAG, "reportDeviceInfo: errorCode = " + data.getErrorCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error(TAG, "reportDeviceInfo: error = " + throwable.getMessage());
                    }
                });
    }

    /**
     * Renders the devices field directly, with one row per board. The highlight and the connected
     * flag depend on selectedPosition and on the link state at draw time.
     */
    class DeviceAdapter extends BaseAdapter {
        /**
         * Starts at 0 and is not bounds-checked. Callers compare it with devices.size() before
         * indexing.
         */
        private int selectedPosition;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder;
            // Inflates a row only when there is no view to reuse, and keeps its child views in a
            // holder stored as the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.note_list_item_layout, parent, false);
                viewHolder = new DeviceViewHolder();
                viewHolder.nameView = convertView.findViewById(R.id.dev_name);
                viewHolder.flagView = convertView.findViewById(R.id.iv_bounded_flag);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            BleDevice device = devices.get(position);
            viewHolder.nameView.setText(device.getDisplayName());
            // The selected row gets white text, a white flag and the theme background. The other
            // rows are black on a transparent background.
            if (position == selectedPosition) {
                viewHolder.nameView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.flagView.setBackgroundResource(R.drawable.dev_bound_white);
                convertView.setBackgroundColor(getResources().getColor(R.color.color_theme));
            } else {
                viewHolder.nameView.setTextColor(getResources().getColor(R.color.black));
                viewHolder.flagView.setBackgroundResource(R.drawable.dev_bound_black);
                convertView.setBackgroundColor(getResources().getColor(R.color.transparent));
            }

            // The bound flag shows only on the row whose Bluetooth device is the one the drawing
            // manager reports as connected.
            if (!ListUtils.isListEmpty(devices) && bleManager.isConnected() && drawingManager.getConnectedDevice().equals(device.getDevice())) {
                viewHolder.flagView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.flagView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Changing this only takes effect on screen after notifyDataSetChanged.
         */
        public void setSelectedPosition(int index) {
            selectedPosition = index;
        }

        /**
         * Caches a row's name and flag views so getView avoids repeated lookups on reused rows.
         */
        class DeviceViewHolder {
            public TextView nameView;
            public ImageView flagView;
        }
    }

}
