/*
 * Collects the current board password on the screen supplied by BasePwdActivity and sends it to
 * the drawing manager, as a modify-password request in mode 0 or as an unbind request in modes 1
 * and 2. The board's reply arrives later as a DeviceEvent on the RxManager bus. The subscription
 * made during setup keeps only the event type that matches the mode. It then either moves on and
 * finishes, or clears the loading state and asks for a retry.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

/**
 * Asks for the current board password. Mode 0 checks it before the password is changed (then
 * DevPwdActivity takes the new one); modes 1 and 2 unbind the board with it, which returns the
 * board to public mode. RESULT_OK is set when the board accepts the password.
 */
public class VerifyDevPwdActivity extends BasePwdActivity {
    public static final int MODE_MODIFY_PASSWORD = 0;
    public static final int MODE_UNBIND = 1;
    public static final int MODE_PUBLIC = 2;

    private RyDrawingManager drawingManager;
    private Observable<DeviceEvent> pwdSubscription;
    /**
     * Overwritten in setupViews from the "launch_mode" extra, which falls back to this same
     * default when the extra is absent.
     */
    private int launchMode = MODE_MODIFY_PASSWORD;

    public static void start(Activity activity, int mode) {
        // Request code 0 still delivers a result, so the caller's onActivityResult sees RESULT_OK
        // once the board accepts.
        startWithRequestCode(activity, mode, 0);
    }

    public static void startWithRequestCode(Activity activity, int mode, int requestCode) {
        Intent intent = new Intent(activity, VerifyDevPwdActivity.class);
        // The key must match the one read in setupViews.
        intent.putExtra("launch_mode", mode);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected String getPromptText() {
        return getString(R.string.app_settings_private_mode_start_title3);
    }

    @Override
    protected String getTipText() {
        return "";
    }

    @Override
    protected String getTitleText() {
        if (launchMode == MODE_MODIFY_PASSWORD) {
            return getString(R.string.app_settings_private_mode_title2);
        }
        return getString(R.string.app_settings_public_mode_title);
    }

    @Override
    protected void setupViews() {
        // Read before super.setupViews() so that any title or prompt the base screen builds during
        // setup already sees the right mode.
        launchMode = getIntent().getIntExtra("launch_mode", MODE_MODIFY_PASSWORD);
        super.setupViews();
        drawingManager = BleManager.requireInstance().getDrawingManager();
        findViewById(R.id.back_btn).setOnClickListener(this);
        nextButton.setContentText(R.string.login_view_next);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);
        // The listener is in place before the next button can send a request, so no reply is
        // missed.
        subscribePwdResult();
    }

    private void subscribePwdResult() {
        // Kept in a field so onPaused and onResumed can hand this same observable back to
        // RxManager.
        pwdSubscription = RxManager.getInstance().observeTag(DeviceEvent.class);
        addDisposable(pwdSubscription
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent event) throws Exception {
                        // 9 answers requestModifyPwd, 6 answers requestUnbindDevice.
                        int expected = launchMode == MODE_MODIFY_PASSWORD ? 9 : 6;
                        if (event.getEventType() != expected) {
                            return;
                        }
                        // Only resultCode 10000 together with data 0 counts as acceptance. Any
                        // other reply of the expected type, e.g. resultCode 10000 with data 1,
                        // goes to the retry branch.
                        if (event.resultCode == 10000 && (int) event.data == 0) {
                            // Set before finish() so the result reaches the activity that started
                            // this screen.
                            setResult(RESULT_OK);
                            if (launchMode == MODE_MODIFY_PASSWORD) {
                                // The new password is entered on DevPwdActivity, and this screen
                                // finishes behind it. The caller therefore gets RESULT_OK as soon
                                // as the old password is verified, not when the new one is saved.
                                DevPwdActivity.start(VerifyDevPwdActivity.this,
                                        DevPwdActivity.MODE_MODIFY_PASSWORD);
                            } else {
                                ToastUtils.makeToast(VerifyDevPwdActivity.this,
                                        R.string.app_settings_public_mode_start, Toast.LENGTH_SHORT).show();
                            }
                            finish();
                        } else {
                            // Removes the loading shown in onClick; the screen stays open for
                            // another try.
                            hideLoading();
                            ToastUtils.makeToast(VerifyDevPwdActivity.this,
                                    R.string.server_user_info_invalid_pwd_retry, Toast.LENGTH_SHORT).show();
                        }
                    }
                }));
    }

    @Override
    protected void onPaused() {
        // Paired with onResumed: the observable is removed from RxManager while the screen is
        // paused and added back when it resumes.
        RxManager.getInstance().removeSubject(DeviceEvent.class, pwdSubscription);
    }

    @Override
    protected void onResumed() {
        RxManager.getInstance().addSubject(DeviceEvent.class, pwdSubscription);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_next) {
            // When disconnected, nothing is sent and no loading is shown.
            if (!BleManager.requireInstance().isConnected()) {
                ToastUtils.makeToast(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
                return;
            }
            String pwd = passwordInput.getOriginText();
            if (launchMode == MODE_MODIFY_PASSWORD) {
                drawingManager.requestModifyPwd(pwd);
            } else {
                drawingManager.requestUnbindDevice(pwd);
            }
            // Loading stays until the matching DeviceEvent arrives: success finishes the screen,
            // rejection hides it again.
            showLoading();
        }
    }
}
