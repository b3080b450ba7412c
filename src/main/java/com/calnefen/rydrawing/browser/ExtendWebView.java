/*
 * A WebView that enables JavaScript and draws a thin horizontal progress bar across its top edge.
 * A Chrome client watches page loading. Progress goes to a registered ProgressListener if one is
 * set, or else to the built-in bar. Any page title containing "404" fires the Error404Listener.
 * Only the two-argument constructor builds the bar and installs the client. With the one-argument
 * constructor, progressBar stays null, the progress methods do nothing, and no listener is ever
 * called.
 */
package com.calnefen.rydrawing.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.calnefen.base.R;
import com.calnefen.rydrawing.util.Logger;

public class ExtendWebView extends WebView {
    private static final String TAG = ExtendWebView.class.getSimpleName();

    private ProgressBar           progressBar;
    private ProgressListener      progressListener;
    private Error404Listener      error404Listener;

    public ExtendWebView(Context context) {
        super(context);
    }

    public void setError404Listener(Error404Listener listener) {
        this.error404Listener = listener;
    }

    public void setProgressChangeListener(ProgressListener listener) {
        progressListener = listener;
    }

    public ExtendWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If building the bar fails, the error is only logged and progressBar stays null; the null
        // checks in updateProgress and hideProgress rely on that, so the page still loads without
        // a bar.
        try {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // Full width, 6 pixels high, pinned at x 0 and y 0, so the bar lies over the top of
            // the page content rather than pushing it down.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    6, 0, 0);
            progressBar.setLayoutParams(params);
            progressBar.setProgressDrawable(
                    getResources().getDrawable(R.drawable.note_webview_progress));

            addView(progressBar);
        } catch (Exception e) {
            Logger.error(TAG, "ExtendWebView: error = " + e.getMessage());
        }

        setWebChromeClient(new ChromeClient());

        getSettings().setJavaScriptEnabled(true);
    }

    public void updateProgress(int progress) {
        // 100 means loading is done, so the bar is hidden; any other value, for example 40, makes
        // the bar visible and fills it to 40.
        if (progress == 100) {
            hideProgress();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
        }
    }

    public class ChromeClient extends WebChromeClient {

        @Override public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // With a listener set, the built-in bar is left untouched, so that listener must call
            // updateProgress itself if it still wants the bar to move.
            if (progressListener != null) {
                progressListener.onProgress(newProgress);
            } else {
                updateProgress(newProgress);
            }
        }

        @Override public void onReceivedTitle(WebView view, String title) {
            // Any title containing the substring qualifies, for example "Error 404", and the check
            // runs before the default handling.
            if (title.contains("404") && error404Listener != null) {
                error404Listener.onError404();
            }
            super.onReceivedTitle(view, title);
        }
    }

    public interface ProgressListener {
        void onProgress(int newProgress);
    }

    public interface Error404Listener {
        void onError404();
    }
}
