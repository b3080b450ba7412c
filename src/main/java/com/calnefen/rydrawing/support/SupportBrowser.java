package com.calnefen.rydrawing.support;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.util.KeyboardListener;
import com.calnefen.rydrawing.web.R;
import com.umeng.analytics.MobclickAgent;

@Route(path = "/web/contact/us")
public class SupportBrowser extends BaseActivity {

    private EchatFragment chatFragment;

    @Autowired(name = "URL")
    String url;

    private ImageView backButton;
    private TextView titleView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Autowired url from the "URL" extra.
        ARouter.getInstance().inject(this);
        setContentView(R.layout.web_support_layout);
        KeyboardListener.install(this).attach();

        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView = findViewById(R.id.title_tv);
        titleView.setText(R.string.settings_customer_service);
        titleView.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        chatFragment = (EchatFragment) fragmentManager.findFragmentById(R.id.echatWebView);
        if (chatFragment == null) {
            chatFragment = EchatFragment.newInstance(url);
            fragmentManager.beginTransaction().add(R.id.echatWebView, chatFragment).commitAllowingStateLoss();
        } else {
            fragmentManager.beginTransaction().show(chatFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardListener.release();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SupportUtils.sendStatusUpdate(this);
        MobclickAgent.onPageEnd("custom_service_view");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("custom_service_view");
    }
}
