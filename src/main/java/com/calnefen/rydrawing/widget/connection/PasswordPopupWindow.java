/*
 * Shows a popup that asks for a device password, sends it through the drawing manager taken from
 * BleManager, and closes once the device reports success. showAtLocation resets the input,
 * subscribes a PasswordVerifyListener to DeviceEvent through RxManager, registers that same
 * observable, starts a 120-second limit and requests the keyboard 200 ms later. Confirm checks the
 * connection and the PasswordThrottle lock, then sends the text and locks the input until
 * onVerifyResult answers. On dismissal the internal listener stops the timer, hides the keyboard,
 * drops pending handler posts and unregisters the observable, and only then calls any listener the
 * caller set.
 */
package com.calnefen.rydrawing.widget.connection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.config.ConfigBroadcaster;
import app.config.ConfigListener;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.auth.throttle.PasswordThrottle;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.popup.BasePopupWindow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PasswordPopupWindow extends BasePopupWindow implements ConfigListener {
    private static final String TAG = "PasswordPopupWin";

    /**
     * Delay in milliseconds before mRetryRunnable brings the keyboard back after a rejected
     * password.
     */
    private static final int RETRY_DELAY_MS = 200;

    // LayoutUtils.updateLayoutParams 的尺寸键
    private static final int MARGIN_LEFT = 0;
    /**
     * Keys for the map given to LayoutUtils.updateLayoutParams; each key maps to a dimen resource
     * id, and onConfigurationChanged puts in only the keys a given view needs.
     */
    private static final int MARGIN_TOP = 1;
    private static final int MARGIN_RIGHT = 2;
    private static final int MARGIN_BOTTOM = 3;
    private static final int SIZE_WIDTH = 4;
    private static final int SIZE_HEIGHT = 5;

    /**
     * Set anew on every show; the same reference goes to addEventSubject and removeEventSubject,
     * so dismissal unregisters exactly what showAtLocation registered.
     */
    private Observable<DeviceEvent> mEventObservable;

    private RyDrawingManager mDrawingManager;

    /**
     * False from each showAtLocation until onVerifyResult gets 0; onTimeLimitExpired reads it so
     * that a popup already verified, and waiting for its 100 ms delayed dismiss, does not also
     * show the time-limit toast.
     */
    private boolean mVerified;

    /**
     * Caller's listener, stored by the setOnDismissListener override instead of being handed to
     * the PopupWindow; the internal listener from initContentView calls it only after its own
     * cleanup.
     */
    private PopupWindow.OnDismissListener mDismissListener;

    // 输入密码的超时计时
    private Disposable mTimeoutDisposable;

    /**
     * Main-thread handler for the delayed steps here (keyboard retry, delayed dismiss, timeout
     * follow-up), so removeCallbacksAndMessages(null) in the dismiss listener drops all of them at
     * once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            showKeyboard(mPasswordView);
        }
    };

    private View mRootView;
    private TextView mTitleView;
    private TextView mTipsView;
    private PasswordInputView mPasswordView;
    private LoadingButton mConfirmButton;
    private View mCancelView;

    private InputMethodManager mInputMethodManager;

    /**
     * Needs BleManager.requireInstance() to succeed at construction, because the drawing manager
     * is fetched here once and reused for every password request.
     */
    public PasswordPopupWindow(Context context) {
        super(context);
        /*
         * 设置弹窗界面出现时,在输入法界面之上方显示 (默认在输入法界面之下方显示)
         */
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setFocusable(true);

        initDrawingManager();
        ConfigBroadcaster.register(this);
    }

    private void initDrawingManager() {
        BleManager bleManager = BleManager.requireInstance();
        mDrawingManager = bleManager.getDrawingManager();
    }

    /**
     * Builds a fresh DeviceEvent observable per show and subscribes a PasswordVerifyListener on
     * the main thread; that listener holds the popup only weakly, so the subscription alone does
     * not keep a discarded popup reachable.
     */
    private void subscribeEvents() {
        mEventObservable = RxManager.getInstance().observeTag(DeviceEvent.class);
        mEventObservable.subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PasswordVerifyListener(this));
    }

    /**
     * Binds the views of getLayoutId's layout and wires the listeners; confirm starts selected
     * with the OK text and gets enabled only through the input's finish callback.
     */
    @Override
    protected void initContentView() {
        mRootView = getContentView().findViewById(R.id.root_view);

        mTitleView = getContentView().findViewById(R.id.title);
        mTipsView = getContentView().findViewById(R.id.tv_tips);
        mPasswordView = getContentView().findViewById(R.id.pv_pwd);
        mPasswordView.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView view) {
                // Enables confirm only when the input reports it is full, so a partial password
                // cannot be sent.
                mConfirmButton.setEnabled(view.isFull());
            }
        });
        mCancelView = getContentView().findViewById(R.id.cancel);
        mConfirmButton = getContentView().findViewById(R.id.confirm);
        mConfirmButton.setText(R.string.common_ok);
        mConfirmButton.setSelected(true);

        mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Goes to super because this class overrides setOnDismissListener to merely store the
        // caller's listener; an unqualified call would put this cleanup into mDismissListener and
        // never register it with the window.
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Cleanup order: stop the 120-second timer, hide the keyboard, drop queued
                // keyboard and dismiss posts, unregister the event observable, and only then
                // notify the caller, so the caller sees a popup that has already been torn down.
                cancelTimeout();

                hideKeyboard(mPasswordView);
                // 清除所有消息
                mHandler.removeCallbacksAndMessages(null);

                removeEventSubject();

                if (mDismissListener != null) {
                    mDismissListener.onDismiss();
                }
            }
        });

        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not connected only a disconnect toast appears; the typed password and the
                // button state stay as they are.
                if (isConnected()) {
                    // Key 4 is the same one onVerifyResult records failures and resets under; any
                    // remaining lock time above zero shows the retry toast and sends nothing.
                    long delay = PasswordThrottle.getInstance().getRemainingLockSeconds(4);
                    Logger.logInfo(TAG, "onClick: delay = " + delay);
                    if (delay > 0) {
                        ToastUtils.makeToast(getContext(), R.string.server_user_info_invalid_pwd_retry, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // Sends the raw text, then disables both button and input so no second request
                    // goes out; onVerifyResult re-enables the input on failure, and success closes
                    // the popup.
                    String passWord = mPasswordView.getOriginText();
                    mDrawingManager.requestVerifyPwd(passWord);
                    mConfirmButton.setEnabled(false);
                    mPasswordView.setEnabled(false);
                } else {
                    onConnectionLost();
                }

            }
        });
    }


    /**
     * Run on every show: empties, re-enables and focuses the input, and leaves confirm disabled
     * until onFinish sees a full password.
     */
    private void resetPasswordInput() {
        mPasswordView.setText("");
        mPasswordView.setEnabled(true);
        mPasswordView.requestFocus();

        mConfirmButton.setEnabled(false);
    }

    private boolean isConnected() {
        BleManager bleManager = BleManager.requireInstance();
        return bleManager.isConnected();
    }

    private void onConnectionLost() {
        showDisconnectedToast();
    }

    private void showDisconnectedToast() {
        ToastUtils.makeToast(getContext(), R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cancels any earlier timer first so only one runs. After 120 s on the main thread it posts
     * onTimeLimitExpired 100 ms later through mHandler, so dismissal stops it in either phase:
     * dispose during the wait, the handler clear afterwards.
     */
    private void startTimeout() {
        cancelTimeout();

        mTimeoutDisposable = Observable
                .timer(120, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onTimeLimitExpired();
                            }
                        }, 100);
                    }
                });
    }

    /**
     * Does nothing when no timer exists or it has already ended; otherwise disposes it and clears
     * the field.
     */
    void cancelTimeout() {
        if (mTimeoutDisposable != null && !mTimeoutDisposable.isDisposed()) {
            mTimeoutDisposable.dispose();
            mTimeoutDisposable = null;
        }
    }

    /**
     * Acts only if no success has arrived and the window still shows; a timer firing later than
     * that is ignored.
     */
    private void onTimeLimitExpired() {
        if (!mVerified && isShowing()) {
            ToastUtils.makeToast(getContext(), R.string.server_user_info_time_limitation_psd, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Removes the observable set by subscribeEvents from RxManager's DeviceEvent subjects; called
     * from the dismiss listener.
     */
    protected void removeEventSubject() {
        // 取消订阅
        RxManager.getInstance().removeSubject(DeviceEvent.class, mEventObservable);
    }

    /**
     * Must follow subscribeEvents, which sets mEventObservable; showAtLocation calls them in that
     * order.
     */
    protected void addEventSubject() {
        // 订阅事件
        RxManager.getInstance().addSubject(DeviceEvent.class, mEventObservable);
    }

    /**
     * Hides the keyboard before the window goes; the dismiss listener's second hideKeyboard then
     * does nothing, because this call already cleared the input's focusable flag.
     */
    @Override
    public void dismiss() {
        hideKeyboard(mPasswordView);
        super.dismiss();
    }

    /**
     * Re-reads every size from dimen resources for the new configuration and applies it to each
     * view; text sizes use COMPLEX_UNIT_PX because getDimensionPixelSize already returns pixels.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Context context = getContext();
        Resources resources = context.getResources();

        // One map reused for every view and cleared between them, so keys meant for one view never
        // carry over to the next.
        Map<Integer, Integer> sizeMap = new HashMap<>();

        // Root View
        sizeMap.put(SIZE_WIDTH, R.dimen.note_dev_name_pop_width);
        sizeMap.put(SIZE_HEIGHT, R.dimen.note_dev_name_pop_height);
        LayoutUtils.updateLayoutParams(resources, mRootView, sizeMap);

        // 标题栏
        sizeMap.clear();
        sizeMap.put(MARGIN_TOP, R.dimen.note_dev_pwd_pop_title_top);
        LayoutUtils.updateLayoutParams(resources, mTitleView, sizeMap);
        int textSize = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_title_text_size);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // 提示
        sizeMap.clear();
        sizeMap.put(MARGIN_TOP, R.dimen.note_dev_pwd_pop_tips_top);
        LayoutUtils.updateLayoutParams(resources, mTipsView, sizeMap);
        textSize = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_tips_text_size);
        mTipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // 密码输入框
        sizeMap.clear();
        sizeMap.put(SIZE_WIDTH, R.dimen.note_dev_pwd_pop_pwd_width);
        sizeMap.put(SIZE_HEIGHT, R.dimen.note_dev_pwd_pop_pwd_height);
        sizeMap.put(MARGIN_LEFT, R.dimen.note_dev_pwd_pop_pwd_margin);
        sizeMap.put(MARGIN_RIGHT, R.dimen.note_dev_pwd_pop_pwd_margin);
        sizeMap.put(MARGIN_TOP, R.dimen.note_dev_pwd_pop_pwd_margin);
        sizeMap.put(MARGIN_BOTTOM, R.dimen.note_dev_pwd_pop_pwd_margin);
        LayoutUtils.updateLayoutParams(resources, mPasswordView, sizeMap);
        // Beyond its layout params, the input takes underline size, content height, gap and dot
        // width through its own setters, and requestLayout then re-measures it.
        int size = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_line_width);
        mPasswordView.setUnderLineWidth(size);
        size = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_line_height);
        mPasswordView.setUnderLineHeight(size);
        size = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_content_height);
        mPasswordView.setContentHeight(size);
        size = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_horizontal_gap);
        mPasswordView.setHorizontalGap(size);
        size = resources.getDimensionPixelSize(R.dimen.note_dev_pwd_pop_pwd_dot_width);
        mPasswordView.setPasswordWidth(size);
        mPasswordView.requestLayout();

        // 取消按钮
        sizeMap.clear();
        sizeMap.put(SIZE_WIDTH, R.dimen.note_dev_pwd_pop_button_width);
        sizeMap.put(SIZE_HEIGHT, R.dimen.note_dev_pwd_pop_button_height);
        sizeMap.put(MARGIN_LEFT, R.dimen.note_dev_pwd_pop_button_horizontal_margin);
        sizeMap.put(MARGIN_BOTTOM, R.dimen.note_dev_pwd_pop_button_bottom);
        LayoutUtils.updateLayoutParams(resources, mCancelView, sizeMap);

        // 确定按钮
        sizeMap.clear();
        sizeMap.put(SIZE_WIDTH, R.dimen.note_dev_pwd_pop_button_width);
        sizeMap.put(SIZE_HEIGHT, R.dimen.note_dev_pwd_pop_button_height);
        sizeMap.put(MARGIN_RIGHT, R.dimen.note_dev_pwd_pop_button_horizontal_margin);
        sizeMap.put(MARGIN_BOTTOM, R.dimen.note_dev_pwd_pop_button_bottom);
        LayoutUtils.updateLayoutParams(resources, mConfirmButton, sizeMap);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_board_password;
    }

    /**
     * Only stores the listener for the internal dismiss listener to call; the cleanup registered
     * in initContentView stays in place.
     */
    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        mDismissListener = onDismissListener;
    }

    /**
     * Shows the window first, then resets this session: clears mVerified and the input, subscribes
     * and registers events, starts the timer, and asks for the keyboard 200 ms later, after the
     * window is up.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        mVerified = false;

        resetPasswordInput();

        subscribeEvents();
        addEventSubject();
        startTimeout();

        mHandler.postDelayed(mRetryRunnable, 200);
    }

    public String getPassword() {
        return mPasswordView.getOriginText();
    }

    public void onPasswordChanged(String str) {
    }

    public boolean isVerified() {
        return mVerified;
    }

    /**
     * Result 0 is success: mark verified, clear the throttle's failures under key 4 and dismiss
     * 100 ms later through mHandler. Any other value records a failure, disables confirm, empties
     * and re-enables the input, brings the keyboard back after RETRY_DELAY_MS and shows the retype
     * toast.
     */
    private void onVerifyResult(int result) {
        if (result == 0) {
            // 校验成功
            mVerified = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 100);

            PasswordThrottle.getInstance().resetFailures(4);
        } else {
            PasswordThrottle.getInstance().recordFailure(4);

            mConfirmButton.setEnabled(false);

            // 清空输入框
            mPasswordView.setText("");
            mPasswordView.setEnabled(true);

            // 延时弹出软键盘
            mHandler.postDelayed(mRetryRunnable, RETRY_DELAY_MS);

            ToastUtils.makeToast(getContext(), R.string.server_user_info_invalid_pwd_retype, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示键盘
     *
     * @param editText 当前获得焦点的输入框
     */
    private void showKeyboard(EditText editText) {
        // Restores the focusable flags that hideKeyboard clears, takes focus, then forces the soft
        // keyboard onto this input.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();
        mInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * 隐藏键盘
     *
     * @param editText 当前获得焦点的输入框
     */
    private void hideKeyboard(EditText editText) {
        // Acts only on a focusable input and clears that flag, which makes later calls no-ops
        // until showKeyboard sets it again; hiding uses the input's window token and runs only
        // while the input method manager reports active.
        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * 密码验证返回
     */
    private static class PasswordVerifyListener implements Consumer<DeviceEvent> {

        /**
         * Weak, so this static consumer does not hold on to the popup; once the popup is
         * collected, results are dropped.
         */
        private WeakReference<PasswordPopupWindow> popupRef;

        public PasswordVerifyListener(PasswordPopupWindow popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void accept(DeviceEvent deviceEvent) throws Exception {
            // Only type 5 with code 10000 reaches the popup; data is cast to the int result that
            // onVerifyResult compares with 0.
            if (deviceEvent.getType() == 5) {
                Logger.logInfo(TAG, "accept: EVENT_CALLBACK_VERIFY_PWD " + deviceEvent.type + ", " + deviceEvent.data);
                // 密码验证回调
                if (deviceEvent.getCode() == 10000) {

                    PasswordPopupWindow passwordPopupWindow = popupRef.get();

                    if (passwordPopupWindow != null) {
                        passwordPopupWindow.onVerifyResult((int) deviceEvent.data);
                    }
                }
            }
        }
    }
}
