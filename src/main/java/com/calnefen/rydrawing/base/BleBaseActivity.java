package com.calnefen.rydrawing.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.rydrawing.util.PermissionUtils;
import com.calnefen.rydrawing.util.StatusBarUtils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the screens that talk to the board: a main-thread handler whose messages go to
 * onHandleMessage, subscriptions released on destroy, status bar and event-bus hooks.
 */
public abstract class BleBaseActivity extends BaseActivity {

    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            onHandleMessage(msg);
        }
    };

    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarWhite(this);
        setStatusBarColor(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventBus();
        onResumed();
    }

    @Override
    protected void onPause() {
        onPaused();
        unregisterEventBus();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        disposables.clear();
        super.onDestroy();
    }

    protected void onHandleMessage(Message msg) {
    }

    /**
     * Called at the end of every onResume.
     */
    protected void onResumed() {
    }

    /**
     * Called when the screen leaves the front (onPause); undoes what onResumed set up.
     */
    protected void onPaused() {
    }

    /**
     * Called when the screen goes to the background (onPause).
     */
    protected void unregisterEventBus() {
    }

    /**
     * Called when the screen comes to the front (onResume), before onResumed.
     */
    protected void registerEventBus() {
    }

    protected void setStatusBarWhite(Activity activity) {
        StatusBarUtils.setStatusBarColor(activity, android.R.color.white);
    }

    protected void setStatusBarColor(Activity activity) {
    }

    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    public boolean checkPermissions(Activity activity, String[] permissions) {
        return PermissionUtils.checkPermissions(activity, permissions);
    }

    public int getIntentIntExtra(String key, int defValue) {
        return getIntParam(key, defValue);
    }

    /**
     * False once the screen is finishing or gone.
     */
    protected boolean canDoNextOperation() {
        return !isFinishing() && !isDestroyed();
    }
}
