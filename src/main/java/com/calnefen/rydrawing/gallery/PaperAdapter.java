/*
 * Shows a horizontal strip of paper images whose last entry is a "more" item. The selected paper
 * sits at translationY 0, and every other paper is lowered by the x43 dimension. A tap in
 * PaperViewHolder.onClick or a call to selectPaper centers the chosen item and animates the
 * previous item down and the new one up over 300 ms. During this, animating is set, which makes
 * taps ignored. setSelectedPosition changes the selection with no animation, and onBindViewHolder
 * applies the same offsets, so rebound or recycled views match the selection. The RecyclerView
 * saved in onAttachedToRecyclerView is needed for scrolling and for finding holders.
 */
package com.calnefen.rydrawing.gallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;

import java.util.List;

public class PaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "PaperRvAdapter";

    public static final int TYPE_PAPER = 0;

    public static final int TYPE_MORE = 1;

    /**
     * Starts at 0, so the first paper is raised until something else is chosen.
     */
    private int selectedPosition;

    private PaperClickListener itemClickListener;

    private Context context;

    private LayoutInflater inflater;

    /**
     * Drawable resource ids; the last position is shown as the "more" item, so its id is never
     * bound to an image.
     */
    private List<Integer> papers;

    private RecyclerView recyclerView;

    /**
     * True while a selection-change animation runs; onClick ignores taps while it is set.
     */
    private boolean animating;


    public PaperAdapter(Context context, List<Integer> papers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.papers = papers;
    }

    /**
     * Until onAttachedToRecyclerView has stored the list, this does nothing and does not even
     * record the position.
     */
    public void selectPaper(int selectedPosition) {
        if (recyclerView != null) {
            int mappingSelected = selectedPosition;
            int mappingLast = this.selectedPosition;
            this.selectedPosition = mappingSelected;
            // Centering is posted to the main handler, so it runs after this call returns. The
            // offset is half the RecyclerView width minus half the x293 dimension; for example, a
            // width of 1000 and x293 = 200 give 400, which centers an item 200 wide.
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //居中
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(mappingSelected, (int) (recyclerView.getMeasuredWidth() / 2 - UiUtils.getDimen(context, R.dimen.x293) / 2f));
                }
            });
            if (mappingLast != mappingSelected) {
                animating = true;
                // An off-screen previous item has no holder to animate, so notifyItemChanged(mappingLast) is
                // called for it instead.
                PaperViewHolder lastHolder = (PaperViewHolder) recyclerView.findViewHolderForAdapterPosition(mappingLast);
                if (lastHolder != null) {
                    ObjectAnimator lastAnim = ObjectAnimator.ofFloat(lastHolder.image, "TranslationY", UiUtils.getDimen(context, R.dimen.x43));
                    lastAnim.setDuration(300);
                    lastAnim.start();
                } else {
                    notifyItemChanged(mappingLast);
                }
                PaperViewHolder currentHolder = (PaperViewHolder) recyclerView.findViewHolderForAdapterPosition(mappingSelected);


                if (currentHolder != null) {
                    ObjectAnimator currentAnim = ObjectAnimator.ofFloat(currentHolder.image, "TranslationY", 0f);
                    currentAnim.setDuration(300);
                    currentAnim.addListener(new AnimatorEndListener() {
                        @Override
                        public void onAnimatorEnd(Animator animation) {
                            animating = false;
                        }
                    });
                    currentAnim.start();
                } else {
                    // With no visible holder, no end listener will clear the flag, so it is
                    // cleared here.
                    animating = false;
                }
            }
        }
    }

    /**
     * Unlike selectPaper, this sets the position with no centering or animation and then calls
     * notifyDataSetChanged().
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(PaperClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;

    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is TYPE_MORE; with an empty list, size - 1 is -1 and never
        // matches.
        return position == papers.size() - 1 ? TYPE_MORE : TYPE_PAPER;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_PAPER) {
            View view = inflater.inflate(R.layout.note_item_change_paper, parent, false);
            return new PaperViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.note_item_more_paper, parent, false);
            return new MoreViewHolder(view);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return papers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PaperViewHolder) {
            PaperViewHolder pvh = (PaperViewHolder) holder;

            //处理下第一项，左边距
            ViewGroup.LayoutParams params = pvh.image.getLayoutParams();
            // The cast expects the image's layout params to be FrameLayout's; the first item gets
            // the wider x46 left margin, and the others get x21.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            lp.leftMargin = (int) (position == 0 ? UiUtils.getDimen(context, R.dimen.x46) : UiUtils.getDimen(context, R.dimen.x21));
            lp.rightMargin = (int) UiUtils.getDimen(context, R.dimen.x21);
            pvh.image.setLayoutParams(lp);

            pvh.image.setImageResource(papers.get(position));

            // The selected position rests at 0, and the others drop by x43, the same values the
            // animations use.
            float selectedTransY = position == selectedPosition ? 0 : UiUtils.getDimen(context, R.dimen.x43);
            pvh.image.setTranslationY(selectedTransY);
        }
    }

    class PaperViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView image;
        View container;

        public PaperViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            image = (ImageView) itemView.findViewById(R.id.iv_paper);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // Ignores rapid repeat taps and any tap during a running switch animation.
            if (ClickThrottle.isRapidClick() || animating) {
                return;
            }
            int mappingLast = selectedPosition;
            //处理选中状态
            selectedPosition = getAdapterPosition();

            //滚动至中间位置
            float dx = v.getX() + v.getMeasuredWidth() / 2 - recyclerView.getMeasuredWidth() / 2;
            // The scroll distance is the tapped view's center minus the RecyclerView's center; a
            // view at x 700 that is 200 wide, in a list 1000 wide, gives 800 - 500 = 300.
            recyclerView.smoothScrollBy((int) dx, 0);
            //处理动画过渡效果
            if (selectedPosition != mappingLast) {
                // For a changed selection, the listener is told only after the raise animation
                // ends.
                animating = true;
                PaperViewHolder lastHolder = (PaperViewHolder) recyclerView.findViewHolderForAdapterPosition(mappingLast);
                if (lastHolder != null) {
                    ObjectAnimator lastAnim = ObjectAnimator.ofFloat(lastHolder.image, "TranslationY", UiUtils.getDimen(context, R.dimen.x43));
                    lastAnim.setDuration(300);
                    lastAnim.start();
                } else {
                    PaperAdapter.this.notifyItemChanged(mappingLast);
                }

                ObjectAnimator currentLastAnim = ObjectAnimator.ofFloat(image, "TranslationY", 0f);
                currentLastAnim.setDuration(300);
                currentLastAnim.addListener(new AnimatorEndListener() {
                    @Override
                    public void onAnimatorEnd(Animator animation) {
                        animating = false;
                        if (itemClickListener != null) {
                            // Reports the selectedPosition at the time the animation ends.
                            itemClickListener.onPaperClick(v, selectedPosition);
                        }
                    }
                });
                currentLastAnim.start();
            } else {
                // Tapping the already-selected item notifies the listener only for position 0.
                if (selectedPosition == 0 && itemClickListener != null) {
                    itemClickListener.onPaperClick(v, selectedPosition);
                }
            }


        }
    }


    /**
     * It gets no click handler and no binding, so taps on the "more" item do nothing here.
     */
    class MoreViewHolder extends RecyclerView.ViewHolder {

        public MoreViewHolder(View itemView) {
            super(itemView);
        }
    }


    public interface PaperClickListener {
        void onPaperClick(View v, int position);
    }
}
