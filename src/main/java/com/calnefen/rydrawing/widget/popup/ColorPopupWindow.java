/*
 * Shows a color picker popup with six preset swatches, a custom swatch and an expandable custom
 * palette. Each choice is reported to an OnColorSelectedListener as a color plus an origin, 0 for
 * a preset and 1 for custom. selectedItem tracks the single highlighted swatch: each click or
 * selectColor call deselects it, points it elsewhere and selects it again. The root layout height
 * animates between smallHeight and largeHeight as the palette collapses or expands. showAtAnchor
 * applies the mode, places the popup above the anchor and sizes it to the current selection.
 */
package com.calnefen.rydrawing.widget.popup;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.colorpanel.ColorChangeListener;
import com.calnefen.rydrawing.widget.colorpanel.CustomPalette;
import com.calnefen.rydrawing.widget.pentab.CircleImageView;
import com.calnefen.rydrawing.widget.pentab.PenPresets;

public class ColorPopupWindow extends BasePopupWindow implements View.OnClickListener {
    private CircleImageView[] colorItems;
    private CircleImageView customItem, selectedItem;
    private CustomPalette customPalette;
    private OnColorSelectedListener colorSelectedListener;
    private LinearLayout rootLayout;

    private int smallHeight;
    private int largeHeight;

    /**
     * True only from the start of a palette resize until it ends or is cancelled. While it is set,
     * expandPalette and collapsePalette return at once.
     */
    private boolean animating;
    /**
     * Holds one of the ColorMode values. The default of -1 matches none of them, so showAtAnchor
     * neither hides the custom swatch nor forces the palette open.
     */
    private int mode = -1;

    public interface ColorMode {
        int MODE_PRESET = 0;
        int MODE_CUSTOM = 1;
        int MODE_HIDE_CUSTOM = 2;
    }

    /**
     * Listeners are wired here, after super returns, because initContentView already filled the
     * view fields during the base constructor. Animation is disabled, so showing this popup leaves
     * the activity window undimmed.
     */
    public ColorPopupWindow(Context context) {
        super(context);
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationEnabled(false);
        initListeners();
    }

