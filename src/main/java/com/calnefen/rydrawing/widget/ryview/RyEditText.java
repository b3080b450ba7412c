/*
 * An EditText whose text size is picked by a locale check, and which adjusts the caret or
 * selection before each touch is passed on: with no valid selection the caret moves to the end,
 * and a touch-down over a ranged selection collapses it.
 */
package com.calnefen.rydrawing.widget.ryview;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.calnefen.rydrawing.util.LocaleUtils;

public class RyEditText extends AppCompatEditText {

    public RyEditText(Context context) {
        super(context);
    }

    public RyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sizes go through setTextSize(float), so they are read as scaled pixels. The second size
     * applies whenever LocaleUtils.isSupportedLanguage() returns true.
     */
    public void setResponsiveTextSize(float defaultTextSize, float japaneseTextSize) {
        if (LocaleUtils.isSupportedLanguage()) {
            setTextSize(japaneseTextSize);
        } else {
            setTextSize(defaultTextSize);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int selectionStart = getSelectionStart();
        final int selectionEnd = getSelectionEnd();
        // A negative start or end means there is no selection, and placing the caret at the text
        // length gives the touch a defined starting point.
        if (selectionStart < 0 || selectionEnd < 0) {
            Selection.setSelection(getText(), getText().length());
        } else if (selectionStart != selectionEnd && (event.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            // re-setting the text drops the current selection
            final Editable text = getText();
            setText(null);
            setText(text);
        }
        return super.dispatchTouchEvent(event);
    }
}
