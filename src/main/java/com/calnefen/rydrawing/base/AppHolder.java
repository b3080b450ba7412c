package com.calnefen.rydrawing.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calnefen.rydrawing.RyApplicationLike;
import com.calnefen.rydrawing.util.LocaleUtils;

/**
 * Process-wide holder of the application, its context and the activity tracker. Filled once by
 * BaseApplication.onCreate.
 */
public final class AppHolder {

    public static final VersionInfo VERSION = new VersionInfo();

    public static final AppHolder instance = new AppHolder();

    private static Application application;
    private static Context appContext;
    private static ActivityTracker tracker;

    private AppHolder() {
    }

    static void init(Application app, ActivityTracker activityTracker) {
        application = app;
        appContext = app.getApplicationContext();
        tracker = activityTracker;
        refreshAppContext();
    }

    public static AppHolder getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ActivityTracker getApp() {
        return tracker;
    }

    /**
     * Rebuilds the shared context in the app's chosen locale, e.g. after the locale changed, so
     * strings read through getAppContext() follow it.
     */
    public static void refreshAppContext() {
        if (application != null) {
            appContext = LocaleUtils.applyLocaleToContext(application);
        }
    }

    public String getVersionName() {
        return VersionInfo.getVersionName();
    }

    /**
     * Finishes every open activity of the app.
     */
    public void exitApp() {
        if (tracker instanceof RyApplicationLike) {
            for (Activity activity : ((RyApplicationLike) tracker).getActivities()) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Version of the installed package, read from the package manager.
     */
    public static final class VersionInfo {

        private VersionInfo() {
        }

        private static PackageInfo packageInfo() {
            try {
                return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        public static String getVersionName() {
            PackageInfo info = packageInfo();
            return info == null || info.versionName == null ? "" : info.versionName;
        }

        public static int getVersionCode() {
            PackageInfo info = packageInfo();
            return info == null ? 0 : info.versionCode;
        }
    }
}
