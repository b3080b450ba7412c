// Stand-in for com.oguzdev:CircularFloatingActionMenu SubActionButton (the served 1.0.2 builds from an Activity only and goes with its own FloatingActionMenu); only the members the app calls.
package com.oguzdev.circularfloatingactionmenu.library;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A button of the circular menu: a frame holding one content view.
 */
public class SubActionButton extends FrameLayout {

    public SubActionButton(Context context, View contentView, FrameLayout.LayoutParams contentParams) {
        super(context);
        if (contentView != null) {
            addView(contentView, contentParams);
        }
    }

    public static class Builder {
        private final Context context;
        private View contentView;
        private FrameLayout.LayoutParams contentParams;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView, FrameLayout.LayoutParams params) {
            this.contentView = contentView;
            this.contentParams = params;
            return this;
        }

        public SubActionButton build() {
            return new SubActionButton(context, contentView, contentParams);
        }
    }
}
