/*
 * Shows a focusable popup where the user types a device name, then confirms or cancels, and
 * reports the outcome through a dismiss listener that reads getNickname() and isConfirmed().
 * initContentView wires the views: a TextWatcher enables the confirm button only while text
 * exists, and the confirm click checks isValidName before marking the popup confirmed and
 * dismissing. Each showAtLocation resets the flag, clears the editor and posts a delayed keyboard
 * request on a main-thread Handler. dismiss cancels any pending request, hides the keyboard and
 * then calls the listener. onConfigurationChanged reloads all sizes and margins from dimension
 * resources.
 */
package com.calnefen.rydrawing.widget.connection;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.calnefen.rydrawing.auth.throttle.Utf8LengthFilter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.popup.BasePopupWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Popup window for entering a device name.
 *
 */
public class DevNamePopup extends BasePopupWindow implements ConfigListener {
    /**
     * Set through the overridden setOnDismissListener and may be null, in which case dismiss skips
     * the call.
     */
    private PopupWindow.OnDismissListener dismissListener;

    private TextView titleView;
    private TextView tipsView;
    private EditText devNameEditor;
    private View cancelView;
    private LoadingButton confirmButton;
    private View rootView;

    /**
     * True only after a confirm click whose text passed isValidName; reset to false on every
     * showAtLocation, so a cancel click leaves it false when the listener reads it.
     */
    private boolean confirmed;

    private InputMethodManager inputMethodManager;
    /**
     * Delay in milliseconds between showAtLocation and the keyboard request, so the request comes
     * after the window has been placed.
     */
    private static final int showDelayMillis = 200;
    /**
     * Bound to the main looper so showKeyboardTask runs on the UI thread; dismiss removes all of
     * its callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            showKeyboard(devNameEditor);
        }
    };


    /**
     * Focusable is required for the EditText inside a PopupWindow to get keyboard input; touches
     * outside are allowed and no background drawable is set.
     */
    public DevNamePopup(Context context) {
        super(context);
        setFocusable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setFocusable(true);
    }

    // 允许空格，数字、英文、特殊符号、中文
    public static boolean isValidName(String name){
        return !TextUtils.isEmpty(name) && Pattern.compile("^[\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u2000-\\u201F]+$").matcher(name).matches();
    }


    @Override
    protected void initContentView() {
        rootView = getContentView().findViewById(R.id.root_view);
        titleView = getContentView().findViewById(R.id.title);
        tipsView = getContentView().findViewById(R.id.tv_tips);
        devNameEditor = getContentView().findViewById(R.id.et_dev_name);
        // Length is bounded only by the Utf8LengthFilter built with 18; isValidName checks which
        // characters appear, not how many.
        devNameEditor.setFilters(new InputFilter[]{new Utf8LengthFilter(18)});
        devNameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only emptiness is tested here, so text that fails isValidName can still enable
                // the button; the confirm click then shows the toast instead of closing.
                confirmButton.setEnabled(s.length() > 0);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cancelView = getContentView().findViewById(R.id.cancel);
        confirmButton = getContentView().findViewById(R.id.confirm);
        confirmButton.setText(R.string.common_ok);
        confirmButton.setSelected(true);

        // Fetched once and shared by hideKeyboard and showKeyboard.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);


        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmed is set before dismiss() so the dismiss listener already sees
                // isConfirmed() as true; an invalid name keeps the popup open.
                if (isValidName(getNickname())) {
                    confirmed = true;
                    dismiss();
                }else{
                    ToastUtils.makeToast(getContext(),R.string.app_settings_private_mode_set_new_psd, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Registers this popup as a ConfigListener each time the content view is initialised.
        ConfigBroadcaster.register(this);
    }

    public String getNickname(){
        // Returns the raw editor text, untrimmed; it stays readable after dismissal until the next
        // showAtLocation clears it.
        return devNameEditor.getText().toString();
    }


    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_board_dev_name;
    }

    @Override
    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
    }

