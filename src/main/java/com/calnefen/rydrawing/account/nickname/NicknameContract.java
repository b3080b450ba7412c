/*
 * Pairs the nickname screen's view, which supplies input and shows loading, error and result
 * states, with a presenter that keeps the current nickname, saves edits and resends after resume.
 */
package com.calnefen.rydrawing.account.nickname;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;

public interface NicknameContract {

    interface View extends BaseView {
        String getNicknameInput();
        void showEmptyNameError();
        void showNoNetworkTip();
        void hideLoading();
        void showUpdateFailed();
        void showUpdateSuccess();
        void showLoading();
    }

    interface Presenter extends BasePresenter<NicknameContract.View> {
        String getNickname();
        void saveNickname();
        void setNickname(String nickname);
        int getMaxNicknameLength();
        void onResume();
    }
}
