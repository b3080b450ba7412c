// Stand-in for AndPermission's request bridge: a headless fragment that asks the system for the permissions
// and reports the answer (the library's own bridge binds a service, which Robolectric does not run).
package com.yanzhenjie.permission.runtime;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class RequestFragment extends Fragment {
    private static final int REQUEST_CODE = 0x2a;
    private Runnable onResult;
    private String[] permissions;

    void setRequest(String[] permissions, Runnable onResult) {
        this.permissions = permissions;
        this.onResult = onResult;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions != null) {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (onResult != null) {
            onResult.run();
            onResult = null;
        }
    }

    static boolean granted(android.content.Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
