/*
 * Lets the user move a connected drawing board between private and public connection modes. The
 * launch mode comes from the intent or from restored state, and it decides the start. In public
 * launch mode the board counts as public, and an optional device name is sent as its nickname. In
 * private launch mode the board's security state is requested, and the reply comes back as a
 * DeviceEvent. mConnType holds the row the user picked and mPrevConnType the mode the board is in;
 * the next button compares them and opens a password screen whose OK result closes the activity.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.activation.DeviceActivationReporter;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;

public class ChooseDeviceModeActivity extends BleBaseActivity implements View.OnClickListener {

    private static final String TAG = "ChooseDeviceMode";

    /**
     * These keys are shared by the launch intent built in start and by the saved-instance bundle,
     * so both paths read the same names.
     */
    private static final String EXTRA_LAUNCH_MODE = "launch_mode";
    private static final String EXTRA_DEV_NAME = "dev_name";

    /**
     * device connection type, 0 for private mode, 1 for public mode.
     */
    private static final String EXTRA_CONN_TYPE = "conn_type";
    /**
     * Keys for saved-state values only; the launch intent never carries them.
     */
    private static final String EXTRA_PREV_CONN_TYPE = "prev_conn_type";
    private static final String EXTRA_BTN_ENABLE = "btn_enable";

    /**
     * launch modes.
     */
    public static final int MODE_PRIVATE = 0;
    public static final int MODE_PUBLIC = 1;

    /**
     * Values held in mConnType and mPrevConnType. They are numerically equal to MODE_PRIVATE and
     * MODE_PUBLIC, but they describe the board rather than how the screen was opened.
     */
    private static final int CONN_PRIVATE = 0;
    private static final int CONN_PUBLIC = 1;

    /**
     * Request codes passed to the password screens and matched again in onActivityResult.
     */
    public static final int REQUEST_PRIVATE_PWD = 100;
    public static final int REQUEST_VERIFY_PWD = 101;


    /**
     * Stays public until checkProcessRestart reads the intent or the saved bundle.
     */
    private int mLaunchMode = MODE_PUBLIC;

    /**
     * -1 means nothing is selected. updateModeSelection ignores negative values, and the next
     * button returns early while this is still negative.
     */
    private int mConnType = -1;
    /**
     * The board's current mode, learned from the launch mode, device events or a password result;
     * -1 until known.
     */
    private int mPrevConnType = -1;

    /**
     * The same observable is kept so that onPaused and onResumed can remove it from RxManager and
     * add it back.
     */
    private Observable<DeviceEvent> mDeviceEventObservable;

    private View mPrivateModeLayout;
    private View mPublicModeLayout;

    private View mPrivateCheckIcon;
    private View mPublicCheckIcon;

    private LoadingButton2 mNextButton;

    private String mDeviceName;

    private RyDrawingManager drawingManager;

    private void onDeviceDisconnected() {

        showDisconnectedToast();

    }

    private void subscribeDeviceEvents() {

        // onPaused detaches this observable and onResumed attaches it again, so device
        // events arrive only while it is attached.
        mDeviceEventObservable = RxManager.getInstance().observeTag(DeviceEvent.class);

        addDisposable(mDeviceEventObservable.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent event) throws Exception {
                        // Type 0 with code 10000 carries an int state in data: 0 means the board
                        // is private and 255 means public, and any other value changes nothing.
                        // Either way the highlighted row then matches the board, so the button is
                        // disabled until the user picks the other mode.
                        switch (event.getType()) {
                            case 0:
                                if (event.getCode() == 10000) {
                                    // The cast unboxes data, so data must be an Integer; any other
                                    // object throws ClassCastException and null throws
                                    // NullPointerException.
                                    int state = (int) event.data;
                                    if (state == 0) {
                                        //the device is in private mode.
                                        mPrevConnType = CONN_PRIVATE;

                                        updateModeSelection(mPrevConnType);

                                        mNextButton.setEnabled(false);
                                        mNextButton.setContentText(R.string.login_view_next);

                                    } else if (state == 255) {
                                        //the device is in public mode.
                                        mPrevConnType = CONN_PUBLIC;

                                        updateModeSelection(mPrevConnType);

                                        mNextButton.setEnabled(false);
                                        mNextButton.setContentText(R.string.login_view_next);
                                    }
                                }
                                break;
                            // Marks the device public, turns the button into "complete", and
                            // applies mDeviceName as the nickname on the connected device, if
                            // any, before reporting it.
                            case 7:
                                if (event.getCode() == 10000) {

                                    mPrevConnType = CONN_PUBLIC;

                                    updateModeSelection(mPrevConnType);

                                    mNextButton.setEnabled(true);
                                    mNextButton.setContentText(R.string.common_complete);

                                    BleDevice device = BleManager.getInstance().getConnectedDevice();
                                    if (device != null) {
                                        device.setNickname(mDeviceName);

                                        // The report is sent only when a connected device exists
                                        // at the moment the event arrives.
                                        reportDeviceInfo(device);
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                    }
                }));
    }

    /**
     * Must run before checkProcessRestart, which calls updateModeSelection and uses mNextButton.
     */
    private void initViews() {

        findViewById(R.id.back_btn).setOnClickListener(this);

        mPrivateModeLayout = findViewById(R.id.rl_private);
        mPrivateModeLayout.setOnClickListener(this);

        mPublicModeLayout = findViewById(R.id.rl_public);
        mPublicModeLayout.setOnClickListener(this);

        mPrivateCheckIcon = findViewById(R.id.iv_select_private);
        mPublicCheckIcon = findViewById(R.id.iv_select_public);

        mNextButton = (LoadingButton2) findViewById(R.id.btn_next);
        mNextButton.setOnClickListener(this);

    }

    private boolean isDeviceConnected() {

        return BleManager.getInstance().isConnected();
    }

    private void showDisconnectedToast() {

        ToastUtils.makeToast(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();

    }

    /**
     * Saves mode as mConnType, then marks exactly one row as selected and shows only its check
     * icon. A negative mode returns before any view is touched, so restoring an unset selection
     * leaves both rows as they are. The text reads "complete" only for a public launch with public
     * mode; for example, MODE_PRIVATE with CONN_PUBLIC reads "next". The enabled state is left to
     * the callers.
     */
    private void updateModeSelection(int mode) {

        if (mode < 0) {
            return;
        }

        boolean isPrivateMode = mode == CONN_PRIVATE;

        mConnType = mode;

        mPrivateModeLayout.setSelected(isPrivateMode);
        mPrivateCheckIcon.setVisibility(isPrivateMode ? View.VISIBLE : View.GONE);

        mPublicModeLayout.setSelected(!isPrivateMode);
        mPublicCheckIcon.setVisibility(isPrivateMode ? View.GONE : View.VISIBLE);

        int textResId = R.string.login_view_next;	// default state

        if (mLaunchMode == MODE_PUBLIC && mode == CONN_PUBLIC) {
            textResId = R.string.common_complete;
        }

        mNextButton.setContentText(textResId);

    }

    @Override
    protected void onPaused() {

        // Detaches the event stream while the activity is paused; onResumed attaches the same
        // instance again.
        RxManager.getInstance().removeSubject(DeviceEvent.class, mDeviceEventObservable);

    }

    @Override
    protected void onResumed() {

        RxManager.getInstance().addSubject(DeviceEvent.class, mDeviceEventObservable);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results act, so a cancelled password screen leaves this screen open with its
        // selection unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_PRIVATE_PWD) {

                mPrevConnType = CONN_PRIVATE;

                MobclickAgent.onEvent(this, "tap_card_private_mode");

                // finish() does not stop this method, so the button update below still runs.
                finish();
            } else if (requestCode == REQUEST_VERIFY_PWD) {

                mPrevConnType = CONN_PUBLIC;

                MobclickAgent.onEvent(this, "tap_card_public_mode");

                finish();
            }

            // For request codes not handled above, the button is enabled only when the pick
            // differs from the board; for example, board public (1) and pick private (0) enables
            // it.
            mNextButton.setEnabled(mPrevConnType != mConnType);
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.rl_private) {
            // In both launch modes, picking private enables the button unless the board is already
            // private. updateModeSelection then sets the text, which is always "next" for the
            // private row.
            if (mLaunchMode == MODE_PUBLIC) {

                mNextButton.setEnabled(mPrevConnType != CONN_PRIVATE);
                mNextButton.setContentText(R.string.login_view_next);

                updateModeSelection(CONN_PRIVATE);
            } else {

                mNextButton.setEnabled(mPrevConnType != CONN_PRIVATE);
                mNextButton.setContentText(R.string.login_view_next);

                updateModeSelection(CONN_PRIVATE);
            }
        } else if (v.getId() == R.id.rl_public) {

            // In public launch mode, picking public leaves the enabled state unchanged and labels
            // the button "complete".
            if (mLaunchMode == MODE_PUBLIC) {
                mNextButton.setContentText(R.string.common_complete);
                updateModeSelection(CONN_PUBLIC);
            } else {
                mNextButton.setEnabled(mPrevConnType != CONN_PUBLIC);
                mNextButton.setContentText(R.string.login_view_next);

                updateModeSelection(CONN_PUBLIC);
            }

        } else if (v.getId() == R.id.btn_next) {
            // No row picked yet, so there is nothing to apply.
            if (mConnType < 0) {
                return;
            }

            if (mLaunchMode == MODE_PUBLIC) {

                if (mConnType == CONN_PRIVATE) {
                    if (isDeviceConnected()) {
                        //set device mode to private!
                        DevPwdActivity.startForResult(this, DevPwdActivity.MODE_SET_PASSWORD,
                                REQUEST_PRIVATE_PWD);
                    } else {
                        onDeviceDisconnected();
                    }

                } else {
                    if (isDeviceConnected()) {

                        // Board already public: a toast confirms it, the button is disabled
                        // against a second tap, and the gallery opens. Otherwise the device
                        // password must be verified first, and that result comes back as
                        // REQUEST_VERIFY_PWD.
                        if (mPrevConnType == CONN_PUBLIC) {

                            ToastUtils.makeToast(this, R.string.app_settings_public_mode_start, Toast.LENGTH_SHORT).show();
                            mNextButton.setEnabled(false);

                            ConnectionActivity.openGallery(this, false, true);

                            MobclickAgent.onEvent(this, "tap_card_public_mode");

                        } else {
                            VerifyDevPwdActivity.startWithRequestCode(this, VerifyDevPwdActivity.MODE_PUBLIC, REQUEST_VERIFY_PWD);
                        }

                    } else {
                        onDeviceDisconnected();
                    }

                }
            } else {

                // do not perform operation when connection type is not change
                if (mConnType == mPrevConnType) {
                    Logger.error(TAG, "the connection type is the same as previous setting! mConnType = " + mConnType);
                    return;
                }

                // Each step that talks to the board first checks the connection and shows the
                // disconnected toast instead when it is down.
                if (mConnType == CONN_PRIVATE) {
                    if (isDeviceConnected()) {
                        //set device mode to private!
                        DevPwdActivity.startForResult(this, DevPwdActivity.MODE_SET_PASSWORD,
                                REQUEST_PRIVATE_PWD);
                    } else {
                        onDeviceDisconnected();
                    }

                } else {
                    if (isDeviceConnected()) {
                        VerifyDevPwdActivity.startWithRequestCode(this, VerifyDevPwdActivity.MODE_PUBLIC, REQUEST_VERIFY_PWD);
                    } else {
                        onDeviceDisconnected();
                    }

                }
            }

        }
    }

    /**
     * mDeviceEventObservable is set here, after state is restored and before the pause and resume
     * hooks need it.
     */
    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_choose_dev_mode_activity);

        initViews();

        checkProcessRestart(savedInstanceState);

        subscribeDeviceEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the selection, board mode, name and button state so that checkProcessRestart can
     * rebuild the screen without sending the nickname or security request again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_LAUNCH_MODE, mLaunchMode);

        outState.putInt(EXTRA_CONN_TYPE, mConnType);
        outState.putInt(EXTRA_PREV_CONN_TYPE, mPrevConnType);
        outState.putString(EXTRA_DEV_NAME, mDeviceName);

        outState.putBoolean(EXTRA_BTN_ENABLE, mNextButton.isEnabled());
    }

    /**
     * On a fresh start it reads the intent. Public launch sets the board to public and sends a
     * non-empty name as the nickname when connected; private launch asks the board for its
     * security state. Both leave a disabled "next" button with no row picked. On restore it picks
     * the saved row and reapplies the saved enabled flag, which updateModeSelection does not
     * touch.
     */
    private void checkProcessRestart(Bundle savedInstanceState) {
        drawingManager = BleManager.getInstance().getDrawingManager();

        if (savedInstanceState != null) {
            mLaunchMode = savedInstanceState.getInt(EXTRA_LAUNCH_MODE);
            mConnType = savedInstanceState.getInt(EXTRA_CONN_TYPE);
            mPrevConnType = savedInstanceState.getInt(EXTRA_PREV_CONN_TYPE);
            mDeviceName = savedInstanceState.getString(EXTRA_DEV_NAME);

            final boolean enableState = savedInstanceState.getBoolean(EXTRA_BTN_ENABLE);

            updateModeSelection(mConnType);
            mNextButton.setEnabled(enableState);

        } else {

            Intent launchIntent = getIntent();

            // A missing extra falls back to MODE_PUBLIC.
            mLaunchMode = launchIntent.getIntExtra(EXTRA_LAUNCH_MODE, MODE_PUBLIC);

            if (mLaunchMode == MODE_PUBLIC) {

                mPrevConnType = CONN_PUBLIC;

                mDeviceName = launchIntent.getStringExtra(EXTRA_DEV_NAME);

                if (!TextUtils.isEmpty(mDeviceName)) {
                    if (isDeviceConnected()) {
                        drawingManager.requestSetNickName(mDeviceName);
                    } else {
                        onDeviceDisconnected();
                    }
                }

            } else {
                drawingManager.requestSecurityState();
            }

            mNextButton.setContentText(R.string.login_view_next);
            mNextButton.setEnabled(false);

        }

    }

    /**
     * Sends the device name and the firmware version from the drawing manager. The subscription
     * ends when the activity is destroyed, and the only result is a log line, either the error
     * code or the error message.
     */
    private void reportDeviceInfo(BleDevice device) {

        String deviceVersion = BleManager.getInstance().getDrawingManager()
                .getFirmwareVersion();

        DeviceActivationReporter.getInstance().reportDeviceInfo(device.getName(),
                deviceVersion).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).observeOn(
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<ResultData<String>>() {
            @Override public void accept(ResultData<String> resultData)
                    throws Exception {
                Logger.logInfo(TAG,
                        "reportDeviceInfo: errorCode = "
                                + resultData.getErrorCode());

            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override public void accept(Throwable throwable)
                    throws Exception {
                Logger.error(TAG,
                        "reportDeviceInfo: error = "
                                + throwable.getMessage());
            }
        });
    }

    public static void start(Context ctx, int launchMode) {
        // An empty name adds no extra, so a public launch then sends no nickname request.
        start(ctx, launchMode, "");
    }

    public static void start(Context ctx, int launchMode, String deviceName) {
        Intent intent = new Intent(ctx, ChooseDeviceModeActivity.class);
        intent.putExtra(EXTRA_LAUNCH_MODE, launchMode);

        if (!TextUtils.isEmpty(deviceName)) {
            intent.putExtra(EXTRA_DEV_NAME, deviceName);
        }

        ctx.startActivity(intent);
    }
}
