/*
 * Animates a cover image swinging open over a content image inside a FrameLayout. prepareAnimation
 * must run first: it sizes and places both images at the start rect, works out the scale needed to
 * reach the end rect and stores it, with the anchors, in the start CoverRect. startOpenAnim scales
 * both images up while turning the cover about its left margin to -150° on the Y axis, and
 * startCloseAnim plays the reverse. The end of the content animator set, or setInterrupted(true),
 * runs onAnimationFinished, which flips the opened flag and tells the AnimationEndListener.
 */
package com.calnefen.rydrawing.widget.coverview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoverView extends FrameLayout implements Animator.AnimatorListener {

    private static final String TAG = "CoverView";
    private static final boolean DEBUG = false;

    private static final int ROTATION_Y_ANGLE = -150;
    /**
     * camera distance, 值越大,继续放开可以保证整个翻转视角完全显示在屏幕上,但是会导致失去3D视觉效果
     */
    private static final int CAMERA_DISTANCE_FACTOR = 20000;
    /**
     * isDebugMode returns false, so every animator runs for 700 ms.
     */
    private static final int ANIM_DURATION = isDebugMode() ? 7000 : 700;

    private ImageView coverImage;
    private ImageView contentImage;
    /**
     * Built only in debug mode and shown as the content when an animation starts; contentWidth and
     * contentHeight are set only alongside it.
     */
    private Bitmap placeholderBitmap;
    private int contentWidth;
    private int contentHeight;
    /**
     * Margins around the content inside the images, reloaded on configuration change;
     * prepareAnimation and the cover translation read the current values.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * The start CoverRect from prepareAnimation, extended there with anchors and end scales; both
     * start methods read it, so they must not run before prepareAnimation.
     */
    private CoverRect animParams;

    /**
     * Both sets are created anew by each start method; only the content set carries this view as
     * listener, so its end alone finishes the animation.
     */
    private AnimatorSet contentAnimatorSet;
    private AnimatorSet coverAnimatorSet;
    private AnimationEndListener animationEndListener;


    /**
     * Changed only in onAnimationFinished or through setOpened; the start methods check it to skip
     * an open when already open or a close when already closed.
     */
    private AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * 是否打断动画
     */
    private volatile boolean interrupted;
    /**
     * 动画进行状态
     */
    private volatile boolean animating;
    /**
     * 开关动画类型
     */
    private volatile int animationType = STATE_NONE;

    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimationTypeMarker {

    }

    /**
     * Values of animationType; anything other than STATE_NONE means onAnimationFinished still has
     * a state change to make.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_CLOSING = 2;


    public CoverView(@NonNull Context context) {
        this(context, null);
    }

    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);

    }

    public CoverView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private static boolean isDebugMode() {
        return false;
    }

    /**
     * Inflates the layout into this view and loads margins before anything else reads them; the
     * debug placeholder and yellow background apply only when isDebugMode is true.
     */
    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View rootView = layoutInflater.inflate(R.layout.note_category_cover, this, true);

        coverImage = rootView.findViewById(R.id.iv_cover);
        contentImage = rootView.findViewById(R.id.iv_content);

        loadMargins(getResources());
        if (isDebugMode()) {
            initPlaceholder();
            setBackgroundColor(Color.YELLOW);
        }

    }

    /**
     * Needs loadMargins to have run. Draws a bitmap the size of the content plus margins, blue
     * throughout, with a red content-sized rect offset by the left and top margins; content
     * 100x150 with margins of 10 gives a 120x170 bitmap with red from (10,10) to (110,160).
     */
    private void initPlaceholder() {
        Resources resources = getResources();
        contentWidth = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_content_width);
        contentHeight = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_content_height);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        Rect rect = new Rect(0, 0, contentWidth, contentHeight);
        placeholderBitmap = Bitmap.createBitmap(contentWidth + marginLeft + marginRight, contentHeight + marginTop + marginBottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(placeholderBitmap);
        canvas.drawColor(Color.BLUE);
        canvas.translate(marginLeft, marginTop);
        canvas.drawRect(rect, paint);
    }

    /**
     * 这个方法并不仅仅只会在动画结束后回调，也会在被打断的时候回调。
     */
    private synchronized void onAnimationFinished() {
        // Synchronized and guarded by animationType, so when both an interrupt and the animator's
        // end arrive only the first flips the state; the second returns at STATE_NONE.
        Logger.logInfo(TAG, "notifyAnimationEnd: mAnimationType = " + animationType);

        if (animationType == STATE_NONE) {
            return;
        }

        animationType = STATE_NONE;

        Logger.logInfo(TAG, "notifyAnimationEnd: isOpened = " + opened.get());
        // Direction comes from the opened flag, not animationType: an opening run has opened false
        // and ends opened with onBookOpened, a closing run ends closed with onBookClosed.
        if (opened.get()) {
            setOpened(false);
            notifyClosed();
        } else {
            setOpened(true);
            notifyOpened();
        }
        // Cleared last, after the listeners ran, so isAnimating still reads true inside their
        // callbacks.
        animating = false;
    }


    private void notifyAnimationStart() {
        if (animationEndListener != null) {
            animationEndListener.onBookAnimationStart();
        }
    }

    private void notifyClosed() {
        if (animationEndListener != null) {
            animationEndListener.onBookClosed();
        }
    }

    private void notifyOpened() {
        if (animationEndListener != null) {
            animationEndListener.onBookOpened();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * True while an open or close animation runs, which is when it can be interrupted.
     */
    public boolean isInterruptible() {
        return animating;
    }

    public boolean isInterrupted() {
        return interrupted;
    }

    public boolean isOpened() {
        return opened.get();
    }

    public synchronized void startCloseAnim() {
        // 已经是关闭状态
        if (!opened.get()) {
            return;
        }
        Logger.logInfo(TAG, "startCloseBookAnim: ");
        animationType = STATE_CLOSING;
        animating = true;
        notifyAnimationStart();
        // setInterrupted(true) leaves this view INVISIBLE, so each start makes it visible again.
        setVisibility(VISIBLE);
        setAlpha(1);

        if (isDebugMode()) {
            contentImage.setImageBitmap(placeholderBitmap);
        }


        coverImage.setScaleX(animParams.getEndX());
        coverImage.setScaleY(animParams.getEndY());
        coverImage.setRotationY(ROTATION_Y_ANGLE);


        ObjectAnimator coverScaleX = ObjectAnimator.ofFloat(coverImage, "scaleX",
                animParams.getEndX(), 1f);
        coverScaleX.setDuration(ANIM_DURATION);
        ObjectAnimator coverScaleY = ObjectAnimator.ofFloat(coverImage, "scaleY",
                animParams.getEndY(), 1f);
        coverScaleY.setDuration(ANIM_DURATION);
        // Runs opposite to the open animation: from -marginLeft*endX back to the start rect's
        // left, while scale returns to 1 and rotation to 0 from the open pose set just above.
        ObjectAnimator coverTranslationX = ObjectAnimator.ofFloat(coverImage, "translationX",
                0 - marginLeft * animParams.getEndX(), animParams.getLeft());
        coverTranslationX.setDuration(ANIM_DURATION);
        ObjectAnimator coverRotationY = ObjectAnimator.ofFloat(coverImage, "rotationY",
                ROTATION_Y_ANGLE, 0);
        coverRotationY.setDuration(ANIM_DURATION);
        coverAnimatorSet = new AnimatorSet();
        coverAnimatorSet.playTogether(coverScaleX, coverScaleY, coverTranslationX, coverRotationY);
        coverAnimatorSet.start();


        contentImage.setScaleX(animParams.getEndX());
        contentImage.setScaleY(animParams.getEndY());
        ObjectAnimator contentScaleX = ObjectAnimator.ofFloat(contentImage, "scaleX",
                animParams.getEndX(), 1f);
        contentScaleX.setDuration(ANIM_DURATION);
        ObjectAnimator contentScaleY = ObjectAnimator.ofFloat(contentImage, "scaleY",
                animParams.getEndY(), 1f);
        contentScaleY.setDuration(ANIM_DURATION);
        contentAnimatorSet = new AnimatorSet();
        contentAnimatorSet.playTogether(contentScaleX, contentScaleY);
        contentAnimatorSet.start();
        contentAnimatorSet.addListener(this);

    }

    /**
     * Returns if already opened. The cover scales from 1 to endX/endY, moves from the start left
     * to -marginLeft*endX and turns from 0 to -150°, while the content scales in step; with
     * marginLeft 10 and endX 3.55 the cover ends at translationX -35.5.
     */
    public synchronized void startOpenAnim() {
        // 已经是打开状态
        if (opened.get()) {
            return;
        }
        Logger.logInfo(TAG, "startOpenBookAnim: ");
        animationType = STATE_OPENING;
        animating = true;
        notifyAnimationStart();

        setVisibility(VISIBLE);
        if (isDebugMode()) {
            contentImage.setImageBitmap(placeholderBitmap);

        }
        ObjectAnimator coverScaleX = ObjectAnimator.ofFloat(coverImage, "scaleX",
                1f, animParams.getEndX());
        coverScaleX.setDuration(ANIM_DURATION);
        ObjectAnimator coverScaleY = ObjectAnimator.ofFloat(coverImage, "scaleY",
                1f, animParams.getEndY());
        coverScaleY.setDuration(ANIM_DURATION);

        ObjectAnimator coverTranslationX = ObjectAnimator.ofFloat(coverImage, "translationX",
                animParams.getLeft(), 0 - marginLeft * animParams.getEndX());
        coverTranslationX.setDuration(ANIM_DURATION);
        ObjectAnimator coverRotationY = ObjectAnimator.ofFloat(coverImage, "rotationY",
                0, ROTATION_Y_ANGLE);
        coverRotationY.setDuration(ANIM_DURATION);
        coverAnimatorSet = new AnimatorSet();
        coverAnimatorSet.playTogether(coverScaleX, coverScaleY, coverTranslationX, coverRotationY);
        coverAnimatorSet.start();

        ObjectAnimator contentScaleX = ObjectAnimator.ofFloat(contentImage, "scaleX",
                1, animParams.getEndX());
        contentScaleX.setDuration(ANIM_DURATION);
        ObjectAnimator contentScaleY = ObjectAnimator.ofFloat(contentImage, "scaleY",
                1, animParams.getEndY());
        contentScaleY.setDuration(ANIM_DURATION);
        contentAnimatorSet = new AnimatorSet();
        contentAnimatorSet.playTogether(contentScaleX, contentScaleY);
        contentAnimatorSet.addListener(this);
        contentAnimatorSet.start();
    }


    public Drawable getContentDrawable() {
        return contentImage.getDrawable();
    }

    public Drawable getCoverDrawable() {
        return coverImage.getDrawable();
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Android's Animator also calls onAnimationEnd after a cancel, so cancelAnimations reaches
     * onAnimationFinished through here as well.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinished();
    }


    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Reloads margins for the new configuration; scales and pivots computed earlier stay until
     * prepareAnimation runs again.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        loadMargins(getResources());
    }

    public void setContentBitmap(Bitmap bitmap) {
        contentImage.setImageBitmap(bitmap);
    }

    public void setContentDrawable(Drawable drawable) {
        contentImage.setImageDrawable(drawable);
    }

    public void setContentImageResource(@DrawableRes int resId) {
        contentImage.setImageResource(resId);
    }

    public void setContentVisibility(int visibility) {
        contentImage.setVisibility(visibility);
    }

    public void setCoverDrawable(Drawable drawable) {
        coverImage.setImageDrawable(drawable);
    }

    public void setCoverImageResource(Bitmap bitmap) {
        coverImage.setImageBitmap(bitmap);
    }


    public void setCoverImageResource(@DrawableRes int resId) {
        coverImage.setImageResource(resId);
    }

    public void setCoverScaleType(ImageView.ScaleType scaleType) {
        coverImage.setScaleType(scaleType);
    }

    /**
     * True hides the view and finishes at once, flipping opened and notifying; the animator's
     * later end then returns early. False only clears the flag.
     */
    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
        if (interrupted) {
            setVisibility(INVISIBLE);
            onAnimationFinished();
        }
    }

    public void setOnAnimationEndListener(AnimationEndListener listener) {
        animationEndListener = listener;
    }

    /**
     * Sets the state directly, with no animation and no listener calls; the next start method uses
     * it to decide whether to run.
     */
    public void setOpened(boolean value) {
        opened.set(value);
    }

    private void loadMargins(Resources resources) {
        marginLeft = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_left);
        marginTop = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_top);
        marginRight = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_right);
        marginBottom = resources.getDimensionPixelOffset(R.dimen.gallery_category_cover_margin_bottom);
    }

    /**
     * 更新动画相关的参数，最重要的是更新 animParams
     */
    public void prepareAnimation(CoverRect startValue, CoverRect endValue) {
        // Keeps startValue itself as animParams, so the caller's object receives the anchors and
        // scales written below.
        this.animParams = startValue;
        Logger.logInfo(TAG, "prepareAnimationParams: startValue = " + startValue + ", endValue = " + endValue);

        // Both images take the start rect's size so they begin exactly over it.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        layoutParams.width = startValue.getWidth();
        layoutParams.height = startValue.getHeight();
        coverImage.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams contentLayoutParam = (FrameLayout.LayoutParams) contentImage.getLayoutParams();
        contentLayoutParam.width = startValue.getWidth();
        contentLayoutParam.height = startValue.getHeight();
        contentImage.setLayoutParams(contentLayoutParam);


        // Gap from each content edge to the matching end edge, plus that side's margin. Example:
        // margins 10, start left/top/right/bottom 100/200/300/500 with width 200 and height 300,
        // end 0/0/600/1000: deltaX 110, deltaX2 310, deltaY 210, deltaY2 510.
        int deltaX = startValue.getLeft() - endValue.getLeft() + marginLeft;
        int deltaX2 = endValue.getRight() - startValue.getRight() + marginRight;
        int deltaY = startValue.getTop() - endValue.getTop() + marginTop;
        int deltaY2 = endValue.getBottom() - startValue.getBottom() + marginBottom;


        // Content size inside the margins: 200 - 20 = 180 and 300 - 20 = 280 in the example.
        int x = startValue.getWidth() - marginLeft - marginRight;
        int y = startValue.getHeight() - marginTop - marginBottom;

        // Splits the content width in the ratio of the left and right gaps, x1 =
        // (int)(180*110/420) = 47 and x2 = 133, so a pivot there grows the content toward both end
        // edges together.
        int x1 = (int) (1f * x * deltaX / (deltaX + deltaX2));
        int x2 = x - x1;

        Logger.logInfo(TAG, "prepareAnimationParams x1 = " + x1 + ", x2 = "
                + (int) (1f * x * deltaX2 / (deltaX + deltaX2)) + ", contentWidth = " + x);

        Logger.logInfo(TAG, "prepareAnimationParams distanceLeft = " + deltaX + ", distanceRight = " + deltaX2);
        // Scale each side needs to cover its gap: sX1 = (110+47+10)/47 ≈ 3.55, sX2 =
        // (310+133+10)/133 ≈ 3.41; the larger, 3.55, is used so neither side falls short.
        float sX1 = 1f * (deltaX + x1 + marginLeft) / x1;
        float sX2 = 1f * (deltaX2 + x2 + marginRight) / x2;
        Logger.logInfo(TAG, "prepareAnimationParams sX1 = " + sX1 + ", sX2 = " + sX2);

        float sX = Math.max(sX1, sX2);
        // Same split vertically, but with no margin in the scale terms: y1 = (int)(280*210/720) =
        // 81, y2 = 199, sY = max(291/81, 709/199) ≈ 3.59.
        int y1 = (int) (1f * y * deltaY / (deltaY + deltaY2));
        int y2 = y - y1;
        float sY = Math.max(1f * (deltaY + y1) / y1, 1f * (deltaY2 + y2) / y2);

        // The split point is measured inside the margins, so the margin is added back to place the
        // anchor on the image: 57 and 91 in the example.
        int startAnchorX = x1 + marginLeft;
        int startAnchorY = y1 + marginTop;
        animParams.setStartX(startAnchorX);
        animParams.setStartY(startAnchorY);
        animParams.setEndX(sX);
        animParams.setEndY(sY);

        // The cover pivots on its left margin so rotationY turns it like a hinge; its Y pivot
        // matches the content's, and the camera distance is scaled by screen density.
        coverImage.setPivotX(marginLeft);
        coverImage.setPivotY(startAnchorY);
        coverImage.setCameraDistance(getResources().getDisplayMetrics().density * CAMERA_DISTANCE_FACTOR);

        coverImage.setTranslationX(startValue.getLeft());
        coverImage.setTranslationY(startValue.getTop());

        Logger.logInfo(TAG, "cameraDistance = " + coverImage.getCameraDistance());

        // Content pivots on the anchor so scaling pushes its edges toward the end rect; both
        // images start translated to the start rect's left and top.
        contentImage.setPivotX(startAnchorX);
        contentImage.setPivotY(startAnchorY);

        contentImage.setTranslationX(startValue.getLeft());
        contentImage.setTranslationY(startValue.getTop());


    }

    /**
     * Needs a prior startOpenAnim or startCloseAnim, which create both sets. Cancelling the
     * content set also ends it, so onAnimationFinished still runs and flips the state.
     */
    public void cancelAnimations() {
        coverAnimatorSet.cancel();
        contentAnimatorSet.cancel();
    }


    /**
     * 每个目标分类在开关动画结束时回调
     */
    public interface AnimationEndListener {
        /**
         * onBookOpened and onBookClosed come from onAnimationFinished, an interrupt included;
         * onBookAnimationStart comes from each start method before its animators begin.
         */
        void onBookOpened();

        void onBookClosed();

        void onBookAnimationStart();
    }

}
