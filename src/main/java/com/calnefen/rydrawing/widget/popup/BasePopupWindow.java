/*
 * Wraps PopupWindow so that showing a popup dims the host activity's window and dismissing it
 * brings the alpha back to 1. The constructor applies a default style, inflates getLayoutId
 * through setContentView (which measures the view and adds back-key dismissal) and then calls
 * initContentView. Every show override calls the superclass first and then starts a dim animator
 * kept in showDimAnimator; dismiss and dismissWithCallbacks cancel it and animate back. The stored
 * background drawable is applied only while the popup is outside-touchable.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.calnefen.rydrawing.note.R;

public abstract class BasePopupWindow extends PopupWindow {
    private Context context;
    private Drawable backgroundDrawable;
    private float dimAmount = 0.4f;
    private boolean animationEnabled = true;
    private ValueAnimator showDimAnimator;

    /**
     * This runs inside the subclass's super call. Subclass fields that have initializers are not
     * yet assigned when getLayoutId and initContentView run here, so anything those methods set
     * must live in fields without initializers.
     */
    public BasePopupWindow(Context context) {
        super(context);
        this.context = context;
        initPopupStyle();
        setContentView(LayoutInflater.from(context).inflate(getLayoutId(), null));
        initContentView();
    }

    /**
     * Animates the window alpha from fully opaque down to dimAmount, for example 1.0 to 0.4 over
     * 360 ms. Each frame is written through setWindowAlpha.
     */
    private ValueAnimator createDimAnimator() {
        ValueAnimator dimAnimator = ValueAnimator.ofFloat(1.0f, dimAmount);
        dimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setWindowAlpha((float) animation.getAnimatedValue());
            }
        });
        dimAnimator.setDuration(360);
        return dimAnimator;
    }

    private ValueAnimator createRestoreDimAnimator() {
        ValueAnimator dimAnimator = ValueAnimator.ofFloat(dimAmount, 1.0f);
        dimAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setWindowAlpha((float) animation.getAnimatedValue());
            }
        });
        dimAnimator.setDuration(320);
        return dimAnimator;
    }

    protected abstract void initContentView();

    protected abstract int getLayoutId();

    private void playShowAnimation() {
        if (animationEnabled) {
            showDimAnimator = createDimAnimator();
            showDimAnimator.start();
        }
    }

    /**
     * A dim animation that is still running is cancelled first so that two animators never write
     * the alpha at once. The restore runs only when animation is enabled; with animation disabled,
     * neither showing nor dismissing touches the window alpha.
     */
    protected void playDismissAnimation() {
        if (showDimAnimator != null) {
            showDimAnimator.cancel();
        }
        if (animationEnabled) {
            createRestoreDimAnimator().start();
        }
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    private void initPopupStyle() {
        setAnimationStyle(android.R.style.Animation_Dialog);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The drawable is remembered and the outside-touch setting is then applied again. As a result,
     * a popup that is not outside-touchable ends up with no background, even right after this
     * call.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        this.backgroundDrawable = background;
        super.setBackgroundDrawable(background);
        setOutsideTouchable(isOutsideTouchable());
    }

    @Override
    public void setContentView(View contentView) {
        // A null view is ignored. measure(0, 0) passes UNSPECIFIED specs, so the view gets its
        // natural size before it is shown. Every new content view receives the back-key listener.
        if (contentView != null) {
            contentView.measure(0, 0);
            super.setContentView(contentView);
            setupBackKeyListener(contentView);
        }
    }

    @Override
    public void setOutsideTouchable(boolean touchable) {
        // While outside touches are enabled a background must be present, so a transparent
        // ColorDrawable is created once and then reused. Disabling outside touches removes the
        // background but keeps the stored drawable for later.
        super.setOutsideTouchable(touchable);
        if (touchable) {
            if (backgroundDrawable == null) {
                backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
            }
            super.setBackgroundDrawable(backgroundDrawable);
        } else {
            super.setBackgroundDrawable(null);
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        playShowAnimation();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        playShowAnimation();
    }

    /**
     * The bottom slide animation style is set before showing, and it stays set for any later show
     * on the same instance.
     */
    public void showAtBottom(View parent) {
        setAnimationStyle(R.style.AnimPopup);
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void showAsDropDown(View anchor, int xOff, int yOff) {
        super.showAsDropDown(anchor, xOff, yOff);
        playShowAnimation();
    }

    /**
     * Restores the alpha whether or not animation is enabled. onAnimationStart runs when the
     * restore begins and onAnimationEnd runs before the window closes. The final close calls
     * super.dismiss directly, which skips this class's dismiss and so avoids a second restore
     * animation. If the animator is cancelled, the overriding dismiss runs instead.
     */
    public void dismissWithCallbacks(Runnable onAnimationStart, Runnable onAnimationEnd) {
        ValueAnimator restoreAnimator = createRestoreDimAnimator();
        restoreAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (onAnimationStart != null) {
                    onAnimationStart.run();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onAnimationEnd != null) {
                    onAnimationEnd.run();
                }
                BasePopupWindow.super.dismiss();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (showDimAnimator != null) {
            showDimAnimator.cancel();
        }
        restoreAnimator.start();
    }

    @Override
    public void showAsDropDown(final View anchor, final int xOff, final int yOff, int gravity) {
        super.showAsDropDown(anchor, xOff, yOff, gravity);
        playShowAnimation();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        playDismissAnimation();
    }

    /**
     * Precondition: the context passed to the constructor must be an Activity, otherwise the cast
     * throws. An alpha of exactly 1 clears FLAG_DIM_BEHIND and any other value sets it; the new
     * alpha is then written back through setAttributes.
     */
    private void setWindowAlpha(float alpha) {
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        if (alpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        params.alpha = alpha;
        window.setAttributes(params);
    }

    /**
     * Making the view focusable lets it receive key events. Any event carrying the back key code
     * calls dismiss and is consumed; other keys return false and are passed on.
     */
    private void setupBackKeyListener(View contentView) {
        if (contentView != null) {
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_BACK) {
                        return false;
                    } else {
                        dismiss();
                        return true;
                    }
                }
            });
        }
    }
}
