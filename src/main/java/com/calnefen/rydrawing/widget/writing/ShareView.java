/*
 * Inflates a row of four clickable items from a layout and forwards each click to one
 * ShareListener method, chosen by the clicked view's id. The three constructors all lead to the
 * three-argument one, which inflates the layout into this view and registers this view as the
 * click handler of the four items. A listener set later through setOnShareViewListener receives
 * the clicks.
 */
package com.calnefen.rydrawing.widget.writing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;

/**
 * 分享组件,包含复制,分享文字至微信,分享为pdf,分享为txt四个功能
 */
public class ShareView extends LinearLayout implements View.OnClickListener {

    private View  copyItem;
    private View  copyToWxItem;
    private View  sharePdfItem;
    private View  shareTextItem;

    private ShareListener listener;

    public ShareView(Context context) {
        this(context, null);
    }

    public ShareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating with this as root attaches the layout's views to this view, so the
        // findViewById calls below search inside it and need ids present in that layout.
        LayoutInflater.from(context).inflate(R.layout.note_writing_share_layout, this);

        copyItem = findViewById(R.id.writing_copy_item);
        copyToWxItem = findViewById(R.id.writing_copy_to_wx_item);
        sharePdfItem = findViewById(R.id.writing_share_pdf_item);
        shareTextItem = findViewById(R.id.writing_share_text_item);

        copyItem.setOnClickListener(this);
        copyToWxItem.setOnClickListener(this);
        sharePdfItem.setOnClickListener(this);
        shareTextItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped, not queued.
        if (null == listener) {
            return;
        }

        // A click that ClickThrottle judges too soon after an earlier one is discarded, so a quick
        // double tap does not start an action twice.
        if (ClickThrottle.isRapidClick()) {
            return;
        }

        // The view id picks the callback; a click from a view with none of the four ids does
        // nothing.
        if (v.getId() == R.id.writing_copy_item) {
            listener.onCopy();
        } else if (v.getId() == R.id.writing_copy_to_wx_item) {
            listener.onCopyToWechat();
        } else if (v.getId() == R.id.writing_share_pdf_item) {
            listener.onSharePdf();
        } else if (v.getId() == R.id.writing_share_text_item) {
            listener.onShareText();
        }
    }

    public void setOnShareViewListener(ShareListener listener) {
        this.listener = listener;
    }

    public interface ShareListener {

        void onShareText();

        void onCopy();

        void onSharePdf();

        void onCopyToWechat();
    }

}
