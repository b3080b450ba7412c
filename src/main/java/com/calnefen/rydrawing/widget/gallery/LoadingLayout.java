/*
 * Drives a centred 28 dp indeterminate spinner from the refresh layout's header callbacks. The
 * pull fraction sets its opacity and scale, the start of the refresh shows it at full size, and
 * reset hides it by scaling it to zero.
 */
package com.calnefen.rydrawing.widget.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lcodecore.tkrefreshlayout.IHeaderView;
import com.lcodecore.tkrefreshlayout.OnAnimEndListener;

/**
 * Pull-to-refresh header of the gallery: a spinner that fades and grows in while the list is
 * pulled down and spins while the refresh runs.
 */
public class LoadingLayout extends FrameLayout implements IHeaderView {
    private final ProgressBar spinner;

    public LoadingLayout(Context context) {
        this(context, null);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        addView(spinner, new LayoutParams(size, size, Gravity.CENTER));
        // The spinner starts hidden, so nothing shows before the first pull.
        reset();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingDown(float fraction, float maxHeadHeight, float headHeight) {
        // Pulling past the full header height gives a fraction above 1, which is held at 1. At 0.5
        // the spinner is half size and half opaque.
        float clampedFraction = Math.min(1f, fraction);
        spinner.setAlpha(clampedFraction);
        spinner.setScaleX(clampedFraction);
        spinner.setScaleY(clampedFraction);
    }

    @Override
    public void onPullReleasing(float fraction, float maxHeadHeight, float headHeight) {
        // Releasing uses the same mapping, so the spinner shrinks as the header springs back.
        onPullingDown(fraction, maxHeadHeight, headHeight);
    }

    @Override
    public void startAnim(float maxHeadHeight, float headHeight) {
        onPullingDown(1f, maxHeadHeight, headHeight);
        spinner.setVisibility(VISIBLE);
    }

    @Override
    public void onFinish(OnAnimEndListener animEndListener) {
        // There is no finishing animation; the end is reported at once.
        animEndListener.onAnimEnd();
    }

    @Override
    public void reset() {
        spinner.setAlpha(0f);
        spinner.setScaleX(0f);
        spinner.setScaleY(0f);
    }
}
