/*
 * Dialog that pages between a PresetPalette (page 0) and a CustomPalette (page 1) in a
 * SlideViewPager. The constructor builds both palettes and cross-wires them, so a pick in one is
 * forwarded to the dialog's listener and pushed into the other, and both show the same color.
 * onCreate inflates the layout, attaches the adapter and shows the page indicator only when there
 * is more than one page. setColor and user picks record the panel mode in initialPage, and show()
 * uses it to open page 0 or page 1.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.pinchview.SlideViewPager;

public class ColorPanelDialog extends Dialog implements ColorPanel {
    @Override
    public int getColor() {
        return color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_layout_color_panel);

        parentView = findViewById(R.id.parent);
        pageIndicator = findViewById(R.id.fl_page_indicator);
        leftArrow = findViewById(R.id.ll_page_left);
        rightArrow = findViewById(R.id.ll_page_right);
        pager = (SlideViewPager) findViewById(R.id.vp_colors);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.addOnPageChangeListener(new PageChangeListener());
        adapter = new PanelPagerAdapter();
        if (adapter != null) {
            pager.setAdapter(adapter);
            // With the default mode of -1 the adapter reports two pages, so the indicator is
            // shown; only MODE_THIRD gives one page and hides it.
            setIndicatorVisible(adapter.getCount() > 1);
        }

        // Runs after setContentView so parentView has been found and its layout params exist.
        updatePanelHeight();
    }

    private SlideViewPager pager;
    private View leftArrow, rightArrow;
    private View pageIndicator;
    private View parentView;
    /**
     * Last panel mode set or reported; show() maps 0 to page 0 and any other value to page 1.
     */
    private int initialPage;
    /**
     * Read by the adapter's getCount: MODE_THIRD limits the pager to one page, and any other
     * value, including the initial -1, gives two.
     */
    private int mode = -1;
    private int color;
    private ColorChangeListener colorListener;

    private PanelPagerAdapter adapter;
    private PresetPalette presetPalette;
    private CustomPalette customPalette;

    public interface PanelModes {
        int MODE_FIRST = 0;
        int MODE_SECOND = 1;
        int MODE_THIRD = 2;
    }

    public ColorPanelDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        colorListener = listener;
    }

    @Override
    public void show() {
        super.show();
        // For example, an initialPage of 2 still opens page 1, the custom palette.
        int page = initialPage == 0 ? 0 : 1;
        // Must follow super.show(), because the first show runs onCreate, which is where pager is
        // assigned.
        pager.setCurrentItem(page);
    }

    public ColorPanelDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Palettes are built here rather than in onCreate, so setColor can be called before the
        // dialog is first shown.
        setupPalettes(context);
    }

    private void setupPalettes(Context context) {
        setupWindow(context);
        customPalette = new CustomPalette(context);
        // A custom pick is forwarded and mirrored into the preset grid; PresetColorView clears its
        // highlight unless panelMode is 0.
        customPalette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int panelMode) {
                notifyColorChanged(color, panelMode);
                presetPalette.setColor(color, panelMode);
            }
        });

        presetPalette = new PresetPalette(context);
        // Preset picks always arrive with mode 0; mirroring them keeps the custom palette in step.
        presetPalette.setColorChangeListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color, int panelMode) {
                notifyColorChanged(color, panelMode);
                customPalette.setColor(color, panelMode);
            }
        });
    }


    /**
     * Sets the panel height to twice the half-height dimension; for example, a 300 px half height
     * gives 600 px.
     */
    private void updatePanelHeight() {
        final int panelHalfHeight =
                getContext().getResources().getDimensionPixelOffset(R.dimen.color_panel_half_height);

        if (parentView != null) {
            // The cast requires parentView to sit in a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parentView.getLayoutParams();
            layoutParams.height = panelHalfHeight * 2;
        }
    }

    private void setupWindow(Context context) {
        final Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Shifts the window's existing vertical offset up by the dimension.
        attrs.y -= context.getResources().getDimensionPixelOffset(R.dimen.x90);
        window.setAttributes(attrs);
    }

    /**
     * Records the color and mode before forwarding, so getColor and the next show() reflect the
     * user's latest pick.
     */
    private void notifyColorChanged(int color, int panelMode) {
        this.color = color;
        this.initialPage = panelMode;
        if (colorListener != null) {
            colorListener.onColorChanged(color, panelMode);
        }
    }

    /**
     * Does not call the dialog listener directly, but PresetColorView may report a fallback color
     * through the preset listener, which does reach it.
     */
    @Override
    public void setColor(int color, int panelMode) {
        this.color = color;
        this.initialPage = panelMode;
        presetPalette.setColor(color, panelMode);
        customPalette.setColor(color, panelMode);
    }

    public int getInitialPage() {
        return initialPage;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        // pageIndicator is only found in onCreate, so this needs the dialog to have been created
        // first.
        pageIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int currentItem) {
            // Exactly one arrow is visible at a time: the left one on page 0 and the right one on
            // any other page.
            boolean isFirstPage = currentItem == 0;
            leftArrow.setVisibility(isFirstPage ? View.VISIBLE : View.GONE);
            rightArrow.setVisibility(isFirstPage ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class PanelPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (mode == PanelModes.MODE_THIRD) {
                return 1;
            }
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the palette views themselves, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Position 0 is the preset palette and position 1 is the custom palette.
            if (position == 0) {
                view = presetPalette;
            } else if (position == 1) {
                view = customPalette;
            }
            // The same palette instances are reused across instantiations; destroyItem removes
            // them, so a palette is never added to the pager twice.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
