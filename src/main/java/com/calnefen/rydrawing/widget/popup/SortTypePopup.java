/*
 * Builds a drop-down menu of four sort options, marks the current option with a check icon, and
 * reports the chosen type to a listener before closing. The option codes 0 to 3 are used both for
 * the check icon in initContentView and for the value sent from each row's click handler. The
 * varargs constructor builds the full menu first, then hides the rows for the given codes. Because
 * the icons are set only while initContentView runs, sortType must be assigned before that
 * method's last call.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.calnefen.rydrawing.note.R;

/**
 * Menu of sort types. Item clicks report 0 for default, 1 for newest first (timeasc item), 2 for
 * oldest first (timedesc item) and 3 for time filter, then dismiss.
 */
public class SortTypePopup extends BasePopupWindow {
    /**
     * Package-private and possibly null; every click handler checks it before calling.
     */
    OnSortTypeSelectedListener listener;
    int sortType;

    private View defaultSelectIcon;
    private View timeDescSelectIcon;
    private View timeAscSelectIcon;
    private View timeFilterSelectIcon;
    LinearLayout defaultItem;
    LinearLayout timeAscItem;
    LinearLayout timeDescItem;
    LinearLayout timeFilterItem;

    public SortTypePopup(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
        // super ran initContentView before sortType was set; this marks the current type.
        initContentView();
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationEnabled(false);
        setAnimationStyle(R.style.DropDownMenuAnimation);
    }

    /**
     * @param sortType    the currently selected sort type
     * @param hiddenTypes sort types whose menu items are hidden
     */
    public SortTypePopup(Context context, int sortType, int... hiddenTypes) {
        this(context, sortType);
        // Codes outside 0 to 3 fall to default and are ignored, and repeated codes do nothing
        // extra. For example, hiddenTypes (2, 3) hides the timedesc and time filter rows.
        for (int type : hiddenTypes) {
            switch (type) {
                case 1:
                    timeAscItem.setVisibility(View.GONE);
                    break;
                case 2:
                    timeDescItem.setVisibility(View.GONE);
                    break;
                case 3:
                    timeFilterItem.setVisibility(View.GONE);
                    break;
                case 0:
                    defaultItem.setVisibility(View.GONE);
                    break;
                default:
            }
        }
    }

    @Override
    public void initContentView() {
        defaultSelectIcon = getContentView().findViewById(R.id.item_default_select);
        timeDescSelectIcon = getContentView().findViewById(R.id.item_timedesc_select);
        timeAscSelectIcon = getContentView().findViewById(R.id.item_timeasc_select);
        timeFilterSelectIcon = getContentView().findViewById(R.id.item_time_filter_select);

        defaultItem = getContentView().findViewById(R.id.ll_item_default);
        timeAscItem = getContentView().findViewById(R.id.ll_item_timeasc);
        timeDescItem = getContentView().findViewById(R.id.ll_item_timedesc);
        timeFilterItem = getContentView().findViewById(R.id.ll_item_time_filter);

        // Exactly one icon is shown for codes 0 to 3; any other code leaves the icons as the
        // layout inflated them. INVISIBLE keeps each icon's space, so the rows stay aligned.
        if (1 == sortType) {
            defaultSelectIcon.setVisibility(View.INVISIBLE);
            timeDescSelectIcon.setVisibility(View.INVISIBLE);
            timeAscSelectIcon.setVisibility(View.VISIBLE);
            timeFilterSelectIcon.setVisibility(View.INVISIBLE);
        } else if (2 == sortType) {
            defaultSelectIcon.setVisibility(View.INVISIBLE);
            timeDescSelectIcon.setVisibility(View.VISIBLE);
            timeAscSelectIcon.setVisibility(View.INVISIBLE);
            timeFilterSelectIcon.setVisibility(View.INVISIBLE);
        } else if (0 == sortType) {
            defaultSelectIcon.setVisibility(View.VISIBLE);
            timeDescSelectIcon.setVisibility(View.INVISIBLE);
            timeAscSelectIcon.setVisibility(View.INVISIBLE);
            timeFilterSelectIcon.setVisibility(View.INVISIBLE);
        } else if (3 == sortType) {
            defaultSelectIcon.setVisibility(View.INVISIBLE);
            timeDescSelectIcon.setVisibility(View.INVISIBLE);
            timeAscSelectIcon.setVisibility(View.INVISIBLE);
            timeFilterSelectIcon.setVisibility(View.VISIBLE);
        }

        defaultItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSortTypeSelected(0);
                }
                // The popup closes even when no listener is set.
                dismiss();
            }
        });

        timeAscItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener) {
                    listener.onSortTypeSelected(1);
                }
                dismiss();
            }
        });

        timeDescItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener) {
                    listener.onSortTypeSelected(2);
                }
                dismiss();
            }
        });

        timeFilterItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(null != listener) {
                    listener.onSortTypeSelected(3);
                }
                dismiss();
            }
        });
    }

    public void setListener(OnSortTypeSelectedListener listener) {
        this.listener = listener;
    }

    public void setSortType(int sortType) {
        // Only stores the value; the check icons change only if initContentView runs again.
        this.sortType = sortType;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_gallery_popup_sortingtype;
    }

    public interface OnSortTypeSelectedListener {
        void onSortTypeSelected(int sortType);
    }
}
