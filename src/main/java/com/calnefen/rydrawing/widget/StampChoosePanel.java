/*
 * Builds a vertical panel of two horizontal lists, with category titles above and stamps below,
 * both fed from the static StampData lists. When the stamp list comes to rest, the title of the
 * first fully visible stamp's category is highlighted. Tapping a title highlights it and scrolls
 * the stamp list so that the category's first stamp sits at the start. Tapping a stamp reads the
 * StampItem stored as the image's tag and, by its action, asks the panel listener for a custom
 * stamp or an import, or reports the chosen stamp. Both lookups match stamps to categories by type
 * and take the first match.
 */
package com.calnefen.rydrawing.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class StampChoosePanel extends LinearLayout {

    public static final int ALT_MODE_ONE = 0x1;
    public static final int ALT_MODE_TWO = 0x2;
    public static final int ALT_MODE_THREE = 0x3;

    public static final int MODE_DEFAULT = 0x0;
    public static final int MODE_ONE = 0x1;
    public static final int MODE_TWO = 0x2;
    public static final int MODE_THREE = 0x3;

    public static final boolean FLAG_ENABLED = false;

    private TitleAdapter titleAdapter;
    private StickerAdapter stampAdapter;

    /**
     * Receives stamp clicks; clicks are dropped while it is null.
     */
    private StampPanelListener panelListener;

    public void setPanelListener(StampPanelListener panelListener) {
        this.panelListener = panelListener;
    }


    private RecyclerView titleView;

    private RecyclerView stampView;

    public StampChoosePanel(Context context) {
        this(context, null);
    }

    public StampChoosePanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Called from the four-argument constructor, which every other constructor reaches by
     * chaining, so each instance inflates its layout once.
     */
    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(
                R.layout.note_stamp_choose_panel, this, true);

        // setup the title view
        titleView = findViewById(R.id.titleList);
        titleView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapters get the shared static lists directly, so adapter positions are indexes into
        // StampData.categories and StampData.stamps.
        titleAdapter = new TitleAdapter(context, StampData.categories);
        titleView.setAdapter(titleAdapter);
        titleView.addItemDecoration(new TitleSpacingDecoration(context));

        // setup the stamp view
        stampView = findViewById(R.id.stampList);
        stampView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        );
        stampAdapter = new StickerAdapter(context, StampData.stamps);
        stampView.setAdapter(stampAdapter);
        stampView.addItemDecoration(new StickerSpacingDecoration(context));
        stampView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int position;
                switch (newState) {
                    // Just select the title category when the scroll stopped.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Get the top item's position.
                        position = layoutManager.findFirstCompletelyVisibleItemPosition();
                        // NO_POSITION means no stamp is fully visible; the highlight is then left
                        // as it is.
                        if (position == RecyclerView.NO_POSITION) break;
                        // Find out the category of the top item.
                        StampItem stampItem = StampData.stamps.get(position);
                        int titlePosition = -1;
                        // Search the category by type from the title data set.
                        for (int i = 0; i < StampData.categories.size(); i++) {
                            StampCategory category = StampData.categories.get(i);
                            if (stampItem.getType() == category.getType()) {
                                titlePosition = i;
                                break;
                            }
                        }
                        // Select the position's category on the title view.
                        if (titlePosition != -1) {
                            titleAdapter.setSelectedPosition(titlePosition);
                        }
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public StampChoosePanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StampChoosePanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Puts the margin before each title only, so the titles are spaced apart but nothing is added
     * after the last one.
     */
    class TitleSpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        TitleSpacingDecoration(Context context) {
            this.margin = context.getResources().getDimensionPixelOffset(R.dimen.note_stamp_sticker_margin);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(margin, 0, 0, 0);
        }
    }

    /**
     * Adds the margin on the left, top and bottom of each stamp and none on the right, so the
     * horizontal gaps come from the left margin alone.
     */
    class StickerSpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        StickerSpacingDecoration(Context context) {
            this.margin = context.getResources().getDimensionPixelOffset(R.dimen.note_stamp_sticker_margin);
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(margin, margin, 0, margin);
        }
    }

    private class TitleAdapter extends RecyclerView.Adapter<TitleViewHolder> {

        private Context context;

        private LayoutInflater inflater;
        /**
         * Starts at 0, so the first category is highlighted before any scroll or tap.
         */
        private int selectedPosition;
        private List<StampCategory> categories;

        TitleAdapter(Context context, List<StampCategory> categories) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.categories = categories;
        }

        @Override
        public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
            StampCategory category = categories.get(position);
            // setSelected drives the label's selected state, which its layout can style.
            holder.label.setText(category.nameRes);
            holder.label.setSelected(selectedPosition == position);
        }

        public void setSelectedPosition(int selectedPosition) {
            // Skips redundant refreshes. Otherwise every title is rebound, so the old highlight
            // clears and the new one shows.
            if (this.selectedPosition == selectedPosition) return;
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.note_stamp_title, parent, false);
            return new TitleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(categories);
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerViewHolder> {

        private static final int VIEW_TYPE_STICKER = 0;
        private static final int VIEW_TYPE_ADD = 1;
        private static final int VIEW_TYPE_IMPORT = 2;

        private LayoutInflater inflater;
        private List<StampItem> stamps;

        public StickerAdapter(Context context, List<StampItem> stamps) {
            this.inflater = LayoutInflater.from(context);
            this.stamps = stamps;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_ADD;
            } else if (position == 1) {
                return VIEW_TYPE_IMPORT;
            } else {
                return VIEW_TYPE_STICKER;
            }
        }

        @NonNull
        @Override
        public StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.note_stamp_sticker, parent, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerViewHolder holder, int position) {
            StampItem stampItem = stamps.get(position);
            holder.image.setImageResource(stampItem.drawableRes);
            // The tag carries the bound StampItem, so the click handler reads the item currently
            // shown in this recycled holder.
            holder.image.setTag(stampItem);
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(stamps);
        }
    }

    /**
     * An inner class so that it can reach the outer panel's listener.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;

        public StickerViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivSticker);
            setupClickListener();
        }

        private void setupClickListener() {
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (panelListener == null) return;
            Object tag = v.getTag();
            if (tag != null) {
                // The only tag set on these images is the StampItem from onBindViewHolder; an
                // image not yet bound has a null tag and is skipped.
                StampItem stampItem = (StampItem) tag;
                // action 0: custom stamp, action 1: import, anything else: a selectable image
                if (stampItem.getAction() == 0) {
                    panelListener.onCustomRequested();
                } else if (stampItem.getAction() == 1) {
                    panelListener.onImportRequested();
                } else {
                    panelListener.onStampSelected(stampItem);
                }
            }
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tvTitle);
            label.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION returns before any list is indexed.
            if (position == RecyclerView.NO_POSITION) return;

            // The title position indexes the shared category list directly. The loop then finds
            // the first stamp of that category, e.g. the second title (type 3) gives stamp index
            // 2.
            StampCategory category = StampData.categories.get(position);
            titleAdapter.setSelectedPosition(position);
            int positionTarget = -1;
            for (int i = 0; i < StampData.stamps.size(); i++) {
                StampItem stampItem = StampData.stamps.get(i);
                if (stampItem.getType() == category.getType()) {
                    positionTarget = i;
                    break;
                }
            }
            // A category with no stamps leaves the stamp list where it is.
            if (positionTarget != -1) {
                stampView.scrollToPosition(positionTarget);
                LinearLayoutManager layoutManager = (LinearLayoutManager) stampView.getLayoutManager();
                // An offset of 0 aligns the target's start with the start of the list, so the
                // category's first stamp lands at the leading edge instead of anywhere in view.
                layoutManager.scrollToPositionWithOffset(positionTarget, 0);
            }
        }
    }

    public interface StampPanelListener {
        void onCustomRequested();

        void onImportRequested();

        void onStampSelected(StampItem stampItem);
    }

    // StampData
    public static class StampData {
        /**
         * Shared by every panel instance and filled once when the class loads. Categories are
         * listed in the same order in which their stamps appear.
         */
        public static List<StampCategory> categories = new ArrayList<>(16);
        public static List<StampItem> stamps = new ArrayList<>(64);

        static {
            // initialize the category data
            categories.add(new StampCategory(0x1, R.string.stamp_category_hot));
            categories.add(new StampCategory(0x3, R.string.stamp_category_bg));

            // first add custom stampItems
            stamps.add(new StampItem(0x1, 0, -1, R.drawable.stamp_category_custom1));
            // The two leading type 1 entries carry actions 0 and 1 and sit at positions 0 and 1,
            // where the sticker adapter reports VIEW_TYPE_ADD and VIEW_TYPE_IMPORT.
            stamps.add(new StampItem(0x1, 1, -1, R.drawable.stamp_category_custom2));

            // The remaining entries use action 3, which the click handler treats as a selectable
            // stamp; the third argument is stored as index.
            stamps.add(new StampItem(0x3, 3, 5, R.drawable.item_paper_drawing_0));
            stamps.add(new StampItem(0x3, 3, 8, R.drawable.item_paper_drawing_8));
            stamps.add(new StampItem(0x3, 3, 9, R.drawable.item_paper_drawing_9));
            stamps.add(new StampItem(0x3, 3, 0, R.drawable.item_paper_drawing_1));
            stamps.add(new StampItem(0x3, 3, 1, R.drawable.item_paper_drawing_2));
            stamps.add(new StampItem(0x3, 3, 2, R.drawable.item_paper_drawing_3));
            stamps.add(new StampItem(0x3, 3, 3, R.drawable.item_paper_drawing_4));
            stamps.add(new StampItem(0x3, 3, 4, R.drawable.item_paper_drawing_5));
            stamps.add(new StampItem(0x3, 3, 6, R.drawable.item_paper_drawing_6));
            stamps.add(new StampItem(0x3, 3, 7, R.drawable.item_paper_drawing_7));
        }
    }

    // StampCategory
    public static class StampCategory {
        /**
         * Links a category to its stamps by equality with StampItem.getType.
         */
        private int type;
        private @StringRes
        int nameRes;

        public StampCategory(int type, @StringRes int nameRes) {
            this.type = type;
            this.nameRes = nameRes;
        }

        public int getType() {
            return type;
        }

        public int getNameRes() {
            return nameRes;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setNameRes(@StringRes int nameRes) {
            this.nameRes = nameRes;
        }
    }

    public static class StampItem {

        private int type;
        /**
         * No constructor sets this, so it stays null unless setName is called.
         */
        private String name;
        private int drawableRes;

        private int action;

        private int index;

        /**
         * Leaves index at 0.
         */
        public StampItem(int type, int action, int drawableRes) {
            this(type, action, 0, drawableRes);
        }

        public StampItem(int type, int action, int index, int drawableRes) {
            this.type = type;
            this.action = action;
            this.index = index;
            this.drawableRes = drawableRes;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public int getDrawableRes() {
            return drawableRes;
        }

        public int getAction() {
            return action;
        }

        public int getIndex() {
            return index;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDrawableRes(int drawableRes) {
            this.drawableRes = drawableRes;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
