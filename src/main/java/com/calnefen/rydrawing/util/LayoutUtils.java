/*
 * Sets margins, width or height of views from dimension resources. Callers pass a map from a
 * ParamType code to a dimension resource id. updateLayoutParams reads each view's current layout
 * params, and applyLayoutParams picks a handler by the params class. applyDimension then resolves
 * each resource to pixels and writes one field on that same params object, which is set back on
 * the view. Unsupported params classes and unknown ParamType codes throw RuntimeException.
 */
package com.calnefen.rydrawing.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Map;

public final class LayoutUtils {
    private LayoutUtils() {
    }

    public static void updateLayoutParams(Resources resources, View target,
                                          Map<Integer, Integer> updateInfo) {
        if (target != null) {
            ViewGroup.LayoutParams params = target.getLayoutParams();
            params = applyLayoutParams(params, resources, updateInfo);
            // Setting the mutated params back is what makes the view request a new layout;
            // changing the fields alone would not.
            target.setLayoutParams(params);
        }
    }

    public static void updateLayoutParams(Resources resources, Map<Integer, Integer> updateInfo,
                                          View... targets) {
        // Every target gets the same updates and null entries are skipped, but a null varargs
        // array itself throws in the loop.
        for (View target : targets) {
            if (target != null) {
                ViewGroup.LayoutParams params = target.getLayoutParams();
                params = applyLayoutParams(params, resources, updateInfo);
                target.setLayoutParams(params);
            }
        }
    }

    private static ViewGroup.LayoutParams applyLayoutParams(ViewGroup.LayoutParams params, Resources resources,
            Map<Integer, Integer> updateInfo) {
        ViewGroup.LayoutParams newParams;

        // Any params object that is none of these four types throws below, including null from a
        // view that has no layout params. A subclass matches the first branch whose type it
        // extends.
        if (params instanceof RelativeLayout.LayoutParams) {
            newParams = applyToRelative((RelativeLayout.LayoutParams) params, resources, updateInfo);
        } else if (params instanceof LinearLayout.LayoutParams) {
            newParams = applyToLinear((LinearLayout.LayoutParams) params, resources, updateInfo);
        } else if (params instanceof FrameLayout.LayoutParams) {
            newParams = applyToFrame((FrameLayout.LayoutParams) params, resources, updateInfo);
        } else if (params instanceof ConstraintLayout.LayoutParams) {
            newParams = applyToConstraint((ConstraintLayout.LayoutParams) params, resources, updateInfo);
        } else {
            throw new RuntimeException("updateLayoutParams: layout type not support!!!");
        }

        return newParams;
    }

    private static RelativeLayout.LayoutParams applyToRelative(RelativeLayout.LayoutParams params,
                                                               Resources resources, Map<Integer, Integer> updateInfo) {
        // Entries are applied in the map's iteration order; since each key names a distinct field,
        // the order does not change the result. A null value would throw when unboxed.
        for (int paramType : updateInfo.keySet()) {
            int dimenId = updateInfo.get(paramType);

            applyDimension(params, resources, paramType, dimenId);
        }

        return params;
    }

    private static LinearLayout.LayoutParams applyToLinear(LinearLayout.LayoutParams params,
                                                           Resources resources, Map<Integer, Integer> updateInfo) {
        for (int paramType : updateInfo.keySet()) {
            int dimenId = updateInfo.get(paramType);

            applyDimension(params, resources, paramType, dimenId);
        }

        return params;
    }

    private static FrameLayout.LayoutParams applyToFrame(FrameLayout.LayoutParams params,
                                                         Resources resources, Map<Integer, Integer> updateInfo) {
        for (int paramType : updateInfo.keySet()) {
            int dimenId = updateInfo.get(paramType);

            applyDimension(params, resources, paramType, dimenId);
        }

        return params;
    }

    private static ConstraintLayout.LayoutParams applyToConstraint(ConstraintLayout.LayoutParams params,
                                                                   Resources resources, Map<Integer, Integer> updateInfo) {
        for (int paramType : updateInfo.keySet()) {
            int dimenId = updateInfo.get(paramType);

            applyDimension(params, resources, paramType, dimenId);
        }

        return params;
    }

    /**
     * All four layout params classes extend MarginLayoutParams, so this one method serves them
     * all. getDimensionPixelSize rounds to whole pixels; for example, a 10dp resource at density
     * 2.625 gives 26 px. Only resource dimensions can be written, so MATCH_PARENT or WRAP_CONTENT
     * cannot be set this way.
     */
    private static void applyDimension(ViewGroup.MarginLayoutParams params, Resources resources,
                                       int paramType, int dimenId) {
        int dimen = resources.getDimensionPixelSize(dimenId);

        switch (paramType) {
            case ParamType.LEFT_MARGIN:
                params.leftMargin = dimen;
                break;
            case ParamType.TOP_MARGIN:
                params.topMargin = dimen;
                break;
            case ParamType.RIGHT_MARGIN:
                params.rightMargin = dimen;
                break;
            case ParamType.BOTTOM_MARGIN:
                params.bottomMargin = dimen;
                break;
            case ParamType.WIDTH:
                params.width = dimen;
                break;
            case ParamType.HEIGHT:
                params.height = dimen;
                break;
            default:
                // An unknown key aborts partway through: fields already written stay on the view's
                // params object, but setLayoutParams is not called.
                throw new RuntimeException("unsupport paramType = " + paramType);
        }
    }

    /**
     * Keys for the updateInfo map; each code selects one MarginLayoutParams field in
     * applyDimension.
     */
    public interface ParamType {
        int LEFT_MARGIN = 0;
        int TOP_MARGIN = 1;
        int RIGHT_MARGIN = 2;
        int BOTTOM_MARGIN = 3;
        int WIDTH = 4;
        int HEIGHT = 5;
    }
}
