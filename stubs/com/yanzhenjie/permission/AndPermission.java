// Stand-in for AndPermission 2.0 (com.yanzhenjie:permission) AndPermission: checks and requests runtime permissions.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.yanzhenjie.permission.option.Option;
import com.yanzhenjie.permission.runtime.Runtime;
import com.yanzhenjie.permission.runtime.option.RuntimeOption;

public class AndPermission {
    private AndPermission() {
    }

    public static Option with(final Context context) {
        return new Option() {
            @Override
            public RuntimeOption runtime() {
                return new Runtime(context);
            }
        };
    }

    public static Option with(Fragment fragment) {
        return with(fragment.getActivity() != null ? fragment.getActivity() : fragment.getContext());
    }

    /**
     * Only the runtime permission check is made here, whereas the library's checker also looks at
     * the app-op state, so a permission granted but blocked there counts as held in this stub.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissions(Fragment fragment, String... permissions) {
        return hasPermissions(fragment.getContext(), permissions);
    }
}
