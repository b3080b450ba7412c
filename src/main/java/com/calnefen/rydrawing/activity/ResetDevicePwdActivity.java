/*
 * Shows a static screen built from the note_forget_dev_pwd_activity layout, whose back button only
 * triggers back handling; start opens it with a plain intent that carries no extras.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.note.R;

public class ResetDevicePwdActivity extends BleBaseActivity {
    public static void start(Context context) {
        Intent intent = new Intent(context, ResetDevicePwdActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_forget_dev_pwd_activity);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes through the same path as the system back key, so any back handling in the
                // base activity also applies here.
                onBackPressed();
            }
        });
    }
}
