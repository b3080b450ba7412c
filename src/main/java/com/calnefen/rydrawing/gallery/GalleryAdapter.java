/*
 * Shows a mixed list of GalleryItem rows in a RecyclerView, creating one holder kind per row type
 * and filling it in onBindViewHolder. Note and category rows load a cover through Glide and then a
 * background image through NoteUtils. Their names, and the text of search rows, get background
 * highlights wherever the keyword from setKeyword occurs. Taps on note, category and search rows
 * are emitted through clickSubject, while menu and name clicks from the holders are passed on to
 * the listener set with setItemClickListener. onAttachedToRecyclerView stores the RecyclerView,
 * which clipAroundKeyword needs for its width, and makes head, timeline and search rows span the
 * whole grid.
 */
package com.calnefen.rydrawing.gallery;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mixed list of timeline rows (types 0 and 4), notes (1), categories (2) and search results (5);
 * getItemViewType(position) takes each row's type from its GalleryItem.
 */
public class GalleryAdapter extends RecyclerView.Adapter implements GalleryItem.GalleryItemClickListener {

    private static final String TAG = "l";

    private static final int VIEW_TYPE_OTHER = 3;

    /**
     * Search view type, compared with the types that GalleryItem.getType() returns; it selects
     * NoteContentViewHolder and a full-width span.
     */
    private static final int VIEW_TYPE_SEARCH = 5;

    private List<GalleryItem> items;

    private RecyclerView recyclerView;

    /**
     * A PublishSubject emits each tapped item only to subscribers present at the time of the tap,
     * so nothing is replayed to later subscribers.
     */
    private final io.reactivex.subjects.PublishSubject<GalleryItem> clickSubject = io.reactivex.subjects.PublishSubject.create();

    private BleBaseActivity activity;

    /**
     * Shared by highlightKeyword, clipAroundKeyword and wrapText; when it is null or empty,
     * highlightKeyword returns the text with no spans.
     */
    private String keyword;

    private GalleryItem.GalleryItemClickListener itemClickListener;


    public GalleryAdapter(BleBaseActivity activity) {
        this(new ArrayList<>(), activity);
    }

