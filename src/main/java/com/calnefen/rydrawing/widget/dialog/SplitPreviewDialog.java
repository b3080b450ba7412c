/*
 * Shows a before-and-after preview for a split, with rounded images and two buttons. The private
 * constructor inflates the layout up front. SplitPreviewBuilder.create() then looks up the images
 * and buttons in it, stores them on the dialog, fills them and sets the content view. layoutViews
 * later resizes the container, images and buttons from dimension resources, and it depends on
 * create() having set those views.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class SplitPreviewDialog extends Dialog {
    private Context context;
    /**
     * Inflated in the constructor so that create() can find views before setContentView is called.
     */
    private View contentView;

    private ImageView frontImage;
    private ImageView afterImage;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Private, so dialogs come only from SplitPreviewBuilder.
     */
    private SplitPreviewDialog(Context context) {
        this(context, R.style.Dialog);
    }

    private SplitPreviewDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(
                R.layout.note_dialog_split_preview_layout, null, false);
    }

    public static class SplitPreviewBuilder {
        private Context context;

        /**
         * Holds the positive button's label, set by setPositiveButton.
         */
        private String title;
        private String negativeText;

        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        private Bitmap frontBitmap;
        private Bitmap afterBitmap;

        /**
         * True by default; create() passes it to the dialog's setCancelable.
         */
        private boolean cancelable = true;

        public SplitPreviewBuilder(Context context) {
            this.context = context;
        }

        public SplitPreviewBuilder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public SplitPreviewBuilder setPositiveButton(String text, OnClickListener listener) {
            this.title = text;
            this.positiveListener = listener;
            return this;
        }

        public SplitPreviewBuilder setAfterBitmap(Bitmap bitmap) {
            this.afterBitmap = bitmap;
            return this;
        }

        public SplitPreviewBuilder setFrontBitmap(Bitmap bitmap) {
            this.frontBitmap = bitmap;
            return this;
        }

        public SplitPreviewBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public SplitPreviewDialog create() {
            final SplitPreviewDialog dialog = new SplitPreviewDialog(context);

            dialog.positiveButton = dialog.contentView.findViewById(R.id.positiveButton);
            dialog.negativeButton = dialog.contentView.findViewById(R.id.negativeButton);
            dialog.frontImage = dialog.contentView.findViewById(R.id.preview_split_front_img);
            dialog.afterImage = dialog.contentView.findViewById(R.id.preview_split_after_img);

            // Null or empty text keeps the layout's own label.
            if (!TextUtils.isEmpty(title)) {
                dialog.positiveButton.setText(title);
            }
            if (!TextUtils.isEmpty(negativeText)) {
                dialog.negativeButton.setText(negativeText);
            }

            // Both bitmaps are needed; if either is null, neither image is set and the layout's
            // images remain.
            if (frontBitmap != null && afterBitmap != null) {
                RoundedBitmapDrawable roundedFront = RoundedBitmapDrawableFactory
                        .create(context.getResources(), frontBitmap);
                // The corner radius is the bg_corner_xxs dimension in whole pixels, and the same
                // radius is used for both images.
                roundedFront.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen
                        .bg_corner_xxs));
                dialog.frontImage.setImageDrawable(roundedFront);

                RoundedBitmapDrawable roundedAfter =
                        RoundedBitmapDrawableFactory.create(context.getResources(), afterBitmap);
                roundedAfter.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen
                        .bg_corner_xxs));
                dialog.afterImage.setImageDrawable(roundedAfter);
            }
            // Only the positive click records an analytics event, before its listener runs.
            // Neither handler dismisses the dialog.
            if (positiveListener != null) {
                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.requireInstance().trackSureSplit();
                        positiveListener.onClick(dialog, BUTTON_POSITIVE);
                    }
                });
            }
            if (negativeListener != null) {
                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                    }
                });
            }
            dialog.setContentView(dialog.contentView);
            // Applied after the content is set. When false, the back key cannot cancel the dialog.
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }

    /**
     * Must run after create(), since frontImage, afterImage and both buttons are null until then.
     * One map is reused for all views. It is cleared between groups, and between the two images
     * and between the two buttons only one key is swapped, so each pair shares its other entries.
     */
    public void layoutViews() {
        RelativeLayout container = contentView.findViewById(R.id.rl_dialog);

        // keys select which layout parameter each dimension resource is applied to
        Map<Integer, Integer> dimenss = new HashMap<>();
        dimenss.put(4, R.dimen.split_preview_dialog_width);
        dimenss.put(5, R.dimen.split_preview_dialog_height);
        LayoutUtils.updateLayoutParams(context.getResources(), container, dimenss);

        dimenss.clear();
        dimenss.put(4, R.dimen.split_preview_image_width);
        dimenss.put(5, R.dimen.split_preview_image_height);
        dimenss.put(1, R.dimen.split_preview_image_margin_top);
        dimenss.put(0, R.dimen.split_preview_margin_left_right);
        LayoutUtils.updateLayoutParams(context.getResources(), frontImage, dimenss);
        // afterImage keeps the key 4, 5 and 1 entries of frontImage but trades key 0 for key 2;
        // both keys map to split_preview_margin_left_right.
        dimenss.remove(0);
        dimenss.put(2, R.dimen.split_preview_margin_left_right);
        LayoutUtils.updateLayoutParams(context.getResources(), afterImage, dimenss);

        dimenss.clear();
        dimenss.put(4, R.dimen.split_preview_button_width);
        dimenss.put(5, R.dimen.split_preview_button_height);
        dimenss.put(2, R.dimen.split_preview_margin_left_right);
        dimenss.put(3, R.dimen
                .split_preview_button_margin_bottom);
        LayoutUtils.updateLayoutParams(context.getResources(), positiveButton, dimenss);
        // negativeButton keeps the positive button's entries except key 2, which is replaced by
        // key 0 with the same margin dimension.
        dimenss.remove(2);
        dimenss.put(0, R.dimen.split_preview_margin_left_right);
        LayoutUtils.updateLayoutParams(context.getResources(), negativeButton, dimenss);

        // Both labels use the same dimension in pixels. COMPLEX_UNIT_PX keeps that value from
        // being scaled again.
        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_text_size));
        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_text_size));
    }

}
