/*
 * Prefills an edit field from the incoming extra, with the cursor at its end. Save sends the
 * trimmed text back in the same extra.
 */
package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;

/**
 * Edits the memo of a page. The memo comes in and goes back as "key_memo"; saving returns
 * RESULT_OK, and back leaves the memo unchanged.
 */
public class MemoActivity extends BaseActivity implements View.OnClickListener {
    public static final String KEY_MEMO = "key_memo";

    private EditText memoEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_memo);
        memoEdit = findViewById(R.id.et_memo);
        String memo = getIntent().getStringExtra(KEY_MEMO);
        // With no extra the field starts empty.
        if (memo != null) {
            memoEdit.setText(memo);
            // Puts the cursor after the last character so typing continues the memo.
            memoEdit.setSelection(memo.length());
        }
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save_btn) {
            Intent data = new Intent();
            // Surrounding whitespace is trimmed, so a memo of only spaces comes back as an empty
            // string.
            data.putExtra(KEY_MEMO, memoEdit.getText().toString().trim());
            setResult(RESULT_OK, data);
            finish();
        } else if (v.getId() == R.id.back_btn) {
            // Finishing without setResult leaves the caller with the default canceled result and
            // no data.
            finish();
        }
    }
}
