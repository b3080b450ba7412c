/*
 * Wires the back button and the two links to one click handler. Back finishes the screen, while
 * each link tap looks up the web service through ARouter and calls the matching open method; the
 * version line comes from AppHolder.
 */
package com.calnefen.rydrawing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.web.WebService;

/**
 * "About" screen of the app settings: the app version and the links to the user agreement and
 * the privacy policy, which the web service opens.
 */
public class AboutProtocolActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_about);
        findViewById(R.id.back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.version_tv)).setText("V" + AppHolder.VERSION.getVersionName());
        findViewById(R.id.tv_user_agreement).setOnClickListener(this);
        findViewById(R.id.tv_privacy_policy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back is handled first and returns, so it never triggers a service lookup.
        if (v.getId() == R.id.back_btn) {
            finish();
            return;
        }
        // The service is resolved on each tap. If the route yields nothing, the tap does nothing.
        WebService webService = (WebService) ARouter.getInstance().build("/web/service").navigation();
        if (webService == null) {
            return;
        }
        if (v.getId() == R.id.tv_user_agreement) {
            webService.openUserAgreement();
        } else if (v.getId() == R.id.tv_privacy_policy) {
            webService.openPrivacyPolicy();
        }
    }
}
