/*
 * Scans a QR code with the camera, treats the decoded text as a device name and connects to it
 * over Bluetooth, then follows connection and security events to choose where to go next. onCreate
 * subscribes to two event streams, enables Bluetooth and starts the camera once permission is
 * held. onScanResult drops the current device, starts a new connection and blocks repeat scans for
 * four seconds with a delayed handler message. Connection events either request the security state
 * or open the gallery; security events lead to UID verification, the gallery, or finishing with a
 * device-type result for the caller.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.helper.camera.ScanCameraHelper;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import com.calnefen.rydrawing.scan.zxing.ZXingView;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.PermissionUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public class ScanActivity extends BleBaseActivity implements View.OnClickListener, AbstractQRCodeView.QRCodeDelegate {

    private static final String TAG = "ScanActivity";
    /**
     * What code of the delayed handler message that marks the lockout after a scan; while one is
     * pending, further scan results start no new connection.
     */
    private static final int MSG_RESET = 200;
    private static final long VIBRATE_DURATION_MS = 200;
    /**
     * Length of that lockout, counted from the moment a connection attempt starts.
     */
    private static final int RESET_DELAY_MS = 4000;
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request made in
     * requestCameraPermission.
     */
    private static final int REQUEST_CODE_CAMERA = 100;

    private ZXingView zxingView;
    private ImageView backButton;

    private ScanCameraHelper scanHelper;

    // State of device connection
    private Observable<ResultRecord> deviceStateSource;
    // State of phone and device security binding
    private Observable<DeviceEvent> securityStateSource;
    /**
     * Set only by startScanning; vibrateOnScan does nothing until it is true.
     */
    private boolean cameraStarted;

    /**
     * Fetched once in subscribeDeviceEvents and used by both event handlers there.
     */
    private RyDrawingManager drawingManager;

    /**
     * Both subscriptions are bound to the DESTROY event, so they end with the activity, and both
     * observe on the main thread, so toasts, finish and startActivity are called from it.
     */
    private void  subscribeDeviceEvents() {
        drawingManager = BleManager.requireInstance().getDrawingManager();

        deviceStateSource = RxBus.getInstance().observe(ResultRecord.class);
        deviceStateSource.compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ResultRecord>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull ResultRecord resultRecord) throws Exception {
                // Connection events that arrive while the activity is not resumed are dropped, not
                // queued.
                if (!isResumed()) {
                    return;
                }
                // Status 0 is decided by newState; status 1 shows an error and resumes scanning so
                // another code can be tried; any other status is ignored.
                switch (resultRecord.status) {
                    case 0:
                        int newState = resultRecord.newState;
                        // newState 0 means disconnected and 2 means connected; other values do
                        // nothing.
                        if (newState == 0) {
                            if (AppConfig.isDebugMode()) {
                                Toast.makeText(ScanActivity.this, "Drawing service disconnected!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (newState == 2) {
                            // Devices that support a security connection are not opened yet: after
                            // a 500 ms delay the security state is requested, and the answer
                            // returns as a DeviceEvent of type 0 handled below.
                            if (drawingManager.doesSupportSecurityConnection()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawingManager.requestSecurityState();
                                    }
                                }, 500);
                            } else {
                                if (AppConfig.isDebugMode()) {
                                    Toast.makeText(ScanActivity.this, "Drawing service connected!", Toast.LENGTH_SHORT).show();
                                }
                                // Without a security check, the device is remembered and the
                                // gallery opens straight away.
                                BleManager.requireInstance().rememberConnectedDevice();
                                openGalleryAndFinish();
                            }
                        }
                        break;
                    case 1:
                        if (AppConfig.isDebugMode()) {
                            Toast.makeText(ScanActivity.this, "Drawing service error!", Toast.LENGTH_SHORT).show();
                        }
                        zxingView.resumeScan();
                        ToastUtils.makeToast(ScanActivity.this, R.string.board_settings_scan_device_scan_error, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        // This observable is registered with RxManager in onResumed and removed in onPaused, so
        // security events are delivered only while the activity is resumed.
        securityStateSource = RxManager.getInstance().observeTag(DeviceEvent.class);
        securityStateSource.compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<DeviceEvent>() {
            @Override
            public void accept(DeviceEvent deviceEvent) throws Exception {
                switch (deviceEvent.getType()) {
                    // Security state callback
                    case 0:
                        // Any result code other than 10000 is only logged and changes nothing.
                        if (deviceEvent.getCode() == 10000) {
                            // Data 0 leads to UID verification with the logged-in uid, whose
                            // answer arrives as a type 4 event; data 0xff leads to a check of the
                            // connected device; other values are ignored.
                            if (((int) deviceEvent.data) == 0) {
                                drawingManager.requestVerifyUid(LoginHelper.getUid());
                            } else if (((int) deviceEvent.data) == 0xff) {
                                BleDevice bleDevice = BleManager.requireInstance().getConnectedDevice();
                                if (bleDevice != null) {
                                    // A new device returns DEV_TYPE_BIND to the caller instead of
                                    // opening the gallery.
                                    if (bleDevice.isNewDevice()) {
                                        // New board
                                        finishWithDeviceType(ConnectionActivity.DEV_TYPE_BIND);
                                    } else {
                                        BleManager.onDeviceVerified(ScanActivity.this);
                                        BleManager.requireInstance().rememberConnectedDevice();
                                        openGalleryAndFinish();
                                    }
                                } else {
                                    // A missing device is logged and then handled like a known
                                    // device that has been verified.
                                    Logger.error(TAG, "EVENT_CALLBACK_SECURITY_STATE bleDevice is null!");
                                    BleManager.onDeviceVerified(ScanActivity.this);
                                    BleManager.requireInstance().rememberConnectedDevice();
                                    openGalleryAndFinish();
                                }
                            }
                        } else {
                            Logger.error(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + deviceEvent.getCode());
                        }
                        break;
                    // Verify uid callback
                    case 4:
                        if (deviceEvent.getCode() == 10000) {
                            // Data 0 opens the gallery as verified and data 1 returns
                            // DEV_TYPE_CONNECT to the caller; 0xff and any other value do nothing.
                            if (((int) deviceEvent.data) == 0) {
                                BleManager.onDeviceVerified(ScanActivity.this);
                                BleManager.requireInstance().rememberConnectedDevice();
                                openGalleryAndFinish();
                            } else if (((int) deviceEvent.data) == 1) {
                                finishWithDeviceType(ConnectionActivity.DEV_TYPE_CONNECT);
                            } else if (((int) deviceEvent.data) == 0xff) {
                                // nothing to do
                            }
                        } else {
                            Logger.error(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + deviceEvent.getCode());
                        }
                        break;
                }

            }
        });
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing GalleryActivity in the task to the
     * front and removes the activities above it, rather than stacking a new one; the scan screen
     * then finishes itself.
     */
    private void openGalleryAndFinish() {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("n_s", false);
        intent.putExtra("n_s_d", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        sendBroadcast(new Intent("com.calnefen.close.connectionpage"));
        finish();
    }

    private void startScanning() {
        zxingView.startCamera();
        cameraStarted = true;
    }

    /**
     * Vibrates only after the camera has been started, so a scan result before that point is
     * silent.
     */
    private void vibrateOnScan() {
        if (cameraStarted) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION_MS);
        }
    }

    /**
     * If permission is already held the camera starts at once; otherwise, on API 23 and above, a
     * runtime request is made and its answer comes to onRequestPermissionsResult. Below API 23 no
     * request is made.
     */
    private void requestCameraPermission() {
        if (checkPermissions(ScanActivity.this, PermissionUtils.CAMERA_PERMISSIONS)) {
            startScanning();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(PermissionUtils.CAMERA_PERMISSIONS, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Returns RESULT_OK with the device type under the "dev_type" extra to the activity that
     * started this one for a result, then closes the scan screen.
     */
    private void finishWithDeviceType(int deviceType) {
        Intent intent = new Intent();
        intent.putExtra("dev_type", deviceType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onPaused() {
        RxManager.getInstance().removeSubject(DeviceEvent.class, securityStateSource);
    }

    @Override
    protected void onResumed() {
        RxManager.getInstance().addSubject(DeviceEvent.class, securityStateSource);
    }

    /**
     * Only the back button is handled; it closes the screen without returning a result.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * The views and the scan delegate are set, and the events subscribed, before the camera can
     * start, so the handlers exist before any scan can trigger a connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_camera);
        zxingView = findViewById(R.id.zxing_view);
        zxingView.setDelegate(this);
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        scanHelper = new ScanCameraHelper(this);
        subscribeDeviceEvents();

        BleManager.enableBluetooth();
        requestCameraPermission();
    }

    /**
     * When granted, the grant is tracked and scanning starts; when denied, the denial is tracked
     * and a tip is shown, and the camera stays off until the activity is created again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (PermissionUtils.checkPermissions(this, PermissionUtils.CAMERA_PERMISSIONS)) {
                AnalyticsTracker.requireInstance().trackCameraPermissionGranted();
                startScanning();
            } else {
                AnalyticsTracker.requireInstance().trackCameraPermissionDenied();
                ToastUtils.makeToast(this, R.string.board_settings_scan_device_camera_permission_tips, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Pending lockout messages are removed so none fires after the activity is gone; the scan
     * helper and camera view are released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        scanHelper.release();
        zxingView.destroy();
        handler.removeMessages(MSG_RESET);
        super.onDestroy();
    }

    /**
     * scanHelper.onScanned runs for every result, even an empty one. Example: the same code
     * decoded at 0 s and at 1 s connects once, because the second result finds MSG_RESET still
     * pending; a result at 4.5 s starts a new attempt.
     */
    @Override
    public void onScanResult(String result) {
        scanHelper.onScanned();
        if (TextUtils.isEmpty(result)) {
            ToastUtils.makeToast(this, R.string.board_settings_scan_device_scan_error, Toast.LENGTH_SHORT).show();
        } else {
            if (!handler.hasMessages(MSG_RESET)) {
                vibrateOnScan();
                // The current connection is dropped before the decoded name is used to connect, so
                // a new scan replaces any earlier device.
                BleManager.requireInstance().disconnect(true);
                BleManager.requireInstance().connectDeviceByName2(result, 1000);
                Logger.logInfo(TAG, "scan and success on zxing code:  " + result);
                handler.sendEmptyMessageDelayed(MSG_RESET, RESET_DELAY_MS);
            }
        }
        // Scanning is resumed after every result, whether or not a connection was started.
        zxingView.resumeScan();
    }

    /**
     * Changes in ambient darkness are ignored.
     */
    @Override
    public void onAmbientDarkChanged(boolean isDark) {}

    /**
     * A camera open failure is only logged; the user gets no message.
     */
    @Override
    public void onCameraOpenError() {
        Logger.error(TAG, "error opening camera");
    }
}
