package com.calnefen.rydrawing.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.RyApplicationLike;
import com.calnefen.rydrawing.privacy.PrivacyPolicyChecker;
import com.calnefen.rydrawing.util.ProcessUtils;
import com.calnefen.rydrawing.util.ResourceStringCache;

import skin.support.SkinCompatManager;

/**
 * Application base: sets up the main handler, the application holder and the activity tracker,
 * then initialize() brings up routing, the database, the string cache and the skin. Everything
 * that needs the user's privacy consent runs in RyApplicationLike.initProcess, here only once
 * consent was given before.
 */
public class BaseApplication extends Application {

    /**
     * Handler on the main looper, shared by the whole app.
     */
    public static Handler mainHandler;

    private RyApplicationLike applicationLike;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        applicationLike = new RyApplicationLike(this);
        AppHolder.init(this, applicationLike);
        registerActivityLifecycleCallbacks(applicationLike);
    }

    /**
     * An empty process name means the current process.
     */
    public void initialize(String processName) {
        if (TextUtils.isEmpty(processName)) {
            processName = ProcessUtils.getProcessName(this);
        }
        ARouter.init(this);
        DatabaseHelper.initialize2(this);
        ResourceStringCache.ensureInstance();
        // The skin chosen in AppSkinActivity is applied again at every start.
        SkinCompatManager.withoutActivity(this).loadSkin();
        TaskManager.getInstance();
        if (PrivacyPolicyChecker.getInstance().isPermissionConfirmed(this)) {
            applicationLike.initProcess(processName);
        }
    }
}
