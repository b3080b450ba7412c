/*
 * Password screen that sets or changes a device password through the BLE drawing manager; the
 * launch_mode extra chooses the mode and defaults to setting. Tapping next sends the request only
 * while connected and then shows loading. The reply arrives as a DeviceEvent on the RxManager bus:
 * event type 1 answers a set and type 10 answers a change. A code of 10000 with data 0 ends the
 * screen with RESULT_OK. The subject is detached from RxManager in onPaused and attached again in
 * onResumed.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;

public class DevPwdActivity extends BasePwdActivity {
    public static final int MODE_SET_PASSWORD = 0;
    public static final int MODE_MODIFY_PASSWORD = 1;

    private RyDrawingManager drawingManager;
    private Observable<DeviceEvent> pwdSubscription;

    private int launchMode = MODE_SET_PASSWORD; // 启动模式

    /**
     * Starts the screen with request code 0.
     */
    public static void start(Activity activity, int mode) {
        startForResult(activity, mode, 0);
    }

    private void showDisconnectedTip() {
        showDisconnectedToast();
    }

    private void subscribePwdResult() {
        // The observable is kept so that onPaused() and onResumed() can remove its
        // subject and add it again.
        pwdSubscription = com.calnefen.rydrawing.event.RxManager.getInstance().observeTag(DeviceEvent.class);
        addDisposable(pwdSubscription
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent deviceEvent) throws Exception {
                        switch (deviceEvent.getEventType()) {
                            case 1:
                                // Success needs both the code 10000 and a payload equal to 0;
                                // anything else is treated as failure.
                                if (deviceEvent.getCode() == 10000 && (int) deviceEvent.data == 0) {
                                    setResult(RESULT_OK);
                                    nextButton.finishLoading();
                                    // Disabling the button before finish stops the request from
                                    // being sent a second time.
                                    nextButton.setEnabled(false);
                                    ToastUtils.makeToast(DevPwdActivity.this, R.string.app_settings_private_mode_start, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    // On failure the screen stays open with loading hidden, so the
                                    // user can try again.
                                    setResult(RESULT_CANCELED);
                                    hideLoading();
                                }
                                break;
                            // Reply to a password change; it uses the same success test as a set
                            // but shows a different toast.
                            case 10:
                                if (deviceEvent.getCode() == 10000 && (int) deviceEvent.data == 0) {
                                    setResult(RESULT_OK);
                                    nextButton.finishLoading();
                                    nextButton.setEnabled(false);
                                    ToastUtils.makeToast(DevPwdActivity.this, R.string.server_user_info_invalid_pwd_reset, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    setResult(RESULT_CANCELED);
                                    hideLoading();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }));
    }

    private boolean isDeviceConnected() {
        return BleManager.requireInstance().isConnected();
    }

    private void showDisconnectedToast() {
        ToastUtils.makeToast(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPaused() {
        com.calnefen.rydrawing.event.RxManager.getInstance().removeSubject(DeviceEvent.class, pwdSubscription);
    }

    @Override
    protected void onResumed() {
        com.calnefen.rydrawing.event.RxManager.getInstance().addSubject(DeviceEvent.class, pwdSubscription);
    }

    @Override
    protected String getPromptText() {
        if (launchMode == MODE_SET_PASSWORD) {
            return getString(R.string.login_view_pls_set_pwd);
        } else {
            return getString(R.string.app_settings_private_mode_enter_new_password);
        }
    }

    @Override
    protected String getTipText() {
        if (launchMode == MODE_SET_PASSWORD) {
            return getString(R.string.app_settings_private_mode_set_psd_tip);
        } else {
            // Modify mode shows no tip text.
            return "";
        }
    }

    @Override
    protected String getTitleText() {
        if (launchMode == MODE_SET_PASSWORD) {
            return getString(R.string.app_settings_private_mode_title2);
        } else {
            return getString(R.string.app_settings_private_mode_start_title3);
        }
    }

    @Override
    protected void setupViews() {
        // 获取打开 Activity 的模式
        launchMode = getIntent().getIntExtra("launch_mode", MODE_SET_PASSWORD);
        super.setupViews();

        drawingManager = BleManager.requireInstance().getDrawingManager();
        findViewById(R.id.back_btn).setOnClickListener(this);
        nextButton.setContentText(R.string.common_complete);
        nextButton.setOnClickListener(this);
        // The next button starts disabled.
        nextButton.setEnabled(false);

        subscribePwdResult();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first.
        super.onClick(v);

        if (v.getId() == R.id.btn_next) {
            String pwd = passwordInput.getOriginText();
            if (launchMode == MODE_SET_PASSWORD) {
                // When disconnected, no request is sent and only a toast is shown.
                if (isDeviceConnected()) {
                    drawingManager.requestBindDevice(LoginHelper.getUid(), pwd);
                    showLoading();
                } else {
                    showDisconnectedTip();
                }
            } else if (launchMode == MODE_MODIFY_PASSWORD) {
                if (isDeviceConnected()) {
                    drawingManager.acknowledgeModifyPwd(pwd);
                    showLoading();
                } else {
                    showDisconnectedTip();
                }
            }
        }
    }


    /**
     * 启动 DevPwdActivity
     */
    public static void startForResult(Activity callActivity, int mode, int requestCode) {
        // The mode is passed under the key launch_mode, which setupViews reads back.
        Intent intent = new Intent(callActivity, DevPwdActivity.class);
        intent.putExtra("launch_mode", mode);
        callActivity.startActivityForResult(intent, requestCode);
    }
}
