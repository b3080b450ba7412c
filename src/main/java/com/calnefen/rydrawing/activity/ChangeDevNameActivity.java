/*
 * Lets the user rename the connected drawing board. The current name arrives in the
 * custom_dev_name extra, is cut to fit a length of 18 as LengthLimitFilter counts it, and is
 * edited in place. Save stays disabled until the text is non-empty and differs from that name. A
 * Save tap checks the connection and the name, sends the nickname request through the drawing
 * manager, and locks input. The result arrives later as a DeviceEvent on the Rx bus, subscribed in
 * onCreate. onBackPressed reports the outcome to the caller through setResult.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.auth.throttle.Utf8LengthFilter;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.connection.DevNamePopup;

import io.reactivex.Observable;

public class ChangeDevNameActivity extends BleBaseActivity implements View.OnClickListener {
    /**
     * Extra key used both for the incoming current name and for the new name returned in the
     * result.
     */
    public static final String KEY_CUSTOM_DEV_NAME = "custom_dev_name";
    private ImageView backButton;
    private LoadingButton2 saveButton;
    private TextView titleText;
    private TextView signWordText;

    private EditText nameEdit;
    /**
     * Baseline that Save is compared against. After a sent request it equals the sent name.
     */
    private String originalName;
    /**
     * The name sent to the board. It is set only while a request is pending or after it succeeded,
     * and is cleared when the board refuses.
     */
    private String newName;
    private RyDrawingManager drawingManager;
    private Observable<DeviceEvent> deviceStateObservable;
    private InputMethodManager inputMethodManager;

    private void onDeviceDisconnected() {
        showDisconnectTip();
    }

    private void initDrawingManager() {
        drawingManager = BleManager.requireInstance().getDrawingManager();
    }

    /**
     * Receives DeviceEvents from the Rx bus on the main thread, so the handler can touch views
     * directly. The subscription is handed to addDisposable, and the same observable is what
     * registerEventBus and unregisterEventBus pass to RxManager.
     */
    private void subscribeDeviceState() {
        deviceStateObservable = RxManager.getInstance().observeTag(DeviceEvent.class);
        addDisposable(deviceStateObservable.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<DeviceEvent>() {
            @Override
            public void accept(DeviceEvent deviceEvent) throws Exception {
                // 7: result of a nickname change, 10000: success
                if (deviceEvent.getType() == 7) {
                    // On success, editing unlocks, Save is disabled, the cached device takes the
                    // new nickname, and the screen closes with RESULT_OK. On any other code,
                    // editing unlocks and the refused name is dropped, so the user can retry.
                    if (deviceEvent.getCode() == 10000) {
                        unlockInput();
                        saveButton.setEnabled(false);
                        BleDevice dev = BleManager.requireInstance().getCurrentDevice();
                        if (dev != null) {
                            dev.setNickname(newName);
                        }
                        onBackPressed();
                    } else {
                        unlockInput();
                        newName = null;
                    }
                }
            }
        }));
    }

    private void initViews() {
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        titleText = findViewById(R.id.title_tv);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.board_settings_view_band_device_name);
        signWordText = findViewById(R.id.sign_word);
        signWordText.setVisibility(View.VISIBLE);
        signWordText.setText(R.string.board_settings_view_bluetooth_search_device);
        saveButton = findViewById(R.id.save_btn);
        saveButton.setContentText(R.string.common_complete);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
        nameEdit = findViewById(R.id.rename_edit);
        nameEdit.setHint(R.string.app_settings_private_mode_set_new_psd);
        // Typing is limited by Utf8LengthFilter at 18, the same limit used below to cut the
        // incoming name.
        nameEdit.setFilters(new InputFilter[] {new Utf8LengthFilter(18)});

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only for non-empty text that differs from originalName. After a
                // name has been sent, originalName equals it, so retyping that name leaves Save
                // off.
                if (s.toString().length() > 0 && !s.toString().equals(originalName)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }
        });

        originalName = getIntent().getStringExtra(KEY_CUSTOM_DEV_NAME);
        // A name over the limit is cut at the index LengthLimitFilter returns for 18. If that
        // throws, the error is logged and the uncut name is kept.
        if (LengthLimitFilter.calcLength(originalName, true) > 18) {
            try {
                int indexWithinLimit = LengthLimitFilter.indexWithinLimit(originalName, 18);
                originalName = originalName.substring(0, indexWithinLimit);
            } catch (Exception e) {
                Logger.error("ChangeDevNameActivity", e.getMessage());
            }
        }

        nameEdit.setText(originalName);
        // Places the cursor at the end of the prefilled name.
        nameEdit.setSelection(nameEdit.getText().length());
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        nameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private boolean isDeviceConnected() {

        return BleManager.requireInstance().isConnected();
    }

    private void showDisconnectTip() {
        ToastUtils.makeToast(this, R.string.write_board_state_did_disconnect, Toast.LENGTH_SHORT).show();
    }

    /**
     * While a rename request is out, the button shows its loading state and the edit box is
     * disabled; unlockInput reverses both.
     */
    protected void lockInput() {
        saveButton.showLoading();
        nameEdit.setEnabled(false);
    }


    @Override
    protected void unregisterEventBus() {
        // Counterpart of registerEventBus: detaches this screen's DeviceEvent observable from
        // RxManager.
        RxManager.getInstance().removeSubject(DeviceEvent.class, deviceStateObservable);
    }

    @Override
    protected void registerEventBus() {
        RxManager.getInstance().addSubject(DeviceEvent.class, deviceStateObservable);
    }

    protected void unlockInput() {
        saveButton.showContentText();
        nameEdit.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

        // newName is set once a rename request has been sent, and dropped again if the board
        // refuses it. If it is set, the caller gets RESULT_OK with that name; otherwise
        // RESULT_CANCELED.
        if (!TextUtils.isEmpty(newName)) {
            Intent data = new Intent();
            data.putExtra(KEY_CUSTOM_DEV_NAME, newName);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    /**
     * Save runs a chain of checks, each returning early, some with a toast: the name is empty
     * after trimming, it is longer than 18 characters, the board is not connected, or DevNamePopup
     * rejects it. Only a name that passes every check is sent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.save_btn) {
            String name = nameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                return;
            }
            if (name.length() > 18) {
                return;
            }
            if (!isDeviceConnected()) {
                ToastUtils.makeToast(this, R.string.notelist_device_no_connect_tips, Toast.LENGTH_SHORT)
                    .show();
                return;
            }

            if (!DevNamePopup.isValidName(name)) {
                ToastUtils.makeToast(this, R.string.app_settings_private_mode_set_new_psd, Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            // Setting originalName to the sent name makes afterTextChanged treat it as unchanged.
            // newName is what onBackPressed reports if the board accepts.
            newName = name;
            originalName = name;
            drawingManager.requestSetNickName(name);
            // Input is locked after the request is sent and stays locked until the type-7
            // DeviceEvent unlocks it.
            lockInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before subscribeDeviceState, so saveButton and nameEdit exist when an
        // event arrives. initDrawingManager runs before any Save tap can use drawingManager.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_name);
        initViews();
        initDrawingManager();
        subscribeDeviceState();
    }

    @Override
    protected void onPause() {
        // The keyboard is hidden whenever the screen pauses, not only when the user goes back.
        inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

        super.onPause();
    }


}
