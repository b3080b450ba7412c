package com.calnefen.rydrawing.account.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;

/**
 * Opened from the account screen's cancellation row: explains how an account is cancelled.
 * The account itself is not touched here.
 */
public class AccountCancellationActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_account_cancellation);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
