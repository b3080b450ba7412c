/*
 * Compound search box that inflates note_layout_search into itself, applies an optional search
 * icon, clear icon and hint from attributes, and keeps the clear button visible only while the
 * input has text. Tapping the clear button empties the input, which hides the button through the
 * same watcher. The remaining methods forward text, editor-action and watcher calls to the inner
 * EditText and hide the keyboard.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;

public class SearchView extends LinearLayout implements View.OnClickListener {
    ImageView clearButton;
    EditText searchInput;
    /**
     * Kept so detachTextWatcher can remove exactly the watcher that drives the clear button.
     */
    TextWatcher textWatcher;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each shorter constructor delegates here with null attrs or zero defaults. The child views
     * are looked up before the attributes are applied, and the TypedArray is recycled in finally
     * even if reading fails.
     */
    public SearchView(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        final TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SearchView,
                defStyleAttr, defStyleRes
        );
        LayoutInflater.from(context).inflate(R.layout.note_layout_search, this, true);
        ImageView icSearch = findViewById(R.id.icon_search);
        clearButton = findViewById(R.id.btn_clear);
        searchInput = findViewById(R.id.search_input);
        // Each attribute is optional; when absent, the layout's own icon or hint stays.
        try {
            final Drawable searchIcon = ta.getDrawable(R.styleable.SearchView_searchIcon);
            if (searchIcon != null) {
                icSearch.setImageDrawable(searchIcon);
            }
            final Drawable clearIcon = ta.getDrawable(R.styleable.SearchView_clearIcon);
            if (clearIcon != null) {
                clearButton.setImageDrawable(clearIcon);
            }
            final String hint = ta.getString(R.styleable.SearchView_hint);
            if (hint != null) {
                searchInput.setHint(hint);
            }
        } finally {
            ta.recycle();
        }

        initListeners();
    }

    private void initListeners() {
        clearButton.setOnClickListener(this);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text, whitespace included, shows the button; GONE also removes it
                // from layout.
                if (s.length() > 0) {
                    clearButton.setVisibility(VISIBLE);
                } else {
                    clearButton.setVisibility(GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchInput.addTextChangedListener(textWatcher);
    }

    /**
     * After this the clear button no longer follows the text.
     */
    public void detachTextWatcher() {
        if (textWatcher != null) {
            searchInput.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Removes a watcher added with addTextWatcher.
     */
    public void removeTextWatcher(TextWatcher watcher) {
        searchInput.removeTextChangedListener(watcher);
    }

    public String getText() {
        return searchInput.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // Compared by id, so only the clear button empties the input.
        if (v.getId() == clearButton.getId()) {
            searchInput.setText("");
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        searchInput.setOnEditorActionListener(listener);
    }

    /**
     * Moves the cursor to the end of the new text; text must not be null because its length is
     * read.
     */
    public void setText(CharSequence text) {
        searchInput.setText(text);
        searchInput.setSelection(text.length());
    }

    /**
     * Uses the input's window token to hide the keyboard, then clears focus from the input.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE
        );

        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
        searchInput.clearFocus();
    }

    public void addTextWatcher(TextWatcher watcher) {
        searchInput.addTextChangedListener(watcher);
    }
}
