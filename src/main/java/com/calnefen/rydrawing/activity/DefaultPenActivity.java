/*
 * Lets the user edit the default pen. A tab view picks one of the pens loaded from
 * DefaultPenUtils, the seek bars change its width and alpha, and the colour panel changes its
 * colour. Every change is copied into the preview indicator and the labels through
 * applyPenToViews. penIndex selects the current entry of pens and is shared by all callbacks and
 * by saved instance state. Confirming clamps, saves and logs the pen and sets penChanged, which
 * finish turns into RESULT_OK. onCreate binds views before initPenData, because it needs
 * penTabView, and loads pens before checkProcessRestart indexes into them.
 */
package com.calnefen.rydrawing.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.drawingview.PenIndicatorView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.pentab.PenPresets;
import com.calnefen.rydrawing.widget.pentab.PenTabListener;
import com.calnefen.rydrawing.widget.pentab.PenTabView;
import com.calnefen.rydrawing.widget.seekbar.BaseSeekBar;
import com.calnefen.rydrawing.widget.seekbar.SeekBarSize;
import com.calnefen.rydrawing.widget.seekbar.SeekBarTrans;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * 默认笔设置
 *
 */
@Route(path = "/note/pen/default")
public class DefaultPenActivity extends BleBaseActivity implements PenTabListener, BaseSeekBar.OnProgressChangeListener,
        View.OnClickListener {

    private static final String TAG = "DefaultPenActivity";

    private static final String KEY_PEN_TYPE = "pen_type";
    private static final String KEY_COLOR_INDEX = "color_index";
    private static final String KEY_SIZE_CHANGED = "size_changed";
    private static final String KEY_PEN_CHANGED = "pen_changed";
    private static final String KEY_PEN_CONFIG = "pen_config";
    /**
     * Set when the user drags the size seek bar; it is carried through saved instance state.
     */
    private boolean sizeChanged;
    /**
     * Becomes true once any pen has been saved, through confirm or reset, and decides the result
     * code that finish sets.
     */
    private boolean penChanged;
    /**
     * Index into pens and into maxWidths and minWidths; onPenTypeChanged stores the pen type here,
     * so index and type coincide.
     */
    private int penIndex;
    /**
     * Pen read back from saved instance state; it stays null on a fresh start.
     */
    private Pen restoredPen;

    private RelativeLayout adjustLayout;
    private PenIndicatorView penIndicator;
    private SeekBarTrans alphaSeekBar;
    private SeekBarSize sizeSeekBar;
    private TextView sizeText;
    private TextView alphaText;

    private PenTabView penTabView;

    private ImageView cancelView, confirmView;
    private ImageView resetView;
    private CustomDialog resetDialog;
    private List<Pen> pens;

    /**
     * Width limits indexed by pen type, so a pen's type must be 0 to 3 or clampLineWidth and
     * applyPenToViews go out of bounds.
     */
    private float[] maxWidths;
    private float[] minWidths;

    /**
     * Clamps the current pen before saving it, so the stored width is always within its type's
     * limits. The analytics map holds colour name, alpha, type and width as strings. Setting
     * penChanged here makes the screen return RESULT_OK even if the user later cancels.
     */
    private void saveSelectedPen() {
        Pen pen = pens.get(penIndex);
        clampLineWidth(pen);
        DefaultPenUtils.saveDefaultPen(pen);
        HashMap analytic = new HashMap<String, String>();
        analytic.put("color", "tap_color_" + PenPresets.getPresetColorName(pen.getLineColor()));
        analytic.put("alpha", String.valueOf(pen.getAlpha()));
        analytic.put("penType", String.valueOf(pen.getType()));
        analytic.put("width", String.valueOf(pen.getLineWidth()));

        MobclickAgent.onEvent(this, "tap_default_brush_save", analytic);
        penChanged = true;
    }

    private void initPenData() {
        // Example: a type 2 pen allows widths 10 to 100, so a width of 5 is raised to 10 and 130
        // is lowered to 100.
        maxWidths = new float[]{40.0f, 125.0f, 100.0f, 100.0f};
        minWidths = new float[]{1.0f, 1.0f, 10.0f, 5.0f};
        pens = DefaultPenUtils.setUpDefaultPens();
        penTabView.setTabListener(this);
        penTabView.setColorPanelType(2);
    }

    private void bindListeners() {
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        sizeSeekBar.setOnProgressChangeListener(this);
        alphaSeekBar.setOnProgressChangeListener(this);
    }

    private void bindViews() {
        adjustLayout = findViewById(R.id.rlyt_adjust_pen);
        penIndicator = findViewById(R.id.pen_indicator_view);
        alphaSeekBar = findViewById(R.id.seekbar_trans);
        sizeSeekBar = findViewById(R.id.seekbar_size);
        sizeText = findViewById(R.id.tv_size);
        alphaText = findViewById(R.id.tv_trans);
        penTabView = findViewById(R.id.pen_tab_view);

        adjustLayout.setBackground(null);
        cancelView = findViewById(R.id.iv_cancel);
        confirmView = findViewById(R.id.iv_confirm);
        resetView = findViewById(R.id.iv_reset);
    }

    private void showResetDialog() {
        // The dialog is built on first use and reused on later taps.
        if (resetDialog == null) {
            resetDialog = new CustomDialog.NormalDialogBuilder(this)
                    .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                    .setMessage(getString(R.string.app_setting_default_pen_reset_alert))
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AnalyticsTracker.requireInstance().trackEvent("tap_reset_default_pen_ok");
                            // Reset reloads the whole pen list, forces the first pen to the
                            // default colour, category 0, width 5 and full alpha, and saves at
                            // once, so a reset counts as a change without pressing confirm.
                            penIndex = 0;
                            pens = DefaultPenUtils.getResetPens();
                            Pen resetPen = pens.get(penIndex);
                            resetPen.setLineColor(DrawingDefaults.defaultPenColor);
                            resetPen.setColorCategory(0);
                            resetPen.setLineWidth(5);
                            resetPen.setAlpha(255);
                            penTabView.resetPen();
                            saveSelectedPen();
                            // Views are refreshed after saving, so they show the width as clamped
                            // by saveSelectedPen.
                            applyPenToViews(resetPen);
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        resetDialog.show();
    }

    /**
     * 关闭设置页
     */
    @Override
    public void finish() {
        // The result is set before the animation because the real finish only runs later, inside
        // the animation callback.
        setResult(penChanged ? RESULT_OK : RESULT_CANCELED);
        // Cancel and confirm both route here; the activity closes only when the tab's slide
        // animation ends.
        penTabView.slideIn(new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                DefaultPenActivity.super.finish();
            }
        });
    }

    // called when pen tab selected
    @Override
    public void onPenTypeChanged(int penType) {
        // The tab position is used directly as the pen index.
        penIndex = penType;
        Pen pen = pens.get(penType);
        // Clamping before display keeps the value given to the size seek bar inside the range it
        // receives.
        clampLineWidth(pen);
        applyPenToViews(pen);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_cancel) {
            finish();
        } else if (view.getId() == R.id.iv_reset) {
            AnalyticsTracker.requireInstance().trackEvent("tap_reset_default_pen");
            showResetDialog();
        } else if (view.getId() == R.id.iv_confirm) {
            saveSelectedPen();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_default_pen);
        // Views must be found first; initPenData and checkProcessRestart both use them.
        bindViews();
        initPenData();
        checkProcessRestart(savedInstanceState);
        // Listeners are attached last, so the views being filled in by checkProcessRestart do not
        // reach the callbacks.
        bindListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces the exit transition with the slide-out animation.
        overridePendingTransition(0, R.anim.note_up_slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the tab for the current pen each time the screen returns, including after a
        // restore.
        penTabView.showPenTab(penIndex);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PEN_TYPE, penIndex);
        outState.putBoolean(KEY_SIZE_CHANGED, sizeChanged);
        outState.putBoolean(KEY_PEN_CHANGED, penChanged);
        // Only the current pen is saved; the other pens are reloaded from DefaultPenUtils on
        // restore.
        outState.putParcelable(KEY_PEN_CONFIG, pens.get(penIndex));
    }

    private void clampLineWidth(Pen pen) {
        int penType = pen.getType();
        float lineWidth = pen.getLineWidth();
        // Example: a type 0 pen at width 50 becomes 40, and at width 0.5 it becomes 1; widths
        // inside the range are left unchanged.
        if (lineWidth > maxWidths[penType]) {
            pen.setLineWidth(maxWidths[penType]);
        } else if (lineWidth < minWidths[penType]) {
            pen.setLineWidth(minWidths[penType]);
        }
    }


    private void applyPenToViews(Pen pen) {
        penTabView.setPenColor(pen.getLineColor(), pen.getColorCategory());
        penIndicator.setPaintColor(pen.getLineColor());
        penIndicator.setPaintWidth(pen.getLineWidth());
        penIndicator.setPaintAlpha(pen.getAlpha());
        // Width and limits are cast to int, so a width of 12.7 shows as 12 on the bar; the
        // arguments are progress, then maximum, then minimum.
        sizeSeekBar.setProgressRange((int) pen.getLineWidth(),
                (int) maxWidths[pen.getType()], (int) minWidths[pen.getType()]);
        alphaSeekBar.setProgress(pen.getAlpha());
        sizeText.setText(String.format(
                getString(R.string.drawboard_set_pen_line_width_android),
                String.valueOf((int) pen.getLineWidth())));
        alphaText.setText(String.format(
                getString(R.string.drawboard_set_pen_line_alpha_android),
                (int) (pen.getAlpha() / 255.0f * 100) + "%"));

    }


    @Override
    public void onColorChanged(int color, int colorCategory) {
        // A colour pick changes only the current pen in memory; it is persisted only when saved.
        Pen pen = pens.get(penIndex);
        pen.setLineColor(color);
        pen.setColorCategory(colorCategory);
        applyPenToViews(pen);
    }

    @Override
    protected void setStatusBarWhite(Activity activity) {
        // Sets the status bar to this screen's colour.
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    private void checkProcessRestart(Bundle savedInstanceState) {
        // After a process restart the saved pen replaces the list entry at penIndex, so unsaved
        // edits to it survive. On a fresh start the screen opens on the type of the stored default
        // pen.
        if (savedInstanceState != null) {
            readState(savedInstanceState);
            if (restoredPen != null) {
                applyPenToViews(restoredPen);
                pens.set(penIndex, restoredPen);
            }
        } else {
            penIndex = DefaultPenUtils.getDefaultPen().getType();
            applyPenToViews(pens.get(penIndex));
        }
    }

    private void readState(Bundle savedInstanceState) {
        penIndex = savedInstanceState.getInt(KEY_PEN_TYPE);
        sizeChanged = savedInstanceState.getBoolean(KEY_SIZE_CHANGED);
        penChanged = savedInstanceState.getBoolean(KEY_PEN_CHANGED);
        restoredPen = savedInstanceState.getParcelable(KEY_PEN_CONFIG);
    }


    @Override
    public void onProgress(View view, float progress, boolean fromUser) {
        // Progress set in code, for example by applyPenToViews, is ignored, so only user drags
        // change the pen.
        if (!fromUser) {
            return;
        }
        Pen pen = pens.get(penIndex);
        if (view.getId() == R.id.seekbar_size) {
            sizeChanged = true;
            // The width is not clamped here and relies on the range the seek bar was given.
            pen.setLineWidth(progress);
            penIndicator.setPaintWidth(progress);
            sizeText.setText(String.format(getString(R.string.drawboard_set_pen_line_width_android),
                    String.valueOf((int) progress)));
        } else if (view.getId() == R.id.seekbar_trans) {
            // Progress is truncated to an int alpha, while the label computes its percentage from
            // the float progress.
            int alpha = (int) progress;
            pen.setAlpha(alpha);
            penIndicator.setPaintAlpha(alpha);
            alphaText.setText(String.format(
                    getString(R.string.drawboard_set_pen_line_alpha_android),
                    (int) (progress / 255.0f * 100) + "%"));
        }
    }

    @Override
    public void onPenSelected(int index) {

    }

    @Override
    public void onTabVisibilityChanged(boolean show) {

    }
}
