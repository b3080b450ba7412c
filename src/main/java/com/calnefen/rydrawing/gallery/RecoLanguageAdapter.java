/*
 * Lists recognition languages, each row showing a logo and a name, plus a status icon shown only
 * for a non-zero state. Every row's click goes to this adapter's onClick, which forwards it to the
 * listener from setClickListener. Each row is tagged with its language name, so the listener can
 * tell which row was tapped.
 */
package com.calnefen.rydrawing.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.note.R;

import java.util.List;

public class RecoLanguageAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public static final String TAG = "RecoLanguageViewAdapter";

    private LayoutInflater inflater;

    private List<RecoLanguage> languages;

    private Context context;

    private View.OnClickListener clickListener;


    public RecoLanguageAdapter(Context context, List<RecoLanguage> languages) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.languages = languages;
    }


    @Override
    public int getItemCount() {
        return languages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecoLanguageViewHolder(inflater.inflate(R.layout.note_item_drawing_recolang_viewholder, parent, false));
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecoLanguageViewHolder rvHolder = (RecoLanguageViewHolder) holder;
        RecoLanguage lang = languages.get(position);
        rvHolder.logo.setImageResource(lang.getLogoId());
        rvHolder.name.setText(lang.getName());
        // State 0 hides the status icon and uses the color_cc000000 text color; any other state
        // shows the icon with the reco_select color.
        rvHolder.status.setVisibility(lang.getState() == 0 ? View.GONE : View.VISIBLE);
        rvHolder.name.setTextColor(lang.getState() == 0 ? context.getResources().getColor(R.color.color_cc000000) : context.getResources().getColor(R.color.reco_select));
        rvHolder.itemLayout.setOnClickListener(this);
        // The listener can read the language name from this tag.
        rvHolder.itemLayout.setTag(lang.getName());
    }
}
