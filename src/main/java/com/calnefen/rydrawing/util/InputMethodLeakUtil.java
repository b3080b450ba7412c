/*
 * Clears InputMethodManager's private view references, read by reflection from the fields
 * mCurRootView, mServedView and mNextServedView, when they hold a View created with the given
 * context, so that context is no longer reachable through the system service.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

public final class InputMethodLeakUtil {

    private InputMethodLeakUtil() {}

    public static void fixInputMethodManagerLeak(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return;
        }

        String[] reflectFieldNames = {"mCurRootView", "mServedView", "mNextServedView"};
        // Fields are visited in order; the first one holding a View from another context ends the
        // whole method, leaving later fields as they are. A field absent on the running platform
        // throws, is logged, and the loop moves on.
        for (String filedName : reflectFieldNames) {
            try {
                Field field = inputMethodManager.getClass().getDeclaredField(filedName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                Object fieldObject = field.get(inputMethodManager);
                if (fieldObject != null && fieldObject instanceof View) {
                    View filedView = (View) fieldObject;
                    if (filedView.getContext() == context) {
                        field.set(inputMethodManager, null);
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.error("InputMethodLeakUtil", "fixInputMethodManagerLeak: e = " + e.getMessage());
            }
        }
    }
}
