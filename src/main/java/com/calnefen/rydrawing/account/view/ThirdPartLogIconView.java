/*
 * Builds one ImageView per entry of the icon table in the constructor, spreads them evenly across
 * a centred horizontal row, and forwards each tap to a single listener that can be set or replaced
 * at any time.
 */
package com.calnefen.rydrawing.account.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.login.R;

/**
 * Row of the third-party sign-in icons. A tap reports the icon's index: 0 WeChat, 1 QQ,
 * 2 Facebook, 3 Google.
 */
public class ThirdPartLogIconView extends LinearLayout {

    /**
     * The order of this table fixes the index reported to the listener, so a new icon belongs at
     * the end to keep the existing indices.
     */
    private static final int[] ICONS = {R.drawable.icon_little_wechat, R.drawable.icon_little_qq,
            R.drawable.icon_little_facebook, R.drawable.icon_little_google};

    private OnThirdPartLogViewListener listener;

    public ThirdPartLogIconView(Context context) {
        this(context, null);
    }

    public ThirdPartLogIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < ICONS.length; i++) {
            // Copied into a final local so each click handler keeps its own index rather than the
            // loop counter.
            final int index = i;
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[i]);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before a listener is set, or after it is set to null, are ignored.
                    if (listener != null) {
                        listener.onItemClick(index);
                    }
                }
            });
            // Width 0 with weight 1 splits the row width evenly, so four icons each take a
            // quarter.
            addView(icon, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnThirdPartLogViewListener(OnThirdPartLogViewListener listener) {
        this.listener = listener;
    }

    public interface OnThirdPartLogViewListener {
        void onItemClick(int index);
    }
}
