/*
 * Inflates a playback control bar that works in one of two modes. One mode shows a play/pause
 * button, a progress bar and 1x/2x/3x rate radio buttons; the other shows a split bar whose thumb
 * image is dragged by touches handled in this layout itself. enableSplitDrag switches to split
 * mode and hideSplitDrag switches back. In split mode, onTouchEvent moves the thumb, stores its
 * position as a 0 to 1 ratio, copies it into the split seek bar's progress and reports start and
 * stop to the caller's seek listener. onLayout and onConfigurationChanged use that ratio to keep
 * the thumb at the same relative place when sizes change.
 */
package com.calnefen.rydrawing.widget.display;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.LayoutUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Display control view, include play control button and split control drag
 */

public class DisplayProgressView extends RelativeLayout implements View.OnClickListener {

    /**
     * Lowest max allowed for the split bar; see setMaxSplitProgress.
     */
    public static final int MAX_PROGRESS = 100;
    /**
     * Values stored by the radio group listener, reported to FrameRateListener and returned by
     * getFrameRate, matched to the rate1x, rate2x and rate3x buttons.
     */
    public static final int RATE_1X = 0;
    public static final int RATE_2X = 1;
    public static final int RATE_3X = 2;

    private static final String TAG = "DisplayProgressView";

    /**
     * Thumb centre along the split bar as a fraction of its width; 1 puts the thumb at the end.
     */
    @FloatRange(from = 0.0, to = 1.0)
    private float splitProgressRatio = 1;

    private View progressWrapper;

    private AppCompatSeekBar displaySeekBar;
    private ImageView playPauseButton;
    private Animation inAnimation;

    private View frameRateLayout;
    private RadioGroup frameRateGroup;
    private RadioButton rate1xButton;
    private int frameRate = RATE_1X; // default 1x
    private FrameRateListener frameRateListener;

    private AppCompatSeekBar splitSeekBar;
    private ImageView splitThumb;

    /**
     * Gates onTouchEvent: touches are taken over for dragging the thumb only while this is true.
     */
    private boolean splitDragEnabled;

    /**
     * Cached in onLayout and read by touch handling and onConfigurationChanged; 0 before the first
     * layout.
     */
    private float splitWidth;
    private float thumbWidth;
    /**
     * True only between an ACTION_DOWN that hit the thumb area and the following UP or CANCEL.
     */
    private boolean dragging;
    private SeekBar.OnSeekBarChangeListener splitSeekListener;
    PlayPauseListener playPauseListener;

    public DisplayProgressView(Context context) {
        this(context, null);
    }

