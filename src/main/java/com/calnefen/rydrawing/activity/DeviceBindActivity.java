/*
 * Runs the screen where the user confirms a connected drawing device's nickname and security code,
 * and drives a queue of device commands. Startup and the confirm button each fill pendingSteps,
 * then startSteps posts the first step to the handler. onHandleMessage sends the matching request
 * through the drawing manager, and each reply arriving as a DeviceEvent posts the next step, so
 * stepIndex and pendingSteps are the shared state of this loop. password and isBound change only
 * when the device reports success, and they survive recreation together with the name through the
 * saved instance state.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.auth.throttle.Utf8LengthFilter;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.activation.DeviceActivationReporter;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class DeviceBindActivity extends BleBaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceBindActivity";

    public static final String EXTRA_ORIGINAL_BLE_NAME = "original_ble_name";

    public static final String EXTRA_PREV_NAME = "prev_name";
    public static final String EXTRA_PREV_PWD = "prev_pwd";
    public static final String EXTRA_IS_BIND = "is_bind";

    /**
     * Limit in UTF-8 bytes, not characters: the name field's filter and cutUtf8 both count bytes
     * against it.
     */
    private static final int MAX_NAME_LENGTH = 18;

    /** 已完成所有步骤 */
    private static final int MSG_DONE = 1000;
    /** 设置机器昵称 */
    private static final int MSG_SET_NICKNAME = 1001;
    /** 绑定机器与账号 */
    private static final int MSG_BIND = 1002;
    /** 修改机器密码 */
    private static final int MSG_MODIFY_PWD = 1003;
    /** 确认修改密码 */
    private static final int MSG_ACK_MODIFY_PWD = 1004;
    /** 退出当前界面 */
    private static final int MSG_EXIT = 1005;

    /** 设备回调事件类型 */
    private static final int EVENT_CALLBACK_SECURITY_STATE = 0;
    /**
     * These values are compared with DeviceEvent.getType(); only the four callback types below,
     * plus the security state, move the step queue or the cached state.
     */
    private static final int EVENT_CALLBACK_BIND_DEVICE = 1;
    private static final int EVENT_CALLBACK_SET_NICKNAME = 7;
    private static final int EVENT_CALLBACK_MODIFY_PWD = 9;
    private static final int EVENT_CALLBACK_ACK_MODIFY_PWD = 10;

    private ScrollView scrollView;
    private TextView defaultPwdTips;
    private EditText nameInput;
    private PasswordInputView passwordInput;
    private LoadingButton2 confirmButton;

    /** 机器名 */
    private String deviceName;
    /** 安全码：机器名后 6 位或 123456 */
    private String password;
    /** 是否已绑定 */
    private boolean isBound;

    private RyDrawingManager drawingManager;
    private Observable<DeviceEvent> eventSource;

    /** 待执行的指令 */
    private List<PendingStep> pendingSteps = new ArrayList<>();
    /**
     * Index of the next step to dispatch; dispatchStep is always called with stepIndex++, so while
     * a reply is awaited the step being answered sits at stepIndex - 1.
     */
    private int stepIndex;
    private InputMethodManager inputMethodManager;

    /**
     * Binds with the current password, then writes the current name, and ends with MSG_DONE, which
     * resets the queue and requests the security state.
     */
    private void queueStartupSteps() {
        pendingSteps.clear();

        pendingSteps.add(new PendingStep(MSG_BIND, password));
        pendingSteps.add(new PendingStep(MSG_SET_NICKNAME, deviceName));
        pendingSteps.add(new PendingStep(MSG_DONE));
    }

    /**
     * The subscription is disposed on DESTROY and its callback runs on the main thread. Reports
     * are sent before the startup queue runs, and the queue starts only if a device is already
     * connected.
     */
    private void initSecurityEvents() {
        drawingManager = BleManager.requireInstance().getDrawingManager();

        Observable<DeviceEvent> observable =
                eventSource = RxManager.getInstance().observeTag(DeviceEvent.class);
        //noinspection ResultOfMethodCallIgnored
        observable.subscribeOn(AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent event) throws Exception {
                        final int what = event.getType();
                        final int code = event.getCode();
                        switch (what) {
                            case EVENT_CALLBACK_SECURITY_STATE:
                                // 10000 is the result code the callbacks treat as success; other
                                // codes are only logged here.
                                if (code == 10000) {
                                    int status = (int) event.data;
                                    if (status == 0) {
                                        // 已验证
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    }
                                } else {
                                    Logger.error(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + code);
                                }
                                break;
                            case EVENT_CALLBACK_BIND_DEVICE:
                                if (code == 10000) {
                                    int validCode = (int) event.data;
                                    if (validCode == 0) {
                                        isBound = true;
                                        // Takes the password from the bind step that was just
                                        // answered, so after a confirm-driven bind the new code
                                        // replaces the cached one.
                                        password = currentStepValue(password);

                                        Logger.logInfo(TAG, "SecurityConnEvent: EVENT_CALLBACK_BIND_DEVICE SUCCESS");
                                        BleManager.requireInstance().rememberConnectedDevice();
                                        BleDevice device = BleManager.requireInstance().getConnectedDevice();
                                        if (device != null) {
                                            device.setConnMode(BleDevice.CONN_MODE_MASTER);
                                        }
                                    }
                                }
                                // The next step is dispatched whether or not the bind succeeded,
                                // so a rejected command does not stall the queue.
                                dispatchStep(pendingSteps, stepIndex++);
                                break;
                            case EVENT_CALLBACK_SET_NICKNAME:
                                if (code == 10000) {
                                    BleDevice device = BleManager.requireInstance().getConnectedDevice();
                                    if (device != null) {
                                        device.setNickname(deviceName);
                                    }
                                }
                                dispatchStep(pendingSteps, stepIndex++);
                                break;
                            case EVENT_CALLBACK_MODIFY_PWD:
                                if (code == 10000) {
                                    Logger.logInfo(TAG, "SecurityConnEvent: EVENT_CALLBACK_MODIFY_PWD SUCCESS");
                                }
                                dispatchStep(pendingSteps, stepIndex++);
                                break;
                            case EVENT_CALLBACK_ACK_MODIFY_PWD:
                                if (code == 10000) {
                                    int validCode = (int) event.data;
                                    if (validCode == 0) {//有效
                                        // Index stepIndex - 1 is the acknowledge step carrying the
                                        // new code, so password changes only when the device marks
                                        // it valid.
                                        password = currentStepValue(password);
                                        Logger.logInfo(TAG, "SecurityConnEvent: EVENT_CALLBACK_ACK_MODIFY_PWD SUCCESS");
                                    }
                                }
                                dispatchStep(pendingSteps, stepIndex++);
                                break;
                            default:
                                break;
                        }
                    }
                });
        // 上传设备版本信息
        reportDeviceInfo();

        if (BleManager.requireInstance().isConnected()) {
            queueStartupSteps();
            startSteps(pendingSteps);
        }
    }

    private void initViews() {
        scrollView = findViewById(R.id.sv_wrapper);
        // A gap of more than 200 px between the root view height and the visible frame is taken as
        // the soft keyboard being up. The scroll to the bottom then keeps the password field
        // visible. inputMethodManager must already be set by checkProcessRestart.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                scrollView.getWindowVisibleDisplayFrame(visibleFrame);

                int screenHeight = scrollView.getRootView().getHeight();
                int heightDifference = screenHeight - visibleFrame.height();

                if (heightDifference > 200) {
                    if (inputMethodManager.isActive(passwordInput)) {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            }
        });

        findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
        defaultPwdTips = findViewById(R.id.default_pwd_tips);

        confirmButton = findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setContentText(R.string.common_ok);

        nameInput = findViewById(R.id.et_dev_name);
        // Caps the name at MAX_NAME_LENGTH UTF-8 bytes, the same rule cutUtf8 applies before the
        // name is sent.
        nameInput.setFilters(new InputFilter[]{new Utf8LengthFilter(MAX_NAME_LENGTH)});
        nameInput.setHint(R.string.app_settings_private_mode_set_new_psd);
        nameInput.setText(deviceName);
        nameInput.setSelection(nameInput.getText().length());

        passwordInput = findViewById(R.id.piv_password);
        passwordInput.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView passwordInputView) {
                // The confirm button is enabled only once the code field is full.
                confirmButton.setEnabled(passwordInputView.isFull());
            }
        });
        passwordInput.setShowPlainText(true);
        passwordInput.setOriginText(password);

        adjustTipsLayout();
    }

    private void openConnectionPage() {
        ConnectionActivity.openGallery(this, false, false);
    }

    /**
     * Sends the connected device's name and firmware version once per screen and only logs the
     * result. A missing device skips the report, and errors do not affect the step queue.
     */
    private void reportDeviceInfo() {
        BleDevice device = BleManager.requireInstance().getConnectedDevice();
        if (device == null) {
            return;
        }
        String firmwareVersion = BleManager.requireInstance().getDrawingManager().getFirmwareVersion();

        DeviceActivationReporter.getInstance()
                .reportDeviceInfo(device.getName(), firmwareVersion)
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultData<String>>() {
                    @Override
                    public void accept(ResultData<String> result) throws Exception {
                        Logger.logInfo(TAG, "reportDeviceInfo: errorCode = " + result.getErrorCode());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        Logger.error(TAG, "reportDeviceInfo: error = " + error.getMessage());
                    }
                });

    }

    /**
     * Width and right margin of the default-code tip come from dimension resources chosen by
     * whether the UI language is Chinese.
     */
    private void adjustTipsLayout() {
        int leftMargin;
        int tipsWidth;
        if (LanguageUtils.isChinese()) {
            leftMargin = getResources().getDimensionPixelOffset(R.dimen.x85);
            tipsWidth = getResources().getDimensionPixelOffset(R.dimen.x251);
        } else {
            leftMargin = getResources().getDimensionPixelOffset(R.dimen.x10);
            tipsWidth = getResources().getDimensionPixelOffset(R.dimen.x366);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) defaultPwdTips.getLayoutParams();
        params.width = tipsWidth;
        params.rightMargin = leftMargin;
        defaultPwdTips.setLayoutParams(params);
    }

    protected void showLoading() {
        confirmButton.showLoading();
        // The code field stays disabled while steps run, so its value cannot change mid-queue.
        passwordInput.setEnabled(false);
    }

    protected void hideLoading() {
        confirmButton.finishLoading();
        passwordInput.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_confirm) {
            onConfirm();
        }
    }

    /**
     * Back does nothing, and the back button is hidden in initViews, so the screen is left only
     * through the confirm flow.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * 延时 100ms 执行 {@link PendingStep}
     */
    private void dispatchStep(List<PendingStep> pendingSteps, int index) {
        // Running past the end sends MSG_DONE at once without a PendingStep, which is fine because
        // the MSG_DONE branch never reads msg.obj. Real steps are posted 100 ms later with the
        // step as msg.obj.
        if (index >= ListUtils.sizeOf(pendingSteps)) {
            handler.sendEmptyMessage(MSG_DONE);
        } else {
            PendingStep step = pendingSteps.get(index);
            Message msg = handler.obtainMessage(step.what, step);
            handler.sendMessageDelayed(msg, 100);
        }
    }

    private void startSteps(List<PendingStep> pendingSteps) {
        stepIndex = 0;
        // Leaves stepIndex at 1 after posting step 0. Loading is shown before the delayed step
        // runs.
        dispatchStep(pendingSteps, stepIndex++);
        showLoading();
    }

    /**
     * Reads the value of the most recently dispatched step, the one whose reply is being handled.
     * An out-of-range index or a step without a value keeps fallback.
     */
    private String currentStepValue(String fallback) {
        int index = stepIndex - 1;
        if (index < 0 || index >= pendingSteps.size() || pendingSteps.get(index).value == null) {
            return fallback;
        }
        return pendingSteps.get(index).value;
    }

    /**
     * Keeps whole code points while their UTF-8 byte total stays within maxBytes, and never splits
     * a surrogate pair. For example, "ABC" followed by six 3-byte Chinese characters is 21 bytes;
     * with maxBytes 18 the loop stops before the sixth character and returns 18 bytes. An empty
     * string returns empty.
     */
    private static String cutUtf8(String s, int maxBytes) {
        int bytes = 0;
        int i = 0;
        while (i < s.length()) {
            int cp = s.codePointAt(i);
            int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (bytes + len > maxBytes) {
                break;
            }
            bytes += len;
            i += Character.charCount(cp);
        }
        return s.substring(0, i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_dev_bind_activity);
        // Must run before initViews, which reads deviceName, password and inputMethodManager set
        // here.
        checkProcessRestart(savedInstanceState);
        initViews();
        initSecurityEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_PREV_NAME, deviceName);
        outState.putString(EXTRA_PREV_PWD, password);
        outState.putBoolean(EXTRA_IS_BIND, isBound);
    }

    /**
     * The intent name (or the app name when absent) and the derived default code are computed
     * first. Saved state, when present, then overrides all three values.
     */
    private void checkProcessRestart(Bundle savedInstanceState) {
        deviceName = getIntent().getStringExtra(EXTRA_ORIGINAL_BLE_NAME);
        if (TextUtils.isEmpty(deviceName)){
            deviceName = getResources().getString(R.string.app_name);
        }
        password = getDefaultPassword();

        if (savedInstanceState != null) {
            deviceName = savedInstanceState.getString(EXTRA_PREV_NAME, deviceName);
            password = savedInstanceState.getString(EXTRA_PREV_PWD, password);
            isBound = savedInstanceState.getBoolean(EXTRA_IS_BIND, false);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 默认安全码：机器名的最后 6 位，不足 6 位时为 123456。
     */
    private String getDefaultPassword() {
        // For example, a name "Pen-ABC123" gives "ABC123". A null or five-character name gives
        // "123456".
        String pwd ;
        int length = deviceName == null ? 0 : deviceName.length();
        if (length >= 6) {
            pwd = deviceName.substring(length - 6);
        } else {
            pwd = "123456";
        }
        return pwd;
    }

    private void onConfirm() {
        // Only the connected case clears the queue. Otherwise the user is sent back to the
        // connection page and nothing is queued.
        if (BleManager.requireInstance().isConnected()) {
            pendingSteps.clear();
        } else {
            Toast.makeText(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
            openConnectionPage();
            return;
        }

        // 新昵称
        String newName = nameInput.getText().toString();
        // 新密码
        String newPassword = passwordInput.getOriginText();

        // A bound device changes password in two steps: the old password goes first, then the new
        // one is acknowledged. An unbound device is bound directly with the new one. password is
        // updated only when the device accepts the new value.
        if (!password.equals(newPassword)) {
            // For example, a bound device with code "ABC123" changed to "654321" queues
            // MODIFY("ABC123") then ACK("654321").
            if (isBound) {
                pendingSteps.add(new PendingStep(MSG_MODIFY_PWD, password));
                pendingSteps.add(new PendingStep(MSG_ACK_MODIFY_PWD, newPassword));
            } else {
                pendingSteps.add(new PendingStep(MSG_BIND, newPassword));
            }
        }

        // An empty name keeps the current nickname. deviceName takes the typed name here, and it
        // is replaced again by the cut value when the step runs.
        if (!TextUtils.isEmpty(newName) && !deviceName.equals(newName)) {
            deviceName = newName;
            pendingSteps.add(new PendingStep(MSG_SET_NICKNAME, newName));
        }

        // With nothing changed, no command is sent. Otherwise the queue ends with MSG_EXIT instead
        // of MSG_DONE, so after the last reply the connection page opens.
        if (ListUtils.isListEmpty(pendingSteps)) {
            openConnectionPage();
        } else {
            pendingSteps.add(new PendingStep(MSG_EXIT));
            startSteps(pendingSteps);
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_DONE:
                // Asking for the security state makes the device answer with
                // EVENT_CALLBACK_SECURITY_STATE; status 0 then triggers the UID verification.
                drawingManager.requestSecurityState();

                stepIndex = 0;
                pendingSteps.clear();
                hideLoading();
                break;
            case MSG_BIND:
                PendingStep bindPwd = (PendingStep) msg.obj;
                drawingManager.requestBindDevice(LoginHelper.getUid(), bindPwd.value);
                break;
            case MSG_SET_NICKNAME:
                PendingStep pendingStep = (PendingStep) msg.obj;
                String nickName = pendingStep.value;
                // Cut by UTF-8 byte count, matching the name field's filter.
                nickName = cutUtf8(nickName, MAX_NAME_LENGTH);
                // deviceName holds the cut name, which the nickname callback then stores on the
                // BleDevice.
                deviceName = nickName;
                drawingManager.requestSetNickName(nickName);
                break;
            case MSG_MODIFY_PWD:
                PendingStep modifyPwd = (PendingStep) msg.obj;
                drawingManager.requestModifyPwd(modifyPwd.value);
                break;
            case MSG_ACK_MODIFY_PWD:
                PendingStep ackPwd = (PendingStep) msg.obj;
                drawingManager.acknowledgeModifyPwd(ackPwd.value);
                break;
            case MSG_EXIT:
                openConnectionPage();
                break;
            default:
                break;
        }
    }

    /**
     * what is the handler message code to post. value is the code or name that step sends, and it
     * is null for MSG_DONE and MSG_EXIT.
     */
    class PendingStep {
        int what;
        String value;

        public PendingStep(int what) {
            this.what = what;
        }

        public PendingStep(int what, String value) {
            this.what = what;
            this.value = value;
        }
    }

}
