/*
 * A layout that switches between its content (text with an optional icon) and a loading spinner,
 * and only lets clicks through when a network is available. showLoading hides the text and icon
 * and turns clicks off; showContentText and finishLoading bring back the text and clicks.
 * Listeners set through setProxyOnClickListener run only when NetworkUtils reports a network;
 * otherwise a no-network toast appears.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.base.R;
import com.calnefen.rydrawing.util.NetworkUtils;

public class LoadingButton2 extends RelativeLayout {
    private TextView contentText;
    private ImageView contentImg;
    private ProgressBar loadingView;

    public LoadingButton2(Context context) {
        this(context, null);
        // Only this code-created path marks the view clickable at construction; the attribute
        // constructor leaves that to the layout or to showContentText.
        setClickable(true);
    }

    public LoadingButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_button_layout2, this);
        contentText = findViewById(R.id.content_view);
        contentImg = findViewById(R.id.icon_img);
        loadingView = findViewById(R.id.loading_view);
    }

    public void setContentImg(int resId) {
        contentImg.setImageResource(resId);
        // Setting an icon also reveals it; showLoading and showContentText hide it again.
        contentImg.setVisibility(VISIBLE);
    }

    public void setContentImg(Drawable drawable) {
        contentImg.setImageDrawable(drawable);
        contentImg.setVisibility(VISIBLE);
    }

    public void setContentText(String text) {
        contentText.setText(text);
        contentText.setVisibility(VISIBLE);
        // Showing text also hides the spinner, but unlike showContentText it does not change
        // clickability.
        loadingView.setVisibility(GONE);
    }

    public void setContentText(int resId) {
        contentText.setText(resId);
        contentText.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
    }

    public void showContentText() {
        loadingView.setVisibility(GONE);
        contentImg.setVisibility(GONE);
        contentText.setVisibility(VISIBLE);
        setClickable(true);
    }

    /**
     * Ends the loading state: the text is shown again and the button takes clicks.
     */
    public void finishLoading() {
        showContentText();
    }

    public void showLoading() {
        loadingView.setVisibility(VISIBLE);
        contentImg.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the text's space, so the button keeps its size while
        // the spinner shows.
        contentText.setVisibility(INVISIBLE);
        // Blocks repeat clicks while loading.
        setClickable(false);
    }

    public void setContentTextSize(int unit, float size) {
        contentText.setTextSize(unit, size);
    }

    public void setProxyOnClickListener(OnClickListener listener) {
        // Goes through super so that the network check wraps the given listener.
        super.setOnClickListener(new NetworkClickListener(listener));
    }

    class NetworkClickListener implements OnClickListener {
        private OnClickListener delegate;

        public NetworkClickListener(OnClickListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onClick(View v) {
            // Offline clicks build a long toast with the no-network string and never reach the
            // delegate.
            if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                ToastUtils.makeToast(v.getContext(), R.string.system_msg_no_network, Toast.LENGTH_LONG).show();
                return;
            }

            if (delegate != null) {
                delegate.onClick(v);
            }
        }
    }
}
