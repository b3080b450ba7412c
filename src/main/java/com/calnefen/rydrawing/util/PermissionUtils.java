/*
 * Checks at runtime whether every listed permission is usable. It consults both the permission
 * grant and the matching app-op, because a permission can be granted while its operation is
 * blocked.
 */
package com.calnefen.rydrawing.util;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

/**
 * A util which hepls to check permissions in Runtime.
 *
 */
public class PermissionUtils {
    public final static String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    private PermissionUtils() {
    }

    /**
     * Below Android M, permissions are granted at install, so it returns true at once. Otherwise
     * each permission must pass the grant check and, when it maps to an app-op, have an accepted
     * mode. The first failure returns false; an empty array returns true.
     */
    public static boolean checkPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        AppOpsManager appOpsManager = null;
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                    PackageManager.PERMISSION_DENIED) {
                return false;
            }
            String operation = AppOpsManager.permissionToOp(permission);
            if (TextUtils.isEmpty(operation)) {
                continue;
            }
            // The app-ops service is fetched once, lazily, and only if some permission maps to an
            // operation.
            if (appOpsManager == null) {
                appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            }
            int mode = appOpsManager.checkOpNoThrow(operation, Process.myUid(), context.getPackageName());
            // modes 4 and 5 are treated as granted as well
            if (mode != AppOpsManager.MODE_ALLOWED
                    && mode != 4
                    && mode != 5) {
                return false;
            }
        }
        return true;
    }
}
