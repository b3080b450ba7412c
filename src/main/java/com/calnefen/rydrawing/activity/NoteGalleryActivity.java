/*
 * Shows the notes of one category as a grid, with optional per-day timeline rows, and lets the
 * user open, rename, delete, share, move and merge them. reloadNotes queries the database on an io
 * thread, builds timeline and note items, wraps them in one header and SPAN_COUNT footers, and
 * diffs the result into NoteAdapter on the main thread. RxBus and RxManager events patch the list
 * in place for new notes, changed backgrounds, push events and cloud sync results. A long press
 * enters batch mode, where selectedItems keeps the checked notes in tap order and each item's
 * checkNo equals its index there. Flags set in onActivityResult and onActivityReenter tell
 * onResume whether to reload and whether to scroll back to the note just edited.
 */
package com.calnefen.rydrawing.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSettings;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.cloud.SyncState;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.PushEvent;
import com.calnefen.rydrawing.event.LabelEvent;
import com.calnefen.rydrawing.event.NoteEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.event.TitleEvent;
import com.calnefen.rydrawing.fragment.DateFilterFragment;
import com.calnefen.rydrawing.fragment.GalleryFragment;
import com.calnefen.rydrawing.gallery.GalleryFooterViewHolder;
import com.calnefen.rydrawing.gallery.GalleryItemCheckViewHolder;
import com.calnefen.rydrawing.gallery.RecycleHeaderViewHolder;
import com.calnefen.rydrawing.gallery.TimelineViewHolder;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.TimeLine;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.DateUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.ShareUtils;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.util.SyncGuard;
import com.calnefen.rydrawing.util.TimeLineUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.cache.FloatingMenuHelper;
import com.calnefen.rydrawing.widget.HeaderFooterAdapter;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.dialog.MergePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.gallery.GalleryDecoration;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.LoadingLayout;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;
import com.calnefen.rydrawing.widget.guideview.Guide;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.popup.MoveToPopupWindow;
import com.calnefen.rydrawing.widget.popup.RenameNotePopup;
import com.calnefen.rydrawing.widget.popup.SortTypePopup;
import com.calnefen.rydrawing.widget.seekbar.CloudSyncToast;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Represents a list of notes in a category
 */
public class NoteGalleryActivity extends BleBaseActivity implements View.OnClickListener {

    /**
     * Extra key that onCreate reads to find the category. onBackPressed writes the id back under
     * the same key, and it is also forwarded to SalonActivity when a note is opened.
     */
    public static final String CATEGORY_ID_KEY = "KEY_CATEGORY_ID";
    /**
     * Result code that onBackPressed sets on a normal exit, together with the category id and the
     * deleted flag, so the caller can refresh that category.
     */
    public static final int RESULT_CATEGORY_UPDATED = 200;
    /**
     * Extra read by onActivityResult when the result code is 400. It names the note to scroll back
     * to after the next reload.
     */
    public static final String NOTE_ID_KEY = "KEY_NOTE_ID";
    /**
     * Extra set on exit that reports whether CategoryInfoActivity returned a deletion for this
     * category.
     */
    public static final String CATEGORY_DELETED_KEY = "KEY_CATEGORY_DELETED";
    /**
     * Grid columns, fixed once when the class loads: 3 on a large screen, 2 otherwise. reloadNotes
     * appends this many footer items, so one header plus SPAN_COUNT footers always surround the
     * notes.
     */
    private static final int SPAN_COUNT;
    /**
     * Size of the adapter list when it holds no notes: one header plus SPAN_COUNT footers. That is
     * 3 on a normal screen and 4 on a large one. The delete handlers and guide checks compare
     * against it.
     */
    private static final int SPAN_COUNT_NEXT;
    private static final String TAG = NoteGalleryActivity.class.getSimpleName();
    /**
     * Fragment tag that lets dismissShareDialog find the open ShareFragment.
     */
    private static final String NOTE_SHARE_TAG = "note_share";
    /**
     * Fragment tag that lets showDateFilter and dismissDateFilter find an open DateFilterFragment.
     */
    private static final String DATE_FILTER_TAG = "date_filter";
    /**
     * Passed to showMergeResult to choose the merge strings. Any other type value, such as the 6
     * used for LabelEvent, gets the split strings instead.
     */
    private static final int TYPE_MERGE = 1;
    private static final int TYPE_MOVE = 2;
    /**
     * Request code used to start DrawingMvpActivity and SalonActivity. onActivityReenter compares
     * the incoming result code against this same value.
     */
    private static final int REQUEST_NOTE_EDIT = 300;
    private static final int TYPE_SHARE = 1;
    /**
     * Message code handled by delayHandler. It collapses the pull-to-refresh header.
     */
    private static final int REFRESH_MESSAGE = 1000;

    /**
     * Milliseconds between a sync starting and the refresh header collapsing. After the collapse,
     * onFinishRefresh shows progressBar if CloudManager still reports syncing.
     */
    private static final int SYNC_REFRESH_DELAY = 1500;

    static {
        // Reads resources through the application context because no activity exists when the
        // class initializes. A later configuration change does not update these constants; layout
        // code computes its own span count instead.
        if (UiUtils.isLargeScreen(AppHolder.getAppContext().getResources())) {
            SPAN_COUNT = 3;
        } else {
            SPAN_COUNT = 2;
        }
        SPAN_COUNT_NEXT = SPAN_COUNT + 1;
    }

    private View menuContainer;
    /**
     * True only between a pull-to-refresh that started a sync and the TaskResult that ends it.
     * Results with codes 2 and 3 are ignored while it is false, so syncs started elsewhere produce
     * no toast here.
     */
    boolean cloudSyncing;
    private Category category;
    /**
     * Day key used to group notes into timeline rows: two notes share a row when their create
     * dates format to the same yyyy-MM-dd string. This instance is used on the main thread, and
     * reloadNotes clones it for its worker because SimpleDateFormat is not thread-safe.
     */
    private SimpleDateFormat dateFormat = DateUtils.getFormatter("yyyy-MM-dd");
    private LinearLayout bottomLayout;
    private RelativeLayout titleLayout;
    private ImageView menuItem;
    private ImageView searchBtn;
    private ImageView sortBtn;
    private ImageView settingsBtn;
    private ImageView shareBtn;
    private ImageView mergeBtn;
    private TextView batchCancelBtn;
    private TextView batchTitle;
    private RelativeLayout batchTitleLayout;
    private TextView titleText;
    private ImageView moveToBtn;
    private ImageView deleteBtn;

