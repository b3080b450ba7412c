/*
 * Shows a popup whose cover image and tip text reflect a connected or disconnected state, and
 * builds animators that flip the cover open around its left edge. showAtBottom schedules an
 * automatic dismiss after DISMISS_DELAY on a Handler. dismiss clears pending callbacks, so closing
 * the popup by hand also cancels the timer. The animators are built here but never started; the
 * caller starts them.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnefen.rydrawing.note.R;

public class ConnectAnimPopupWindow extends BasePopupWindow {
    private static final String TAG = "ConnectAnimPopupWindow";
    private static final float HALF_ROTATION = -90f;
    private static final float FULL_ROTATION = -180f;
    private static final int FLIP_DURATION = 1800;
    private static final int SLIDE_DURATION = 500;
    private static final int DISMISS_DELAY = 1600;
    /**
     * The Handler is created with the constructing thread's Looper, so the window must be built on
     * a thread that has one.
     */
    private Handler handler = new Handler();
    private ImageView coverImage;
    private ImageView baseImage;
    private TextView tipsText;
    private boolean connected;

    /**
     * coverImage and tipsText are already set here because initContentView ran inside super. They
     * have no field initializers, so nothing overwrites them after super returns.
     */
    public ConnectAnimPopupWindow(Context context, boolean connected) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        this.connected = connected;
        coverImage.setBackgroundResource(connected ? R.drawable.note_skin_bg_cover_connected : R.drawable.note_skin_bg_cover_disconnected);
        tipsText.setText(this.connected ? R.string.write_board_state_app_did_connect : R.string.write_board_state_app_did_disconnect);
    }

    @Override
    protected void initContentView() {
        coverImage = getContentView().findViewById(R.id.iv_cover);
        baseImage = getContentView().findViewById(R.id.iv_base);
        tipsText = getContentView().findViewById(R.id.tv_tips);
    }

    /**
     * Rotates the cover about the Y axis from 0 to -180 degrees over 1800 ms, hinged on its left
     * edge at mid-height. The pivot uses the current height, so call this only after layout; on an
     * unlaid view the height is 0.
     */
    public Animator createFlipAnimator() {
        ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(coverImage, "rotationY", 0, FULL_ROTATION);
        coverImage.setPivotX(0);
        coverImage.setPivotY(coverImage.getHeight() / 2f);
        flipAnimator.setDuration(FLIP_DURATION);
        flipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return flipAnimator;
    }

    /**
     * Splits the flip into two 900 ms phases played in sequence. The first phase turns the cover
     * to -90 degrees, where it is edge-on. The second is a set that finishes the turn to -180
     * while sliding the cover and the base right by half the base width. The cover drawable is
     * swapped at the start of the second phase, while the cover is edge-on.
     */
    public Animator createFlipSlideAnimator() {
        AnimatorSet animator = new AnimatorSet();
        AnimatorSet slideSet = new AnimatorSet();

        coverImage.setPivotX(0);
        coverImage.setPivotY(coverImage.getHeight() / 2f);
        coverImage.setTranslationX(0);

        ObjectAnimator flipAnimHalf = ObjectAnimator.ofFloat(coverImage, "rotationY", 0, HALF_ROTATION);
        flipAnimHalf.setDuration(FLIP_DURATION / 2);
        ObjectAnimator flipAnimLast = ObjectAnimator.ofFloat(coverImage, "rotationY", HALF_ROTATION, FULL_ROTATION);
        flipAnimLast.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                coverImage.setBackgroundResource(R.drawable.cover5);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        int scrollValue = baseImage.getWidth() / 2;
        ObjectAnimator scrollAnimator = ObjectAnimator.ofFloat(coverImage, "translationX", 0, scrollValue);
        ObjectAnimator baseScrollAnimator = ObjectAnimator.ofFloat(baseImage, "translationX", 0, scrollValue);

        // Maps progress through -cos of angles running from -90 to -180 degrees, which gives an
        // ease-out curve: input 0 gives 0, 0.5 gives about 0.71 and 1 gives 1.
        TimeInterpolator interpolator = new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return -1 * ((float) Math.cos(Math.toRadians(HALF_ROTATION + HALF_ROTATION * input)));
            }
        };

        scrollAnimator.setInterpolator(interpolator);
        baseScrollAnimator.setInterpolator(interpolator);

        slideSet.playTogether(flipAnimLast, scrollAnimator, baseScrollAnimator);
        // Set on the AnimatorSet, this duration overrides each child's own duration, including
        // flipAnimLast, which has none.
        slideSet.setDuration(FLIP_DURATION / 2);

        animator.playSequentially(flipAnimHalf, slideSet);
        return animator;
    }

    @Override
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_connect_anim;
    }

    @Override
    public void showAtBottom(View parent) {
        super.showAtBottom(parent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, DISMISS_DELAY);
    }

}