    @Override
    protected void initContentView() {
        colorItems = new CircleImageView[6];
        colorItems[0] = getContentView().findViewById(R.id.iv_color_item_1);
        colorItems[1] = getContentView().findViewById(R.id.iv_color_item_2);
        colorItems[2] = getContentView().findViewById(R.id.iv_color_item_3);
        colorItems[3] = getContentView().findViewById(R.id.iv_color_item_4);
        colorItems[4] = getContentView().findViewById(R.id.iv_color_item_5);
        colorItems[5] = getContentView().findViewById(R.id.iv_color_item_6);
        customItem = getContentView().findViewById(R.id.iv_color_item_custom);
        // The custom swatch starts as the selection, so a popup shown before any selectColor call
        // opens with the palette expanded.
        selectedItem = customItem;
        customPalette = getContentView().findViewById(R.id.custom_palette);
        rootLayout = getContentView().findViewById(R.id.ll_root);

        smallHeight = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.note_color_popup_height1);
        largeHeight = AppHolder.getAppContext().getResources().getDimensionPixelSize(R.dimen.note_color_popup_height2);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(largeHeight);
    }

    public void hideCustomItem() {
        customItem.setVisibility(View.GONE);
    }

    public int getMode() {
        return mode;
    }

    private void initListeners() {
        // The content root is a click target too; onClick dismisses when the clicked view has the
        // id fl_content.
        getContentView().setOnClickListener(this);
        colorItems[0].setOnClickListener(this);
        colorItems[1].setOnClickListener(this);
        colorItems[2].setOnClickListener(this);
        colorItems[3].setOnClickListener(this);
        colorItems[4].setOnClickListener(this);
        colorItems[5].setOnClickListener(this);
        customItem.setOnClickListener(this);
        // Colors picked inside the palette are forwarded unchanged, with the palette's own type
        // value as the origin.
        customPalette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int type) {
                if (colorSelectedListener != null) {
                    colorSelectedListener.onColorSelected(color, type);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every other click first collapses the palette and then moves the highlight; the custom
        // swatch afterwards asks for the palette to expand again. A preset pick reports origin 0
        // and copies its color into the palette. The custom pick reports the palette's current
        // color with origin 1. A view whose id is not listed here keeps the previous swatch, which
        // is selected again.
        if (v.getId() == R.id.fl_content) {
            dismiss();
        } else {
            collapsePalette();
            selectedItem.deselect();
            if (v.getId() == R.id.iv_color_item_1) {
                selectedItem = colorItems[0];
            } else if (v.getId() == R.id.iv_color_item_2) {
                selectedItem = colorItems[1];
            } else if (v.getId() == R.id.iv_color_item_3) {
                selectedItem = colorItems[2];
            } else if (v.getId() == R.id.iv_color_item_4) {
                selectedItem = colorItems[3];
            } else if (v.getId() == R.id.iv_color_item_5) {
                selectedItem = colorItems[4];
            } else if (v.getId() == R.id.iv_color_item_6) {
                selectedItem = colorItems[5];
            } else if (v.getId() == R.id.iv_color_item_custom) {
                selectedItem = customItem;
                expandPalette();
            }
            selectedItem.select();
            if (this.colorSelectedListener != null) {
                if (customItem != selectedItem) {
                    int color = selectedItem.getColor();
                    colorSelectedListener.onColorSelected(color, 0);
                    customPalette.setColor(selectedItem.getColor(), 0);
                } else {
                    colorSelectedListener.onColorSelected(customPalette.getColor(), 1);
                }
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_color;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Syncs the palette and the highlight from outside the popup. Origin 1 selects the custom
     * swatch. Origin 0 looks the color up in PenPresets and falls back to the custom swatch when
     * the lookup returns -1. Any other origin selects the previous swatch again, while the palette
     * still takes the color.
     */
    public void selectColor(int color, int origin) {
        customPalette.setColor(color, origin);
        selectedItem.deselect();
        if (origin == 1) {
            selectedItem = customItem;
        } else if (origin == 0) {
            int index = PenPresets.getPresetIndex(color);
            if (index == -1) {
                selectedItem = customItem;
            } else {
                selectedItem = colorItems[index];
            }
        }
        selectedItem.select();
    }

    /**
     * Bottom gravity measures y upward from the bottom edge of the screen, so screen.y -
     * location[1] puts the popup's bottom at the anchor's top. For example, with a real screen
     * height of 2400 and the anchor top at 1800, y is 600. If no WindowManager is available,
     * nothing is shown. requestFocus lets the content view receive the back key.
     */
    public void showAtAnchor(View anchor, int xOff, int yOff) {
        if (mode == ColorMode.MODE_HIDE_CUSTOM) {
            hideCustomItem();
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        getContentView().measure(0, 0);
        WindowManager wm = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Point screen = new Point();
        wm.getDefaultDisplay().getRealSize(screen);
        showAtLocation(anchor.getRootView(), Gravity.START | Gravity.BOTTOM, location[0] + xOff, screen.y - location[1] + yOff);
        getContentView().requestFocus();

        // After the popup is shown, the palette follows the selection: expanded for the custom
        // swatch and collapsed for a preset. MODE_CUSTOM also requests expansion.
        if (mode == ColorMode.MODE_CUSTOM) {
            expandPalette();
        }
        if (selectedItem == customItem) {
            expandPalette();
        } else {
            collapsePalette();
        }
    }

    /**
     * Grows the root layout from its current height to largeHeight over 700 ms by blending the two
     * heights with the animated ratio. For example, a start of 200 px, a large height of 600 px
     * and a ratio of 0.25 give 300 px. The palette becomes visible only when the animation ends,
     * not when it is cancelled.
     */
    private void expandPalette() {
        if (animating || customPalette.getVisibility() == View.VISIBLE) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        final int startHeight = rootLayout.getHeight();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                layoutParams.height = (int) (startHeight * (1 - ratio) + largeHeight * ratio);
                getContentView().requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                customPalette.setVisibility(View.VISIBLE);
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(700).start();
    }

    /**
     * Shrinks toward smallHeight with the same blending, but hides the palette as soon as the
     * animation starts so it does not show while the layout shrinks. Returns early when the
     * palette is already gone or a resize is running.
     */
    private void collapsePalette() {
        if (View.GONE == customPalette.getVisibility() || animating) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        final int startHeight = rootLayout.getHeight();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ratio = (float) animation.getAnimatedValue();
                layoutParams.height = (int) (startHeight * (1 - ratio) + smallHeight * ratio);
                getContentView().requestLayout();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                customPalette.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(700).start();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color, int origin);
    }
}
