// Stand-in for skin-support SkinCompatResources: resolves a resource id to the current skin's resource
// (the app resource named <name>_<skin>, when there is one) or to the app's own.
package skin.support.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class SkinCompatResources {
    private static final SkinCompatResources sInstance = new SkinCompatResources();
    private String mSkinSuffix;

    public static SkinCompatResources getInstance() {
        return sInstance;
    }

    public void setSkinSuffix(Context context, String suffix) {
        mSkinSuffix = suffix == null || suffix.isEmpty() ? null : suffix;
    }

    public boolean isDefaultSkin() {
        return mSkinSuffix == null;
    }

    private int getTargetResId(Context context, int resId) {
        if (mSkinSuffix == null || resId == 0) {
            return resId;
        }
        try {
            Resources res = context.getResources();
            int target = res.getIdentifier(res.getResourceEntryName(resId) + "_" + mSkinSuffix,
                    res.getResourceTypeName(resId), context.getPackageName());
            return target != 0 ? target : resId;
        } catch (Resources.NotFoundException e) {
            return resId;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(sInstance.getTargetResId(context, resId));
    }

    public static int getColor(Context context, int resId) {
        return context.getColor(sInstance.getTargetResId(context, resId));
    }
}
