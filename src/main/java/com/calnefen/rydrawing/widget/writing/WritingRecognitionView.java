/*
 * Runs a floating panel that shows recognised handwriting text and lets the user edit it in one of
 * two modes: a tall vertical panel with a multi-line field, or a short horizontal strip with a
 * single-line field. setPanelText writes each recognition result into the visible field, either
 * replacing the text or splicing the result in at a saved caret split, and afterTextChanged
 * reports user edits by comparing the field with the tracked text. Clicks switch modes through
 * expandPanel and collapsePanel, which animate this view's height and copy the text between the
 * two fields. A keyboard detector records the keyboard height that getPanelHeight subtracts.
 * dismiss reports the final text before reset detaches the watchers, the listener and the
 * detector.
 */
package com.calnefen.rydrawing.widget.writing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.KeyboardHeightDetector;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 传统手写浮层
 */
public class WritingRecognitionView extends RelativeLayout
        implements View.OnClickListener, TextWatcher {

    public static final String TAG = "WritingRecognitionView";

    /**
     * onTextComposed fires only when a recognised result is inserted before existing text.
     * onTextEdited fires when the field's text differs from the tracked text.
     */
    public interface RecognitionListener {

        void onTextComposed(String text);

        void onTextEdited(String text);

        /**
         * Called by selectAllText with the field's text, and by both mode switches with the
         * tracked text.
         */
        void onSelectionChanged(String text);

        /**
         * Called when collapsePanel's height animation ends.
         */
        void onPanelExpanded();

        /**
         * Called by dismiss with the final text, before reset clears it.
         */
        void onPanelDismissed(String text);
    }

    /**
     * Set and cleared only by the keyboard callbacks and reset; while true, getPanelHeight leaves
     * room for keyboardHeight.
     */
    private boolean                                keyboardVisible;
    private KeyboardHeightDetector keyboardHelper;
    private int                                    keyboardHeight;

    /**
     * Pixel sizes reread on each configuration change: horizontalHeight is the strip's height, and
     * panelOffset is the margin above it at which expandPanel switches panels.
     */
    private int     horizontalHeight;
    private int     panelOffset;
    /**
     * Set by selectAllText and cleared when the keyboard appears or clearText runs; while it is
     * set, the field carries a highlight span.
     */
    private boolean textSelected;

    /**
     * Tracks the length of text. afterTextChanged reports an edit only when the field differs from
     * text, so setting both before setText keeps programmatic updates from being reported as edits.
     */
    private int     lastLength;
    /**
     * Caret position right after the last insert; used to tell whether the user has moved the
     * caret or edited the text since.
     */
    private int     cursorPosition;
    private String  text = "";
    /**
     * The parts of text on either side of the caret, taken by saveTextSplit; setPanelText places
     * each new result between them.
     */
    private String textBeforeCursor = "";
    private String textAfterCursor  = "";

    private View horizontalPanel;
    private View verticalPanel;

    private EditText       horizontalEt;
    private EditText       verticalEt;
    private View           loadingView;
    private View           placeholderView;
    private RecognitionListener listener;

    private RelativeLayout horizontalRl;
    private RelativeLayout verticalBtn;

    public WritingRecognitionView(Context context) {
        this(context, null);
    }

    public WritingRecognitionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WritingRecognitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.note_writing_panel_layout, this);

        horizontalPanel = findViewById(R.id.writing_panel_horizontal);
        verticalPanel = findViewById(R.id.writing_panel_vertical);

        horizontalRl = findViewById(R.id.writing_panel_horizontal_rl);
        horizontalRl.setOnClickListener(this);

        verticalBtn = findViewById(R.id.writing_panel_vertical_btn);
        verticalBtn.setOnClickListener(this);


        horizontalEt = findViewById(R.id.writing_panel_horizontal_et);
        horizontalEt.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        horizontalEt.addTextChangedListener(this);
        horizontalEt.setFocusable(true);

        verticalEt = findViewById(R.id.writing_panel_vertical_et);
        verticalEt.addTextChangedListener(this);
        verticalEt.setFocusable(true);

        loadingView = findViewById(R.id.writing_loading_view);
        placeholderView = findViewById(R.id.placeholder_view);

        panelOffset = getResources().getDimensionPixelSize(R.dimen.writing_recognition_panel_offset);
        horizontalHeight = getResources().getDimensionPixelSize(R.dimen.writing_recognition_horizontal_height);

        // The cast requires an Activity context, so any other context throws ClassCastException
        // during construction.
        keyboardHelper = KeyboardHeightDetector.attach((Activity) context, new KeyboardHeightDetector.KeyboardListener() {

            @Override
            public void onKeyboardHidden(int height) {
                // Both callbacks act only on a change of state, so repeated reports of the same
                // state are ignored.
                if (!keyboardVisible) {
                    return;
                }

                keyboardVisible = false;
            }

            @Override
            public void onKeyboardShown(int height) {
                if (keyboardVisible) {
                    return;
                }

                keyboardVisible = true;
                keyboardHeight = height;
                // After selectAllText, the first keyboard appearance writes the plain text back,
                // which drops the highlight span, and moves the caret to the end. Because the text
                // equals the tracked text, afterTextChanged reports no edit.
                if (!textSelected) {
                    return;
                }

                textSelected = false;
                getCurrentEt().setText(text);
                if (null == text) {
                    return;
                }

                getCurrentEt().setSelection(text.length());
            }
        });

    }
    
    /**
     * Detaches both text watchers and the listener and releases the keyboard detector, so the view
     * reports nothing afterwards. showPanel re-adds the vertical watcher when its animation ends,
     * but the listener has to be set again.
     */
    public void reset() {
        text = "";
        lastLength = 0;
        verticalEt.removeTextChangedListener(this);
        horizontalEt.removeTextChangedListener(this);
        
        if (listener != null) {
            listener = null;
        }
        if (keyboardHelper != null) {
            keyboardHelper.release();
        }

        if (keyboardVisible) {
            keyboardVisible = false;
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses this view's window token, because either field may hold focus.
            inputManager.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
        }
    }

    public void setPanelText(String newText) {
        // The loading view is hidden first, even when newText turns out to be null.
        if (loadingView.getVisibility() == VISIBLE) {
            hideLoading();
            loadingView.setVisibility(GONE);
        }

        if (newText == null) {
            return;
        }

        // Splice mode applies when the caret sits before the end of the text. The split is retaken
        // only if the caret has moved since the last insert; otherwise the old split is reused, so
        // a later result replaces the earlier one at the same spot. Example: with text abcd and
        // the caret moved to 2, the split is ab and cd; result X gives abXcd with the caret at 3,
        // and the next result XY, caret still at 3, gives abXYcd.
        boolean hasTextAfter = hasTextAfterCursor();
        if (hasTextAfter) {
            if (getCursorIndex() != cursorPosition) {
                saveTextSplit();
            }
        }
        // The horizontal and vertical branches do the same work, each on its own field.
        if (horizontalPanel.getVisibility() == VISIBLE) {
            if (hasTextAfter) {
                text = textBeforeCursor + newText + textAfterCursor;
                // Set with text before setText so afterTextChanged sees no change.
                lastLength = text.length();
                horizontalEt.setText(text);
                // The caret goes right after the inserted result, and cursorPosition records it
                // for the moved-caret check above.
                horizontalEt.setSelection(textBeforeCursor.length() + newText.length());
                cursorPosition = horizontalEt.getSelectionStart();
                if (listener != null) {
                    listener.onTextComposed(text);
                }
            } else {
                // With no text after the caret, the result replaces all of the text.
                text = newText;
                lastLength = newText.length();
                horizontalEt.setText(text);
                horizontalEt.setSelection(text.length());
                cursorPosition = horizontalEt.getSelectionStart();
            }
        } else {
            if (hasTextAfter) {
                text = textBeforeCursor + newText + textAfterCursor;
                lastLength = text.length();
                verticalEt.setText(text);
                verticalEt.setSelection(textBeforeCursor.length() + newText.length());
                cursorPosition = verticalEt.getSelectionStart();
                if (listener != null) {
                    listener.onTextComposed(text);
                }
            } else {
                text = newText;
                lastLength = newText.length();
                verticalEt.setText(text);
                verticalEt.setSelection(text.length());
                cursorPosition = verticalEt.getSelectionStart();
            }
        }
    }

    /**
     * Splits text at the visible field's caret; this relies on that index lying within text.
     */
    public void saveTextSplit() {
        int index = getCursorIndex();
        textBeforeCursor = text.substring(0, index);
        textAfterCursor = text.substring(index, text.length());
    }

    public void clearTextSplit() {
        textBeforeCursor = "";
        textAfterCursor = "";
    }

    /**
     * Emptying text before the field means afterTextChanged sees no difference and reports no
     * edit.
     */
    public void clearText() {
        text = "";
        lastLength = 0;
        textSelected = false;
        clearTextSplit();

        getCurrentEt().setText("");
    }

    /**
     * Highlights all the text by rewriting the field with a copy that carries a background-color
     * span. The characters stay the same, so no edit is reported, and onSelectionChanged receives
     * the plain text.
     */
    public void selectAllText() {
        textSelected = true;

        EditText currentEt = getCurrentEt();
        String selectedText = currentEt.getText().toString();
        SpannableStringBuilder builder = new SpannableStringBuilder(currentEt.getText());
        BackgroundColorSpan span = new BackgroundColorSpan(getResources().getColor(R.color.text_selected));
        builder.setSpan(span, 0, currentEt.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentEt.setText(builder);
        currentEt.setSelection(selectedText.length());

        if (listener != null) {
            listener.onSelectionChanged(selectedText);
        }
    }

    public void setWritingRecognitionListener(RecognitionListener listener) {
        this.listener = listener;
    }

    public String getPanelText() {
        return text;
    }

    /**
     * lastLength stands in for the text length. Example: with 5 characters, a caret at 3 gives
     * true and a caret at 5 gives false.
     */
    public boolean hasTextAfterCursor() {
        return getCursorIndex() < lastLength;
    }

    /**
     * True only when the whole panel and its loading view are both visible; onClick uses it to
     * block mode switches while loading.
     */
    public boolean isLoadingShown() {
        return this.getVisibility() == VISIBLE && loadingView.getVisibility() == VISIBLE;
    }

    /**
     * Opening goes through collapsePanel, so the panel starts in vertical mode.
     */
    public void showPanel() {
        collapsePanel();
        this.setVisibility(VISIBLE);
    }

    /**
     * Loading is shown in vertical mode, so the strip is switched away first; only the vertical
     * field is disabled while loading.
     */
    public void showLoading() {
        if (horizontalPanel.getVisibility() == VISIBLE) {
            collapsePanel();
        }

        loadingView.setVisibility(VISIBLE);
        verticalEt.setEnabled(false);
    }

    public void hideLoading() {
        loadingView.setVisibility(GONE);
        verticalEt.setEnabled(true);
    }

    public void dismiss() {
        if (listener != null) {
            listener.onPanelDismissed(text);
        }

        View currentEt = null;
        // Hides the keyboard through whichever field holds focus; with neither field focused, this
        // step leaves the keyboard alone.
        if (verticalEt.hasFocus()) {
            currentEt = verticalEt;
        } else if (horizontalEt.hasFocus()) {
            currentEt = horizontalEt;
        }

        if (currentEt != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentEt.getWindowToken(), 0); // 隐藏键盘
        }

        this.setVisibility(GONE);
        reset();
    }

    /**
     * Shrinks the vertical panel to the horizontal strip. The text is copied to the horizontal
     * field while both watchers are off, so the copy is not reported as an edit, and the height
     * then animates over 300 ms from the vertical panel's current height down to horizontalHeight.
     */
    private void expandPanel() {
        if (listener != null) {
            listener.onSelectionChanged(text);
        }

        int index = text.length() == 0 ? 0 : text.length();

        verticalEt.removeTextChangedListener(this);
        verticalEt.setVerticalScrollBarEnabled(false);

        horizontalEt.removeTextChangedListener(this);
        horizontalEt.setText(text);
        horizontalEt.setSelection(index);

        ValueAnimator animator = ValueAnimator.ofInt(verticalPanel.getHeight(), horizontalHeight);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();

                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = value;
                // 高度与水平面板高度之差小于偏移量时切换为水平面板
                if (value - horizontalHeight < panelOffset) {
                    // Example: with horizontalHeight 100 and panelOffset 20, the switch happens on
                    // the first frame below 120, and from then on the height is pinned to 100.
                    horizontalPanel.setVisibility(VISIBLE);
                    verticalPanel.setVisibility(GONE);

                    getLayoutParams().height = horizontalHeight;
                    // This branch runs on every remaining frame, so removing the watcher before
                    // adding it keeps it registered only once.
                    horizontalEt.removeTextChangedListener(WritingRecognitionView.this);
                    horizontalEt.addTextChangedListener(WritingRecognitionView.this);
                    requestLayout();
                } else {
                    requestLayout();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The scroll bar was turned off for the animation and returns when it ends.
                verticalEt.setVerticalScrollBarEnabled(true);
            }
        });
        animator.start();
    }

    /**
     * Grows the strip into the vertical panel. The text is copied to the vertical field while the
     * watchers are off, and the height animates over 300 ms from three times horizontalHeight to
     * getPanelHeight.
     */
    private void collapsePanel() {
        if (listener != null) {
            listener.onSelectionChanged(text);
        }

        horizontalPanel.setVisibility(GONE);
        horizontalEt.removeTextChangedListener(this);

        verticalPanel.setVisibility(VISIBLE);
        verticalEt.removeTextChangedListener(this);
        verticalEt.setVerticalScrollBarEnabled(false);
        verticalEt.setText(text);

        int index = text.length() == 0 ? 0 : text.length();
        verticalEt.setSelection(index);

        // The target height is taken once, at the start, so a keyboard change during the animation
        // does not alter it.
        final int end = getPanelHeight();
        ValueAnimator animator = ValueAnimator.ofInt(horizontalHeight * 3, end);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();

                ViewGroup.LayoutParams params = getLayoutParams();
                params.height = value;

                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onPanelExpanded();
                }

                // The vertical watcher is attached only at the end, so changes made during the
                // animation are not reported as they happen.
                verticalEt.addTextChangedListener(WritingRecognitionView.this);
                verticalEt.setVerticalScrollBarEnabled(true);
            }
        });
        animator.start();
    }

    private EditText getCurrentEt() {
        // The visible vertical panel decides the field; otherwise the horizontal field is used,
        // even while the whole view is hidden.
        if (verticalPanel.getVisibility() == VISIBLE) {
            return verticalEt;
        } else {
            return horizontalEt;
        }
    }

    private int getCursorIndex() {
        return getCurrentEt().getSelectionStart();
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while loading shows. The strip's area opens the vertical panel and
        // the vertical button shrinks the panel to the strip, each logging an analytics event
        // first.
        if (v.getId() == R.id.writing_panel_horizontal_rl) {
            if (isLoadingShown()) {
                return;
            }

            AnalyticsTracker.requireInstance().trackEvent("tap_recognition_fold");
            collapsePanel();
        } else if (v.getId() == R.id.writing_panel_vertical_btn) {
            if (isLoadingShown()) {
                return;
            }

            AnalyticsTracker.requireInstance().trackEvent("tap_recognition_unfold");
            expandPanel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The dimensions are reread because they may differ between configurations, and the panel
        // height is recomputed for the new screen.
        panelOffset = getResources().getDimensionPixelSize(R.dimen.writing_recognition_panel_offset);
        horizontalHeight = getResources().getDimensionPixelSize(R.dimen.writing_recognition_horizontal_height);

        Map<Integer, Integer> widthsRes = new HashMap<>();
        widthsRes.put(5, R.dimen.writing_recognition_bottom_offset);
        LayoutUtils.updateLayoutParams(getResources(), placeholderView, widthsRes);

        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getPanelHeight();

        requestLayout();
    }

    private int getPanelHeight() {
        // Example: on a 2000 px screen with an 800 px keyboard the height is 1200 px minus the
        // x126 dimension; without a keyboard it is the full display height.
        if (keyboardVisible) {
            return getResources().getDisplayMetrics().heightPixels - keyboardHeight
                    - getResources().getDimensionPixelSize(R.dimen.x126);
        } else {
            return getResources().getDisplayMetrics().heightPixels;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Logger.debug(TAG, "beforeTextChanged");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.debug(TAG, "onTextChanged");
    }

    @Override
    public void afterTextChanged(Editable s) {
        Logger.debug(TAG, "afterTextChanged");

        // Any change of the text counts as an edit, a replacement of the same length too. A span
        // change alone (selectAllText) leaves the text as it was.
        if (!text.equals(s.toString())) {
            String newText = s.toString();

            lastLength = s.length();
            text = newText;
            // The user's edit makes the old split stale, so -1 makes the next splice in
            // setPanelText take the split again at the caret.
            cursorPosition = -1;

            if (listener != null) {
                listener.onTextEdited(newText);
            }
        }
    }
}