    public DisplayProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DisplayProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.note_view_display_progress, null);
        addView(rootView);


        progressWrapper = rootView.findViewById(R.id.progress_wrapper);
        displaySeekBar = rootView.findViewById(R.id.display_progress);
        splitSeekBar = rootView.findViewById(R.id.split_progress);
        playPauseButton = rootView.findViewById(R.id.iv_display);
        splitThumb = rootView.findViewById(R.id.split_seek_bar_thumb);
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.note_display_progress_in);

        displaySeekBar.setOnSeekBarChangeListener(null);
        playPauseButton.setOnClickListener(this);

        // These are looked up on this layout after addView, so they are found inside the inflated
        // tree.
        frameRateLayout = findViewById(R.id.frameRateLayout);
        frameRateGroup = findViewById(R.id.frameRateGroup);
        rate1xButton = findViewById(R.id.rate1x);
        frameRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id matching none of the three keeps the previous rate but still
                // notifies the listener.
                if (checkedId == R.id.rate1x) {
                    frameRate = RATE_1X;
                } else if (checkedId == R.id.rate2x) {
                    frameRate = RATE_2X;
                } else if (checkedId == R.id.rate3x) {
                    frameRate = RATE_3X;
                }
                if (frameRateListener != null) {
                    frameRateListener.onFrameRateChanged(frameRate);
                }
            }
        });
    }

    /**
     * Hide the split control
     */
    public void hideSplitDrag() {
        splitDragEnabled = false;
        playPauseButton.setVisibility(VISIBLE);
        splitSeekBar.setVisibility(GONE);
        // Resetting to 1 makes the next layout pass put the thumb at the end and the split
        // progress at its max.
        splitProgressRatio = 1;
        splitThumb.setVisibility(GONE);
        // With the listener dropped, drags are reported again only after a new enableSplitDrag
        // call.
        splitSeekListener = null;
        displaySeekBar.setVisibility(VISIBLE);
        frameRateLayout.setVisibility(VISIBLE);
    }

    /**
     * Show this display control
     */
    public void showDisplay() {
        // Unlike showDisplayAnimated, this also makes the view visible and resets the rate to 1x,
        // which notifies FrameRateListener if the checked button changes.
        setVisibility(VISIBLE);
        playPauseButton.setSelected(true);
        rate1xButton.setChecked(true);
        displaySeekBar.setProgress(0);

        startAnimation(inAnimation);
    }

    /**
     * Set frame rate to 1x
     */
    public void selectRate1x() {
        rate1xButton.setChecked(true);
    }

    /**
     * Show this display control with a listener for its show animation.
     */
    public void showDisplayAnimated(@NonNull Animation.AnimationListener listener) {
        playPauseButton.setSelected(true);
        displaySeekBar.setProgress(0);
        // The listener stays on the shared inAnimation, so later startAnimation calls from
        // showDisplay or enableSplitDrag also notify it until the view is detached.
        inAnimation.setAnimationListener(listener);
        startAnimation(inAnimation);
    }

    /**
     * Enable split control, passing seek change listener to the split seek bar.
     */
    public void enableSplitDrag(SeekBar.OnSeekBarChangeListener listener) {
        // Playback controls are hidden here, and the rate selector below, so only the split bar
        // and its thumb remain.
        playPauseButton.setVisibility(GONE);
        displaySeekBar.setVisibility(GONE);
        splitSeekBar.setVisibility(VISIBLE);
        splitThumb.setVisibility(VISIBLE);
        setVisibility(VISIBLE);

        splitSeekListener = listener;
        // The same listener is stored for onTouchEvent, which calls its start and stop tracking
        // methods directly.
        splitSeekBar.setOnSeekBarChangeListener(listener);
        startAnimation(inAnimation);
        splitDragEnabled = true;
        frameRateLayout.setVisibility(GONE);
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * Get the max of split progress control
     */
    public int getMaxSplitProgress() {
        return splitSeekBar.getMax();
    }

    /**
     * Get current progress of split progress control
     */
    public int getSplitProgress() {
        return splitSeekBar.getProgress();
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickThrottle judges too close together are dropped without toggling.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        int id = v.getId();

        if (id == R.id.iv_display) {
            boolean currentState = playPauseButton.isSelected();
            // The selected state flips on each click, but the listener receives the state before
            // the flip; e.g. after showDisplay selects the button, the first click passes true and
            // leaves it unselected.
            playPauseButton.setSelected(!currentState);
            if (playPauseListener != null) {
                playPauseListener.onPlayPauseChanged(currentState);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // keep the thumb's relative position for the next layout pass
        if (splitWidth > 0) {
            // Thumb centre minus bar start, over bar width; e.g. bar x 50, width 400, thumb x 240
            // and thumb width 20 give (240 + 10 - 50) / 400 = 0.5.
            splitProgressRatio = (splitThumb.getX() + thumbWidth / 2 - splitSeekBar.getX()) / splitWidth;
        }

        Resources res = getResources();
        Map<Integer,Integer> widthRes = new HashMap<>(10);
        widthRes.clear();
        // Seek bar sizes are reloaded from dimension resources through LayoutUtils; the map is
        // cleared and refilled before each bar.
        widthRes.put(4,R.dimen.note_display_progress_bar_width);
        widthRes.put(5,R.dimen.x6);
        LayoutUtils.updateLayoutParams(res,displaySeekBar, widthRes);

        widthRes.clear();
        widthRes.put(4,R.dimen.note_split_progress_bar_width);
        widthRes.put(5,R.dimen.x7);
        LayoutUtils.updateLayoutParams(res,splitSeekBar, widthRes);

        // Setting the drawable again resolves it with the resources of the new configuration.
        splitThumb.setImageResource(R.drawable.note_shape_progress_spot);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the listener set by showDisplayAnimated so the animation stops calling it once
        // the view is detached.
        inAnimation.setAnimationListener(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        splitWidth = splitSeekBar.getWidth();
        thumbWidth = splitThumb.getWidth();

        // Puts the thumb centre at ratio times width from the bar start and sets progress to the
        // rounded ratio of max; e.g. ratio 0.5 with max 100 gives progress 50.
        splitThumb.setX(splitSeekBar.getX() + splitWidth * splitProgressRatio - thumbWidth / 2);
        splitSeekBar.setProgress(Math.round(splitProgressRatio * splitSeekBar.getMax()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (splitDragEnabled) {
            int eventAction = event.getActionMasked();
            if (eventAction == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                // The hit area reaches one thumb width beyond each side of the thumb and half its
                // measured height above and below, with integer division on the height; e.g. thumb
                // x 100 and width 20 accept x between 80 and 140.
                if (x > splitThumb.getX() - thumbWidth
                        && x < splitThumb.getX() + thumbWidth * 2
                        && y > splitThumb.getY() - (splitThumb.getMeasuredHeight()) / 2
                        && y < splitThumb.getY() + (splitThumb.getMeasuredHeight() * 3 / 2)) {
                    dragging = true;
                    splitSeekListener.onStartTrackingTouch(splitSeekBar);
                }
                // DOWN is consumed even when it misses the thumb so this view keeps receiving the
                // gesture; dragging then stays false.
                return true;

            } else if (eventAction == MotionEvent.ACTION_MOVE) {
                if (!dragging) {
                    // Moves in a gesture that missed the thumb get the default RelativeLayout
                    // handling.
                    return super.onTouchEvent(event);
                }
                float x = event.getX();
                // Touch x and the bar's x are both in this view's coordinates; positions past
                // either end clamp the ratio to 1 or 0.
                if (x >= splitSeekBar.getX() + splitWidth) {
                    // exceeds the end
                    splitProgressRatio = 1;
                    splitSeekBar.setProgress(splitSeekBar.getMax());
                    splitThumb.setX(splitSeekBar.getX() + splitWidth - thumbWidth / 2);
                } else if (x <= splitSeekBar.getX()) {
                    // exceeds the start
                    splitProgressRatio = 0;
                    splitSeekBar.setProgress(0);
                    splitThumb.setX(splitSeekBar.getX() - thumbWidth / 2);
                } else {
                    // E.g. bar x 50, width 400 and touch x 150 give ratio 0.25 and, with max 100,
                    // progress 25.
                    splitProgressRatio = (x - splitSeekBar.getX()) / splitWidth;
                    // SeekBar.setProgress reports each change to the split listener's
                    // onProgressChanged with fromUser false.
                    splitSeekBar.setProgress(Math.round(splitSeekBar.getMax() * splitProgressRatio));
                    splitThumb.setX(x - thumbWidth / 2);
                }
                return true;
            } else if (eventAction == MotionEvent.ACTION_UP || eventAction == MotionEvent.ACTION_CANCEL) {
                // UP and CANCEL report stop tracking for a drag that started on the thumb, and
                // end the drag.
                if (dragging) {
                    splitSeekListener.onStopTrackingTouch(splitSeekBar);
                }
                dragging = false;
                return true;
            }
            // Other actions, such as a second pointer, leave the drag as it is.
            return true;
        }
        // Outside split mode, touches get default handling.
        return super.onTouchEvent(event);
    }


    /**
     * Set listener for the play/pause action.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        this.playPauseListener = listener;
    }

    public interface PlayPauseListener {
        /**
         * currentState is whether the play/pause button was selected before the click.
         */
        void onPlayPauseChanged(boolean currentState);
    }

    public void setFrameRateListener(FrameRateListener listener) {
        this.frameRateListener = listener;
    }

    public interface FrameRateListener {
        void onFrameRateChanged(int rate);
    }

    /**
     * Change the max value
     */
    public void setMaxSplitProgress(int max) {
        // Values below MAX_PROGRESS are raised to it; e.g. 50 becomes 100, while 250 is used as
        // given.
        if (max < MAX_PROGRESS) {

            splitSeekBar.setMax(MAX_PROGRESS);
        } else {
            splitSeekBar.setMax(max);
        }
    }

    /**
     * Set display control paused
     */
    public void setPaused() {
        // Unselected means paused; the play/pause listener is not called here.
        playPauseButton.setSelected(false);
    }

    /**
     * Set the display progress
     */
    public void setProgress(int progress) {
        // Only the playback bar moves; split progress is unaffected.
        displaySeekBar.setProgress(progress);
    }
}
