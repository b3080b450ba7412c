/*
 * Builds a horizontal row of tabs, each an icon above a text label, and tracks which one is
 * selected. Callers add tabs with addTab, passing TabItem descriptions of the normal and selected
 * icons and colors, then call setCurrentItem to mark the first selection. A click reads the tab's
 * index from its view tag, notifies the OnTabCheckListener and restyles the old and new tabs
 * through updateTab. The lists itemViews and tabItems share indexes, and selectedIndex points into
 * both, with -1 meaning nothing has been selected yet.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * style:
 * 圖標-下文字樣式的tab
 *
 */
public class CustomTabView extends LinearLayout implements View.OnClickListener {
    /**
     * Inflated tab views, kept in step with tabItems so one index reaches both a view and its
     * description.
     */
    private List<View> itemViews;
    private List<TabItem> tabItems;
    private OnTabCheckListener listener;
    /**
     * Stays -1 until setCurrentItem first runs; after that it is the index of the tab drawn in its
     * selected style.
     */
    private int selectedIndex = -1;

    public CustomTabView(Context context) {
        super(context);
        init();
    }

    public CustomTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        itemViews = new ArrayList<>();
        tabItems = new ArrayList<>();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each tab gets an equal share of the full screen width, not of this view's own width; for
        // example 1080 px across 4 tabs gives 270 px each, and integer division drops any
        // remainder.
        for (int i = 0; i < itemViews.size(); i++) {
            View v = itemViews.get(i);
            int widthPix = getResources().getDisplayMetrics().widthPixels / tabItems.size();
            LayoutParams params = new LayoutParams(widthPix, LayoutParams.MATCH_PARENT);
            v.setLayoutParams(params);
        }
    }

    public void addTab(TabItem tabItem) {
        // Inflated without a parent, so the layout root's own size attributes are not used and the
        // width is set later in onAttachedToWindow. A new tab starts in its unselected style.
        View item = LayoutInflater.from(getContext()).inflate(R.layout.note_custom_tab_item_layout, null);
        TextView textView = item.findViewById(R.id.custom_tab_text);
        ImageView imageView = item.findViewById(R.id.custom_tab_icon);
        imageView.setImageResource(tabItem.iconRes);
        textView.setText(tabItem.text);
        textView.setTextColor(tabItem.textColor);
        // The tag is the tab's position, which onClick reads back as its index.
        item.setTag(itemViews.size());
        item.setOnClickListener(this);
        itemViews.add(item);
        tabItems.add(tabItem);
        addView(item);
    }

    @Override
    public void onClick(View v) {
        int index = (int) v.getTag();
        // The listener fires before selectTab, so during the callback selectedIndex still holds
        // the previous tab.
        if (index == selectedIndex) return;
        if (listener != null) {
            listener.onTabChecked(index);
        }
        selectTab(index);
    }

    private void selectTab(int newIndex) {
        if (newIndex == selectedIndex) {
            return;
        }
        // The previous tab is reset to its normal style before the new one is highlighted, then
        // the new index is stored.
        updateTab(selectedIndex, false);
        updateTab(newIndex, true);
        selectedIndex = newIndex;
    }

    /**
     * Swaps the icon and text color between a tab's normal and selected values; index must be one
     * of the added tabs.
     */
    public void updateTab(int index, boolean isSelect) {
        View tabItem = itemViews.get(index);
        ImageView iconImg = tabItem.findViewById(R.id.custom_tab_icon);
        TextView textView = tabItem.findViewById(R.id.custom_tab_text);
        TabItem tabItemInfo = tabItems.get(index);
        iconImg.setImageResource(isSelect ? tabItemInfo.selectedIconRes : tabItemInfo.iconRes);
        textView.setTextColor(isSelect ? tabItemInfo.selectedTextColor : tabItemInfo.textColor);
    }

    public void setOnTabCheckListener(OnTabCheckListener onTabCheckListener) {
        listener = onTabCheckListener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the icon margin, text size, text margin and tab width from resources so the
        // values for the new configuration take effect, and redraws each icon in its current
        // selection state.
        for (int i = 0; i < itemViews.size(); i++) {
            View tabView = itemViews.get(i);
            TabItem item = tabItems.get(i);
            ImageView iconImg = tabView.findViewById(R.id.custom_tab_icon);
            iconImg.setImageResource(selectedIndex == i ? item.selectedIconRes : item.iconRes);
            Map<Integer, Integer> marginsMap = new HashMap<>();
            marginsMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.tab_icon_margin_top);
            LayoutUtils.updateLayoutParams(getResources(), iconImg, marginsMap);
            TextView textView = tabView.findViewById(R.id.custom_tab_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.bottom_tab_view_text_size));
            // Cleared so the text view gets only its own top-margin entry, not the icon's.
            marginsMap.clear();
            marginsMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.tab_text_margin_top);
            LayoutUtils.updateLayoutParams(getResources(), textView, marginsMap);
            ViewGroup.LayoutParams params = tabView.getLayoutParams();
            // The params object is changed in place, which does not trigger layout by itself,
            // hence the requestLayout call.
            params.width = getResources().getDisplayMetrics().widthPixels / itemViews.size();
            tabView.requestLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (itemViews != null) {
            itemViews.clear();
        }
        if (tabItems != null) {
            tabItems.clear();
        }
    }

    public void setCurrentItem(int index) {
        // Out-of-range indexes fall back to the first tab, e.g. asking for 5 with three tabs
        // selects 0.
        if (index >= tabItems.size() || index < 0) {
            index = 0;
        }
        // The first selection styles only the new tab, since there is no earlier one to reset.
        // Neither branch notifies the listener; only clicks do.
        if (selectedIndex == -1) {
            updateTab(index, true);
            selectedIndex = index;
        } else {
            selectTab(index);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enabled state to every tab, so disabled tabs stop performing clicks.
        for (View v : itemViews) {
            v.setEnabled(enabled);
        }

    }

    /**
     * Chained setters describing one tab; unset fields stay 0, and the colors are color values
     * passed straight to setTextColor rather than resource ids.
     */
    public static class TabItem {
        private int iconRes;
        private int selectedIconRes;
        private String text;
        private int textColor;
        private int selectedTextColor;

        public TabItem setText(String text) {
            this.text = text;
            return this;
        }

        public TabItem setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public TabItem setSelectedTextColor(int selectedTextColor) {
            this.selectedTextColor = selectedTextColor;
            return this;
        }


        public TabItem setSelectedIconRes(int selectedIconRes) {
            this.selectedIconRes = selectedIconRes;
            return this;
        }

        public TabItem setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }
    }

    /**
     * Receives the index of a newly clicked tab.
     */
    public interface OnTabCheckListener {
        void onTabChecked(int position);
    }
}
