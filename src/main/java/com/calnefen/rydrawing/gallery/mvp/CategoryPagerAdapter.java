/*
 * Backs a looping ViewPager of category pages. With n categories getCount() is n+4: page 0 mirrors
 * the add page n+2, page 1 is a placeholder, pages 2 to n+1 are categories, page n+2 is the add
 * page and page n+3 mirrors the placeholder, so scrolling can wrap. instantiateItem folds the edge
 * pages onto the pages they mirror and tags each cover with its Category or its folded position;
 * bindClickListeners reads those tags to route clicks to the OnCategoryClickListener.
 * setCoverBitmap repaints whichever placeholder pages are currently live in views.
 */
package com.calnefen.rydrawing.gallery.mvp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.CategoryUtils;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.widget.coverview.CoverView;

import java.util.ArrayList;
import java.util.List;

public class CategoryPagerAdapter extends PagerAdapter {

    /**
     * Serves both as the offset of the first category page (pages 0 and 1 come before it) and as a
     * page count added twice over: getRealCount adds the placeholder and add pages, and getCount
     * adds the two mirror pages.
     */
    private static final int EXTRA_PAGES = 2;

    /**
     * setData clears and refills this list, so the adapter never holds the caller's list object.
     */
    private List<Category> categories = new ArrayList<>(10);
    private LayoutInflater inflater;
    private OnCategoryClickListener listener;
    /**
     * Live page views keyed by pager position from 0 to getCount()-1; entries are put in
     * instantiateItem and removed in destroyItem.
     */
    private SparseArray<View> views;
    /**
     * Kept in a field so that placeholder pages instantiated after setCoverBitmap also get the
     * bitmap.
     */
    private Bitmap coverBitmap;

