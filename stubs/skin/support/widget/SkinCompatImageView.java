// Stand-in for skin-support SkinCompatImageView: an AppCompatImageView whose src follows the current skin.
package skin.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;

/**
 * Only src follows the skin in this stub; the library's SkinCompatImageView also re-skins its
 * background and image tint through helper objects.
 */
public class SkinCompatImageView extends AppCompatImageView implements SkinCompatSupportable {
    private int mSrcResId;

    public SkinCompatImageView(Context context) {
        this(context, null);
    }

    public SkinCompatImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkinCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            mSrcResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        }
        if (SkinCompatManager.getInstance() != null) {
            SkinCompatManager.getInstance().addObserver(this);
        }
        if (!SkinCompatResources.getInstance().isDefaultSkin()) {
            applySkin();
        }
    }

    @Override
    public void setImageResource(int resId) {
        mSrcResId = resId;
        super.setImageResource(resId);
        if (!SkinCompatResources.getInstance().isDefaultSkin()) {
            applySkin();
        }
    }

    @Override
    public void applySkin() {
        if (mSrcResId != 0) {
            setImageDrawable(SkinCompatResources.getDrawable(getContext(), mSrcResId));
        }
    }
}
