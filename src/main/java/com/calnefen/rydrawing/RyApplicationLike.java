package com.calnefen.rydrawing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.base.ActivityTracker;
import com.calnefen.rydrawing.base.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Application delegate: keeps track of the live activities and runs the part of the start that
 * needs the user's privacy consent.
 */
public class RyApplicationLike implements ActivityTracker, Application.ActivityLifecycleCallbacks {

    private final Application application;
    private final List<Activity> activities = new ArrayList<>();
    private WeakReference<BaseActivity> currentActivity;
    private boolean processInitialized;

    public RyApplicationLike(Application application) {
        this.application = application;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    /**
     * The most recently resumed BaseActivity, else the newest live one, or null.
     */
    @Override
    public BaseActivity getCurrentActivity() {
        BaseActivity current = currentActivity == null ? null : currentActivity.get();
        if (current != null) {
            return current;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity instanceof BaseActivity && !activity.isFinishing()) {
                return (BaseActivity) activity;
            }
        }
        return null;
    }

    public List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    /**
     * Runs once per process, after consent. In the app's main process it brings up the note
     * service, whose init starts the device, update, cloud and analytics managers. Other
     * processes (a null name counts as the main one) get nothing here.
     */
    public void initProcess(String processName) {
        if (processInitialized) {
            return;
        }
        if (processName != null && !processName.equals(application.getPackageName())) {
            return;
        }
        processInitialized = true;
        ARouter.getInstance().build(NoteActivityCallback.SERVICE_PATH).navigation();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof BaseActivity) {
            currentActivity = new WeakReference<>((BaseActivity) activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (currentActivity != null && currentActivity.get() == activity) {
            currentActivity = null;
        }
    }
}
