/*
 * Drives the nickname edit screen. setNickname stores the current name, shortened to the length
 * limit if needed. saveNickname checks the view's input and sends it through the account manager,
 * and the inner observer reports the server's answer back to the view. The observer is registered
 * with taskManager at construction and unregistered in onDetach, so results arrive only between
 * those points and are dropped when no view is attached. The truncation flag links setNickname to
 * onResume, which resends the input once.
 */
package com.calnefen.rydrawing.account.nickname;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.util.LengthLimitFilter;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;

public class NicknamePresenter
        extends BaseViewModel<NicknameContract.Presenter, NicknameContract.View>
        implements NicknameContract.Presenter{

    private static final int MAX_NICKNAME_LENGTH = 24;
    private String nickname;
    /**
     * Set when setNickname had to shorten the name; cleared by saveNickname or when onResume uses
     * it.
     */
    private boolean nicknameTruncated;
    private UpdateCallback updateCallback;

    public NicknamePresenter(@NonNull Application application) {
        super(application);
        // Registering here, before any view attaches, means a result can arrive at any time, so
        // the callback checks isViewAttached itself.
        registerCallback(application);
    }

    /**
     * Sends a UserInfo that carries only the new nickname; the outcome comes back later through
     * UpdateCallback, not as a return value.
     */
    private void updateNickname(String newName) {
        AccountManager accountManager = AccountManager.getInstance();
        UserInfo userInfo = new UserInfo();
        userInfo.setNickname(newName);
        accountManager.requestUpdateUserInfo(userInfo);
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public void saveNickname() {
        if(!isViewAttached()) {
            return;
        }

        String newName = view.getNicknameInput();
        if(TextUtils.isEmpty(newName)) {
            view.showEmptyNameError();
            return;
        }

        // Unchanged input ends quietly, with no request and no view feedback.
        if(newName.equals(nickname)) {
            return;
        }

        if(!NetworkUtils.isNetworkAvailable(getContext())) {
            view.showNoNetworkTip();
            return;
        }

        // Clearing the flag here keeps a later onResume from sending the same name a second time.
        nicknameTruncated = false;
        view.showLoading();
        updateNickname(newName);
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        taskManager.unregister(updateCallback);
    }

    @Override
    public void onResume() {
        // Runs at most once per truncation because the flag is reset before the resend. It sends
        // the view's current input, not the stored nickname, and skips the network check and
        // loading indicator that saveNickname uses.
        if(nicknameTruncated && isViewAttached()) {
            nicknameTruncated = false;
            updateNickname(view.getNicknameInput());
        }
    }

    private void registerCallback(@NonNull Application application) {
        updateCallback = new UpdateCallback(application);
        taskManager.register(updateCallback);
    }

    @Override
    public void setNickname(String nickname) {
        // When the measured length exceeds 24, the parameter is cut at the index LengthLimitFilter
        // reports and the flag is set. If that call throws, the exception is logged and the full
        // string is stored with the flag unchanged.
        if (LengthLimitFilter.calcLength(nickname, true) > MAX_NICKNAME_LENGTH) {
            try {
                nickname = nickname.substring(0, LengthLimitFilter.indexWithinLimit(nickname, MAX_NICKNAME_LENGTH));
                nicknameTruncated = true;
            } catch (Exception e) {
                Logger.error("ChangeNameActivity", e.getMessage());
            }
        }
        this.nickname = nickname;
    }

    @Override
    public int getMaxNicknameLength() {
        return MAX_NICKNAME_LENGTH;
    }

    class UpdateCallback extends LoginResultObserver {

        public UpdateCallback(Context context) {
            super(context);
        }

        @Override
        public void onUserInfoRefreshed(int code, UserInfo userInfo) {
            // Results that arrive after detach are dropped without touching the view.
            if(!isViewAttached()) {
                return;
            }
            view.hideLoading();

            // 0 means the update succeeded
            if(code == 0) {
                view.showUpdateSuccess();
            } else {
                view.showUpdateFailed();
            }
        }
    }
}
