/*
 * Hosts the phone login page and acts as the presenter's main view. It wires the back, e-mail and
 * third-party buttons, forwards activity results to UMShareAPI and the Google handler, and shows
 * one shared progress dialog. Calls about page input, countdown, verification or tips go to the
 * page registered through onViewAttached; while none is registered they are ignored or answered
 * with a default. Navigation either jumps to the gallery and finishes, or opens LoginActivity with
 * from_ac, keep_alive and from_item extras.
 */
package com.calnefen.rydrawing.account.mvp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.activity.LoginActivity;
import com.calnefen.rydrawing.account.view.ThirdPartLogIconView;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.umeng.socialize.UMShareAPI;

/**
 * Login screen (route /login/login): the phone entry page, a link to e-mail login and the
 * third-party sign-in icons.
 * It is the view the activity-scoped LoginPresenter reports to; page input and page navigation
 * go to the page attached through onViewAttached.
 */
@Route(path = "/login/login")
public class LoginEntryActivity extends BaseActivity<LoginPresenter> implements LoginContract.View2 {
    /**
     * Request code that ties the Google sign-in result in onActivityResult back to
     * startGoogleSignIn.
     */
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    /**
     * Null until a page other than this activity is attached, and null again after that page
     * detaches.
     */
    private LoginContract.View2 page;
    private CustomDialog.ProgressDialog2 loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_login_entry);
        // Called before any click listener exists, so no tap reaches the presenter before it has
        // read the launch intent.
        presenter.handleIntent(getIntent());
        presenter.initGoogleSignIn();
        loadingDialog = new CustomDialog.ProgressDialog2(this, true);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // E-mail accounts continue in LoginActivity's e-mail mode (from_item 7), as the
        // third-party login screen's e-mail button does.
        findViewById(R.id.login_btn_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsManager.getDefault().putInt2("login_type", 7);
                Intent intent = new Intent(LoginEntryActivity.this, LoginActivity.class);
                intent.putExtra("from_ac", presenter.getFromAccount());
                // keep_alive is true unless this screen was opened with is_from_user_info set;
                // that flag defaults to false, so a plain launch sends true.
                intent.putExtra("keep_alive", !getBooleanParam("is_from_user_info", false));
                intent.putExtra("from_item", 7);
                startActivity(intent);
            }
        });
        ThirdPartLogIconView logIconView = findViewById(R.id.view_3rd_part_log_item);
        logIconView.setOnThirdPartLogViewListener(new ThirdPartLogIconView.OnThirdPartLogViewListener() {
            @Override
            public void onItemClick(int index) {
                presenter.onThirdPartLogin(index);
            }
        });
        // Runs only on a fresh start: after recreation the fragment manager restores the existing
        // page, and adding another would stack a second one in the container. from_ac and
        // from_item default to -1 and 0 when absent.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_container, PhoneLoginFragment.newInstanceWithItem(
                            getIntParam("from_ac", -1), getIntParam("from_item", 0)))
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onPageStart();
    }

    @Override
    protected void onStop() {
        // The presenter is told first, before the activity completes its own stop.
        presenter.onPageStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-visible dialog from outliving its window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The WeChat, QQ and Facebook flows answer through UMShareAPI; Google answers here.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // Any other request code belongs to the UMShareAPI flows, whose results were already
        // forwarded just before.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            presenter.handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    @Override
    protected void onLoginSuccess() {
        finishIfNotFinishing();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onViewAttached(LoginContract.View2 view) {
        // Ignoring this activity itself keeps forwarding methods such as resetInput from calling
        // back into themselves without end.
        if (view != this) {
            page = view;
        }
    }

    @Override
    public void onViewDetached(LoginContract.View2 view) {
        // Clears only the page currently held; detaching any other view leaves it in place.
        if (page == view) {
            page = null;
        }
    }

    @Override
    public void resetInput() {
        if (page != null) {
            page.resetInput();
        }
    }

    @Override
    public String getInputText() {
        // Returns an empty string, never null, when no page is attached.
        return page != null ? page.getInputText() : "";
    }

    @Override
    public void clearError() {
        if (page != null) {
            page.clearError();
        }
    }

    @Override
    public void forwardCountdown(int loginMode, int fromAc) {
        if (page != null) {
            page.forwardCountdown(loginMode, fromAc);
        }
    }

    @Override
    public void forwardVerify(int loginMode, int fromAc, int verifyType) {
        if (page != null) {
            page.forwardVerify(loginMode, fromAc, verifyType);
        }
    }

    @Override
    public void startGoogleSignIn(GoogleSignInOptions gso) {
        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(),
                REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    public void showLoading(int resId) {
        // The message is updated even while the dialog is already showing, so a second showLoading
        // only changes its text.
        loadingDialog.setMessage(getString(resId));
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Also tells the attached page to hide its loading state.
        if (page != null) {
            page.hideLoading();
        }
    }

    @Override
    public void navigateToGallery() {
        // Dismisses the dialog before leaving, so it is not left showing over the finishing
        // activity.
        hideLoading();
        // With FLAG_ACTIVITY_CLEAR_TOP, activities stacked above an existing gallery instance are
        // closed as it comes to the front.
        ARouter.getInstance().build("/note/gallery")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .navigation(this);
        finish();
    }

    /**
     * A third-party account without user info continues in LoginActivity, which binds a phone
     * number or email to it.
     */
    @Override
    public void navigateToBind(int type) {
        // Unlike navigateToGallery, this screen stays open, so back returns to it; type becomes
        // from_item, and from_ac and keep_alive are set as for the e-mail button.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("from_ac", presenter.getFromAccount());
        intent.putExtra("keep_alive", !getBooleanParam("is_from_user_info", false));
        intent.putExtra("from_item", type);
        startActivity(intent);
    }

    @Override
    public void showToastMessage(String msg, int duration) {
        ToastUtils.makeToast(this, msg, duration).show();
    }

    @Override
    public void showToast(int resId, int duration) {
        ToastUtils.makeToast(this, resId, duration).show();
    }

    @Override
    public void showTipText(String tip) {
        if (page != null) {
            page.showTipText(tip);
        }
    }

    @Override
    public boolean isTipShowing() {
        return page != null && page.isTipShowing();
    }
}
