/*
 * Lists the available app skins vertically, lets the user pick one, and applies it when OK is
 * tapped. The pick lives in selectedSkinId and selectedSkinName; the adapter's listener updates
 * them, and onSaveInstanceState keeps them across recreation. buildSkins marks the row matching
 * that pick, or else the stored "app_skin" preference. Applying a different skin goes through the
 * skin-support library. The standard skin restores the default theme, while any other skin loads
 * asynchronously. After either, both preferences are written and the app restarts at the gallery
 * in a fresh task.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;

import skin.support.SkinCompatManager;

public class AppSkinActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AppSkinActivity";
    /**
     * The skin file names double as skin ids: they are stored under "app_skin", compared when
     * marking rows, and passed to the skin loader.
     */
    private static final String STANDARD_SKIN_FILE = "standard.skin";
    private static final String YOUNG_SKIN_FILE = "young.skin";

    private static final int SKIN_INDEX_STANDARD = 0;
    private static final int SKIN_INDEX_YOUNG = 1;

    /**
     * Skin type numbers below this limit mark built-in skins, whose previews are drawable
     * resources. At or above it, SkinItem.isBuiltIn is false and previews load from URLs. Both
     * skins built here use 0 and 1.
     */
    private static final int SKIN_ID_LIMIT = 100;

    private static final String KEY_SKIN_ID = "skin_id";
    private static final String KEY_SKIN_NAME = "skin_name";
    private String selectedSkinName;
    private String selectedSkinId;

    private RecyclerView skinList;

    @Override
    public void onClick(View view) {
        // Back leaves without applying anything; OK applies the current pick.
        if (R.id.btn_back == view.getId()) {
            onBackPressed();
        } else if (R.id.tv_ok == view.getId()) {
            applySelectedSkin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_app_skin);
        checkProcessRestart(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeping an unconfirmed pick across recreation lets buildSkins mark it again instead of
        // the stored skin.
        super.onSaveInstanceState(outState);
        // save skin id
        outState.putString(KEY_SKIN_ID, selectedSkinId);
        outState.putString(KEY_SKIN_NAME, selectedSkinName);
    }

    /**
     * Restores any pending pick from saved state (empty on a fresh start), then wires the buttons
     * and builds the list. The restore must come first, because buildSkins reads selectedSkinId.
     */
    private void checkProcessRestart(Bundle savedInstanceState) {
        // restore skin id
        selectedSkinId = savedInstanceState != null ? savedInstanceState.getString(KEY_SKIN_ID) : "";
        selectedSkinName = savedInstanceState != null ? savedInstanceState.getString(KEY_SKIN_NAME) : "";

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);

        skinList = findViewById(R.id.rv_skins);
        skinList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        SkinAdapter adapter = createSkinAdapter();
        skinList.setAdapter(adapter);
        skinList.addItemDecoration(new SkinSpacingDecoration(this));
    }

    @NonNull
    private SkinAdapter createSkinAdapter() {
        List<SkinItem> skins = buildSkins();
        SkinAdapter adapter = new SkinAdapter(this, skins);
        adapter.setOnSkinChangeListener(new SkinAdapter.SkinChangeListener() {
            @Override
            public void onSkinChanged(String skinId, String skinName) {
                selectedSkinId = skinId;
                selectedSkinName = skinName;
            }
        });
        return adapter;
    }

    /**
     * Chooses which row starts selected: the pending pick if there is one, else the stored
     * "app_skin" value, else the standard skin. For example, a stored "young.skin" with no pending
     * pick marks only the second row. An id matching neither file leaves no row selected.
     */
    private List<SkinItem> buildSkins() {
        String skinId;
        if (TextUtils.isEmpty(selectedSkinId)) {
            skinId = SettingsManager.getDefault().getString(
                    "app_skin", STANDARD_SKIN_FILE);
        } else {
            skinId = selectedSkinId;
        }
        List<SkinItem> skins = new ArrayList<>();

        // Each skin has three preview drawables, matching the three preview slots in a list row.
        int[] skinResIds1 = {
                R.drawable.note_skin_preview01, R.drawable.note_skin_preview02, R.drawable.note_skin_preview03};
        SkinItem skin = new SkinItem(STANDARD_SKIN_FILE,
                getResources().getString(R.string.app_skin_standard), skinResIds1, SKIN_INDEX_STANDARD);
        skin.setSelected(skin.skinId.equals(skinId));

        int[] skinResIds2 = {R.drawable.note_skin_preview11, R.drawable.note_skin_preview12, R.drawable.note_skin_preview13};
        SkinItem skin2 = new SkinItem(YOUNG_SKIN_FILE,
                getResources().getString(R.string.app_skin_young), skinResIds2, SKIN_INDEX_YOUNG);
        skin2.setSelected(skin2.skinId.equals(skinId));

        skins.add(skin);
        skins.add(skin2);

        return skins;
    }

    /**
     * When nothing is applied, the screen stays open and the user can pick again or go back.
     */
    private void applySelectedSkin() {
        String oldSkinId = SettingsManager.getDefault().getString(
                "app_skin", STANDARD_SKIN_FILE);

        // apply only when a different skin was picked
        if (!TextUtils.isEmpty(selectedSkinId) && !oldSkinId.equals(selectedSkinId)) {
            saveAndApplySkin(selectedSkinId, selectedSkinName);
        }
    }

    private void openGallery() {
        // start Gallery
        Intent intent = new Intent(this, GalleryActivity.class);
        // restart in a fresh task so the new skin is applied everywhere
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent
                .FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // finish removes this screen too; the flags above clear the rest of the old task.
        finish();
    }

    /**
     * Both preferences are written once the skin is in place. "app_skin_title" is what the settings
     * screen shows for the current skin. A failed load only logs: no restart happens, and the
     * preferences keep the old values.
     */
    private void saveAndApplySkin(final String skinId, final String skinName) {
        // The standard skin needs no loading. Its preferences are written first, and the default
        // theme is restored synchronously before the restart.
        if (STANDARD_SKIN_FILE.equals(skinId)) {
            SettingsManager.getDefault().putString2("app_skin", skinId);
            SettingsManager.getDefault().putString2("app_skin_title", skinName);
            SkinCompatManager.getInstance().restoreDefaultTheme();
            openGallery();
        } else {
            // Other skins load asynchronously. Only onSuccess writes the preferences and restarts
            // the app; onStart and onFailed just log.
            SkinCompatManager.getInstance().loadSkin(
                    skinId, new SkinCompatManager.SkinLoaderListener() {
                @Override
                public void onFailed(String errMsg) {
                    Logger.logInfo(TAG, "onFailed:" );
                }

                @Override
                public void onStart() {
                    Logger.logInfo(TAG, "onStart:" );
                }

                @Override
                public void onSuccess() {
                    Logger.logInfo(TAG, "onSuccess:" );
                    SettingsManager.getDefault().putString2("app_skin", skinId);
                    SettingsManager.getDefault().putString2("app_skin_title", skinName);
                    openGallery();
                }
            }, 0);
        }
    }

    /**
     * Holds one list row's data. The adapter reads and writes selected directly, and isBuiltIn
     * decides whether previews come from previewResIds or previewUrls.
     */
    static class SkinItem {
        private String skinId;
        private int skinType;
        private String skinName;
        private int[] previewResIds;
        private String[] previewUrls;
        private boolean selected;

        public SkinItem(String skinId, String skinName,
                             int[] previewResIds, int skinType) {
            this.skinId = skinId;
            this.skinName = skinName;
            this.previewResIds = previewResIds;
            this.skinType = skinType;
        }

        public boolean isBuiltIn() {
            return skinType < SKIN_ID_LIMIT;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getSkinId() {
            return skinId;
        }

        public int[] getPreviewResIds() {
            return previewResIds;
        }

        public String[] getPreviewUrls() {
            return previewUrls;
        }

        public String getSkinName() {
            return skinName;
        }
    }

    /**
     * Binds SkinItems to rows and enforces single selection: the tap handler clears the old pick
     * before marking the new one. checkedViews maps each adapter position to the check icon
     * currently bound there, so a previous pick's icon can be cleared without rebinding its row.
     */
    protected static class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.SkinViewHolder> {

        private List<SkinItem> skins;
        private Context context;
        private SparseArray<ImageView> checkedViews = new SparseArray<>();
        private SkinChangeListener listener;

        public SkinAdapter(Context context, List<SkinItem> skins) {
            this.context = context;
            this.skins = skins;
        }

        interface SkinChangeListener {
            void onSkinChanged(String skinId, String skinTitle);
        }

        public void setOnSkinChangeListener(SkinChangeListener listener) {
            this.listener = listener;
        }

        @Override
        @NonNull
        public SkinViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.note_activity_skin_item, parent, false);

            return new SkinViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SkinViewHolder holder, int position) {
            // Both preview loops stop at the shorter of the three slots and the item's drawable
            // array. A skin with fewer previews therefore leaves the remaining slots untouched.
            SkinItem skin = skins.get(position);
            holder.titleText.setText(skin.skinName);
            if (skin.isBuiltIn()) {
                for (int i = 0; i < holder.previewViews.length && i < skin.previewResIds.length; i++) {
                    holder.previewViews[i].setImageResource(skin.previewResIds[i]);
                }
            } else {
                for (int i = 0; i < holder.previewViews.length && i < skin.previewResIds.length; i++) {
                    ImageView iv = holder.previewViews[i];
                    String imgUrl = skin.previewUrls[i];
                    // Non-built-in previews are fetched by URL as bitmaps through the Glide
                    // facade, one request per slot.
                    GlideFacade.getGlideRequests(context)
                            .asBitmap()
                            .load(imgUrl)
                            .into(iv);
                }
            }

            // The check icon's selected state mirrors the item. The icon is recorded under this
            // position so that a later tap on another row can clear it.
            holder.checkedView.setSelected(skin.selected);
            checkedViews.put(position, holder.checkedView);
        }

        @Override
        public void onViewRecycled(@NonNull SkinViewHolder holder) {
            // When a row is recycled, its position's icon reference is dropped, so checkedViews
            // does not point at a view that will show another item.
            super.onViewRecycled(holder);
            checkedViews.remove(holder.getAdapterPosition());
        }

        @Override
        public int getItemCount() {
            return skins != null ? skins.size() : 0;
        }

        class SkinViewHolder extends RecyclerView.ViewHolder {
            ImageView[] previewViews = new ImageView[3];
            TextView titleText;
            ImageView checkedView;

            public SkinViewHolder(@NonNull View itemView) {
                super(itemView);
                bindViews(itemView);
            }

            private void bindViews(View itemView) {
                titleText = itemView.findViewById(R.id.tv_title);
                previewViews[0] = itemView.findViewById(R.id.iv_skin_preview1);
                previewViews[1] = itemView.findViewById(R.id.iv_skin_preview2);
                previewViews[2] = itemView.findViewById(R.id.iv_skin_preview3);
                checkedView = itemView
                    .findViewById(R.id.iv_checked);

                checkedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v) {
                        // A tap on an unselected row scans all items for the current pick, where
                        // the last match wins. It clears that pick's flag and, if its row is
                        // bound, its icon, then marks this row and reports it. Tapping the row
                        // that is already selected does nothing, so the listener never fires
                        // without a change.
                        int idx = getAdapterPosition();
                        SkinItem skin = skins.get(idx);
                        if (!skin.selected) {
                            int oldIdx = -1;
                            for (int i = 0; i < ListUtils.sizeOf(skins); i++) {
                                if (skins.get(i).selected) {
                                    oldIdx = i;
                                }
                            }
                            if (oldIdx != -1) {
                                skins.get(oldIdx)
                                        .selected = false;
                                // The old row may be scrolled off and unbound, leaving no icon to
                                // update. Its cleared flag then takes effect when onBindViewHolder
                                // binds it again.
                                ImageView iv = checkedViews.get(oldIdx);
                                if (iv != null) {
                                    iv.setSelected(false);
                                }
                            }

                            skin.selected = true;
                            checkedView.setSelected(true);

                            if (listener != null) {
                                listener.onSkinChanged(skin.skinId, skin.skinName);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Pads the top of every row, the first included, by the x42 dimension. No other side gets an
     * offset.
     */
    static class SkinSpacingDecoration extends RecyclerView.ItemDecoration {
        private Context context;

        public SkinSpacingDecoration(Context context) {
            this.context = context;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            outRect.set(0, context.getResources().getDimensionPixelOffset(R.dimen.x42), 0, 0);
        }
    }
}
