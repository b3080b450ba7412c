/*
 * Finds the name of the process the code runs in by matching its pid against ActivityManager's
 * list of running processes. It caches the first non-null result and compares it with the package
 * name to tell whether this is the main process.
 */
package com.calnefen.rydrawing.util;

import android.app.ActivityManager;
import android.content.Context;

import com.calnefen.rydrawing.base.AppHolder;

import java.util.List;

/**
 * Used to obtain information about the current process
 *
 */
public class ProcessUtils {

    private static final Object lock = new Object();

    private static volatile String processName = null;

    private static final String PACKAGE_NAME = "com.calnefen.rydrawing";

    private ProcessUtils() {
        throw new InstantiationError("Must not instantiate this class");
    }

    /**
     * Obtain the name of the current process
     *
     * @return name of the current process
     */
    public static String getProcessName(Context context) {
        if (context == null) {
            return null;
        }

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.
                getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList =
                am.getRunningAppProcesses();
        // A null or empty list, or no entry with this pid, yields null.
        if (runningProcessInfoList == null || runningProcessInfoList.isEmpty()) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcessInfoList) {
            if (processInfo == null) {
                continue;
            }

            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return null;
    }

    public static String getCurrentProcessName() {
        // Double-checked: the volatile read skips the lock once a name is cached, but a null
        // lookup result is not cached, so the search repeats on the next call.
        if (processName != null) {
            return processName;
        }

        synchronized (lock) {
            if (processName != null) {
                return processName;
            }

            processName = getProcessName(AppHolder.getAppContext());

            return processName;
        }
    }

    public static boolean isMainProcess() {
        // Also false when the name cannot be found, since null never equals the package name.
        return PACKAGE_NAME.equals(getCurrentProcessName());
    }
}
