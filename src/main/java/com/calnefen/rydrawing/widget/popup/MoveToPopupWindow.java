/*
 * Lets the user pick a category to move the given notes into. The constructor asks MoveToPresenter
 * to load categories, and the presenter answers through showCategories. showCategories builds the
 * adapter, which marks the notes' current category as both the parent and the selected position.
 * Tapping a row moves the check mark. The confirm button either closes the popup when the
 * selection is unchanged or asks the presenter to move the notes. onMoveSuccess shows a toast,
 * logs an event, notifies the listener and closes. dismiss disposes the presenter and drops the
 * listener.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.gallery.BaseListAdapter;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.moveto.MoveToContract.MoveToView;
import com.calnefen.rydrawing.moveto.MoveToPresenter;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import java.util.List;

public class MoveToPopupWindow extends BasePopupWindow implements View.OnClickListener, MoveToView {
    private MoveSuccessListener moveListener;

    private CategoryAdapter adapter;
    private MoveToPresenter presenter;
    private List<Note> notes;
    private RecyclerView categoryList;
    private boolean parentIsDefault;

    public interface MoveSuccessListener {
        void onSucceeded();
    }

    /**
     * Precondition: notes must not be empty, since the first note's parent decides the current
     * category. An empty parent uuid means the notes sit in the default category.
     */
    public MoveToPopupWindow(Context context, List<Note> notes) {
        super(context);
        setOutsideTouchable(false);
        setFocusable(true);

        presenter = new MoveToPresenter(this);

        this.notes = notes;
        parentIsDefault = TextUtils.isEmpty(notes.get(0).getParentUuid());

        categoryList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        presenter.loadCategories();
    }

    @Override
    protected void initContentView() {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        TextView saveDefault = getContentView().findViewById(R.id.tv_save_default);
        categoryList = getContentView().findViewById(R.id.rv_move_to_list);
        saveDefault.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        presenter.dispose();
        moveListener = null;
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Relies on showCategories having built the adapter. When the selected row is still the
        // current parent, the move would change nothing, so the popup only closes.
        if (v.getId() == R.id.tv_save_default) {
            if (adapter.parentPosition == adapter.selectedPosition) {
                dismiss();
            } else {
                presenter.moveNotes(notes, adapter.getItems().get(adapter.selectedPosition));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_move_to;
    }

    @Override
    public void onMoveSuccess(Category category) {
        String toast = String.format(getContext()
                .getString(R.string.notelist_already_move_to_android), category.getName());
        Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
        AnalyticsTracker.requireInstance().trackEvent("note_move_successful");
        if (moveListener != null) {
            moveListener.onSucceeded();
        }
        // Closing here also disposes the presenter, through the overridden dismiss.
        dismiss();
    }

    @Override
    public void showCategories(List<Category> categories) {
        adapter = new CategoryAdapter(categories);
        categoryList.setAdapter(adapter);
    }

    public void setMoveListener(MoveSuccessListener moveListener) {
        this.moveListener = moveListener;
    }

    class CategoryAdapter extends BaseListAdapter<Category> {
        private int parentPosition = -1;
        private int selectedPosition = -1;

        /**
         * Finds the row of the first note's current category: the default category when the parent
         * is empty, or the category whose uuid equals the parent. If several rows match, the last
         * one wins; with no match, both positions stay -1.
         */
        private CategoryAdapter(List<Category> categories) {
            String parent = notes.get(0).getParentUuid();
            for (int i = 0; i < ListUtils.sizeOf(categories); i++) {
                Category category = categories.get(i);
                if (parentIsDefault && category.isDefault()
                        || category.getUuid().equals(parent)) {
                    parentPosition = i;
                    selectedPosition = i;
                }
            }
            setItems(categories);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CategoryViewHolder(inflater.inflate(R.layout.note_item_move_to, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CategoryViewHolder viewHolder = ((CategoryViewHolder) holder);
            viewHolder.nameText.setText(getItems().get(position).getName());
            // The click handler captures the position at bind time. It stores the new selection
            // and rebinds the old and new rows so that only one of them shows the check icon.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int previousPosition = selectedPosition;
                    selectedPosition = position;
                    notifyItemChanged(previousPosition);
                    notifyItemChanged(selectedPosition);
                }
            });
            viewHolder.checkIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        }
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView checkIcon;

        private CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            checkIcon = itemView.findViewById(R.id.iv_selected);
        }
    }
}
