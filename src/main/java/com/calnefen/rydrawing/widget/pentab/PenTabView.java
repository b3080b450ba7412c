/*
 * Shows the drawing screen's pen and color panel: a pen list, a color button that opens a
 * ColorPopupWindow, and a replay bar with a play/stop button. Panel motion is done with Y-axis
 * ObjectAnimators on rootView, tabView and the color button; slideOut and hideTabWithCallback
 * disable the controls through onPenDown until they end. showPenTab has to run first: the end of
 * its animation records the rest positions that later slides start from and clears pendingShow,
 * and slideIn does not animate until that happens. Events go to a single PenTabListener, which
 * also gets playback and shown events when it implements PlaybackListener or PenTabShownListener.
 */
package com.calnefen.rydrawing.widget.pentab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.widget.popup.ColorPopupWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性/笔和颜色面板
 */
public class PenTabView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "PenTabView";
    private PenTabListener listener;

    /**
     * Set true by slideOut and the first show, and false by hideTabWithCallback; isTabShown
     * reports it.
     */
    private boolean shown;
    private Handler handler;
    private boolean useDefaultPen;
    private boolean clickEnabled;
    private ColorPopupWindow colorPicker;
    private Context context;
    private int tabOffset;
    private CircleImageView colorButton;
    private float colorButtonY;
    /**
     * Stays true until the first color-button slide ends or is cancelled; showPenTab acts only
     * while it is true, and slideIn skips its animation while it is true.
     */
    private boolean pendingShow = true;
    private Animator slideAnimator;
    private boolean animating;
    private View tabView;
    private View rootView;
    private RelativeLayout centerPenLayout;
    private ImageView centerPenButton;
    private PenListView penList;
    private View replayLayout;
    /**
     * tabViewY and rootY are zero until saveInitialPositions runs at the end of the first show;
     * the slides use them as rest positions.
     */
    private int tabViewY;
    private int rootY;
    private int slideDistance;
    /**
     * True while a pen-list up/down animation or a tab slide runs; while it is set, color clicks,
     * resetPen and notifyShown are ignored.
     */
    private boolean penDown;
    private ImageView playButton;
    private boolean playbackPending;
    /**
     * slideIn returns at once when this is set, and sets it itself before starting.
     */
    private boolean animationRunning;
    private SeekBar replaySeekBar;
    private int color = Color.BLACK;
    private int colorCategory;

    public PenTabView(Context context) {
        this(context, null);
    }

    public PenTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PenTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The picker is created before the views are inflated; recreateColorPicker later replaces
        // it.
        colorPicker = new ColorPopupWindow(getContext());
        this.context = context;
        // init reads the views found here, so inflation has to come first.
        inflateViews();
        init();
    }

    private void init() {
        handler = new Handler();
        clickEnabled = true;
        useDefaultPen = true;
        Resources res = context.getResources();

        updateColorButton();
        colorButton.setOnClickListener(this);
        colorButton.select();
        tabOffset = res.getDimensionPixelSize(R.dimen.x220);
        // The color button starts pushed down by tabOffset; showPenTabDelayed slides it up by the
        // same amount.
        colorButton.setY(colorButton.getY() + tabOffset);
        centerPenLayout.setY(centerPenButton.getY() + res.getDimensionPixelSize(R.dimen.x100));
        centerPenLayout.setOnClickListener(this);
        slideDistance = res.getDimensionPixelSize(R.dimen.x400);
        // Tag 0 means the play icon is shown and tag 1 means stop; togglePlayback reads it and
        // showPlayButton and showStopButton keep it in step.
        playButton.setTag(0);
        playButton.setOnClickListener(v -> {
            togglePlayback(v);
        });
        replayLayout.setVisibility(View.INVISIBLE);
        penList.setOnClickListener(this);
        // Controls stay disabled for the length of each pen-list up/down animation.
        penList.setPenUpDownAnimListener(new PenListView.PenUpDownAnimListener() {
            @Override
            public void onUpDownAnimStart() {
                onPenDown();
            }

            @Override
            public void onUpDownAnimEnd() {
                onPenUp();
            }
        });
    }

    /**
     * Runs once, when the first show finishes; by then the color button has reached its raised
     * position, so colorButtonY is the shown position.
     */
    private void saveInitialPositions() {
        this.tabViewY = (int) tabView.getY();
        this.rootY = (int) rootView.getY();
        this.colorButtonY = colorButton.getY();
    }

    private void inflateViews() {
        View root = LayoutInflater.from(context).inflate(R.layout.note_layout_pentab, this, true);
        rootView = root.findViewById(R.id.rootview);
        tabView = root.findViewById(R.id.pen_tab_view);
        penList = root.findViewById(R.id.rv_pen_list);
        colorButton = root.findViewById(R.id.btn_color);
        centerPenButton = root.findViewById(R.id.ib_center_pen);
        centerPenLayout = root.findViewById(R.id.rl_center_pen);
        replayLayout = root.findViewById(R.id.rl_replay);
        replaySeekBar = root.findViewById(R.id.replay_seekbar);
        playButton = root.findViewById(R.id.btn_play_onoff);
    }

    /**
     * Called after a configuration change, so the popup is rebuilt with the new resources while it
     * keeps its mode and the current color selection.
     */
    private void recreateColorPicker() {
        // keep the panel type of the old picker for the new one
        int mode = colorPicker.getMode();
        dismissColorPicker();
        colorPicker = new ColorPopupWindow(getContext());
        setColorPanelType(mode);
        updateColorButton();
        colorPicker.selectColor(color, colorCategory);
    }

    private void updateColorButton() {
        // With the eraser selected the button shows a fixed gray; the pen color in color is kept
        // and shown again once another pen is selected.
        if (penList.getSelectedPen() != PenType.ERASER) {
            colorButton.setColor(color);
        } else {
            colorButton.setColor(getResources().getColor(R.color.color_ececec));
        }
    }

    private void onPenUp() {
        penDown = false;
        setControlsEnabled(true);
    }

    private void onPenDown() {
        penDown = true;
        setControlsEnabled(false);
    }

    private void animateColorButtonBack() {
        shown = true;
        // colorButton slides back
        animateY(colorButton, 240, 40, colorButtonY + tabOffset, colorButtonY, new AnimatorEndListener() {
            @Override
            public void onFinished(Animator animation) {
                onPenUp();
            }
        });
        penList.showPens();
    }

    public int getColor() {
        return color;
    }

    public int getColorCategory() {
        return colorCategory;
    }

    public View getIvPlayBack() {
        return playButton;
    }

    public PenListView getPenList() {
        return penList;
    }

    public int getSelectedPen() {
        return penList.getSelectedPen();
    }

    public void showStopButton() {
        playButton.setBackground(context.getDrawable(R.drawable.btn_playback_stop_normal));
        playButton.setTag(1);
    }

    public void showPlayButton() {
        playButton.setBackground(context.getDrawable(R.drawable.btn_playback_play_normal));
        playButton.setTag(0);
    }

    /**
     * Each call replaces the selection listener; the host is told only when the color or the
     * category actually changes. The popup is anchored x70 pixels left of the color button.
     */
    public void setupColorPicker() {
        colorPicker.selectColor(color, colorCategory);
        colorPicker.setOnColorSelectedListener((targetColor, category) -> {
            if (color != targetColor || colorCategory != category) {
                color = targetColor;
                colorCategory = category;
                updateColorButton();
                if (listener != null) {
                    listener.onColorChanged(targetColor, category);
                }
            }
        });
        colorPicker.showAtAnchor(colorButton, -getResources().getDimensionPixelSize(R.dimen.x70), 0);

    }

    public void hidePenList() {
        penList.selectLastPenAnimated();
    }

    @Override
    public void onClick(View v) {
        // Debounce: after an accepted click, further clicks are ignored for 500 ms unless
        // cancelPendingCallbacks clears the delay early.
        if (!clickEnabled) {
            return;
        }

        clickEnabled = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        }, 500);

        if (v.getId() == R.id.btn_color) {
            // No picker opens while a pen animation runs or while the eraser is selected.
            if (penDown || penList.getSelectedPen() == PenType.ERASER) {
                return;
            }

            setupColorPicker();
        } else if (v.getId() == R.id.rl_center_pen) {
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dimensions are reloaded because they can differ in the new configuration; init had
        // cached them.
        tabOffset = getResources().getDimensionPixelSize(R.dimen.x220);
        centerPenLayout.setY(centerPenButton.getY() + getResources().getDimensionPixelSize(R.dimen.x100));
        slideDistance = getResources().getDimensionPixelSize(R.dimen.x400);
        // The keys are LayoutUtils parameter codes mapped to dimension resources; the map is
        // cleared before each view so entries for one view do not carry over to the next.
        Map<Integer, Integer> attrs = new HashMap<>();
        attrs.clear();
        attrs.put(4, R.dimen.note_display_progress_bar_width);
        attrs.put(0, R.dimen.note_display_progress_bar_margin_start);
        LayoutUtils.updateLayoutParams(getResources(), replaySeekBar, attrs);

        attrs.clear();
        attrs.put(4, R.dimen.color_btn_edge);
        attrs.put(5, R.dimen.color_btn_edge);
        LayoutUtils.updateLayoutParams(getResources(), colorButton, attrs);

        attrs.clear();
        attrs.put(5, R.dimen.pen_item_height);
        attrs.put(0, R.dimen.pen_list_margin_start);
        LayoutUtils.updateLayoutParams(getResources(), penList, attrs);

        attrs.clear();
        attrs.put(5, R.dimen.note_display_progress_layout_height);
        attrs.put(1, R.dimen.note_display_progress_bar_margin_top);
        LayoutUtils.updateLayoutParams(getResources(), replayLayout, attrs);

        attrs.clear();
        attrs.put(4, R.dimen.note_display_progress_bar_width);
        attrs.put(5, R.dimen.x6);
        attrs.put(0, R.dimen.note_display_progress_bar_margin_start);
        LayoutUtils.updateLayoutParams(getResources(), replaySeekBar, attrs);

        attrs.clear();
        attrs.put(2, R.dimen.note_display_progress_bar_margin_end);
        LayoutUtils.updateLayoutParams(getResources(), playButton, attrs);
        // Done last, so the rebuilt popup uses the new resources.
        recreateColorPicker();
    }

    public void enablePenList() {
        penList.selectLastPen(true);
    }

    /**
     * Moves rootView from slideDistance below its rest position back up to rootY over 300 ms, with
     * controls disabled until the animation ends.
     */
    public void slideOut() {
        shown = true;
        onPenDown();
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(rootView, "Y", rootY + slideDistance, rootY);
        slideOut.setDuration(300);
        slideOut.addListener(new AnimatorEndListener() {
            @Override
            public void onFinished(Animator animation) {
                onPenUp();
            }
        });
        slideOut.start();
    }

    public void showReplay() {
        Animation replayIn = AnimationUtils.loadAnimation(context, R.anim.note_display_progress_in_drawing);
        replayIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only hosts that also implement PlaybackListener are told when the replay bar has
                // finished animating in.
                if (listener != null && listener instanceof PlaybackListener) {
                    ((PlaybackListener) listener).onReplayShown();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The layout is made visible before the animation starts so that the animation can be
        // seen.
        replayLayout.setVisibility(View.VISIBLE);
        replayLayout.startAnimation(replayIn);
    }

    public void setColorPanelType(int type) {
        colorPicker.setMode(type);
    }

    public void setPenList(List<PenItem> pens) {
        penList.setPenList(pens);
    }

    public void setPlayBackProgress(int progress) {
        replaySeekBar.setProgress(progress);
    }

    public void setTabListener(PenTabListener listener) {
        this.listener = listener;
        // The pen list gets the same listener, so pen events reach the host directly.
        penList.setPenTabListener(listener);
    }

    /**
     * After 200 ms, slides the color button up by tabOffset (240 ms, after a 40 ms delay) and
     * selects the pen in the list. cancelPendingCallbacks can remove this runnable before it runs,
     * and pendingShow then stays true.
     */
    private void showPenTabDelayed(final int pen) {
        Log.e(TAG, "show pen tab view");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // colorButton slides up
                animateY(colorButton, 240, 40, colorButton.getY(), colorButton.getY() - tabOffset, new AnimatorEndListener() {
                    @Override
                    public void onFinished(Animator animation) {
                        if (pendingShow) {
                            pendingShow = false;
                            saveInitialPositions();
                            setControlsEnabled(true);
                        }
                    }

                    // A cancelled slide still completes the first-show setup, but the positions
                    // are captured wherever the button stopped.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        if (pendingShow) {
                            pendingShow = false;
                            saveInitialPositions();
                            setControlsEnabled(true);
                        }
                    }
                });
                penList.selectPenAndShow(pen);
                shown = true;
            }
        }, 200);
    }

    public void setPlayButtonEnabled(boolean enabled) {
        playButton.setEnabled(enabled);
    }

    public void hideTab() {
        hideTabWithCallback(null);
    }

    public void hideReplay() {
        replayLayout.setVisibility(View.INVISIBLE);
    }

    public boolean isColorPickerShowing() {
        return colorPicker != null && colorPicker.isShowing();
    }

    public boolean isTabShown() {
        return shown;
    }

    public void cancelPendingCallbacks() {
        // This removes every pending runnable, including the click re-enable and a delayed show,
        // so clicks are enabled again at once.
        handler.removeCallbacksAndMessages(null);
        clickEnabled = true;
    }

    /**
     * Does nothing while a pen animation runs. In the default path, onColorChanged is sent even
     * when the color was already the default.
     */
    public void resetPen() {
        if (penDown) {
            return;
        }
        if (useDefaultPen) {
            penList.selectPen(0);
            color = DrawingDefaults.defaultPenColor;
            colorCategory = 0;
            if (listener != null) {
                listener.onColorChanged(color, colorCategory);
            }
            updateColorButton();
        } else {
            penList.selectPen(0);
            playbackPending = true;
        }
    }

    public void setPenListEnabled(boolean enabled) {
        penList.setEraserEnabled(enabled);
    }

    public void dismissColorPicker() {
        if (isColorPickerShowing()) {
            colorPicker.dismiss();
        }
    }

    /**
     * Lets one object receive all three callback sets; the instanceof checks in this class then
     * find its playback and shown callbacks.
     */
    public void setTabListener(PenTabCallbacks listener) {
        setTabListener((PenTabListener) listener);
    }

    public void setControlsEnabled(boolean enabled) {
        Logger.debug("DrawingMvpActivity", "pen tab view enableBtns" + enabled);
        colorButton.setEnabled(enabled);
        centerPenLayout.setEnabled(enabled);
        penList.setEnabled(enabled);
    }

    public boolean isPenListExpanded() {
        return penList.isStampEnabled();
    }

    /**
     * end() jumps the slide to its final Y and fires its end listeners.
     */
    public void cancelAnimation() {
        if (null != slideAnimator) {
            slideAnimator.end();
        }
    }

    public void selectPenType(int pen) {
        // Pen, pencil and brush replace the current pen slot; gel pen, eraser and unknown types
        // are selected in place.
        if (PenPresets.isSupportedPenType(pen)) {
            setSelectedPen(pen);
        } else {
            penList.selectPenAnimated(pen);
        }
    }

    private void togglePlayback(View v) {
        // Reads the tag set in init or by showPlayButton/showStopButton; a tag that is not an
        // Integer would throw here.
        if ((Integer) v.getTag() == 0) {
            if (listener != null && listener instanceof PlaybackListener) {
                ((PlaybackListener) listener).onPlaybackStart();
            }
            playButton.setBackground(context.getDrawable(R.drawable.btn_playback_stop_normal));
            v.setTag(1);
        } else {
            if (listener != null && listener instanceof PlaybackListener) {
                ((PlaybackListener) listener).onPlaybackStop();
            }
            playButton.setBackground(context.getDrawable(R.drawable.btn_playback_play_normal));
            v.setTag(0);
        }
    }

    public void setPenListActive(boolean active) {
        penList.setStampEnabled(active);
    }

    public boolean isPenListInteracting() {
        return penList.isEraserEnabled();
    }

    public void setSelectedPen(int pen) {
        penList.replacePenAnimated(pen);
    }

    private void animateY(View target, long duration, long delay, float from, float to) {
        animateY(target, duration, delay, from, to, null);
    }

    /**
     * A delay of 0 leaves the animator's default start delay; the end listener is optional.
     */
    private void animateY(View target, long duration, long delay, float from, float to, @Nullable AnimatorEndListener listener) {
        ObjectAnimator colorTabIn = ObjectAnimator.ofFloat(target, "Y", from, to);
        colorTabIn.setDuration(duration);
        if (delay != 0) {
            colorTabIn.setStartDelay(delay);
        }

        if (listener != null) {
            colorTabIn.addListener(listener);
        }
        colorTabIn.start();
    }

    public void setPenColor(int targetColor, int category) {
        // a custom color outside the presets
        if (category == 0 && !PenPresets.isPresetColor(targetColor)) {
            int colorMode = colorPicker.getMode();
            if (colorMode != ColorPopupWindow.ColorMode.MODE_HIDE_CUSTOM) {
                category = 1;
            } else {
                int type = DefaultPenUtils.getDefaultPen().getType();
                if (type == PenType.GEL_PEN) {
                    targetColor = DrawingDefaults.defaultHighlightColor;
                } else {
                    targetColor = DrawingDefaults.defaultPenColor;
                }
                DefaultPenUtils.saveDefaultPen(DefaultPenUtils.getResetPens().get(type));

                // Together with the change check below, this can send onColorChanged twice for one
                // call.
                if (listener != null) {
                    listener.onColorChanged(targetColor, category);
                }
            }
        }
        if (color != targetColor || colorCategory != category) {
            color = targetColor;
            colorCategory = category;

            if (listener != null) {
                listener.onColorChanged(targetColor, category);
            }
        }
        // Runs even when nothing changed, so the button matches a pen that may have switched to or
        // from the eraser.
        updateColorButton();
    }

    /**
     * Moves tabView down by slideDistance over 340 ms and keeps the animator for cancelAnimation.
     * Before the first show completes, the animator is not started and the listener's
     * onAnimationEnd is called directly, so the caller still gets its end event.
     */
    public void slideIn(final AnimatorEndListener listener) {
        if (animationRunning) {
            return;
        }
        animationRunning = true;
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(tabView, "Y", tabViewY, tabViewY + slideDistance);
        slideAnimator = slideIn.setDuration(340);
        if (listener != null) {
            slideAnimator.addListener(listener);
        }
        if (!pendingShow) {
            slideAnimator.start();
        } else {
            if (listener != null) {
                listener.onAnimationEnd(slideAnimator);
            }
        }
    }

    /**
     * Has effect only before the first show completes; after that, slideOut and hideTab move the
     * panel.
     */
    public void showPenTab(int selPen) {
        if (pendingShow) {
            showPenTabDelayed(selPen);
        }
    }

    public void setPenListLocked(boolean locked) {
        penList.setStamp2Enabled(locked);
    }

    /**
     * Hides the tab and then tells a host that implements PenTabShownListener; this is ignored
     * while a pen animation runs.
     */
    public void notifyShown() {
        if (penDown) {
            return;
        }
        hideTabWithCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null && listener instanceof PenTabShownListener) {
                    ((PenTabShownListener) listener).onShown();
                }
            }
        });
    }

    /**
     * Moves rootView from rootY down by slideDistance over 300 ms; controls are re-enabled before
     * the callback runs.
     */
    public void hideTabWithCallback(final Runnable callback) {
        // slide out
        shown = false;
        onPenDown();
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(rootView, "Y", rootY, rootY + slideDistance);
        slideOut.setDuration(300);
        slideOut.addListener(new AnimatorEndListener() {
            @Override
            public void onFinished(Animator animation) {
                onPenUp();
                if (callback != null) {
                    callback.run();
                }
            }
        });
        slideOut.start();
    }

    /**
     * Combined interface for hosts that want every pen tab callback through the PenTabCallbacks
     * overload of setTabListener.
     */
    public interface PenTabCallbacks extends PenTabListener, PlaybackListener, PenTabShownListener {

    }

}
