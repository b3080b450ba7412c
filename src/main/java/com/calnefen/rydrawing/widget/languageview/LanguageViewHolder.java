/*
 * Holds the child views of one language row, each looked up once when the holder is created. The
 * adapter and LanguageRecyclerView read and write these package-private fields directly.
 * itemContent is the part scrolled sideways by the swipe, and it contains the delete view.
 */
package com.calnefen.rydrawing.widget.languageview;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.widget.progressbar.CircleProgressBar;

public class LanguageViewHolder extends RecyclerView.ViewHolder {
    TextView nameText;
    ImageView selectIcon;

    ImageView resultIcon;
    RelativeLayout deleteButton;
    LinearLayout itemContent;
    RelativeLayout itemLayout;
    CircleProgressBar downloadProgress;
    TextView statusText;
    FrameLayout statusFrame;
    ImageView logoView;
    /**
     * Set from the language on every bind and read on ACTION_DOWN; when false, a swipe does not
     * move the row.
     */
    boolean deleteable;

    public LanguageViewHolder(View itemView) {
        super(itemView);
        itemContent = itemView.findViewById(R.id.ll_item_recycler);
        nameText = itemView.findViewById(R.id.tv_reco_lan_name);
        selectIcon = itemView.findViewById(R.id.iv_reco_lan_select_status);
        resultIcon = itemView.findViewById(R.id.iv_reco_lan_res_status);
        deleteButton = itemView.findViewById(R.id.rl_reco_item_delete);
        itemLayout = itemView.findViewById(R.id.rl_reco_lan_item);
        downloadProgress = itemView.findViewById(R.id.pb_reco_down_progress);
        statusText = itemView.findViewById(R.id.tv_reco_lan_status_update);
        statusFrame = itemView.findViewById(R.id.fl_status);
        logoView = itemView.findViewById(R.id.im_reco_lan_logo);
    }


}
