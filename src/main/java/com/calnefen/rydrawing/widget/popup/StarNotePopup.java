/*
 * Shows a popup grid of notes, two per row, each with its name and an image loaded from the note's
 * image file. The constructor hands the note list to an adapter that the base constructor's call
 * to initContentView has already created. A tap on an item's image reports the item's position to
 * the click listener set through updateNotes. The close button only dismisses the popup.
 */
package com.calnefen.rydrawing.widget.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.gallery.BaseListAdapter;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;

import java.io.File;
import java.util.List;

public class StarNotePopup extends BasePopupWindow {

    private ImageView closeButton;
    private RecyclerView recyclerView;

    private StarNoteAdapter adapter;

    public StarNotePopup(Context context, List<Note> notes) {
        super(context);
        // Items are set before the adapter is attached, so the first layout already has the full
        // list.
        adapter.setItems(notes);
        recyclerView.setAdapter(adapter);
        // Outside touches do not close it; only the close button or the owner's dismiss call does.
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationEnabled(false);
    }

    @Override
    public void initContentView() {
        closeButton = getContentView().findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = getContentView().findViewById(R.id.rv_star_notes);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        adapter = new StarNoteAdapter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_popup_star_note_list;
    }

    /**
     * Only installs the item click listener; the notes come from the constructor.
     */
    public void updateNotes(BaseListAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }

    class StarNoteAdapter extends BaseListAdapter<Note> {

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Each item takes one of the grid's two spans, so for example five notes
                        // fill three rows, with the last row half full.
                        return 1;
                    }
                });
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            // Inflates using the RecyclerView's own context, taken from the outer popup's field.
            View view = LayoutInflater.from(StarNotePopup.this.recyclerView.getContext())
                    .inflate(R.layout.note_rv_holder_star_note, null, false);
            return new StarNoteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            StarNoteViewHolder viewHolder = (StarNoteViewHolder) holder;

            Note note = getItem(position);
            viewHolder.nameText.setText(note.getNoteName());

            File noteBackgroundFile = MediaFiles.getRoWriteFile(note.getImageFileName());
            // Clears any background left on a recycled holder by a previous note before NoteUtils
            // applies this note's background.
            viewHolder.backgroundImage.setBackground(null);

            viewHolder.backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is captured at bind time, so it matches the list only until
                        // items change without a rebind.
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            GlideFacade.getGlideRequests(StarNotePopup.this.getContext())
                    .load(noteBackgroundFile)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.backgroundImage);

            NoteUtils.setBackgroundImage(StarNotePopup.this.getContext(),
                    viewHolder.backgroundImage,
                    note.getBgImgType(),
                    note.getBgFileName());
        }

    }

    class StarNoteViewHolder extends RecyclerView.ViewHolder {

        private ImageView backgroundImage;
        private TextView nameText;

        public StarNoteViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            backgroundImage = itemView.findViewById(R.id.iv_note_bg);
        }
    }

}
