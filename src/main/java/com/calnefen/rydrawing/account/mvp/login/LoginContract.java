/*
 * Declares the view and presenter sides of the login flow. The presenter receives intents,
 * arguments, page lifecycle and third-party picks, and answers through view calls for loading,
 * toasts, tips, navigation and Google sign-in. Views attach and detach through attachView and
 * detachView, and the hosting view learns of other pages through onViewAttached and
 * onViewDetached.
 */
package com.calnefen.rydrawing.account.mvp.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

/**
 * Contract of the login screens: the hosting screen and its account-entry page are views of one
 * activity-scoped LoginPresenter.
 */
public interface LoginContract {

    interface View2 extends BaseView {
        Activity getActivity();

        void resetInput();

        String getInputText();

        void clearError();

        void startGoogleSignIn(GoogleSignInOptions gso);

        /**
         * Lets a hosting view route input and tip calls to another page view attached to the same
         * presenter.
         */
        void onViewAttached(View2 view);

        void onViewDetached(View2 view);

        void showLoading(int resId);

        void hideLoading();

        void forwardCountdown(int loginMode, int fromAc);

        void forwardVerify(int loginMode, int fromAc, int verifyType);

        void navigateToGallery();

        void navigateToBind(int type);

        void showToastMessage(String msg, int duration);

        void showToast(int resId, int duration);

        void showTipText(String tip);

        boolean isTipShowing();
    }

    interface Presenter extends BasePresenter<View2> {
        int getSavedFromItem();

        int getSourceItem();

        int getLoginMode();

        int getFromAccount();

        String getAccountName();

        void initGoogleSignIn();

        void onPageStart();

        void onPageStop();

        void handleIntent(Intent intent);

        void handleArguments(Bundle args);

        /**
         * partType is the index of the tapped third-party icon, as the login screen passes it.
         */
        void onThirdPartLogin(int partType);

        void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask);

        void attachView(View2 view);

        void detachView(View2 view);
    }
}
