package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.LoadingButton2;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

/**
 * Screen for entering the six-digit board password. Subclasses give the texts and act on the
 * next button; the button is enabled only while the input is full.
 */
public abstract class BasePwdActivity extends BleBaseActivity implements View.OnClickListener {

    protected LoadingButton2 nextButton;
    protected PasswordInputView passwordInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_dev_pwd);
        setupViews();
    }

    /**
     * Prompt shown above the input.
     */
    protected abstract String getPromptText();

    /**
     * Tip shown below the input; may be empty.
     */
    protected abstract String getTipText();

    protected abstract String getTitleText();

    protected void setupViews() {
        ((TextView) findViewById(R.id.title_tv)).setText(getTitleText());
        ((TextView) findViewById(R.id.input_password_textview)).setText(getPromptText());
        ((TextView) findViewById(R.id.default_pwd_tips)).setText(getTipText());
        nextButton = findViewById(R.id.btn_next);
        passwordInput = findViewById(R.id.piv_password);
        passwordInput.setOnFinishListener(new PasswordInputView.OnFinishListener() {
            @Override
            public void onFinish(PasswordInputView p) {
                nextButton.setEnabled(p.isFull());
            }
        });
    }

    protected void showLoading() {
        nextButton.showLoading();
    }

    protected void hideLoading() {
        nextButton.showContentText();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }
}
