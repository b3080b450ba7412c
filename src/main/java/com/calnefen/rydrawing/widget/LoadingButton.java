/*
 * A button-like layout that shows a label plus a progress bar, which stays hidden until
 * startLoading and is hidden again by stopLoading.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnefen.base.R;

public class LoadingButton extends RelativeLayout {
    private TextView textView;
    private ProgressBar progressBar;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // With attachToRoot set to true, the inflated children go into this layout and the
        // returned root is this view itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.loading_button, this, true);
        textView = (TextView) rootView.findViewById(R.id.loading_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
        progressBar.setVisibility(View.GONE);
    }

    public void startLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated startLoading calls from leaving an earlier animation
        // attached; the linear interpolator keeps the animation at a constant speed.
        progressBar.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_drawable);
        animation.setInterpolator(new LinearInterpolator());
        progressBar.startAnimation(animation);
    }

    public void stopLoading() {
        progressBar.clearAnimation();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Passes the selected state to the label so its selector-based styles follow the button.
        textView.setSelected(selected);
    }

    /**
     * Takes a string resource id, not a number to display.
     */
    public void setText(int text) {
        textView.setText(text);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
