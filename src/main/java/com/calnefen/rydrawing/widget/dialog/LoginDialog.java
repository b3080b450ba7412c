/*
 * Asks the user to log in before a note copy is saved. Pressing login records the note as a
 * pending save. Unless the activity that was current at creation is a login screen, it then opens
 * the login route, finishes that activity after 500 ms and logs out through the login service.
 * Either button then closes the dialog.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.ShareNoteManager;
import com.calnefen.rydrawing.event.NamedItem;
import com.calnefen.rydrawing.note.R;

import app.login.LoginService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class LoginDialog extends AbstractCopyNoteDialogActivity implements View.OnClickListener {

    private Button loginButton;
    private Button cancelButton;
    /**
     * Package-private timer handle, kept so that onDestroy can dispose it.
     */
    Disposable timerDisposable;
    private BaseActivity currentActivity;

    private void initViews() {
        loginButton = findViewById(R.id.btn_left);
        loginButton.setSelected(true);
        loginButton.setText(R.string.social_share_login);
        loginButton.setOnClickListener(this);

        cancelButton = findViewById(R.id.btn_right);
        cancelButton.setOnClickListener(this);
        cancelButton.setText(R.string.common_cancel);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            // The note's sign, id and oprNo are stored before any navigation, so they stay in
            // ShareNoteManager after this dialog finishes.
            ShareNoteManager.getInstance().setPendingSave(new NamedItem(sign, noteId, oprNo));

            boolean isLoginAc = handleLoginService(currentActivity);
            if (!isLoginAc) {
                ARouter.getInstance().build("/login/login")
                        .withInt("from_ac", 101)
                        .withBoolean("keep_alive", true)
                        .navigation(this);

                // Finishes the earlier current activity 500 ms later on the main thread; errors
                // are swallowed.
                timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                if (currentActivity != null) {
                                    currentActivity.finish();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                //do nothing
                            }
                        });

                LoginService service =
                        (LoginService) ARouter.getInstance().build("/login/service").navigation();
                if (service != null) {
                    service.logout(false);
                }
            }
            // The dialog closes on both paths, including when the current activity is already a
            // login screen.
            finish();
        } else if (v.getId() == R.id.btn_right) {
            finish();
        }
    }

    private boolean handleLoginService(BaseActivity currentActivity) {
        boolean isLoginAc = false;
        // A null activity, or no login service found at the route, counts as not a login activity.
        if (currentActivity == null) {
            return false;
        }
        LoginService service =
                (LoginService) ARouter.getInstance().build("/login/service").navigation();
        if (service != null) {
            isLoginAc = service.isLoginActivity(currentActivity);
        }
        return isLoginAc;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate; the login click checks this activity and may finish it.
        currentActivity = AppHolder.getApp().getCurrentActivity();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout_login_dialog);

        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog finishes as soon as it starts the timer, which is meant to outlive it, so the
        // timer is disposed only when the dialog is destroyed without finishing.
        if (timerDisposable != null && !timerDisposable.isDisposed() && !isFinishing()) {
            timerDisposable.dispose();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the base class's handling runs, which re-reads the note extras; no view is
        // refreshed.
        super.onNewIntent(intent);
    }

    @Override
    int getMode() {
        // MODE_SECOND bus events close this dialog.
        return MODE_SECOND;
    }
}
