/*
 * Binds a list of RecoLanguage entries to LanguageViewHolder rows and turns each entry's state
 * code into icon, colour, progress and clickability settings. A full bind writes the language key
 * as a tag on the delete button, the result icon and the row layout, and routes all three clicks
 * through this adapter to one external listener. Download progress is held in a single field
 * shared by every row. Callers are expected to call setProgress and then notifyProgressChanged,
 * which takes the payload path so that only the progress bar is redrawn.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public static final String TAG = "LangRecyclerViewAdapter";
    private Context context;
    private LayoutInflater inflater;
    private List<RecoLanguage> languages;
    private View.OnClickListener clickListener;
    /**
     * One progress value for the whole adapter, read by any row that shows its progress bar,
     * whatever its position.
     */
    private long progress;
    private int spareIndex;
    private int spareCount;
    private RecyclerView.ViewHolder spareHolder;

    public LanguageAdapter(Context context, List<RecoLanguage> languages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.languages = languages;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // An empty payload list means a full rebind, which RecyclerView's default forwards to the
        // two-argument onBindViewHolder. Any payload, whatever its value, only shows the progress
        // bar and sets it to the shared progress, truncated to int.
        if (payloads == null || payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            LanguageViewHolder viewHolder = (LanguageViewHolder) holder;
            viewHolder.downloadProgress.setVisibility(View.VISIBLE);
            viewHolder.downloadProgress.setProgress((int) progress);
        }
    }

    /**
     * Removes from the same list object passed to the constructor, so the caller's list shrinks
     * too. The position must be a valid index, and every row is rebound afterwards.
     */
    public void removeItem(int position) {
        languages.remove(position);
        notifyDataSetChanged();
        languages.size();

    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }


    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing a null parent means the root's layout_* attributes from the XML are not applied,
        // and the RecyclerView assigns its own layout params.
        return new LanguageViewHolder(inflater.inflate(R.layout.note_item_langviewholder, null, false));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LanguageViewHolder viewHolder = (LanguageViewHolder) holder;
        viewHolder.nameText.setText(languages.get(position).getName());
        // A recycled holder may have been left swiped open by LanguageRecyclerView, so its content
        // is scrolled back to closed before reuse.
        viewHolder.itemContent.scrollTo(0, 0);
        viewHolder.deleteButton.setOnClickListener(this);
        viewHolder.resultIcon.setOnClickListener(this);
        viewHolder.deleteButton.setTag(languages.get(position).getKey());
        viewHolder.resultIcon.setTag(languages.get(position).getKey());
        viewHolder.itemLayout.setTag(languages.get(position).getKey());
        viewHolder.deleteable = languages.get(position).isIsdeleteable();
        viewHolder.itemLayout.setOnClickListener(this);
        viewHolder.downloadProgress.setProgressFormatter(null);
        viewHolder.logoView.setImageResource(languages.get(position).getLogoId());
        // Show the item according to the state of its language
        switch (languages.get(position).getState()) {
            case 0:
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.downloadProgress.setVisibility(View.INVISIBLE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.color_cc000000));
                viewHolder.itemLayout.setClickable(true);
                viewHolder.statusFrame.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.downloadProgress.setVisibility(View.INVISIBLE);
                viewHolder.selectIcon.setImageResource(R.drawable.select);
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.reco_select));
                viewHolder.itemLayout.setClickable(true);
                viewHolder.statusFrame.setVisibility(View.GONE);
                break;
            case 3:
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.downloadProgress.setVisibility(View.VISIBLE);
                viewHolder.downloadProgress.setProgress((int) progress);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.reco_disenable));
                viewHolder.itemLayout.setClickable(false);
                viewHolder.statusFrame.setVisibility(View.GONE);
                break;
            case 4:
                viewHolder.downloadProgress.setVisibility(View.INVISIBLE);
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.color_cc000000));
                viewHolder.statusFrame.setVisibility(View.VISIBLE);
                viewHolder.resultIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                break;

            case 5:
                viewHolder.downloadProgress.setVisibility(View.INVISIBLE);
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.reco_select));
                viewHolder.statusFrame.setVisibility(View.VISIBLE);
                viewHolder.resultIcon.setVisibility(View.GONE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                break;
            case 2:
                viewHolder.downloadProgress.setVisibility(View.INVISIBLE);
                viewHolder.selectIcon.setVisibility(View.GONE);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.reco_disenable));
                viewHolder.itemLayout.setClickable(false);
                viewHolder.statusFrame.setVisibility(View.VISIBLE);
                viewHolder.resultIcon.setVisibility(View.VISIBLE);
                viewHolder.statusText.setVisibility(View.GONE);

                break;

            default:
        }
    }


    @Override
    public int getItemCount() {
        // A null list shows as an empty RecyclerView.
        if (languages != null) {
            return languages.size();
        } else {
            return 0;
        }
    }

    /**
     * Full rebind of one row.
     */
    public void notifyLanguageChanged(int position) {
        notifyItemChanged(position);
    }

    public void notifyLanguagesChanged() {
        notifyDataSetChanged();
    }

    /**
     * The payload makes the row refresh only its progress bar (see onBindViewHolder).
     */
    public void notifyProgressChanged(int position, int payload) {
        // Only the presence of a payload matters; its value is never read.
        notifyItemChanged(position, payload);
    }

    /**
     * Call this before notifyProgressChanged, because the bind reads the field at that time. For
     * example, setProgress(42) followed by notifyProgressChanged(3, 0) redraws row 3 at 42.
     */
    public void setProgress(long progress) {
        this.progress = progress;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }
}
