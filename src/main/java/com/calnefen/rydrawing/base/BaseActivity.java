/*
 * Gives every screen a lifecycle event stream for RxLifecycle, runs it in the chosen locale, and
 * builds its presenter from the subclass's generic argument through ViewModelProviders. onCreate
 * emits CREATE, creates and attaches the presenter, then subscribes to LoginEvent on the RxManager
 * bus. onDestroy emits DESTROY, disposes that subscription, removes its observable from RxManager
 * and detaches the presenter before the framework's own onDestroy runs.
 */
package com.calnefen.rydrawing.base;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.calnefen.login.api.LoginEvent;
import com.calnefen.mvp.base.BasePresenter2;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;


import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the app's screens: an AppCompat activity with RxLifecycle events (as
 * RxAppCompatActivity), a ViewModel presenter P made from the type argument and attached to this
 * screen, and the login result hooks.
 */
public abstract class BaseActivity<P extends AndroidViewModel> extends AppCompatActivity {

    protected P presenter;

    /**
     * A BehaviorSubject replays the latest event to each new subscriber, so a stream bound at any
     * point knows which lifecycle stage it started in.
     */
    private final BehaviorSubject<ActivityEvent> lifecycleSubject = BehaviorSubject.create();
    private Observable<LoginEvent> loginEvents;
    private Disposable loginSubscription;

    public final Observable<ActivityEvent> lifecycle() {
        // hide() hands out only the Observable side, so callers cannot push lifecycle events.
        return lifecycleSubject.hide();
    }

    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull ActivityEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        // RxLifecycle pairs the latest event with its opposite: a stream bound after CREATE ends
        // at DESTROY, after START at STOP, and after RESUME at PAUSE.
        return RxLifecycleAndroid.bindActivity(lifecycleSubject);
    }

    /**
     * Every screen runs in the app language chosen in AppLanguageActivity (LocaleUtils).
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtils.applyLocaleToContext(newBase));
    }

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(ActivityEvent.CREATE);
        // The presenter is created inside super.onCreate. For a subclass that calls super first,
        // the presenter's initData and onAttachView therefore run before the subclass's own setup,
        // such as its setContentView.
        createPresenter();
        subscribeLoginResult();
    }

    @Override
    @CallSuper
    protected void onStart() {
        super.onStart();
        lifecycleSubject.onNext(ActivityEvent.START);
    }

    @Override
    @CallSuper
    protected void onResume() {
        super.onResume();
        lifecycleSubject.onNext(ActivityEvent.RESUME);
    }

    @Override
    @CallSuper
    protected void onPause() {
        // Ending events are emitted before the super call, so streams bound to PAUSE are disposed
        // while the activity is still resumed.
        lifecycleSubject.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    @CallSuper
    protected void onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    @CallSuper
    protected void onDestroy() {
        // DESTROY goes out first so lifecycle-bound streams end before the login subscription and
        // the presenter are torn down.
        lifecycleSubject.onNext(ActivityEvent.DESTROY);
        if (loginSubscription != null) {
            loginSubscription.dispose();
        }
        if (loginEvents != null) {
            // Passes the same observable that observeTag returned in subscribeLoginResult.
            RxManager.getInstance().removeSubject(LoginEvent.class, loginEvents);
        }
        // The ViewModel is scoped to this activity and survives a configuration change. Detaching
        // here lets the recreated activity attach itself to the same presenter. Presenters of any
        // other type are not detached.
        if (presenter instanceof BaseViewModel) {
            ((BaseViewModel) presenter).detachView();
        } else if (presenter instanceof BasePresenter2) {
            ((BasePresenter2) presenter).detachView();
        }
        super.onDestroy();
    }

    /**
     * Login results arrive as LoginEvent: success calls onLoginSuccess, an error calls
     * onLoginFailedBase.
     */
    private void subscribeLoginResult() {
        loginEvents = RxManager.getInstance().observeTag(LoginEvent.class);
        // LoginEvent types other than success and error are ignored.
        loginSubscription = loginEvents.subscribe(new Consumer<LoginEvent>() {
            @Override
            public void accept(LoginEvent event) throws Exception {
                if (event.getLoginEventType() == LoginEvent.EVENT_LOGIN_SUCCESS) {
                    onLoginSuccess();
                } else if (event.getLoginEventType() == LoginEvent.EVENT_LOGIN_ERROR) {
                    onLoginFailedBase();
                }
            }
        });
    }

    protected void onLoginSuccess() {
    }

    protected void onLoginFailedBase() {
    }

    protected void finishIfNotFinishing() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Whether this screen uses the servlet dispatcher; it is set up with the application anyway.
     */
    protected boolean shouldInitTaskManager() {
        // Returns true here, so getTaskManager hands out the shared TaskManager unless a subclass
        // overrides this.
        return true;
    }

    public TaskManager getTaskManager() {
        return shouldInitTaskManager() ? TaskManager.getInstance() : null;
    }

    public boolean getBooleanParam(String key, boolean defValue) {
        // getIntent() is null-checked so both param readers return the default instead of
        // throwing.
        return getIntent() == null ? defValue : getIntent().getBooleanExtra(key, defValue);
    }

    public int getIntParam(String key, int defValue) {
        return getIntent() == null ? defValue : getIntent().getIntExtra(key, defValue);
    }

    /**
     * Makes the presenter of the first class type argument found up the hierarchy, scoped to this
     * activity, and attaches this screen to it.
     */
    @SuppressWarnings("unchecked")
    private void createPresenter() {
        // The search starts at the concrete class and stops before BaseActivity. For example, a
        // screen declared as extending BaseActivity<LoginModel>, where LoginModel is an
        // AndroidViewModel, gets LoginModel.
        Class<AndroidViewModel> type = BaseViewModel.presenterClass(getClass(), BaseActivity.class);
        if (type != null) {
            // ViewModelProviders returns the instance already stored for this activity if one
            // exists, for example after rotation, and makes a new one otherwise.
            presenter = (P) ViewModelProviders.of(this).get(type);
            BaseViewModel.attachScreen(presenter, this);
        }
    }
}
