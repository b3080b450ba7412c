/*
 * A horizontal strip of paper thumbnails that slides in and out from below and reports which paper
 * type the user tapped. A thumbnail's list position is turned into a paper type through typeOrder,
 * and indexOfType does the reverse so a type can be highlighted in the adapter. The show and hide
 * methods all drive the same TranslationY animation. The PaperTabListener is told when a type is
 * picked, when the strip starts showing for a type and when a notifying hide ends.
 */
package com.calnefen.rydrawing.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.gallery.PaperAdapter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaperTabView extends RecyclerView {

    private PaperAdapter adapter;
    private List<Integer> itemResIds;
    private PaperTabListener listener;

    /**
     * 记录每个position对应的笔记纸类型
     */
    private int[] typeOrder = {5, 8, 9, 0, 1, 2, 3, 4, 6, 7};

    public PaperTabView(Context context) {
        this(context, null);
    }

    public PaperTabView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaperTabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);
        // Thumbnails in display order, addressed by the same positions as typeOrder.
        itemResIds = new ArrayList<>(Arrays.asList(
                R.drawable.item_paper_drawing_0,
                R.drawable.item_paper_drawing_8,
                R.drawable.item_paper_drawing_9,
                R.drawable.item_paper_drawing_1,
                R.drawable.item_paper_drawing_2,
                R.drawable.item_paper_drawing_3,
                R.drawable.item_paper_drawing_4,
                R.drawable.item_paper_drawing_5,
                R.drawable.item_paper_drawing_6,
                R.drawable.item_paper_drawing_7,
                R.drawable.item_paper_more
        ));
        adapter = new PaperAdapter(context, itemResIds);
        adapter.setOnItemClickListener(new PaperAdapter.PaperClickListener() {
            @Override
            public void onPaperClick(View view, int position) {
                // Tapped positions are turned into paper types before they reach the listener,
                // e.g. position 0 reports type 5.
                if (listener != null) {
                    listener.onTypeSelected(typeAt(position));
                }
            }
        });
        setAdapter(adapter);
    }

    // -1 means no paper type; falls back to the first position
    private int indexOfType(int type) {
        if (type == -1) {
            return 0;
        }
        // Searches typeOrder from the start; type 8 gives position 1 and type 0 gives position 3,
        // while an unknown type falls back to position 0 just as -1 does.
        int count = typeOrder.length;
        for (int i = 0; i < count; i++) {
            if (typeOrder[i] == type) {
                return i;
            }
        }
        return 0;
    }

    private int typeAt(int index) {
        return typeOrder[index];
    }

    private void setSelectedType(int type) {
        adapter.setSelectedPosition(indexOfType(type));
    }

    public int getSelectedType() {
        int selectedPosition = adapter.getSelectedPosition();
        // Maps the adapter's highlighted position back to a type, the reverse of indexOfType for
        // known types.
        return typeAt(selectedPosition);
    }

    public void showForType(int type) {
        // Selection, visibility and onShown all happen when the animation starts, after its 100 ms
        // delay, so the strip becomes visible just as it begins sliding up.
        animateIn(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                adapter.selectPaper(indexOfType(type));
                setVisibility(VISIBLE);
                if (listener != null) {
                    listener.onShown();
                }
            }
        });
    }

    public void show() {
        // Only animates the position; it does not change visibility or selection, and it does not
        // call the listener.
        animateIn(null);
    }

    private void animateIn(Animator.AnimatorListener listener) {
        // Slides up from one list height below the resting place to 0 over 300 ms, after a 100 ms
        // delay. The listener parameter shadows the field, so the PaperTabListener is not involved
        // here.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(this, "TranslationY",
                UiUtils.getDimen(getContext(), R.dimen.note_paper_list_height),
                0);
        translationAnim.setDuration(300);
        translationAnim.setStartDelay(100);
        if (listener != null) {
            translationAnim.addListener(listener);
        }
        translationAnim.start();
    }

    public void hide() {
        animateOut(null);
    }

    public void hideAndRun(Runnable action) {
        animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the strip has fully slid out, the action runs first and onHidden follows.
                if (action != null) {
                    action.run();
                }
                if (listener != null) {
                    listener.onHidden();
                }
            }
        });
    }

    public void hideAndNotify() {
        animateOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (listener != null) {
                    listener.onHidden();
                }
            }
        });
    }

    private void animateOut(Animator.AnimatorListener listener) {
        // With a single value given, the animator starts from the current TranslationY and moves
        // to one list height down over 300 ms with no delay; visibility is left unchanged.
        ObjectAnimator translationAnim =
                ObjectAnimator.ofFloat(this,
                        "TranslationY",
                        UiUtils.getDimen(getContext(), R.dimen.note_paper_list_height));
        translationAnim.setDuration(300);
        if (listener != null) {
            translationAnim.addListener(listener);
        }
        translationAnim.start();
    }


    public void setPaperTabListener(PaperTabListener listener) {
        this.listener = listener;
    }

    public interface PaperTabListener {
        void onTypeSelected(int type);

        void onShown();

        void onHidden();
    }
}
