/*
 * Static display helpers for activities and Resources: screen size lookups, a DPI override that
 * scales xdpi and ydpi toward a fixed design size, a keep-screen-on toggle and a reflective
 * clean-up of TransitionManager state. adaptToScreen picks the design size from the screen-size
 * class and passes it to setScreenDpi. setScreenDpi writes the same value into both the given
 * resources and the application context's resources.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppHolder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class UiUtils {

    public static final String TAG = "UiUtils";

    private UiUtils() {
    }

    public static float getDimen(Context context, int dimenId) {
        return context.getResources().getDimension(dimenId);
    }

    /**
     * Returns 0 for a null context, otherwise the default display's width in pixels;
     * getScreenHeight follows the same rule.
     */
    public static int getScreenWidth(Context context) {
        if (null == context) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * Large and xlarge screens use a 1440 x 1920 design size, and all others use 1080 x 1920.
     */
    public static Resources adaptToScreen(@NonNull Resources resources) {
        if (isLargeScreen(resources)) {
            return setScreenDpi(resources, 1440, 1920);
        } else {
            return setScreenDpi(resources, 1080, 1920);
        }
    }

    public static int getScreenHeight(Context context) {
        if (null == context) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        return display.getHeight();
    }

    public static boolean isLargeScreen(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        // Keeps only the size bits of screenLayout, so LARGE and XLARGE both pass the comparison.
        int layout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Resources setScreenDpi(@NonNull Resources resources, int targetWidth, int targetHigh) {
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Takes the smaller of the two axis scales so the design fits both ways. Example: a 1080 x
        // 2340 screen against 1080 x 1920 gives min(72, 87.75) = 72.
        float dpi = Math.min(72f * displayMetrics.widthPixels / targetWidth, 72f * displayMetrics.heightPixels / targetHigh);
        displayMetrics.xdpi = dpi;
        displayMetrics.ydpi = dpi;
        if (AppHolder.getAppContext() == null) {
            Log.d("yp", "setScreenDpi: is null");
        }
        // The null check above only logs, so the application context must be set before this runs.
        DisplayMetrics dm = AppHolder.getAppContext().getResources().getDisplayMetrics();
        dm.xdpi = dpi;
        dm.ydpi = dpi;
        // Returns the same Resources object, whose metrics were changed in place.
        return resources;
    }

    // Removes the activity's decor view from TransitionManager's running transitions via reflection.
    public static void removeFromTransitions(Activity activity) {
        try {
            Field field = TransitionManager.class.getDeclaredField("sRunningTransitions");
            field.setAccessible(true);
            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> sRunningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) field.get(TransitionManager.class);
            // There is nothing to do when this thread has no map or its weak reference was
            // cleared. The ThreadLocal only covers the calling thread.
            if (sRunningTransitions.get() == null || sRunningTransitions.get().get() == null) {
                return;
            }

            ArrayMap<ViewGroup, ArrayList<Transition>> map = sRunningTransitions.get().get();

            View decorView = activity.getWindow().getDecorView();
            if (map.containsKey(decorView)) {
                map.remove(decorView);
            }
        } catch (NoSuchFieldException e) {
            Logger.error(TAG, "removeActivityFromTransitionManager: error1 = " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "removeActivityFromTransitionManager: error2 = " + e.getMessage());
        }
    }

    /**
     * keep true adds FLAG_KEEP_SCREEN_ON to the window, and false clears it.
     */
    public static void setKeepScreen(Activity activity, boolean keep) {
        if (keep) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isSpecialDevice(Resources resources) {
        // True only when DeviceUtils.isFlexPai2() holds and the metrics width is exactly 900 px.
        return DeviceUtils.isFlexPai2() && resources.getDisplayMetrics().widthPixels == 900;
    }
}
