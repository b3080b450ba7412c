/*
 * Shows a popup for renaming a note: an edit field limited by a length filter, with a title, a
 * cancel button and a confirm button. Showing it focuses the field and raises the soft keyboard,
 * and any dismissal notifies the listener and hides the keyboard. Confirm only signals the
 * listener, which reads the name through getInputText and decides when to dismiss. setInputText
 * pre-fills the field and selects the whole name, and onConfigurationChanged re-reads dimension
 * resources and reapplies them to each view.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.LengthLimitFilter;

import java.util.HashMap;
import java.util.Map;

public class RenameNotePopup extends BasePopupWindow {

    private EditText editText;
    private TextView titleText;
    private View cancelButton;
    private View confirmButton;
    private View rootView;
    private OnRenameListener listener;

    private InputMethodManager inputMethodManager;

    /**
     * onConfirm carries no text, so implementations read the trimmed name from getInputText.
     */
    public interface OnRenameListener {
        void onConfirm();

        void onDismiss();
    }

    public RenameNotePopup(Context context) {
        super(context);
        setFocusable(true);
        setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);

    }

    @Override
    protected void initContentView() {
        rootView = getContentView().findViewById(R.id.root_view);
        titleText = getContentView().findViewById(R.id.title);
        editText = getContentView().findViewById(R.id.edit);
        // Blocks the long-click text selection menu
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // The LengthLimitFilter, with a limit of 24, rejects input beyond that limit; how
        // characters are counted is decided inside that filter.
        editText.setFilters(new InputFilter[]{new LengthLimitFilter(24)});
        cancelButton = getContentView().findViewById(R.id.cancel);
        confirmButton = getContentView().findViewById(R.id.confirm);
        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Cancel, an outside touch and an explicit dismiss() all pass through here, so the
        // listener hears every close exactly once per dismissal.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
                // The window token must come from editText, which received focus and the keyboard
                // in showAtLocation.
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here fires the dismiss listener above, so cancel also notifies
                // onDismiss and hides the keyboard.
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup stays open after confirm; the listener must call dismiss itself, for
                // example after validating getInputText.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    private View.OnLongClickListener longClickBlocker = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    };

    public String getInputText() {
        // Trimming means "  Trip  " returns "Trip" and a whitespace-only entry returns an empty
        // string, which callers must handle.
        return editText.getText().toString().trim();
    }

    /**
     * Not an override, so the owner must forward configuration changes here. newConfig is not
     * read; the values come from the current resources.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = getContext().getResources();
        // Each key tells LayoutUtils which layout parameter to set from the paired dimension
        // resource; one map is reused for every view.
        Map<Integer, Integer> map = new HashMap<>();
        map.put(4, R.dimen.note_rename_pop_width);
        map.put(5, R.dimen.note_rename_pop_height);
        LayoutUtils.updateLayoutParams(resources, rootView, map);

        // Clearing is required, otherwise the root view's keys would also resize the title.
        map.clear();
        map.put(1, R.dimen.note_rename_pop_title_top);
        LayoutUtils.updateLayoutParams(resources, titleText, map);

        map.clear();
        map.put(4, R.dimen.note_rename_pop_editor_width);
        map.put(5, R.dimen.note_rename_pop_editor_height);
        map.put(1, R.dimen.note_rename_pop_editor_margin_top);
        LayoutUtils.updateLayoutParams(resources, editText, map);
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.note_rename_pop_editor_padding_horizontal);
        // Vertical padding is forced to zero, and only the horizontal padding follows the
        // resource.
        editText.setPadding(horizontalPadding, 0, horizontalPadding, 0);

        map.clear();
        map.put(4, R.dimen.note_rename_pop_btn_width);
        map.put(5, R.dimen.note_rename_pop_btn_height);
        map.put(1, R.dimen.note_rename_pop_btn_margin_top);
        // Cancel and confirm share the same dimensions but use different keys (0 here, 2 below)
        // for the horizontal margin resource.
        map.put(0, R.dimen.note_rename_pop_btn_margin_horizontal);
        LayoutUtils.updateLayoutParams(resources, cancelButton, map);

        map.clear();
        map.put(4, R.dimen.note_rename_pop_btn_width);
        map.put(5, R.dimen.note_rename_pop_btn_height);
        map.put(1, R.dimen.note_rename_pop_btn_margin_top);
        map.put(2, R.dimen.note_rename_pop_btn_margin_horizontal);
        LayoutUtils.updateLayoutParams(resources, confirmButton, map);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_rename;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Focus is requested before the toggle so the keyboard attaches to the edit field.
        editText.requestFocus();
        inputMethodManager.toggleSoftInput(20, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void setListener(OnRenameListener listener) {
        this.listener = listener;
    }

    public void setInputText(String inputText) {
        editText.setText(inputText);
        // Selecting everything lets the first keystroke replace the old name; for null or "" there
        // is nothing to select.
        if (!TextUtils.isEmpty(inputText)) {
            editText.setSelection(0, editText.getText().length());
        }
    }

}