    /**
     * The list is kept by reference, as is the one passed to setItems, and getItemCount() and getItem read it
     * directly.
     */
    public GalleryAdapter(ArrayList<GalleryItem> items, BleBaseActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type not listed, such as VIEW_TYPE_OTHER, gets a DefaultViewHolder, which
        // onBindViewHolder only makes visible.
        switch (viewType) {
            case GalleryItem.TYPE_HEAD:
            case GalleryItem.TYPE_TIMELINE:
                return new TimelineViewHolder(parent.getContext(), parent);
            case GalleryItem.TYPE_NOTE: {
                GalleryItemCheckViewHolder checkViewHolder = new GalleryItemCheckViewHolder(parent.getContext(), parent);
                // The menu button starts disabled, and binding later tags it with its GalleryItem.
                checkViewHolder.getMenuButton().setEnabled(false);
                checkViewHolder.setClickListener(this);
                return checkViewHolder;
            }
            case GalleryItem.TYPE_CATEGORY: {
                GalleryItemViewHolder itemViewHolder = new GalleryItemViewHolder(parent.getContext(), parent);
                itemViewHolder.getMenuButton().setEnabled(false);
                itemViewHolder.setClickListener(this);
                return itemViewHolder;
            }
            case VIEW_TYPE_SEARCH:
                return new NoteContentViewHolder(parent.getContext(), parent);
            default:
                return new DefaultViewHolder(parent.getContext(), parent);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<GalleryItem> getItems() {
        return items;
    }

    public GalleryItem getItem(int position) {
        return items.get(position);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Only the list reference is swapped, with no notify call, so the RecyclerView reflects the
     * new rows only after a later notify call.
     */
    public void setItems(List<GalleryItem> items) {
        this.items = items;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept for clipAroundKeyword; before attachment, that method returns the content
        // unclipped.
        this.recyclerView = recyclerView;

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Other layout managers get no span lookup; staggered grids are handled row by row in
        // onViewAttachedToWindow.
        if (layoutManager instanceof GridLayoutManager) {

            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;

            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {

                    // Timeline and search rows return gridLayoutManager.getSpanCount(), and every other row
                    // returns 1.
                    if (GalleryAdapter.this.getItemViewType(position) == GalleryItem.TYPE_HEAD || GalleryAdapter.this.getItemViewType(position) == GalleryItem.TYPE_TIMELINE || GalleryAdapter.this.getItemViewType(position) == VIEW_TYPE_SEARCH) {
                        return gridLayoutManager.getSpanCount();
                    }

                    return 1;
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every bound row is forced visible, so a recycled view never keeps a hidden state.
        holder.itemView.setVisibility(View.VISIBLE);

        final GalleryItem item = getItem(position);

        if (holder.getItemViewType() == GalleryItem.TYPE_NOTE || holder.getItemViewType() == GalleryItem.TYPE_CATEGORY || holder.getItemViewType() == VIEW_TYPE_SEARCH) {

            // The listener is reset on each bind and captures the item of this bind, so a tap
            // emits whatever item was last bound to the view.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickSubject.onNext(item);
                }
            });
        }

        switch (holder.getItemViewType()) {

            case VIEW_TYPE_SEARCH: {
                NoteContentViewHolder noteContentViewHolder = (NoteContentViewHolder) holder;
                // Search text is first cut to start shortly before the keyword, then highlighted.
                String highlightString = clipAroundKeyword(noteContentViewHolder.getTextView(), item.getContent());
                noteContentViewHolder.getTextView().setText(highlightKeyword(highlightString));
                break;
            }
            case GalleryItem.TYPE_NOTE: {

                GalleryItemCheckViewHolder checkViewHolder = (GalleryItemCheckViewHolder) holder;

                Note note = item.getNote();

                // The SPANNABLE buffer type keeps the highlight spans on the displayed text.
                checkViewHolder.getNameView().setText(highlightKeyword(note.getNoteName()), TextView.BufferType.SPANNABLE);

                checkViewHolder.setItem(item);

                // The old background is cleared before the cover loads; NoteUtils then sets the
                // note's own background.
                checkViewHolder.getCoverView().setBackground(null);

                GlideFacade.getGlideRequests(activity)
                        .load(MediaFiles.getRoWritePath(note.getImageFileName()))
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(checkViewHolder.getCoverView());

                NoteUtils.setBackgroundImage(activity, checkViewHolder.getCoverView(), note.getBgImgType(), note.getBgFileName());

                checkViewHolder.getMenuButton().setTag(item);

                break;
            }
            case GalleryItem.TYPE_CATEGORY: {

                GalleryItemViewHolder itemViewHolder = (GalleryItemViewHolder) holder;
                itemViewHolder.setItem(item);

                Category category = item.getCategory();
                itemViewHolder.getNameView().setText(category.getName());
                itemViewHolder.getNameView().setText(highlightKeyword(category.getName()), TextView.BufferType.SPANNABLE);
                // Appending "" turns the count into a String, so setText does not take the int as
                // a resource id.
                itemViewHolder.getCountView().setText(category.getCount() + "");

                String coverFileName = category.getCoverImageFileName();
                // With no cover file name, the image view's background and image are cleared.
                if (!TextUtils.isEmpty(coverFileName)) {
                    itemViewHolder.getImageView().setBackground(null);
                    GlideFacade.getGlideRequests(activity)
                            .load(MediaFiles.getRoWritePath(coverFileName))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .fitCenter()
                            .into(itemViewHolder.getImageView());

                    NoteUtils.setBackgroundImage(activity, itemViewHolder.getImageView(), category.getBgImgType(), category.getBgFileName());
                } else {
                    itemViewHolder.getImageView().setBackground(null);
                    // Clearing the Glide target cancels any pending load, so a recycled view does
                    // not show a previous category's cover.
                    GlideFacade.getGlideRequests(activity).clear(itemViewHolder.getImageView());
                }

                itemViewHolder.getMenuButton().setTag(item);
                break;
            }
            case GalleryItem.TYPE_HEAD:
            case GalleryItem.TYPE_TIMELINE: {
                TimelineViewHolder timelineViewHolder = (TimelineViewHolder) holder;
                timelineViewHolder.getTimelineView().setText(item.getContent());
                break;
            }
        }
    }

    /**
     * Estimates how many characters fill one row by measuring five randomly picked characters of
     * content: rowChars = width / (sum / 5). It then walks back from the character before the
     * keyword toward keywordIndex - rowChars. A newline found first returns the text after it;
     * reaching that start returns substring(start), and reaching 0 returns everything. For
     * example, a width of 1000 with five samples summing to 100 gives 50 characters; a keyword at
     * 80 makes the start 30, and with no newline between 30 and 79 the result is
     * content.substring(30). A keyword at index 0 or not found returns the content as is. Because
     * sampling is random, the cut can differ between binds.
     */
    private String clipAroundKeyword(TextView textView, String content) {
        if (recyclerView == null) {
            return content;
        }
        int width = recyclerView.getWidth() - recyclerView.getPaddingLeft() - recyclerView.getPaddingRight();
        float charAvg = 0;
        Paint paint = textView.getPaint();
        String tmpChar = "";
        for (int i = 0; i < 5; i++) {
            tmpChar = content.charAt((int) (Math.random() * content.length())) + "";
            charAvg += paint.measureText(tmpChar);
        }

        int maxLines = textView.getMaxLines();
        int indexKeywd = content.indexOf(keyword);

        int startIndex = indexKeywd - (int) (width / (charAvg / 5));

        if (indexKeywd > 0) {
            for (int i = indexKeywd - 1; i >= startIndex; i--) {
                if (i == startIndex) {
                    return content.substring(i);
                } else {
                    if (i == 0) {
                        return content;
                    } else {
                        if ("\n".equals(content.substring(i, i + 1))) {
                            return content.substring(i + 1);
                        }
                    }
                }
            }
        }

        return content;
    }

    /**
     * Records the character count of each line before the keyword in a SparseIntArray keyed by
     * line number. For each "\n" ahead of the keyword, a segment longer than charPerLine first
     * adds full lines of charPerLine. It then adds nWrapIndex % charPerLine + 2 and skips past
     * nWrapIndex + 2 characters. When no newline lies before the keyword, it adds indexKeywd /
     * charPerLine full lines and stops.
     */
    private String wrapText(String text, int charPerLine) {
        SparseIntArray lines = new SparseIntArray();

        String textTemp = text;

        int indexKeywd = textTemp.indexOf(keyword);

        int lineNum = 0;

        while (textTemp.length() > 0) {
            int nWrapIndex = textTemp.indexOf("\n");
            if (nWrapIndex != -1 && indexKeywd >= nWrapIndex) {
                if (nWrapIndex > charPerLine) {//超过替换符的长度，就要记录换行数量
                    int wraps = (nWrapIndex / charPerLine);
                    for (int j = 0; j < wraps; j++) {
                        lines.append(lineNum, charPerLine);
                        lineNum++;
                    }
                }
                lines.append(lineNum, nWrapIndex % charPerLine + 2);
                lineNum++;
                textTemp = textTemp.substring(nWrapIndex + 2);
            } else {
                int wraps = (indexKeywd / charPerLine);
                for (int j = 0; j < wraps; j++) {
                    lines.append(lineNum, charPerLine);
                    lineNum++;
                }
                break;
            }
        }

        // With three or more recorded lines, all but the last two are cut from the front. For
        // example, counts [10, 10, 10, 4] remove 10 and then 10 characters.
        if (lines.size() >= 3) {
            for (int i = 0; i <= lines.size() - 3; i++) {
                text = text.substring(lines.get(i));
            }
        }

        return text;
    }

    /**
     * Subscribers receive the GalleryItem of each tapped note, category or search row.
     */
    public io.reactivex.subjects.PublishSubject<GalleryItem> getClickSubject() {
        return clickSubject;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();

        // Only staggered-grid rows are touched, and setFullSpan receives whether holder.getLayoutPosition() is 0.
        if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sgLayoutParams = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
            sgLayoutParams.setFullSpan(holder.getLayoutPosition() == 0);
        }
    }

    /**
     * The list shrinks before notifyItemRemoved(position) is called.
     */
    public void removeItem(int position) {
        // The list shrinks before the notify call, so the RecyclerView's count matches
        // getItemCount() when it handles the removal.
        items.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onGalleryItemMenuClickListener(int position, GalleryItem item, View anchor) {
        // Menu clicks are dropped when no listener has been set.
        if (itemClickListener != null) {
            itemClickListener.onGalleryItemMenuClickListener(position, item, anchor);
        }
    }

    @Override
    public void onGalleryItemNameClickListener(final int position, GalleryItem item) {
        if (itemClickListener != null) {
            itemClickListener.onGalleryItemNameClickListener(position, item);
        }
    }

    /**
     * Uses GalleryItem equality and returns -1 when the item is absent.
     */
    public int indexOfItem(GalleryItem item) {
        return items.indexOf(item);
    }

    public void setItemClickListener(GalleryItem.GalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Matches case-insensitively by searching a lowercase copy that loses its consumed prefix
     * after each hit, while contentTemp tracks the offset into the original text. For example,
     * with target "Abcab" and keyword "ab": the first hit at 0 marks [0,2) and leaves "cab"; the
     * second hit at 1 marks [3,5) and leaves "", which ends the loop. A null target becomes an
     * empty Spannable.
     */
    private Spannable highlightKeyword(String target) {
        if (TextUtils.isEmpty(target) || TextUtils.isEmpty(keyword)) {
            return new SpannableString(target == null ? "" : target);
        }

        String localKeyword = keyword.toLowerCase();

        Spannable span = new SpannableString(target);

        int keywordLength = localKeyword.length();
        int end = 0;
        int keyWordHighIndex = 0;
        int contentTemp = 0;

        int highlightColor = activity.getResources().getColor(R.color.search_history_text_background);

        String lowerTarget = target.toLowerCase();

        while (lowerTarget.length() > 0) {
            int index = lowerTarget.indexOf(localKeyword);
            if (index == -1) {
                break;
            }

            end = keywordLength + index;

            // Keeps the span end within the original text's length.
            end = end > target.length() ? target.length() : end;

            keyWordHighIndex = contentTemp + index;

            lowerTarget = lowerTarget.substring(end);

            contentTemp += end;

            span.setSpan(new BackgroundColorSpan(highlightColor), keyWordHighIndex, contentTemp, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder, onBindViewHolder and the grid span lookup all follow this per-item
        // type.
        return items.get(position).getType();
    }
}