    @Override
    public void dismiss() {
        // Drops a pending showKeyboardTask, so a popup dismissed within 200 ms of showing does not
        // request the keyboard afterwards.
        handler.removeCallbacksAndMessages(null);
        hideKeyboard(devNameEditor);
        // The listener is stored here instead of being passed to PopupWindow, so it runs only
        // through this method and before super.dismiss(). It can still read getNickname() and
        // isConfirmed().
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }

        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // State is reset after the window is shown, so a reused popup starts each prompt
        // unconfirmed, empty and with confirm disabled.
        super.showAtLocation(parent, gravity, x, y);
        confirmed = false;
        confirmButton.setEnabled(false);
        devNameEditor.setText("");
        handler.postDelayed(showKeyboardTask, showDelayMillis);
    }

    public void onConfigChanged(String key) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // One map is reused and cleared before each view, so keys set for one view are never
        // applied to the next.
        Resources resources = getContext().getResources();
        Map<Integer, Integer> marginResIds = new HashMap<>();

        marginResIds.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_dev_name_pop_width);
        marginResIds.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_dev_name_pop_height);
        LayoutUtils.updateLayoutParams(resources, rootView, marginResIds);

        marginResIds.clear();
        marginResIds.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_dev_name_pop_title_top);
        LayoutUtils.updateLayoutParams(resources, titleView, marginResIds);
        int textDimLen = resources.getDimensionPixelSize(R.dimen.note_dev_name_pop_title_text_size);
        // getDimensionPixelSize already returns pixels, hence COMPLEX_UNIT_PX instead of a scaled
        // unit.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimLen);

        marginResIds.clear();
        marginResIds.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_dev_name_pop_tips_top);
        LayoutUtils.updateLayoutParams(resources, tipsView, marginResIds);
        textDimLen = resources.getDimensionPixelSize(R.dimen.note_dev_name_pop_tips_text_size);
        tipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimLen);

        marginResIds.clear();
        marginResIds.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_dev_name_pop_editor_width);
        marginResIds.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_dev_name_pop_editor_height);
        marginResIds.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_dev_name_pop_editor_top);
        LayoutUtils.updateLayoutParams(resources, devNameEditor, marginResIds);
        textDimLen = resources.getDimensionPixelSize(R.dimen.note_dev_name_pop_editor_horizontal_padding);
        devNameEditor.setPadding(textDimLen,0,textDimLen,0);

        textDimLen = resources.getDimensionPixelSize(R.dimen.note_dev_name_pop_editor_text_size);
        devNameEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimLen);

        marginResIds.clear();
        marginResIds.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_dev_name_pop_button_width);
        marginResIds.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_dev_name_pop_button_height);
        // Cancel takes the shared horizontal margin on its left and confirm takes it on its right,
        // mirroring the two buttons.
        marginResIds.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.note_dev_name_pop_button_horizontal_margin);
        marginResIds.put(LayoutUtils.ParamType.BOTTOM_MARGIN, R.dimen.note_dev_name_pop_button_bottom);
        LayoutUtils.updateLayoutParams(resources, cancelView, marginResIds);

        marginResIds.clear();
        marginResIds.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_dev_name_pop_button_width);
        marginResIds.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_dev_name_pop_button_height);
        marginResIds.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.note_dev_name_pop_button_horizontal_margin);
        marginResIds.put(LayoutUtils.ParamType.BOTTOM_MARGIN, R.dimen.note_dev_name_pop_button_bottom);
        LayoutUtils.updateLayoutParams(resources, confirmButton, marginResIds);
    }


    private void hideKeyboard(final EditText editText) {

        // The focusable flag is the guard: showKeyboard sets it true and this sets it false, so a
        // second hide without a show in between does nothing.
        if (editText.isFocusable()) {
            editText.setFocusable(false);
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    private void showKeyboard(final EditText editText) {
        // Focusability is restored first because hideKeyboard cleared it, and requestFocus fails
        // on a non-focusable view. SHOW_FORCED requests the keyboard without the user touching the
        // field.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.findFocus();

        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

}
