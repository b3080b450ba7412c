// Stand-in for AndPermission's runtime request: answers at once when everything is already granted, otherwise
// asks through a RequestFragment on the activity and reports onGranted (all granted) or onDenied (the rest).
package com.yanzhenjie.permission.runtime;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.runtime.option.RuntimeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Runtime implements RuntimeOption, PermissionRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private String[] permissions = new String[0];
    private Action<List<String>> granted;
    private Action<List<String>> denied;

    public Runtime(Context context) {
        this.context = context;
    }

    @Override
    public PermissionRequest permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    @Override
    public PermissionRequest onGranted(Action<List<String>> granted) {
        this.granted = granted;
        return this;
    }

    @Override
    public PermissionRequest onDenied(Action<List<String>> denied) {
        this.denied = denied;
        return this;
    }

    private List<String> missing() {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (!RequestFragment.granted(context, p)) {
                missing.add(p);
            }
        }
        return missing;
    }

    private void dispatch() {
        List<String> missing = missing();
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(missing);
        }
    }

    @Override
    public void start() {
        FragmentActivity activity = findActivity(context);
        // When nothing is missing, or no unfinished FragmentActivity is found under the context,
        // this stub answers on a later main-loop turn without asking, so any missing permissions
        // go straight to onDenied; AndPermission asks through its own bridge screen from any
        // Context.
        if (missing().isEmpty() || activity == null || activity.isFinishing()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    dispatch();
                }
            });
            return;
        }
        final RequestFragment fragment = new RequestFragment();
        fragment.setRequest(permissions, new Runnable() {
            @Override
            public void run() {
                dispatch();
            }
        });
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "AndPermission").commitAllowingStateLoss();
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