    // We need to pass in selected notes for operations(e.g. deletion during batch mode)
    private ArrayList<GalleryItem> selectedItems;
    private TextView cancelText;
    /**
     * Time the merge progress dialog appeared. mergeNotes uses it to keep the dialog visible for
     * at least 500 ms.
     */
    private long mergeStartTime;
    /**
     * Held so onDestroy can dismiss a move popup that is still showing.
     */
    private MoveToPopupWindow movePopup;
    private View emptyLayout;
    private View emptyArrow;
    private TextView emptyMessage;
    /**
     * Replaced with a new ShareFragment for each share and set to null by shareCallback.onDismiss.
     */
    private ShareFragment shareDialog;
    private FragmentManager fragmentManager;
    private Observable<LabelEvent> sortSubscription;
    /**
     * Tag observable taken from RxManager for TitleEvent. It is kept so onDestroy can hand it back
     * through removeSubject.
     */
    private Observable<TitleEvent> categorySubscription;
    /**
     * Id from the launching intent, -1 when the extra is missing. onCreate finishes the activity
     * when no category matches it.
     */
    private long categoryId;
    /**
     * Non-null from showNoteMenu until closeFloatingMenu. While it is set, showNoteMenu refuses a
     * second menu, note clicks are ignored, and back presses and container touches close the menu
     * first.
     */
    private com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu circularMenu;
    private RecyclerView recyclerView;
    private NoteAdapter adapter;
    /**
     * Set from CategoryInfoActivity's result. It is returned to the caller on exit.
     */
    private boolean categoryDeleted;
    private RenameNotePopup renameDialog;
    private CustomDialog.ProgressDialog2 progressDialog;
    private TipDialog successDialog;
    private TipDialog failDialog;
    /**
     * Start of the date filter. A value of 0 means no filter, and queryNotes, showSortPopup,
     * applySortType, onBackPressed, reloadNotes and updateEmptyView all test that.
     */
    private long searchStartTime;
    /**
     * End of the date filter. It is only read while searchStartTime is non-zero.
     */
    private long searchEndTime;
    /**
     * Set by onActivityResult so the next onResume reloads and scrolls to currentNoteId. onResume
     * clears it after the reload.
     */
    private boolean needsReload;
    private Button createPageBtn;
    private FloatingMenuHelper actionMenuHelper;
    /**
     * Receives ShareFragment callbacks. Toasts and clipboard writes are posted to
     * BaseApplication.mainHandler so they run on its thread whichever thread calls back.
     */
    ShareFragment.ShareListener shareCallback = new ShareFragment.ShareListener() {

        @Override
        public void onResult(boolean result, final String absFilePath) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Shows the returned file path as a long toast.
                    ToastUtils.makeToast(NoteGalleryActivity.this, absFilePath, Toast.LENGTH_LONG).show();
                }
            });
            // Any share result ends batch mode, whether it succeeded or not.
            setBatchMode(false);
        }

        @Override
        public void onShow() {
            // Reuses the activity's single progress dialog to cover generating the share image.
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.split_drawing_generating));
                progressDialog.show();
            }
        }

        @Override
        public void onCopyLine(final boolean haveLink, final String link, final String message) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeToast(NoteGalleryActivity.this, message,
                            Toast.LENGTH_LONG).show();
                    // The clipboard is written only when the result carries a link; the message
                    // toast shows in every case.
                    if (haveLink) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(NoteGalleryActivity.this.CLIPBOARD_SERVICE);
                        clipboard.setText(link);
                    }
                }
            });
        }

        @Override
        public void onDismiss() {
            // Hides the generating dialog if it is still up.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Cleared so the next share builds a fresh ShareFragment.
            shareDialog = null;
        }
    };

    /**
     * Uid seen at the last reload. When LoginHelper.getUid() differs, reloadNotes stores the new
     * uid and rebinds every row instead of diffing.
     */
    private String currentUid = "";
    private TwinklingRefreshLayout refreshLayout;
    private SmoothProgressBar progressBar;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Besides
     * REFRESH_MESSAGE, it runs this class's delayed runnables (toasts, menu opening, sharing,
     * guides). onDestroy removes all of them with removeCallbacksAndMessages(null).
     */
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_MESSAGE) {
                // Collapses the refresh header. The sync's outcome is reported later through a
                // TaskResult event.
                refreshLayout.finishRefreshing();
            }
        }
    };
    /**
     * Set when a started activity returns RESULT_CANCELED, so the following onResume skips its
     * reload once.
     */
    private boolean skipNextResume;
    private GuideView batchGuide;
    /**
     * Set while a guide runnable is pending, so showBatchGuide and showMergeGuide cannot queue a
     * second guide before the first appears.
     */
    private volatile boolean guideBusy;
    private View guideAnchor;
    private GuideView mergeGuide;
    /**
     * Container-relative coordinates of the last ACTION_DOWN on menuContainer while no menu is
     * open.
     */
    int touchX;
    int touchY;
    /**
     * Slide distance for the batch title. It is measured from the view in the exit branch of
     * setBatchMode.
     */
    private int batchTitleHeight;
    /**
     * Slide distance for the bottom bar. It is measured when batch mode starts and re-read from
     * resources in onConfigurationChanged.
     */
    private int bottomHeight;
    /**
     * Adapter position of the note being opened or returned to. initExitTransition uses it to find
     * the image view mapped as the shared element.
     */
    private int currentNotePosition;
    /**
     * Set by onActivityReenter, which already started a reload with scrolling, so the next
     * onResume does not reload again. onResume resets it.
     */
    private boolean reentering;
    /**
     * Database id of the note to scroll back to. -1 makes scrollToNote jump to the top instead.
     */
    private long currentNoteId;
    private SortTypePopup sortPopup;
    /**
     * Title view highlighted while the rename popup is open. The popup's onDismiss restores a
     * transparent background and clears it.
     */
    private TextView selectedTitleView;
    /**
     * Clears both guide references when a guide closes, so the isShowing checks and the back
     * handler see no guide.
     */
    private Guide.GuideListener guideListener = new Guide.GuideListener() {
        @Override
        public void onShow() {
            // do nothing
        }

        @Override
        public void onDismiss() {
            batchGuide = null;
            mergeGuide = null;
        }
    };

    /**
     * Binds header, footer, timeline and note rows. The adapter's hasMore flag doubles as the
     * batch-mode flag: setBatchMode toggles it, bound notes show their check boxes only while it
     * is true, and check taps are ignored otherwise. The adapter also handles the menu button on
     * each note and the show-all button on timeline rows.
     */
    private class NoteAdapter extends HeaderFooterAdapter<GalleryItem>
            implements View.OnClickListener {

        @Override
        public RecyclerView.ViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            // Chooses the layout by the item type from getContentItemType. Every type other than
            // footer, header and timeline gets the note layout with a check box.
            if (viewType == GalleryItem.TYPE_FOOT) {
                View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.note_gallery_footer_view, parent, false);
                return new GalleryFooterViewHolder(footerView);
            } else if (viewType == GalleryItem.TYPE_HEAD) {
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.note_recycle_header_view, parent, false);
                return new RecycleHeaderViewHolder(headerView);
            } else if (viewType == GalleryItem.TYPE_TIMELINE) {
                View timeLineView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.note_gallery_recycle_item_timeline, parent, false);
                TimelineViewHolder timelineHolder = new TimelineViewHolder(timeLineView);
                // Only the show-all button is wired to this adapter. Its click clears the date
                // filter through applySortType.
                timelineHolder.setOnShowAllBtnClickListener(this);
                return timelineHolder;
            } else {
                View noteItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.note_item_layout, parent, false);
                return new GalleryItemCheckViewHolder(noteItemView);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            // Cancels the Glide request on the cover of a recycled holder of view type 3, cast
            // here to GalleryItemCheckViewHolder. Without this, a slow image could land in a view
            // that is already bound to another note.
            if (viewHolder != null && 3 == viewHolder.getItemViewType()) {
                GalleryItemCheckViewHolder holder = (GalleryItemCheckViewHolder) viewHolder;
                GlideFacade.getGlideRequests(NoteGalleryActivity.this).clear(holder.getCoverView());
            }
            super.onViewRecycled(viewHolder);
        }

        @Override
        public int getContentItemType(int position) {
            // The view type is the GalleryItem's own type, so header, footer, timeline and note
            // rows map directly onto createContentViewHolder's branches.
            return getItem(position).getType();
        }

        @Override
        public void onClick(View view) {
            // The show-all button reapplies the category's stored sort type. Because that value is
            // not 3, applySortType clears the date range and reloads everything.
            if (view.getId() == R.id.show_all) {
                applySortType(category.getSortType());
                return;
            }
            int position = (int) view.getTag();
            // Reads the item stored under note_data_tag by bindItem and opens the floating menu
            // anchored on the tapped button.
            GalleryItem currentItem = (GalleryItem) view.getTag(R.id.note_data_tag);
            showNoteMenu(currentItem, view);
        }

        /**
         * Uses List.indexOf, so a match depends on GalleryItem.equals. Returns -1 when the item is
         * not in the list.
         */
        private int indexOfItem(GalleryItem galleryItem) {
            return getItems().indexOf(galleryItem);
        }

        @Override
        public void bindItem(RecyclerView.ViewHolder holder, final int position,
                                     final GalleryItem galleryItem) {
            // Timeline rows show the day label. The show-all button appears only on the row that
            // reloadNotes marked.
            if (galleryItem.getType() == GalleryItem.TYPE_TIMELINE) {
                TimelineViewHolder timelineHolder = (TimelineViewHolder) holder;
                timelineHolder.getTimelineView().setText(galleryItem.getTimeLine().getName());
                timelineHolder.setShowAllVisibility(galleryItem.isShowAll() ?
                        View.VISIBLE : View.GONE);
                return;
            }
            // Header and footer rows carry no data to bind.
            if (galleryItem.getType() != GalleryItem.TYPE_NOTE) {
                return;
            }

            // Layout position captured at bind time. The check box listener later reads the item
            // through this value.
            final int adapterPosition = holder.getLayoutPosition();
            final GalleryItemCheckViewHolder checkHolder = (GalleryItemCheckViewHolder) holder;
            checkHolder.getNameView().setText(galleryItem.getNote().getNoteName());
            // Tapping the title or the rename button highlights the title and opens the rename
            // popup. The position is looked up again at tap time with indexOfItem, because items
            // may have moved since this row was bound.
            checkHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedTitleView = checkHolder.getNameView();
                    selectedTitleView.setBackgroundColor(getResources().getColor(R.color.text_selected));
                    showRenameDialog(indexOfItem(galleryItem));
                }
            });
            checkHolder.getRenameButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedTitleView = checkHolder.getNameView();
                    selectedTitleView.setBackgroundColor(getResources().getColor(R.color.text_selected));
                    showRenameDialog(indexOfItem(galleryItem));
                }
            });

            // The cover is the note's rendered image file, loaded through Glide with every disk
            // cache level enabled.
            File noteCoverFile = MediaFiles
                    .getRoWriteFile(galleryItem.getNote().getImageFileName());
            // Clears any background left from the previous note. setBackgroundImage then applies
            // this note's own background type and file behind the cover.
            checkHolder.getCoverView().setBackground(null);
            GlideFacade.getGlideRequests(NoteGalleryActivity.this).load(noteCoverFile)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(checkHolder.getCoverView());

            Note note = galleryItem.getNote();
            NoteUtils.setBackgroundImage(NoteGalleryActivity.this, checkHolder.getCoverView(),
                    note.getBgImgType(), note.getBgFileName());

            // Shows the note's place in the selection; -1 means not selected.
            checkHolder.getCheckBox().setCheckNo(getItem(adapterPosition).getCheckNo());
            checkHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Outside batch mode the check box ignores taps.
                    if (!isHasMore()) {
                        return;
                    }
                    GalleryItem currentItem = getItem(adapterPosition);
                    // Unchecking removes the item at its check number and renumbers the items
                    // after it so checkNo keeps matching list indexes. Example: with A=0, B=1, C=2
                    // selected, unchecking B leaves [A, C], C becomes 1 and its row is redrawn.
                    if (currentItem.getCheckNo() > -1) {
                        AnalyticsTracker.requireInstance().trackEvent("list_cancel_multi");
                        selectedItems.remove(currentItem.getCheckNo());
                        for (int i = currentItem.getCheckNo(); i < selectedItems.size(); i++) {
                            selectedItems.get(i).setCheckNo(i);
                            notifyItemChanged(indexOfItem(selectedItems.get(i)));
                        }
                        currentItem.setCheckNo(-1);
                        notifyItemChanged(adapterPosition);
                    } else {
                        // New selections append to the list, so check numbers follow tap order: 0,
                        // 1, 2, and so on.
                        currentItem.setCheckNo(selectedItems.size());
                        selectedItems.add(currentItem);
                        notifyItemChanged(adapterPosition);
                    }
                    updateSelectionViews();
                }
            });

            checkHolder.setStarVisible(galleryItem.getNote().isImportant());
            // Check boxes are visible only in batch mode. setBatchMode rebinds every row after
            // switching the flag.
            if (isHasMore()) {
                checkHolder.getBatchView().setVisibility(View.VISIBLE);
            } else {
                checkHolder.getBatchView().setVisibility(View.GONE);
            }
            // The menu button carries both the position and the item, and the adapter's onClick
            // reads the item.
            checkHolder.getMenuButton().setOnClickListener(this);
            checkHolder.getMenuButton().setTag(position);
            checkHolder.getMenuButton().setTag(R.id.note_data_tag, galleryItem);
        }
    }

    /**
     * Refreshes the batch title and the button states from selectedItems. Merge looks enabled only
     * for 2 to 10 notes, the same range onClick enforces. Delete, share and move are enabled for
     * any non-empty selection. Example: 1 note gives the singular word, 3 the plural one, and 11
     * leaves merge shown as disabled.
     */
    private void updateSelectionViews() {
        int count = selectedItems.size();
        String tips;
        if (count > 1) {
            tips = getString(R.string.notelist_batch_notes_android);
        } else {
            tips = getString(R.string.notelist_batch_note_android);
        }
        // The count and the singular or plural word are joined and then put into the
        // selected-pages format string.
        String title = String.format(getResources().getString(R.string.notelist_selected_page_android), count + tips);
        batchTitle.setText(title);
        if (count >= 2 && count <= 10) {
            mergeBtn.setBackground(getDrawable(R.drawable.gallery_btn_merge));
        } else {
            mergeBtn.setBackground(getDrawable(R.drawable.gallery_btn_merge_cannot));
        }
        boolean isDeleteEnabled = count > 0;
        deleteBtn.setEnabled(isDeleteEnabled);
        deleteBtn.setBackgroundResource(isDeleteEnabled ? R.drawable.gallery_btn_delete : R.drawable.gallery_btn_delete_cannot);
        shareBtn.setEnabled(isDeleteEnabled);
        shareBtn.setBackgroundResource(isDeleteEnabled ? R.drawable.gallery_btn_share : R.drawable.gallery_btn_share_cannot);
        moveToBtn.setEnabled(isDeleteEnabled);
        moveToBtn.setBackgroundResource(isDeleteEnabled ? R.drawable.gallery_btn_move_to : R.drawable.gallery_btn_move_to_cannot);
    }

    /**
     * The sort button stays in its selected state, as a hint, until it is clicked once. onClick
     * then stores note_sort_btn_clicked and clears the state.
     */
    private void updateSortBtnHint() {
        boolean savedState = SettingsManager.getDefault().getBoolean("note_sort_btn_clicked");
        if (sortBtn != null) {
            sortBtn.setSelected(!savedState);
        }
    }

    /**
     * Replaces any open DateFilterFragment with a new one scoped to this category. The picker's
     * callback turns the chosen range into a filtered reload.
     */
    private void showDateFilter() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prevPicker = getSupportFragmentManager().findFragmentByTag(DATE_FILTER_TAG);
        if (prevPicker != null) {
            transaction.remove(prevPicker);
        }
        transaction.addToBackStack(null);
        // getCategoryUuid returns null for the default category.
        DateFilterFragment dateRangePickerFragment = DateFilterFragment
                .newCategoryInstance(getCategoryUuid());

        dateRangePickerFragment.show(getSupportFragmentManager(), DATE_FILTER_TAG);
        // A chosen range switches to sort type 2 and stores the bounds. The non-zero start then
        // makes queryNotes filter by date and makes reloadNotes mark the first timeline row as
        // show-all.
        dateRangePickerFragment.setOnSearchListener(new DateFilterFragment.OnSearchListener() {
            @Override
            public void onRangeSelected(long begin, long end) {
                category.setSortType(2);
                searchStartTime = begin;
                searchEndTime = end;
                reloadNotes(false);
            }
        });

    }

    /**
     * A zero start means no filter, and every note of the category is returned. Otherwise only
     * notes between the two bounds are queried.
     */
    private List<Note> queryNotes() {
        if (searchStartTime == 0) {
            return NoteDbHelper.getNotesInCategory(category);
        }
        return NoteDbHelper
                .getCategoryNotesBetween(category, searchStartTime, searchEndTime);
    }

    /**
     * Merges the given notes on an io thread and then reports the result, reloads, and leaves
     * batch mode. The progress dialog appears only if the merge takes longer than 500 ms. Once
     * shown, it stays up for at least 500 ms so it does not flash.
     */
    private void mergeNotes(final List<Note> selectedNotes) {
        // Deferred dialog: if the merge ends within 500 ms, this timer is disposed before it fires
        // and no dialog is shown.
        final io.reactivex.disposables.Disposable timer = Observable.timer(500, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
                        progressDialog.show();
                        mergeStartTime = System.currentTimeMillis();
                    }
                });
        addDisposable(timer);
        addDisposable(Observable.create(new io.reactivex.ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // Runs on the io scheduler and emits the merge outcome once.
                boolean result = NoteUtils.mergeNotes(selectedNotes);
                emitter.onNext(result);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean result) throws Exception {
                        // Stops the deferred dialog from appearing once the result is in.
                        timer.dispose();
                        // No visible dialog means the timer never fired, so the result is shown
                        // right away.
                        if (progressDialog == null || !progressDialog.isShowing()) {

                            showMergeResult(TYPE_MERGE, result);
                            reloadNotes(false);
                            selectedItems.clear();
                            setBatchMode(false);
                        } else {
                            // Keeps the dialog up for at least 500 ms. Example: if it appeared 200
                            // ms ago, the result waits another 300 ms. At 700 ms it is dismissed
                            // at once.
                            long timeElapsed = System.currentTimeMillis() - mergeStartTime;
                            if (timeElapsed < 500) {
                                io.reactivex.disposables.Disposable delayDisposable = Observable.timer(500 - timeElapsed,
                                        TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(new io.reactivex.functions.Consumer<Long>() {
                                            @Override
                                            public void accept(Long tick) throws Exception {
                                                progressDialog.dismiss();
                                                showMergeResult(TYPE_MERGE, result);
                                                reloadNotes(false);
                                                selectedItems.clear();
                                                setBatchMode(false);
                                            }
                                        });
                                addDisposable(delayDisposable);
                            } else {
                                progressDialog.dismiss();
                                showMergeResult(TYPE_MERGE, result);
                                reloadNotes(false);
                                selectedItems.clear();
                                setBatchMode(false);
                            }
                        }
                    }
                }));
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (resultCode == REQUEST_NOTE_EDIT) {
            needsReload = true;
            reentering = true;
            // The returning screen names the note to scroll back to; -1 makes scrollToNote jump to
            // the top.
            currentNoteId = data.getLongExtra("KEY_CURRENT_NOTE_ID", -1);
            // Holds the return animation until scrollToNote has scrolled the note into view and
            // calls startPostponedEnterTransition.
            postponeEnterTransition();
            reloadNotes(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                // deal data changed in other screen, reload data
                needsReload = true;
                // -1 makes the next reload scroll to the top rather than to a note.
                currentNoteId = -1;
                // 121 is the request code openCategoryInfo uses.
                if (requestCode == 121) {
                    categoryDeleted = data.getBooleanExtra("key_cate_deleted", false);
                    // A deleted category leaves at once through onBackPressed, which reports the
                    // deletion to the caller.
                    if (categoryDeleted) {
                        onBackPressed();
                    }
                }
                break;
            case Activity.RESULT_CANCELED:
                // A cancelled child changed nothing, so the next onResume skips its reload.
                skipNextResume = true;
                break;
            case MoveToActivity.RESULT_MOVED:
                // Refreshes the stored cover and count after notes were moved out, then leaves
                // batch mode.
                CategoryDBHelper.refreshCoverAndCount(category.getUuid());
                setBatchMode(false);
                break;
            // Reload and scroll back to the note named by NOTE_ID_KEY.
            case 400:
                needsReload = true;
                currentNoteId = data.getLongExtra(NOTE_ID_KEY, -1);
                break;
            default:

                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Flags ShareUtils to stop the export that the dialog was covering.
            ShareUtils.setCancelled(true);
            return;
        }
        if (circularMenu != null) {
            closeFloatingMenu(false);
            return;
        }
        // An open merge guide is closed, and the same press goes on to the checks below.
        if (mergeGuide != null) {
            mergeGuide.dismiss();
        }
        if (adapter.isHasMore()) {
            setBatchMode(false);
        } else {
            // An active date filter is cleared instead of leaving. Example: after a range search
            // the sort type is 2 and the start is non-zero, so applySortType(2) sees a current
            // type of 3, clears the bounds and reloads all notes.
            if (searchStartTime != 0) {
                Logger.debug(TAG, "mCategory.getSortType() 0: " + category.getSortType());
                applySortType(category.getSortType());
                return;
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra(CATEGORY_ID_KEY, categoryId);
            returnIntent.putExtra(CATEGORY_DELETED_KEY, categoryDeleted);
            setResult(RESULT_CATEGORY_UPDATED, returnIntent);
            super.onBackPressed();
            Logger.error(TAG, "on finish");
            // Replaces the default exit animation with a fade-out.
            overridePendingTransition(0, R.anim.note_alpha_out);
        }
    }

    @Override
    public void onClick(View view) {
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (view.getId() == R.id.tv_cancel) {
            onBackPressed();
        } else if (view.getId() == R.id.create_page) {
            // Opens the drawing screen to create a note in this category. uuidType 1 and the
            // category uuid are passed along; the uuid is null for the default category.
            Intent intent = new Intent(NoteGalleryActivity.this, DrawingMvpActivity.class);
            intent.putExtra("uuidType", 1);
            intent.putExtra("uuid", getCategoryUuid());
            startActivityForResult(intent, REQUEST_NOTE_EDIT);
            AnalyticsTracker.requireInstance().trackCreateNote();
        } else if (view.getId() == R.id.tv_batch_cancel_btn) {
            if (adapter.isHasMore()) {
                AnalyticsTracker.requireInstance().trackEvent("list_cancel_choose");
                setBatchMode(false);
            }
        } else if (view.getId() == R.id.iv_merge_btn) {
            // Merge accepts 2 to 10 notes, the same range updateSelectionViews shows as enabled.
            if (selectedItems.size() < 2 || selectedItems.size() > 10) {
                return;
            }
            // Each batch action first checks that none of the selected notes is syncing.
            if (!SyncGuard.checkItemsNotSyncing(this, selectedItems)) {
                return;
            }
            AnalyticsTracker.requireInstance().trackEvent("tap_merge_succeed");
            // Stays disabled until the preview flow ends. showMergePreview enables it again on
            // cancel, confirm, error or completion.
            mergeBtn.setEnabled(false);
            showMergePreview();
        } else if (view.getId() == R.id.iv_delete_btn) {
            if (!SyncGuard.checkItemsNotSyncing(this, selectedItems)) {
                return;
            }
            // Tracks single and multi-note deletion as separate events before showing the
            // confirmation.
            if (selectedItems.size() == 1) {
                AnalyticsTracker.requireInstance().trackDelete();
            } else {
                AnalyticsTracker.requireInstance().trackDeleteNotes();
            }
            confirmDeleteSelected();
        } else if (view.getId() == R.id.iv_move_to) {
            if (!SyncGuard.checkItemsNotSyncing(this, selectedItems)) {
                return;
            }

            AnalyticsTracker.requireInstance().trackEvent("tap_move_to");
            Logger.error(TAG, "show popup");
            // Sorts the selection by GalleryItem.SORT_DEFAULT before the notes are handed to
            // MoveToPopupWindow.
            Collections.sort(selectedItems, GalleryItem.SORT_DEFAULT);
            long[] selectedIds = new long[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                selectedIds[i] = selectedItems.get(i).getNote().getId();
            }
            movePopup = new MoveToPopupWindow(NoteGalleryActivity.this,
                    NoteUtils.extractNotes(selectedItems));
            movePopup.setMoveListener(new MoveToPopupWindow.MoveSuccessListener() {
                @Override
                public void onSucceeded() {
                    // dismiss batch mode;
                    AnalyticsTracker.requireInstance().trackEvent("tap_move_save");
                    CategoryDBHelper.refreshCoverAndCount(category.getUuid());
                    // Moved items leave this list right away; setBatchMode then rebinds the
                    // remaining rows.
                    adapter.getItems().removeAll(selectedItems);
                    setBatchMode(false);
                }
            });
            movePopup.showAtBottom(getWindow().getDecorView());
        } else if (view.getId() == R.id.tv_share_btn) {
            if (!SyncGuard.checkItemsNotSyncing(this, selectedItems)) {
                return;
            }
            if (selectedItems.size() > 0) {
                String trackEventLabel;
                if (ListUtils.sizeOf(selectedItems) == 1) {
                    trackEventLabel = "tap_export";
                } else {
                    trackEventLabel = "tap_multi_export";
                }
                AnalyticsTracker.requireInstance().trackEvent(trackEventLabel);

                // Shares immediately when storage permission is held. Otherwise AndPermission asks
                // for it and shares only once it is granted.
                if (com.yanzhenjie.permission.AndPermission.hasPermissions(this, LanguageUtils.getStoragePermissions())) {
                    shareSelectedNotes();
                } else {
                    com.yanzhenjie.permission.AndPermission.with(this).runtime().permission(LanguageUtils.getStoragePermissions())
                            .onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            AnalyticsTracker.requireInstance().trackAllowStorage();
                            shareSelectedNotes();
                        }
                    }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            AnalyticsTracker.requireInstance().trackRefuseStorage();
                        }
                    }).start();
                }
            }
        } else if (view.getId() == R.id.tv_sort_btn) {
            // The first click dismisses the hint and persists that, so updateSortBtnHint keeps the
            // button unselected afterwards.
            if (sortBtn.isSelected()) {
                SettingsManager.getDefault().putBoolean2("note_sort_btn_clicked", true);
                sortBtn.setSelected(false);
            }
            showSortPopup();
        } else if (view.getId() == R.id.iv_search_btn) {
            openSearch();
        } else if (view.getId() == R.id.iv_category_settings) {
            openCategoryInfo();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recyclerView.setLayoutParams(recyclerView.getLayoutParams());
        // The gallery decoration sits at index 0 because initView adds it first. It is replaced so
        // it picks up the new dimensions.
        recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(0));
        recyclerView.addItemDecoration(createItemDecoration(), 0);
        recyclerView.invalidateItemDecorations();
        // Computes the column count from the current resources. SPAN_COUNT, the number of footers,
        // stays as it was set when the class loaded.
        final int spanCount = (UiUtils.isLargeScreen(getResources())) ? 3 : 2;
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, spanCount));
        // Empties the view cache and the recycled pool around re-attaching the adapter, so every
        // row is inflated again with the new configuration's dimensions. The cache is then put
        // back to two views.
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setItemViewCacheSize(2);

        // One map is reused for each group of views. It is cleared between groups so earlier keys
        // do not carry over.
        Map<Integer, Integer> sizeMap = new HashMap<>();
        // Batch title text
        batchTitle.setHeight(getResources()
                .getDimensionPixelSize(R.dimen.gallery_batch_title_item_edge));
        batchTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.gallery_batch_title_text));
        sizeMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.gallery_batch_title_height);
        sizeMap.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.gallery_fragment_batch_title_margin_top);
        LayoutUtils.updateLayoutParams(getResources(), batchTitleLayout, sizeMap);
        // Batch buttons
        sizeMap.clear();
        sizeMap.put(LayoutUtils.ParamType.WIDTH, R.dimen.gallery_batch_title_item_edge);
        sizeMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.gallery_batch_title_item_edge);
        LayoutUtils.updateLayoutParams(getResources(), batchCancelBtn, sizeMap);
        LayoutUtils.updateLayoutParams(getResources(), shareBtn, sizeMap);
        LayoutUtils.updateLayoutParams(getResources(), moveToBtn, sizeMap);
        LayoutUtils.updateLayoutParams(getResources(), mergeBtn, sizeMap);
        sizeMap.clear();
        sizeMap.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_gallery_bottom_height);
        LayoutUtils.updateLayoutParams(getResources(), bottomLayout, sizeMap);
        // Re-reads the bottom bar height so the next hide animation slides it by the new height.
        bottomHeight = getResources().getDimensionPixelSize(R.dimen.note_gallery_bottom_height);
        // Closes the floating menu, sort popup, share dialog and date picker.
        dismissPopups();

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.note_gallery_title_text_size));

        // Dismiss guide for recalculate position
        if (batchGuide != null) {
            batchGuide.dismiss();
        }
        if (mergeGuide != null) {
            mergeGuide.dismiss();
        }

        // The rename popup is reused, so it gets the new configuration itself.
        if (renameDialog != null) {
            renameDialog.onConfigurationChanged(newConfig);
        }

    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_gallery_note);

        categoryId = getIntent().getLongExtra(CATEGORY_ID_KEY, -1);
        category = CategoryDBHelper.getCategoryById(categoryId);
        if (category == null) {
            finish();
            return;
        }

        // initView must run before subscribeEvents, because the event handlers use adapter,
        // recyclerView and progressBar.
        initView();

        subscribeEvents();
    }

    /**
     * Subscribes to five event streams. The RxBus and TaskResult subscriptions end at DESTROY
     * through bindUntilEvent; the TitleEvent one is added to the activity's disposables. Handlers
     * that touch views observe on the main thread.
     */
    private void subscribeEvents() {
        // A sticky LabelEvent reports a split result. Result code 10000 counts as success, and
        // type 6 selects the split strings in showMergeResult.
        RxBus.getInstance().observeSticky(LabelEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<LabelEvent>() {
                    @Override
                    public void accept(LabelEvent sortEvent) throws Exception {
                        showMergeResult(6, sortEvent.resultCode == 10000);
                    }
                });
        // refresh notes whose background changed
        categorySubscription = RxManager.getInstance().observeTag(TitleEvent.class);
        // A TitleEvent names a background that changed. The matching notes are looked up on the io
        // thread and their rows are redrawn on the main thread.
        addDisposable(categorySubscription.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(new Function<TitleEvent, ObservableSource<List<GalleryItem>>>() {
                    @Override
                    public ObservableSource<List<GalleryItem>> apply(TitleEvent event) throws Exception {
                        String bgName;
                        String bgCloudPath;
                        // A custom background is matched by its file name or its full value. A
                        // built-in one is matched by its name or the cloud path NoteCosManager
                        // builds for it, because a note may store either form.
                        if (NoteUtils.isCustomBackground(event.title)) {
                            bgName = NoteUtils.getFileName(event.title);
                            bgCloudPath = event.title;
                        } else {
                            bgName = event.title;
                            bgCloudPath = NoteCosManager.getInstance().getBackgroundPath(event.title);
                        }
                        List<GalleryItem> result = new ArrayList<>();
                        DaoSession session = DatabaseHelper.getInstance().getSession();
                        // Without a database session, an empty list is emitted and no rows are
                        // redrawn.
                        if (session != null) {
                            List<Note> notes = session.getNoteDao().queryBuilder()
                                    .where(NoteDao.Properties.BgFileName.isNotNull(), NoteDao.Properties.BgFileName.notEq("")
                                    ).whereOr(NoteDao.Properties.BgFileName.eq(bgName), NoteDao.Properties.BgFileName.eq(bgCloudPath)).build().list();
                            for (Note note : notes) {
                                GalleryItem galleryItem = new GalleryItem();
                                galleryItem.setNote(note);
                                result.add(galleryItem);
                            }
                        }
                        return Observable.just(result);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull List<GalleryItem> notes) throws Exception {
                        for (GalleryItem note : notes) {
                            // Positions are found with indexOf on fresh GalleryItem objects, so a
                            // match depends on GalleryItem.equals. Notes outside this list give -1
                            // and are skipped.
                            int position = adapter.indexOfItem(note);
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                }));
        // monitor push event
        RxManager.getInstance().<PushEvent>observeTag(PushEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<PushEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull PushEvent pushEvent) throws Exception {
                        // A push event of type 1 ends batch mode if it is active.
                        if (pushEvent.type == 1 && adapter.isHasMore()) {
                            setBatchMode(false);
                        }
                    }
                });
        // Adds a newly created note to the visible list without a full reload, provided it belongs
        // to this category.
        RxBus.getInstance().observe(NoteEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<NoteEvent>() {
                    @Override
                    public void accept(NoteEvent noteEvent) throws Exception {
                        Note newNote = noteEvent.note;
                        if (newNote == null) {
                            return;
                        }
                        // The default category accepts only default notes. Any other category
                        // accepts notes whose parent uuid equals its own uuid.
                        if (category.isDefault()) {
                            if (!newNote.isDefault()) {
                                return;
                            }
                        } else if (!category.getUuid().equals(newNote.getParentUuid())) {
                            return;
                        }

                        // The current list is copied so the diff can compare the old and new
                        // lists.
                        List<GalleryItem> oldItems = adapter.getItems();
                        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>(oldItems);

                        Date newNoteDate = new Date(noteEvent.note.getCreateDate());
                        String dateStr = dateFormat.format(newNoteDate);
                        int newPos = 0;
                        // Date sorts (types 1 and 2) need a timeline row for the note's day. One
                        // is added only when no existing timeline formats to the same day.
                        if (category.getSortType() == 1
                                || category.getSortType() == 2) {
                            boolean dateExists = false;
                            for (GalleryItem galleryItem : items) {
                                if (galleryItem.getType() != GalleryItem.TYPE_TIMELINE) {
                                    continue;
                                }
                                Date galleryItemDate = new Date(galleryItem.getCreateDate());
                                String currentDate = dateFormat.format(galleryItemDate);
                                if (dateStr.equalsIgnoreCase(currentDate)) {
                                    dateExists = true;
                                    break;
                                }
                            }
                            if (!dateExists) {
                                GalleryItem dateItem = new GalleryItem();
                                dateItem.setTimeLine(new TimeLine(
                                        TimeLineUtils.getDisplayDate(NoteGalleryActivity.this,
                                                noteEvent.note.getCreateDate()),
                                        TimeLineUtils.getDayEnd(noteEvent.note.getCreateDate()),
                                        category.getSortType()));
                                items.add(dateItem);
                            }
                        }
                        GalleryItem item = new GalleryItem();
                        item.setNote(newNote);
                        items.add(item);
                        // Sorting places the new note, and any new timeline, among the existing
                        // items.
                        NoteUtils.sortGalleryItems(items, category.getSortType());
                        adapter.setItems(items);
                        androidx.recyclerview.widget.DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items), true)
                                .dispatchUpdatesTo(adapter);

                        int itemPos = adapter.indexOfItem(item);
                        // Positions below 4 scroll to the top. Within 4 of adapter.getItemCount() the target
                        // becomes adapter.getItemCount() - 1. Example: with 20, itemPos 17 scrolls to 19,
                        // itemPos 10 stays 10, and itemPos 2 gives 0.
                        if (itemPos >= 4) { // scroll to the item if it's position no less than 4;
                            newPos = itemPos >= (adapter.getItemCount() - 4) ? adapter.getItemCount() - 1 : itemPos;
                        }
                        // Scroll failures are only logged, so the new note stays in the list even
                        // if the scroll fails.
                        try {
                            recyclerView.scrollToPosition(newPos);
                        } catch (Exception e1) {
                            Logger.error(TAG, "recycler view can't scroll to position: " + e1.getMessage());
                        }
                        // A grown list may now meet the size rule for the batch guide.
                        showBatchGuide();
                    }
                });

        // Cloud sync outcomes. Code 2 is success and code 3 failure with an Integer error code as
        // payload; any other code is ignored.
        RxManager.getInstance().<TaskResult>observeTag(TaskResult.class).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<TaskResult>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull TaskResult taskResult) throws Exception {
                        switch (taskResult.resultCode) {
                            case 2:
                                // Ignores syncs this screen did not start through pull-to-refresh.
                                if (!cloudSyncing) {
                                    return;
                                }

                                // The success toast and the header collapse wait 1000 ms, and the
                                // toast appears only if the activity is resumed by then. The flag
                                // and the progress bar are reset at once below.
                                delayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isResumed()) {
                                            CloudSyncToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content12, Toast.LENGTH_SHORT, true).show();
                                        }
                                        AnalyticsTracker.requireInstance().trackNoteSyncSuccessful();

                                        refreshLayout.finishRefreshing();
                                    }
                                }, 1000);


                                cloudSyncing = false;
                                if (progressBar.getVisibility() != View.INVISIBLE) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    progressBar.stopProgress();
                                }
                                break;
                            case 3:
                                if (!cloudSyncing) {
                                    return;
                                }

                                // The failure payload is cast straight to Integer.
                                int errCode = (Integer) taskResult.payload;
                                switch (errCode) {
                                    // This code ends the sync quietly, with no toast.
                                    case -10001:
                                        break;
                                    case 1500:
                                        if (isResumed()) {
                                            CloudSyncToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content3, Toast.LENGTH_SHORT, false).show();
                                        }
                                        break;
                                    // Opens the dialog built by showNoSpaceDialog.
                                    case 1700:
                                        showNoSpaceDialog();
                                        break;
                                    default:
                                        if (isResumed()) {
                                            CloudSyncToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT, false).show();
                                        }

                                        break;
                                }

                                // Every failure collapses the header and clears the sync state,
                                // whatever the error code.
                                refreshLayout.finishRefreshing();
                                cloudSyncing = false;
                                if (progressBar.getVisibility() != View.INVISIBLE) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    progressBar.stopProgress();
                                }
                                break;
                            default:
                                break;
                        }


                    }
                });
    }

    /**
     * Makes menuContainer close an open floating menu on any touch and consume that touch.
     * Otherwise it records the ACTION_DOWN position.
     */
    private void initMenuTouch() {
        menuContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean eventHandled = false;
                // While circularMenu.isOpen() is true, any touch on the container closes the menu and
                // is consumed.
                if (circularMenu != null && circularMenu.isOpen()) {
                    closeFloatingMenu(false);
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchX = (int) event.getX();
                        touchY = (int) event.getY();
                    }
                    // While a menu object exists the event is consumed. Returning false lets the
                    // container's own touch handling run.
                    eventHandled = circularMenu == null ? false : true;
                    return eventHandled;
                }
            }
        });
    }

    /**
     * Finds the views, wires listeners and sets up the adapter, grid, decoration, batch bars,
     * progress dialog, shared-element exit callback and refresh layout. The first reload comes
     * later, from onResume.
     */
    private void initView() {
        initData();

        guideAnchor = findViewById(R.id.view_guide);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(category.getName());

        cancelText = findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(this);
        sortBtn = findViewById(R.id.tv_sort_btn);
        sortBtn.setOnClickListener(this);

        emptyLayout = findViewById(R.id.empty_layout);
        emptyArrow = findViewById(R.id.empty_btn_arrow);
        emptyMessage = findViewById(R.id.tv_empty_message);
        createPageBtn = findViewById(R.id.create_page);
        createPageBtn.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        adapter = new NoteAdapter();
        // Taps open a note in SalonActivity with a shared-element transition. Long presses start
        // batch mode with the pressed note selected.
        adapter.setOnItemClickListener(new HeaderFooterAdapter.OnItemClickListener<GalleryItem>() {
            @Override
            public void onItemClick(final View view, int position, final GalleryItem item) {
                // Works with the item's current index, not the position passed in.
                final int itemPos = adapter.indexOfItem(item);
                if (item.getType() != GalleryItem.TYPE_NOTE) {
                    return;
                }

                // Notes that are syncing cannot be opened.
                if (!SyncGuard.checkItemNotSyncing(getApplicationContext(), item)) {
                    return;
                }

                view.setDrawingCacheEnabled(true);

                // Taps are ignored while a floating menu is open or batch mode is active.
                if (circularMenu != null || adapter.isHasMore()) {
                    return;
                }

                if (ClickThrottle.isRapidClick()) {
                    return;
                }

                currentNotePosition = itemPos;
                Logger.debug(TAG, "mCurrentNotePosition = position = " + currentNotePosition);
                // Scrolls first and launches from the next pre-draw callback, so the row is laid
                // out when the transition captures it. The listener removes itself so it fires
                // only once.
                recyclerView.scrollToPosition(itemPos);
                recyclerView.getViewTreeObserver()
                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                AnalyticsTracker.requireInstance().trackTapPaper();
                                recyclerView.getViewTreeObserver()
                                        .removeOnPreDrawListener(this);

                                Intent intent = new Intent(NoteGalleryActivity.this, SalonActivity.class);
                                intent.putExtra("KEY_NOTE_UUID", item.getNote()
                                        .getUuid());
                                intent.putExtra("KEY_PARENT_UUID", item.getNote().getParentUuid());
                                intent.putExtra("KEY_IS_FROM_GALLERY", 1);
                                intent.putExtra(CATEGORY_ID_KEY, categoryId);
                                // Reset before launching. reloadNotes reads this flag later to
                                // choose between adapter.notifyDataSetChanged() and diffing.
                                SalonActivity.sDataChanged = false;
                                // The note's uuid is the transition name, and the row's image view
                                // is the shared element. initExitTransition maps the same view
                                // when returning.
                                Bundle bundle = androidx.core.app.ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(NoteGalleryActivity.this,
                                                view.findViewById(R.id.image),
                                                item.getNote().getUuid()).toBundle();
                                startActivityForResult(intent, REQUEST_NOTE_EDIT, bundle);
                                return true;
                            }
                        });
            }

            @Override
            public boolean onItemLongClick(int position, final GalleryItem item) {
                final int itemPos = adapter.indexOfItem(item);
                if (item.getType() != GalleryItem.TYPE_NOTE) {
                    return false;
                }
                if (!adapter.isHasMore()) {
                    AnalyticsTracker.requireInstance().trackLongPressPaper();
                    selectedItems.clear();
                    GalleryItem selectedItem = adapter.getItem(itemPos);
                    selectedItem.setCheckNo(selectedItems.size());
                    selectedItems.add(selectedItem);
                    String tips;
                    if (selectedItems.size() > 1) {
                        tips = getString(R.string.notelist_batch_notes_android);
                    } else {
                        tips = getString(R.string.notelist_batch_note_android);
                    }
                    String title = String.format(getResources().getString(R.string.notelist_selected_page_android),
                            selectedItems.size() + tips);
                    batchTitle.setText(title);
                    setBatchMode(true);
                    return true;
                }
                return false;
            }
        });

        // Uses the same column rule as SPAN_COUNT, but reads the current resources.
        int spanCount = (UiUtils.isLargeScreen(getResources())) ? 3 : 2;
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(this, spanCount));

        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setAdapter(adapter);
        // Titles
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        searchBtn = (ImageView) findViewById(R.id.iv_search_btn);
        searchBtn.setOnClickListener(this);
        settingsBtn = (ImageView) findViewById(R.id.iv_category_settings);
        settingsBtn.setOnClickListener(this);
        // special case initialize batch mode title text
        batchTitleLayout = (RelativeLayout) findViewById(R.id.rl_batch_title);
        batchCancelBtn = (TextView) findViewById(R.id.tv_batch_cancel_btn);
        batchCancelBtn.setOnClickListener(this);
        batchTitle = (TextView) findViewById(R.id.tv_batch_title);
        batchTitle.setOnClickListener(this);
        // Batch bottom bar
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        shareBtn = (ImageView) findViewById(R.id.tv_share_btn);
        shareBtn.setOnClickListener(this);
        mergeBtn = (ImageView) findViewById(R.id.iv_merge_btn);
        mergeBtn.setOnClickListener(this);
        moveToBtn = (ImageView) findViewById(R.id.iv_move_to);
        moveToBtn.setOnClickListener(this);
        deleteBtn = (ImageView) findViewById(R.id.iv_delete_btn);
        deleteBtn.setOnClickListener(this);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refresh_layout);
        progressBar = (SmoothProgressBar) findViewById(R.id.cloud_progress_bar);

        // Created after the adapter is attached; the check box handlers and updateSelectionViews
        // read it later.
        selectedItems = new ArrayList<GalleryItem>();
        menuContainer = findViewById(R.id.menu_container_layout);
        initMenuTouch();

        // This initial instance is replaced by shareSelectedNotes and shareNote before any share
        // is shown.
        shareDialog = new ShareFragment();

        initProgressDialog();
        // Starts undimmed, with a white status bar.
        setMenuDimmed(false);

        initExitTransition();

        initRefreshLayout();
    }

    /**
     * Builds the grid decoration. It asks the adapter for each row's type and whether a row starts
     * a grid line.
     */
    private GalleryDecoration createItemDecoration() {
        return new GalleryDecoration(this,
                new GalleryDecoration.SectionTypeProvider() {
                    @Override
                    public int getSectionType(int position) {
                        return adapter.getItem(position).getType();
                    }

                    @Override
                    public boolean isRowStart(int position) {
                        ArrayList<GalleryItem> items = (ArrayList<GalleryItem>) adapter
                                .getItems();

                        // A negative position counts as a row start.
                        if (position < 0) {
                            return true;
                        }

                        int column = 0;

                        if (items != null) {
                            // A timeline row always starts its own line.
                            if (items.get(position).getType() == GalleryItem.TYPE_TIMELINE) {
                                return true;
                            }

                            // Counts steps back to the nearest timeline, or to index 0, where the
                            // header sits. Odd distances start a line: with 2 columns and a
                            // timeline at 5, notes at 6 and 8 start rows and the note at 7 does
                            // not.
                            while (position > 0 &&
                                    items.get(position).getType() != GalleryItem.TYPE_TIMELINE) {
                                position--;
                                column++;
                            }
                            // Reads the span from the current resources, so it follows
                            // configuration changes.
                            boolean isLargeScreen = UiUtils.isLargeScreen(getResources());
                            int spanCount = isLargeScreen ? 3 : 2;

                            return column % spanCount == 1;
                        }
                        return true;
                    }
                });
    }

    private void initData() {
    }

    private void initProgressDialog() {
        // Created once and reused for merge, preview and share progress. It cannot be cancelled by
        // the user; onBackPressed dismisses it.
        if (progressDialog == null) {
            progressDialog = new CustomDialog.ProgressDialog2(this, true);
            progressDialog.setCancelable(false);
        }
    }

    private void openCategoryInfo() {
        // Result code RESULT_OK under request 121 brings back the deleted flag in
        // onActivityResult.
        Intent intent = new Intent(this, CategoryInfoActivity.class);
        intent.putExtra("k_c", category);
        startActivityForResult(intent, 121);
    }

    private void openSearch() {
        // The search is limited to this category's uuid. No result is awaited; onResume reloads on
        // return.
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("KEY_PARENT_UUID", category.getUuid());
        startActivity(intent);
    }

    private void initExitTransition() {
        // On return from SalonActivity, remaps the first shared-element name to the image of the
        // row at currentNotePosition. scrollToNote updates that position after a reload.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                RecyclerView.ViewHolder selectedViewHolder = recyclerView
                        .findViewHolderForAdapterPosition(currentNotePosition);
                Logger.debug(TAG, "mCurrentNotePosition in exitshare = " + currentNotePosition);
                // Leaves the mapping unchanged when the row is not laid out or no names are given.
                if (selectedViewHolder == null || selectedViewHolder.itemView == null
                        || ListUtils.sizeOf(names) <= 0) {
                    return;
                }
                Logger.debug(TAG, "exit noteId" + names.get(0));
                Logger.debug(TAG, "exit shareObject: " + selectedViewHolder.itemView.findViewById(R
                        .id.image));
                sharedElements.put(names.get(0), selectedViewHolder.itemView.findViewById(R.id.image));
            }
        });
    }

    /**
     * Sets up pull-to-refresh as a cloud sync trigger. Load-more and bottom overscroll are turned
     * off, and onResume enables refreshing only when auto sync is on.
     */
    private void initRefreshLayout() {
        LoadingLayout headerView = new LoadingLayout(getApplication());
        refreshLayout.setHeaderView(headerView);

        refreshLayout.setOverScrollBottomShow(false);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                Logger.debug(TAG, "HeadViewOfRefresh=========");
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                Logger.debug(TAG, "onRefresh=========");
                // Sync needs a logged-in user; otherwise the header collapses with a toast.
                if (!LoginHelper.isLogin()) {
                    CloudSyncToast.makeToast(NoteGalleryActivity.this, R.string.server_user_info_acount_log_in_first, Toast.LENGTH_SHORT, false).show();
                    refreshLayout.finishRefreshing();
                    return;
                }

                // An immediate error is reported as a toast when online. When offline, a dialog
                // offers the wireless settings.
                if (CloudManager.getInstance().startSync() == SyncState.STATE_ERROR) {
                    refreshLayout.finishRefreshing();
                    if (NetworkUtils.isConnected(NoteGalleryActivity.this)) {
                        CloudSyncToast.makeToast(NoteGalleryActivity.this, R.string.cloud_storage_sync_content11, Toast.LENGTH_SHORT, false).show();
                    } else {
                        Dialog mNetworkDialog = new CustomDialog.NormalDialogBuilder(NoteGalleryActivity.this)
                                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                .setMessage(R.string.cloud_storage_sync_content1)
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.cloud_storage_sync_content2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                    }
                                }).create();
                        mNetworkDialog.setCancelable(false);
                        mNetworkDialog.show();
                    }
                } else {
                    // Both branches collapse the header after SYNC_REFRESH_DELAY; only the first
                    // pull marks this screen as syncing.
                    if (!cloudSyncing) {
                        cloudSyncing = true;

                        delayHandler.sendEmptyMessageDelayed(REFRESH_MESSAGE, SYNC_REFRESH_DELAY);
                    } else {
                        delayHandler.sendEmptyMessageDelayed(REFRESH_MESSAGE, SYNC_REFRESH_DELAY);
                    }
                }
            }

            @Override
            public void onPullDownReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                Logger.debug(TAG, "onPullDownReleasing=========");
                // Logs the pull gesture to MobclickAgent.
                MobclickAgent.onEvent(getApplication(), "pull_down_refresh");
            }

            @Override
            public void onPullUpReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                Logger.debug(TAG, "onPullUpReleasing=========");
            }

            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                // Hides the progress bar while the header is being pulled, so the bar and the
                // header are not shown together.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.stopProgress();
                }
            }

            @Override
            public void onFinishRefresh() {
                // One second after the header closes, shows the progress bar if CloudManager still
                // reports a sync running.
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CloudManager.getInstance().getSyncState() == SyncState.STATE_SYNCING
                                && progressBar.getVisibility() == View.INVISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.startProgress();
                        }

                    }
                }, 1000);

            }
        });
    }

    /**
     * Shares the current selection with a new ShareFragment. shareCallback ends batch mode once
     * there is a result.
     */
    private void shareSelectedNotes() {
        fragmentManager = getSupportFragmentManager();
        shareDialog = new ShareFragment();
        shareDialog.showShareDialog(selectedItems, this, fragmentManager, NOTE_SHARE_TAG, shareCallback);
    }

    /**
     * Asks for confirmation, then deletes the selection asynchronously. On success it updates the
     * list in place, dropping any timeline left without notes; on failure it reloads from the
     * database.
     */
    private void confirmDeleteSelected() {
        if (!SyncGuard.checkItemsNotSyncing(this, selectedItems)) {
            return;
        }
        Dialog dialog = new CustomDialog.NormalDialogBuilder(NoteGalleryActivity.this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(String.format(
                        getString(R.string.notelist_alert_delete_multi_mesg_android),
                        selectedItems.size() +
                                (selectedItems.size() > 1 ? getString(R.string.notelist_batch_notes_android) : getString(R.string.notelist_batch_note_android))))
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        AnalyticsTracker.requireInstance().trackDeleteOk();
                        NoteDbHelper.deleteGalleryItemsAsync(selectedItems, new io.reactivex.functions.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) throws Exception {
                                // A failed delete reloads from the database, so the list shows
                                // whatever was actually removed.
                                if (!success) {
                                    reloadNotes(false);
                                    return;
                                }
                                // Two copies of the current list: one stays as the old side of the
                                // diff, the other loses the deleted items.
                                List<GalleryItem> newItems = new ArrayList<GalleryItem>(adapter.getItems());
                                ArrayList<GalleryItem> oldItems = new ArrayList<GalleryItem>(adapter.getItems());
                                newItems.removeAll(selectedItems);
                                if (category.getSortType() == 1
                                        || category.getSortType() == 2) {
                                    ArrayList<GalleryItem> timeLines = new ArrayList<GalleryItem>();
                                    // Drops each timeline whose next item is not a note, which
                                    // means its day lost all its notes. Example: [header, T1, n1,
                                    // T2, n2, footer, footer] with n2 deleted becomes [header, T1,
                                    // n1, T2, footer, footer]; T2 is now followed by a footer and
                                    // is removed.
                                    for (int i = 0; i < newItems.size(); i++) {
                                        if (newItems.get(i).getType() == GalleryItem.TYPE_TIMELINE) {
                                            if (i + 1 < newItems.size() && newItems.get(i + 1)
                                                    .getType() != GalleryItem.TYPE_NOTE) {
                                                timeLines.add(newItems.get(i));
                                            }
                                        }
                                    }
                                    newItems.removeAll(timeLines);
                                }
                                adapter.setItems(newItems);
                                androidx.recyclerview.widget.DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems,
                                        newItems), true).dispatchUpdatesTo(adapter);

                                setBatchMode(false);
                                // Exactly SPAN_COUNT_NEXT items means only the header and footers
                                // remain (3 on a two-column screen), so the empty view is shown.
                                // Otherwise the category's cover and count are refreshed.
                                if (ListUtils.sizeOf(adapter.getItems()) == SPAN_COUNT_NEXT) {
                                    updateEmptyView(0);
                                } else {
                                    CategoryDBHelper.refreshCoverAndCount(category.getUuid());
                                }
                            }
                        });
                        dialogInterface.dismiss();
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offered when a sync fails for lack of space. Message text is smaller in non-Chinese locales.
     */
    private void showNoSpaceDialog() {
        CustomDialog.NormalDialogBuilder normalDialogBuilder = new CustomDialog.NormalDialogBuilder(this);
        if (!LanguageUtils.isChinese()) {
            normalDialogBuilder.setMessageTextSize(R.dimen.european_text_size);
        }
        Dialog noSpaceDialog = normalDialogBuilder
                .setMessage(getString(R.string.cloud_storage_sync_content5))
                .setNegativeButton(R.string.cloud_storage_sync_content6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.cloud_storage_sync_content9, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        // The positive button switches batch mode on and refreshes the selection
                        // views.
                        setBatchMode(true);
                        updateSelectionViews();
                    }
                }).create();
        noSpaceDialog.setCancelable(false);
        noSpaceDialog.show();
    }

    /**
     * Renders the selected notes into one bitmap on an io thread and shows it in a preview dialog.
     * Confirming the preview starts mergeNotes. A progress dialog appears only if rendering takes
     * longer than 500 ms.
     */
    private void showMergePreview() {
        // Deferred dialog: disposed in onNext or onComplete, so quick renders never show it.
        final io.reactivex.disposables.Disposable timer = Observable.timer(500l, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        if (progressDialog == null) {
                            return;
                        }

                        progressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
                        progressDialog.show();
                    }
                });
        Observable.create(new io.reactivex.ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                // The notes are read from selectedItems on the io thread.
                List<Note> notes = NoteUtils.extractNotes(selectedItems);
                Bitmap mergedBitmap = NoteUtils.renderMergedBitmap(notes);
                // A null bitmap emits nothing. Only onComplete runs, and it dismisses any
                // progress dialog and re-enables the merge button.
                if (mergedBitmap != null) {
                    emitter.onNext(mergedBitmap);
                }
                emitter.onComplete();
            }
        }).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap mergedBitmap) {
                        // Cancels the deferred dialog and hides it if it already appeared.
                        timer.dispose();
                        progressDialog.dismiss();

                        MergePreviewDialog.MergePreviewBuilder builder = new MergePreviewDialog.MergePreviewBuilder(NoteGalleryActivity.this);
                        builder.setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                mergeBtn.setEnabled(true);
                            }
                        }).setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                mergeBtn.setEnabled(true);
                                // Reads selectedItems again when the user confirms, so the merge
                                // uses the selection as it is at that moment.
                                mergeNotes(NoteUtils.extractNotes(selectedItems));
                            }
                        }).setPreview(mergedBitmap);
                        Dialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        mergeBtn.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        timer.dispose();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        mergeBtn.setEnabled(true);
                    }
                });
    }

    /**
     * Returns null for the default category, which callers pass on as its scope.
     */
    private String getCategoryUuid() {
        if (category.isDefault()) {
            return null;
        }
        return category.getUuid();
    }

    /**
     * Opens the sort popup with the active choice marked. An active date filter shows as choice 3,
     * otherwise the category's own type.
     */
    private void showSortPopup() {
        int selected;
        if (searchStartTime == 0) {
            selected = category.getSortType();
        } else {
            selected = 3;
        }
        // The selection is passed on create; the listener is attached after the popup is shown.
        sortPopup = new SortTypePopup(this, selected, 3);
        sortPopup.showAsDropDown(sortBtn);
        sortPopup.setListener(new SortTypePopup.OnSortTypeSelectedListener() {

            @Override
            public void onSortTypeSelected(int selected) {
                applySortType(selected);
            }
        });
    }

    @Override
    protected void onResume() {
        Logger.error(TAG, "onResume");
        super.onResume();
        if (skipNextResume) {
            skipNextResume = false;
        } else if (reentering) {
            // do nothing
        } else if (needsReload) {
            reloadNotes(true);
            needsReload = false;
        } else {
            reloadNotes(false);
        }

        // Reset on every resume, so the reenter skip applies only to the resume right after it.
        reentering = false;

        updateSortBtnHint();
        // Pull-to-refresh follows the per-user auto sync setting, read with a uid-scoped key.
        String key = CloudSettings.uidKey("cloud_auto_sync");
        boolean autoSaveEnabled = SettingsManager.getDefault().getBoolean(key);
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(autoSaveEnabled);
        }
        // The guide checks its own conditions and usually returns at once.
        showBatchGuide();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxManager.getInstance().removeSubject(LabelEvent.class, sortSubscription);
        RxManager.getInstance().removeSubject(TitleEvent.class, categorySubscription);
        if (movePopup != null) {
            movePopup.dismiss();
        }
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the whole list. Notes are queried and timeline rows built on an io thread. On the
     * main thread the selection is restored, the header and footers are added and the adapter is
     * updated. Then the method scrolls, updates the empty view and shows the batch guide. The
     * subscription ends at DESTROY.
     */
    private void reloadNotes(final boolean scrollToNote) {

        Logger.error(TAG, "updateNotes");
        // Gives the worker its own copy, because SimpleDateFormat is not thread-safe and the
        // original is used on the main thread.
        final SimpleDateFormat reloadFormat = (SimpleDateFormat) dateFormat.clone();
        Observable.create(new io.reactivex.ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<List<GalleryItem>> emitter) throws Exception {
                List<Note> notes = queryNotes();

                List<GalleryItem> items = new ArrayList<GalleryItem>();
                List<String> dateStrList = new ArrayList<>();
                for (Note note : notes) {
                    GalleryItem item = new GalleryItem();
                    item.setNote(note);
                    items.add(item);

                    // only date-based sort types show timeline headers
                    if (category.getSortType() != 1
                            && category.getSortType() != 2) {
                        continue;
                    }

                    // Each new day seen adds one timeline item. The sort below moves it into place
                    // next to that day's notes.
                    Date noteDate = new Date();
                    noteDate.setTime(item.getCreateDate());
                    String dateStr = reloadFormat.format(noteDate);
                    if (!dateStrList.contains(dateStr)) {
                        dateStrList.add(dateStr);
                        GalleryItem dateItem = new GalleryItem();
                        dateItem.setTimeLine(new TimeLine(
                                TimeLineUtils.getDisplayDate(NoteGalleryActivity.this,
                                        item.getCreateDate()),
                                TimeLineUtils.getDayEnd(item.getCreateDate()),
                                category.getSortType()));
                        items.add(dateItem);
                    }
                }
                // Orders notes and timelines by the category's sort type; header and footers are
                // not added yet.
                NoteUtils.sortGalleryItems(items, category.getSortType());
                // With a date filter active, the first timeline row shows its show-all button. Its
                // click goes through NoteAdapter.onClick to applySortType and clears the filter.
                if (searchStartTime != 0 && !items.isEmpty() && items.get(0).getType() == GalleryItem.TYPE_TIMELINE) {
                    items.get(0).setShowAll(true);
                }
                emitter.onNext(items);
                emitter.onComplete();
            }
        }).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull List<GalleryItem> items) throws Exception {
                        // Counted before the header and footers are added, so it is 0 only when
                        // the query returned no notes; timeline rows exist only alongside notes.
                        int itemCount = items.size();
                        Logger.debug(TAG, "note size: " + itemCount);
                        for (GalleryItem item : items) {
                            if (item.getType() != GalleryItem.TYPE_NOTE) {
                                continue;
                            }
                            // Matching uses indexOf and therefore GalleryItem.equals. A selection
                            // survives the reload only if the new item compares equal to the old
                            // one.
                            int selectIndex = selectedItems.indexOf(item);
                            if (selectIndex > -1) {
                                // replace old selected note with the new
                                selectedItems.set(selectIndex, item);
                                // put it back to selected
                                item.setCheckNo(selectIndex);
                            }
                        }

                        // The header always sits at index 0. createItemDecoration's walk back
                        // stops there.
                        GalleryItem headerItem = new GalleryItem();
                        headerItem.setType(GalleryItem.TYPE_HEAD);
                        items.add(0, headerItem);

                        // One footer per column, for example 2 on a normal screen. With 3 notes on
                        // 2 days under sort type 1, the adapter holds 1 + 5 + 2 = 8 items.
                        for (int i = 0; i < SPAN_COUNT; i++) {
                            GalleryItem footerItem = new GalleryItem();
                            footerItem.setType(GalleryItem.TYPE_FOOT);
                            items.add(footerItem);
                        }
                        // The old list is kept as the left side of the diff below.
                        List<GalleryItem> oldItems = adapter.getItems();
                        adapter.setItems(items);
                        // A different user or a set data-changed flag forces adapter.notifyDataSetChanged() instead
                        // of a GalleryDiffCallback diff. Both flags are reset here, so the next
                        // reload diffs again.
                        if (TextUtils.equals(currentUid, LoginHelper.getUid())) {
                            if (SalonActivity.sDataChanged || GalleryFragment.skipNextRefresh) {
                                SalonActivity.sDataChanged = false;
                                GalleryFragment.skipNextRefresh = false;
                                adapter.notifyDataSetChanged();
                            } else {
                                androidx.recyclerview.widget.DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items), true)
                                        .dispatchUpdatesTo(adapter);
                            }
                        } else {
                            currentUid = LoginHelper.getUid();
                            // Force rebind view for different user
                            adapter.notifyDataSetChanged();
                        }
                        // Scrolling runs after the adapter update, so the target position exists.
                        scrollToNote(scrollToNote, items);
                        // Passes the count without the header and footers.
                        updateEmptyView(itemCount);
                        showBatchGuide();
                    }
                });
    }

    /**
     * Only acts when asked to. A known note id scrolls to that note and then starts the postponed
     * return transition on the next pre-draw. With -1 it scrolls to the top. An id that is not in
     * the list leaves the position unchanged.
     */
    private void scrollToNote(boolean scrollToNote, List<GalleryItem> items) {
        if (scrollToNote) {
            Logger.debug(TAG, " showPositionId: " + currentNoteId);

            if (currentNoteId != -1) {
                for (int i = 0; i < items.size(); i++) {
                    final int position = i;
                    GalleryItem item = items.get(i);
                    Logger.debug(TAG, "GalleryItem.type :" + item.getType());
                    if (item.getType() == GalleryItem.TYPE_NOTE &&
                            item.getNote().getId().longValue() == currentNoteId) {
                        Logger.debug(TAG, "GalleryItem.TYPE_NOTE :" + item.getNote().getId() +
                                ", showPositionId = " + currentNoteId);
                        // Updated before the scroll so the exit callback maps the right row.
                        currentNotePosition = position;
                        // Posted so the scroll runs after the adapter has taken in its new items.
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(position);
                                recyclerView.getViewTreeObserver()
                                        .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                recyclerView.getViewTreeObserver()
                                                        .removeOnPreDrawListener(this);
                                                recyclerView.requestLayout();
                                                // Releases the transition that onActivityReenter
                                                // postponed, now that the row is laid out.
                                                startPostponedEnterTransition();
                                                return true;
                                            }
                                        });

                            }
                        });
                        break;
                    }
                }
            } else {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Applies a sort choice: 0, 1 and 2 set the category's sort type and reload only if the type
     * changes, and 3 opens the date filter. An active filter counts as type 3, so choosing any
     * real type after a search reloads.
     */
    private void applySortType(int sortType) {
        int currentSortType;
        if (searchStartTime == 0) {
            currentSortType = category.getSortType();
        } else {
            currentSortType = 3;
        }
        // Any choice other than 3 clears the date range.
        if (sortType != 3) {
            searchStartTime = 0;
            searchEndTime = 0;
        }
        switch (sortType) {
            case 0:
                if (currentSortType != 0) {
                    category.setSortType(0);
                    reloadNotes(false);
                }
                break;
            case 1:
                if (currentSortType != 1) {
                    category.setSortType(1);
                    reloadNotes(false);
                }
                break;
            case 2:
                if (currentSortType != 2) {
                    category.setSortType(2);
                    reloadNotes(false);
                }
                break;
            // Records the tap with MobclickAgent and opens the range picker; the range takes
            // effect through its callback.
            case 3:
                MobclickAgent.onEvent(this, "tap_time_filter");
                showDateFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the empty layout when there are no notes. Without a filter it shows the empty text and
     * an arrow; with a filter it shows the no-result text and no arrow.
     */
    private void updateEmptyView(int itemCount) {
        if (itemCount == 0) {
            if (searchStartTime == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyMessage.setText(R.string.notelist_bg_empty_text);
                emptyArrow.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyMessage.setText(R.string.notelist_search_bar_no_result);
                emptyArrow.setVisibility(View.GONE);
            }
        } else {
            if (emptyLayout.getVisibility() == View.VISIBLE) {
                emptyLayout.setVisibility(View.GONE);
                emptyArrow.setVisibility(View.GONE);
            }
        }
        // Pulling is allowed only when the list has notes.
        refreshLayout.setEnableOverScroll(itemCount != 0);
    }

    /**
     * Opens the floating action menu for one note anchored on its menu button. Only one menu at a
     * time, and notes that are syncing are refused. The menu is created right away, opened 300 ms
     * later and the screen dimmed.
     */
    private void showNoteMenu(GalleryItem galleryItem, View anchor) {
        if (actionMenuHelper == null) {
            actionMenuHelper = new FloatingMenuHelper();
        }
        if (circularMenu != null) {
            return;
        }
        if (!SyncGuard.checkItemNotSyncing(getApplicationContext(), galleryItem)) {
            return;
        }
        circularMenu = actionMenuHelper
                .createMenu(this, anchor, new NoteMenuListener(this, galleryItem));

        // Rechecks the field, since closeFloatingMenu may have cleared it during the delay.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (circularMenu != null) {
                    circularMenu.toggle(true);
                }
            }
        }, 300);
        setMenuDimmed(true);
    }

    /**
     * Opens the shared rename popup for the item at position. A new listener is set on each call
     * because the popup is reused across notes.
     */
    private void showRenameDialog(final int position) {
        GalleryItem galleryItem = adapter.getItems().get(position);
        if (!SyncGuard.checkItemNotSyncing(this, galleryItem)) {
            return;
        }
        MobclickAgent.onEvent(this, "tap_rename");

        if (renameDialog == null) {
            renameDialog = new RenameNotePopup(this);
        }
        renameDialog.setListener(new RenameNotePopup.OnRenameListener() {
            @Override
            public void onConfirm() {
                String newName = renameDialog.getInputText();
                // An empty name keeps the popup open and shows a toast. A non-empty one is saved,
                // and then the popup is dismissed.
                if (newName.length() > 0) {
                    renameNoteAt(position, newName);
                    renameDialog.dismiss();
                } else {
                    ToastUtils.makeToast(NoteGalleryActivity.this, R.string.notelist_rename_view_name_nil, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDismiss() {
                // Removes the highlight set by the title or rename button.
                selectedTitleView.setBackgroundColor(Color.TRANSPARENT);
                selectedTitleView = null;
            }
        });
        GalleryItem item = adapter.getItems().get(position);
        renameDialog.setInputText(item.getNote().getNoteName());
        // Centered on the list, shifted up by the x246 dimension.
        renameDialog.showAtLocation(recyclerView, Gravity.CENTER, 0, -(int) getResources().getDimension(R.dimen.x246));

    }

    /**
     * Confirms, then deletes one note asynchronously and removes its row and any timeline left
     * without notes. Rows are removed one by one rather than diffed.
     */
    void confirmDeleteNote(final GalleryItem galleryItem) {
        final Dialog deleteDialog = new CustomDialog.NormalDialogBuilder(NoteGalleryActivity.this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.notelist_alert_delete_mesg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        NoteDbHelper.deleteNoteAsync(galleryItem.getNote(), new io.reactivex.functions.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean success) throws Exception {
                                // The row is looked up again after the async delete, since the
                                // list may have changed meanwhile.
                                int position = adapter.indexOfItem(galleryItem);
                                adapter.removeItemAt(position);
                                if (category.getSortType() == 1
                                        || category.getSortType() == 2) {
                                    ArrayList<GalleryItem> newItems = new ArrayList<GalleryItem>(adapter.getItems());
                                    ArrayList<GalleryItem> timeLines = new ArrayList<GalleryItem>();
                                    // A timeline followed by anything but a note has lost its
                                    // notes and is removed; the example at confirmDeleteSelected
                                    // applies here too.
                                    for (int i = 0; i < newItems.size(); i++) {
                                        if (newItems.get(i).getType() == GalleryItem.TYPE_TIMELINE) {
                                            if (i + 1 < newItems.size() && newItems.get(i + 1)
                                                    .getType() != GalleryItem.TYPE_NOTE) {
                                                timeLines.add(newItems.get(i));
                                            }
                                        }
                                    }
                                    for (GalleryItem item : timeLines) {
                                        int indexOfItem = adapter.indexOfItem(item);
                                        if (indexOfItem >= 0) {
                                            adapter.removeItemAt(indexOfItem);
                                        }
                                    }

                                }
                                // More than SPAN_COUNT_NEXT items means at least one row besides
                                // the header and footers remains. For example, with 2 columns, 4
                                // items (header, note, 2 footers) refresh the cover, while 3 show
                                // the empty view.
                                if (ListUtils.sizeOf(adapter.getItems()) > SPAN_COUNT_NEXT) {
                                    CategoryDBHelper.refreshCoverAndCount(category.getUuid());
                                } else {
                                    updateEmptyView(0);
                                }
                            }
                        });
                    }
                }).create();
        deleteDialog.setCancelable(false);
        deleteDialog.show();
    }

    /**
     * Slides the view from its rest position to translationY.
     */
    private void animateHide(View view, long duration, float translationY, AnimatorEndListener
            listener) {
        animateTranslationY(view, duration, 0.f, translationY, listener);
    }

    /**
     * Dims menuContainer and the status bar while a floating menu is shown; undimmed, the status
     * bar is white.
     */
    final void setMenuDimmed(boolean dimmed) {
        int topbarColor = dimmed ?
                getResources().getColor(R.color.half_transparent) :
                getResources().getColor(R.color.transparent);
        menuContainer.setBackgroundColor(topbarColor);
        int statusColor = dimmed ? R.color.half_transparent : R.color.white;
        StatusBarUtils.setStatusBarColor(this, statusColor);
    }

    /**
     * Switches batch mode. Entering slides the batch title in, fades out the create button, slides
     * up the bottom bar and then offers the merge guide. Leaving reverses the animations and
     * clears the selection. Both ways rebind every row so check boxes appear or disappear.
     */
    private void setBatchMode(boolean enabled) {
        // Merge starts out shown as disabled; updateSelectionViews at the end sets the real state.
        mergeBtn.setBackground(getDrawable(R.drawable.gallery_btn_merge_cannot));
        if (enabled) {
            batchTitleLayout.setVisibility(View.VISIBLE);
            animateTranslationY(batchTitleLayout, 300, -batchTitleHeight, 0.f,
                    new AnimatorEndListener() {

                        @Override
                        public void onEnd(Animator animation) {
                            // The normal title is hidden only after the batch title has covered
                            // it.
                            titleLayout.setVisibility(View.INVISIBLE);
                        }
                    });
            animateAlpha(createPageBtn, 300, 0.f, new AnimatorEndListener() {

                @Override
                public void onEnd(Animator animation) {
                    createPageBtn.setVisibility(View.INVISIBLE);
                }
            });
            bottomLayout.setVisibility(View.VISIBLE);
            // The bar is made visible first so its height can be read for the slide distance.
            bottomHeight = bottomLayout.getHeight();
            animateTranslationY(bottomLayout, 300, bottomHeight, 0.f, new AnimatorEndListener() {

                @Override
                public void onEnd(Animator animation) {
                    // The merge guide is offered only once the bottom bar with the merge button
                    // has finished sliding in.
                    showMergeGuide();
                }
            });
            adapter.setHasMore(true);
            adapter.notifyDataSetChanged();
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            // Measured here because the batch title is visible at this point; the next entry
            // slides in from this height.
            batchTitleHeight = batchTitleLayout.getHeight();
            animateHide(batchTitleLayout, 300, -batchTitleHeight,
                    new AnimatorEndListener() {

                        @Override
                        public void onEnd(Animator animation) {
                            batchTitleLayout.setVisibility(View.INVISIBLE);
                        }
                    });
            createPageBtn.setVisibility(View.VISIBLE);
            animateAlpha(createPageBtn, 300, 1.f, null);
            animateHide(bottomLayout, 300, bottomHeight, new AnimatorEndListener() {

                @Override
                public void onEnd(Animator animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                }
            });
            // Clears every check number before emptying the list, so no item keeps a stale place.
            for (GalleryItem item : selectedItems) {
                item.setCheckNo(-1);
            }
            selectedItems.clear();
            adapter.setHasMore(false);
            adapter.notifyDataSetChanged();
        }
        // Updates the title and buttons for the new selection, which is empty after leaving.
        updateSelectionViews();
    }

    /**
     * Plays translationY from startY to endY with an ObjectAnimator, then calls the optional
     * listener at the end.
     */
    private void animateTranslationY(View view, long duration, float startY, float endY, AnimatorEndListener listener) {
        // Cancels any ViewPropertyAnimator running on the view before this animation starts.
        view.animate().cancel();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", startY, endY);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Closes the menu without animation and drops both references so a new menu can be opened.
     * When keepBackground is false, the dim is also removed.
     */
    void closeFloatingMenu(boolean keepBackground) {
        if (circularMenu == null) {
            return;
        }
        circularMenu.close(false);
        circularMenu.removeViewFromCurrentContainer(menuItem);
        circularMenu = null;
        menuItem = null;
        if (!keepBackground) {
            menuContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
            setMenuDimmed(false);
        }
    }

    /**
     * Fades the view to endValue with an ObjectAnimator.
     */
    private void animateAlpha(View view, long duration, float endValue, AnimatorEndListener listener) {
        view.animate().cancel();
        // Starts from the current alpha, so a reversal in mid-fade carries on from where the view
        // is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), endValue);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Shares one note from the floating menu. It runs 300 ms later on delayHandler, so onDestroy's
     * removeCallbacksAndMessages drops it if the activity is destroyed first.
     */
    void shareNote(final GalleryItem item) {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setMenuDimmed(false);
                ArrayList<GalleryItem> selected = new ArrayList<>();
                selected.add(item);
                if (selected.size() > 0) {
                    fragmentManager = getSupportFragmentManager();
                    shareDialog = new ShareFragment();
                    shareDialog.showShareDialog(selected, NoteGalleryActivity.this, fragmentManager, NOTE_SHARE_TAG, shareCallback);
                }
            }
        }, 300);

    }

    /**
     * Shows a tip dialog for a merge or split result and dismisses it after one second. One
     * success dialog and one failure dialog are created on first use and reused with a new
     * message.
     */
    private void showMergeResult(int resultType, boolean success) {
        if (success) {
            String toastStr;
            if (resultType == TYPE_MERGE) {
                toastStr = getString(R.string.notelist_merge_note_success);
            } else {
                toastStr = getString(R.string.drawboard_split_success);
            }

            if (successDialog == null) {
                successDialog = new TipDialog.TipBuilder(this)
                        .setType(2)
                        .setMessage(toastStr)
                        .create();
            } else {
                successDialog.setMessage(toastStr);
            }

            successDialog.show();
            // Auto-dismiss after 1000 ms, only if the dialog is still showing.
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            if (successDialog.isShowing()) {
                                successDialog.dismiss();
                            }
                        }
                    });
        } else {
            String toastStr;
            if (resultType == TYPE_MERGE) {
                toastStr = getString(R.string.notelist_merge_note_failed);
            } else {
                toastStr = getString(R.string.drawboard_split_failed);
            }
            if (failDialog == null) {
                failDialog = new TipDialog.TipBuilder(this)
                        .setType(3)
                        .setMessage(toastStr)
                        .create();
            } else {
                failDialog.setMessage(toastStr);
            }

            failDialog.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new io.reactivex.functions.Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            if (failDialog.isShowing()) {
                                failDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Shows the merge guide once per install, anchored on the merge button. It needs a resumed
     * activity, no pending guide and at least two rows beyond the header and footers.
     */
    private void showMergeGuide() {
        if (guideBusy) {
            return;
        }
        if (mergeGuide != null && mergeGuide.isShowing()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        // SPAN_COUNT_NEXT + 2 items means two rows besides the header and footers, so at least 5
        // on a two-column screen.
        if (ListUtils.sizeOf(adapter.getItems()) < SPAN_COUNT_NEXT + 2) {
            return;
        }
        // The guide_merge flag is stored when the guide is shown, so it never appears again.
        boolean guideShown = SettingsManager.getDefault().getBoolean("guide_merge", false);
        if (guideShown) {
            return;
        }
        // Set before posting so calls made before the runnable runs return early.
        guideBusy = true;
        Runnable showMergeGuideRunnable = new Runnable() {
            @Override
            public void run() {
                mergeGuide = new GuideView(mergeBtn, 2, NoteGalleryActivity.this,
                        true, guideListener);
                mergeGuide.show();
                SettingsManager.getDefault().putBoolean2("guide_merge", true);
                guideBusy = false;
            }
        };
        // A zero delay still defers the guide until the current message has been handled.
        delayHandler.postDelayed(showMergeGuideRunnable, 0);
    }

    /**
     * Shows the batch guide once per install, anchored on guideAnchor. It uses the same size and
     * busy checks as the merge guide and also waits while BleManager's progress dialog is showing.
     */
    private void showBatchGuide() {
        if (guideBusy) {
            return;
        }
        if (batchGuide != null && batchGuide.isShowing()) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        if (ListUtils.sizeOf(adapter.getItems()) < SPAN_COUNT_NEXT + 2) {
            return;
        }
        if (BleManager.requireInstance().isProgressDialogShowing()) {
            return;
        }
        boolean guideShown = SettingsManager.getDefault().getBoolean("guide_batch", false);
        if (guideShown) {
            return;
        }
        guideBusy = true;
        Runnable showBatchRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is saved before the guide is created, so it is marked as seen even if
                // showing it fails.
                SettingsManager.getDefault().putBoolean2("guide_batch", true);
                batchGuide = new GuideView(guideAnchor, 1, NoteGalleryActivity.this,
                        true, guideListener).show();
                guideBusy = false;
            }
        };
        // A 50 ms delay, during which guideBusy blocks any other guide.
        delayHandler.postDelayed(showBatchRunnable, 50);
    }

    /**
     * Closes every transient popup. onConfigurationChanged calls it because their positions would
     * be stale.
     */
    private void dismissPopups() {
        closeFloatingMenu(false);
        if (sortPopup != null) {
            sortPopup.dismiss();
        }
        dismissShareDialog();
        dismissDateFilter();
    }

    /**
     * dismissAllowingStateLoss lets the picker close even after state has been saved.
     */
    private void dismissDateFilter() {
        Fragment prevPicker = getSupportFragmentManager().findFragmentByTag(DATE_FILTER_TAG);
        if (prevPicker != null) {
            ((androidx.fragment.app.DialogFragment) prevPicker).dismissAllowingStateLoss();
        }
    }

    /**
     * Finds the share dialog by tag rather than through shareDialog, so it also catches one the
     * field no longer holds.
     */
    private void dismissShareDialog() {
        ShareFragment prevPicker = (ShareFragment) getSupportFragmentManager().
                findFragmentByTag(NOTE_SHARE_TAG);
        if (prevPicker != null) {
            prevPicker.dismissAllowingStateLoss();
        }
    }

    /**
     * Renames the note at the given position. It refreshes the note from the database, sets the
     * name, and marks the note and its category as modified, then redraws the row.
     */
    private void renameNoteAt(int pos, String newTitle) {
        GalleryItem item = adapter.getItems().get(pos);
        Note note = item.getNote();
        // Reloads the note first, so the rename is applied to its current stored state.
        NoteDbHelper.refreshNote(note);
        note.setNoteName(newTitle);
        NoteDbHelper.markModified(note);
        Category category;
        // Default notes mark the default category as modified. Other notes mark their
        // parent category. A missing category is skipped.
        if (note.isDefault()) {
            category = CategoryDBHelper.getDefaultCategory();
        } else {
            category = CategoryDBHelper.getByUuid(note.getParentUuid());
        }
        if (category != null) {
            CategoryDBHelper.markModified(category);
        }
        // Only the renamed row is redrawn; the list order is left as it is.
        adapter.notifyItemChanged(pos);
    }

    // Actions of the floating menu shown for a single note
    private static class NoteMenuListener implements FloatingMenuHelper.ActionItemClickListener {
        /**
         * The activity and the note the menu was opened for. Each action forwards to the
         * activity's package-private methods with that note.
         */
        private final NoteGalleryActivity activity;
        private final GalleryItem noteItem;

        NoteMenuListener(NoteGalleryActivity activity, GalleryItem galleryItem) {
            this.activity = activity;
            this.noteItem = galleryItem;
        }

        @Override
        public void onShareClicked() {
            // Sharing goes through shareNote's 300 ms delay.
            activity.shareNote(noteItem);
        }

        @Override
        public void onDeleteClicked() {
            // Deletion asks for confirmation first.
            activity.confirmDeleteNote(noteItem);
        }
    }
}
