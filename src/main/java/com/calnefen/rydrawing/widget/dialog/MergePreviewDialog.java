/*
 * Shows a confirmation dialog with a preview image before a merge. MergePreviewBuilder keeps
 * button texts, listeners and a bitmap. Its create() inflates note_dialog_merge_preview_layout,
 * fills it, hooks up the buttons and returns a MergePreviewDialog with the content already set.
 * Each button click records an analytics event before forwarding to the caller's listener, which
 * must dismiss the dialog itself.
 */
package com.calnefen.rydrawing.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import java.io.ByteArrayOutputStream;

public class MergePreviewDialog extends Dialog {
    protected static final String TAG = "MergePreviewDialog";

    public MergePreviewDialog(Context context) {
        this(context, R.style.Dialog);
    }

    public MergePreviewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class MergePreviewBuilder {
        private Context context;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private Bitmap previewBitmap;
        /**
         * These view references come from the latest create() call and are replaced by each later
         * call.
         */
        private Button positiveButton;
        private Button negativeButton;
        private ImageView previewImage;

        public MergePreviewBuilder(Context context) {
            this.context = context;
        }

        public MergePreviewBuilder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public MergePreviewBuilder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public MergePreviewBuilder setPreview(Bitmap bitmap) {
            this.previewBitmap = bitmap;
            return this;
        }

        public MergePreviewDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            final MergePreviewDialog dialog = new MergePreviewDialog(context);
            View contentView = inflater.inflate(
                    R.layout.note_dialog_merge_preview_layout, null, false);
            positiveButton = contentView.findViewById(R.id.positiveButton);
            negativeButton = contentView.findViewById(R.id.negativeButton);
            previewImage = contentView.findViewById(R.id.preview_img);
            // TextUtils.isEmpty treats null and "" alike, so either one keeps the layout's own
            // label.
            if (!TextUtils.isEmpty(positiveText)) {
                positiveButton.setText(positiveText);
            }
            if (!TextUtils.isEmpty(negativeText)) {
                negativeButton.setText(negativeText);
            }
            if (previewBitmap != null) {
                // The bitmap is encoded to PNG bytes and handed to Glide with the memory cache
                // skipped and no disk cache. Each create() therefore decodes its own copy and
                // leaves nothing cached. PNG is lossless, so the quality value of 100 has no
                // effect.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bytes = bos.toByteArray();
                GlideFacade.getGlideRequests(context).load(bytes)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(previewImage);
            }
            // Without a listener, neither the handler nor its analytics event is attached to that
            // button.
            if (positiveListener != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is recorded before the listener runs, so the listener sees it
                        // already logged.
                        AnalyticsTracker.requireInstance().trackSureMergeNote();
                        positiveListener.onClick(dialog, BUTTON_POSITIVE);
                    }
                });
            }
            if (negativeListener != null) {
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTracker.requireInstance().trackCancelMergeNote();
                        negativeListener.onClick(dialog, BUTTON_NEGATIVE);
                    }
                });
            }
            dialog.setContentView(contentView);
            return dialog;
        }
    }


}