    /**
     * Only the inflater is taken from the context; the context itself is not stored.
     */
    public CategoryPagerAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        views = new SparseArray<>();
    }

    /**
     * The argument indexes the category list directly, so a pager position must go through
     * getCategoryIndex first.
     */
    public Category getCategory(int position) {
        return categories.get(position);
    }

    @Nullable
    public View getView(int position) {
        return views.get(position);
    }

    public int getExtraCount() {
        return EXTRA_PAGES;
    }

    /**
     * Pages without the two mirrors: n categories plus the placeholder and add pages, e.g. 5 for 3
     * categories.
     */
    public int getRealCount() {
        return ListUtils.sizeOf(categories) + EXTRA_PAGES;
    }

    /**
     * 判断指定位置是否是类别
     *
     * @param position 指定的位置
     * @return true指定的位置是类别.否则返回false
     */
    public boolean isCategoryPosition(int position) {
        // With 3 categories this holds for pages 2, 3 and 4 only; the mirrors, the placeholder and
        // the add page fall outside.
        return position >= EXTRA_PAGES && position < ListUtils.sizeOf(categories) + EXTRA_PAGES;
    }

    /**
     * Returns false for any non-category page instead of indexing the list out of range.
     */
    public boolean isDefaultCategory(int position) {
        if (isCategoryPosition(position)) {
            return categories.get(getCategoryIndex(position)).isDefault();
        }

        return false;
    }

    /**
     * The add page sits right after the last category, page 5 with 3 categories; its mirror at
     * page 0 does not match, so callers pass folded positions.
     */
    public boolean isAddPosition(int position) {
        return position == ListUtils.sizeOf(categories) + EXTRA_PAGES;
    }

    /**
     * Only page 1 matches; the mirror at getCount()-1 must be folded first, as instantiateItem and
     * getLoopedPosition do.
     */
    public boolean isPlaceholderPosition(int position) {
        return position == 1;
    }

    /**
     * Inverse of getCategoryIndex: category index 0 maps to page 2.
     */
    public int toAdapterPosition(int position) {
        return position + EXTRA_PAGES;
    }

    /**
     * Returns -1 for pages that are not categories, so callers must check before indexing the
     * list.
     */
    public int getCategoryIndex(int position) {
        if (isCategoryPosition(position)) {
            return position - EXTRA_PAGES;
        } else {
            return -1;
        }
    }

    /**
     * Two more than getRealCount for the mirror pages; with an empty list this is still 4, so the
     * placeholder and add pages always exist.
     */
    @Override
    public int getCount() {
        return getRealCount() + EXTRA_PAGES;
    }

    /**
     * instantiateItem returns the inflated View itself as the page key, so an identity check is
     * enough.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without a parent; container.addView below attaches it.
        View itemView = inflater.inflate(R.layout.note_gallery_category_item, null, false);

        ViewHolder holder;
        Object tag = itemView.getTag();
        if (tag == null) {
            holder = new ViewHolder();
            holder.cover = (CoverView) itemView.findViewById(R.id.iv_category_cover);
            holder.settings = (ImageView) itemView.findViewById(R.id.iv_category_settings);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) tag;
        }

        // pos keeps the pager position for the views key while position is folded: the last page
        // shows the placeholder (1) and page 0 shows the add page (getCount()-2). With 3
        // categories, page 6 becomes 1 and page 0 becomes 5.
        int pos = position;
        if (pos == getCount() - 1) {
            position = 1;
        } else if (pos == 0) {
            position = getCount() - EXTRA_PAGES;
        }

        if (isCategoryPosition(position)) {
            Category category = categories.get(getCategoryIndex(position));

            holder.cover.setContentVisibility(View.VISIBLE);
            holder.cover.setCoverImageResource(CategoryUtils.getGalleryCoverResId(category.getCoverId()));
            holder.cover.setCoverScaleType(ImageView.ScaleType.FIT_XY);
            holder.cover.setContentImageResource(R.drawable.category_cover_content);
            // The Category tag lets the click handler pass it straight to onCategoryClick without
            // a lookup.
            holder.cover.setTag(category);

            holder.settings.setVisibility(View.VISIBLE);
            holder.settings.setTag(category);
        } else if (isAddPosition(position)) {
            holder.cover.setCoverImageResource(R.drawable.category_add);
            holder.cover.setCoverScaleType(ImageView.ScaleType.FIT_XY);
            holder.cover.setContentVisibility(View.INVISIBLE);
            // Add and placeholder covers carry the folded Integer position, which the click
            // handler tests with isAddPosition and isPlaceholderPosition.
            holder.cover.setTag(position);

            holder.settings.setVisibility(View.GONE);
            holder.settings.setTag(null);
        } else if (isPlaceholderPosition(position)) {
            // coverBitmap may not be set yet; setCoverBitmap repaints this page later if it is
            // still live.
            holder.cover.setCoverImageResource(coverBitmap);
            holder.cover.setContentImageResource(R.drawable.item_background_gallery_base);
            holder.cover.setCoverScaleType(ImageView.ScaleType.CENTER);
            holder.cover.setContentVisibility(View.VISIBLE);
            holder.settings.setVisibility(View.GONE);
            holder.cover.setTag(position);
        }

        // The listeners read the tags at click time, so they follow whatever binding was applied
        // above.
        bindClickListeners(holder);

        container.addView(itemView);
        // Keyed by the pager position, so each edge page has its own entry apart from the page it
        // mirrors.
        views.put(pos, itemView);
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // position is the pager position, which matches the key used in instantiateItem.
        View view = (View) object;
        views.remove(position);
        container.removeView(view);
    }

    /**
     * 让View支持无限滚动
     *
     * @param virtualPosition 虚拟的位置(值准备展示的位置)
     * @return View真实的位置
     */
    public int getLoopedPosition(int virtualPosition) {
        // Returns the real page each edge mirror stands for: with 3 categories page 0 maps to 5
        // (add) and page 6 maps to 1 (placeholder); every other page is returned unchanged.
        if (virtualPosition == 0) {
            return getCount() - EXTRA_PAGES;
        }

        if (virtualPosition == getCount() - 1) {
            return 1;
        }

        return virtualPosition;
    }

    /**
     * Gives the page before the given one on the wrapped ring. Page 0 stands for the add page, so
     * it returns the last category page getRealCount()-1 (4 with 3 categories). The last page
     * stands for the placeholder, so it returns 0. Any other page returns position-1.
     */
    public int getPreviousPosition(int position) {
        if (position == 0) {
            return getRealCount() - 1;
        }

        if (position == getCount() - 1) {
            return 0;
        }

        return position - 1;
    }

    /**
     * Because getCount() depends on the list size, the add page and the mirror positions move
     * after each call.
     */
    public void setData(List<Category> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
        notifyDataSetChanged();
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Relies on Category.equals; returns -1 when the category is absent, and the result is a list
     * index, not a pager position.
     */
    public int indexOfCategory(Category category) {
        return categories.indexOf(category);
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnCategoryClickListener {
        void onCategoryClick(CoverView cover, Category category);

        void onAddClick();

        void onPlaceholderClick();

        void onSettingsClick(Category category);
    }

    /**
     * Only pages 1 and getCount()-1 are repainted, both placeholders, and only if they are
     * currently instantiated; other pages pick up the field when they are next created.
     */
    public void setCoverBitmap(Bitmap coverBitmap) {
        this.coverBitmap = coverBitmap;

        View lastView = getView(getCount() - 1);
        View firstView = getView(1);
        if (lastView != null) {
            CoverView cover = lastView.findViewById(R.id.iv_category_cover);
            cover.setCoverImageResource(this.coverBitmap);
        }
        if (firstView != null) {
            CoverView cover = firstView.findViewById(R.id.iv_category_cover);
            cover.setCoverImageResource(this.coverBitmap);
        }
    }

    /**
     * Cover clicks dispatch on the tag type; a tag that is neither a Category nor an Integer, or a
     * null listener, does nothing.
     */
    private void bindClickListeners(ViewHolder holder) {
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();

                if (tag instanceof Category) {
                    if (listener != null) {
                        listener.onCategoryClick((CoverView) v, (Category) tag);
                    }
                } else if (tag instanceof Integer) {
                    int position = (int) tag;
                    if (isAddPosition(position)) {
                        if (listener != null) {
                            listener.onAddClick();
                        }
                    } else if (isPlaceholderPosition(position)) {
                        if (listener != null) {
                            listener.onPlaceholderClick();
                        }
                    }
                }
            }
        });

        holder.settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings clicks are dropped when ClickThrottle reports a rapid click; cover
                // clicks are not throttled.
                if (ClickThrottle.isRapidClick()) {
                    return;
                }

                // The tag is the page's Category; the settings button is shown only on category
                // pages, which are the only pages that tag it.
                Object tag = v.getTag();

                if (listener != null) {
                    listener.onSettingsClick((Category) tag);
                }
            }
        });
    }

    /**
     * Holds a page's cover and settings views and is stored as the item view's tag.
     */
    public static class ViewHolder {
        CoverView cover;
        ImageView settings;
    }
}
