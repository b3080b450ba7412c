/*
 * Shows the user's notes and categories in a grid and ties that grid to a Bluetooth drawing board
 * and to cloud sync. loadNotes reads categories and notes on an IO thread and adds day timeline
 * rows for sort types 1 and 2. It wraps the result in one header and two footers and hands it to
 * GalleryAdapter, either through a DiffUtil diff or a full rebind. A five-minute timer and several
 * event streams send storage-info requests to the board, and syncInProgress with
 * pendingStorageRefresh decides whether a reply only sets the red dot or starts a page sync. Batch
 * mode keeps an ordered selectedItems list for merge, share, move and delete, while drag-to-merge
 * and a floating item menu act on single rows. bindListeners needs the views found in initViews
 * and the deviceManager set in initData, so both must run before it.
 */
package com.calnefen.rydrawing.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DebugActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.activity.MoveToActivity;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BaseDeviceFragment;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.BleStateEvent;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.PushEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model2.StrokeStyle;
import com.calnefen.rydrawing.cloud.CloudManager;
import com.calnefen.rydrawing.cloud.CloudSettings;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.cloud.SyncState;
import com.calnefen.rydrawing.cloud.model.CloudErrorCode;
import com.calnefen.rydrawing.cloud.result.TaskResult;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.event.IntentHolder;
import com.calnefen.rydrawing.event.LabelEvent;
import com.calnefen.rydrawing.event.NoteEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.event.StateHolder;
import com.calnefen.rydrawing.event.TextEvent;
import com.calnefen.rydrawing.event.TitleEvent;
import com.calnefen.rydrawing.gallery.GalleryFooterViewHolder;
import com.calnefen.rydrawing.gallery.GalleryItemCheckViewHolder;
import com.calnefen.rydrawing.gallery.GalleryItemViewHolder;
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
import com.calnefen.rydrawing.update.UpdateManager;
import com.calnefen.rydrawing.util.AppConfig;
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
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.dialog.MergePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.gallery.DragRecyclerView;
import com.calnefen.rydrawing.widget.gallery.GalleryDecoration;
import com.calnefen.rydrawing.widget.gallery.GalleryDiffCallback;
import com.calnefen.rydrawing.widget.gallery.LoadingLayout;
import com.calnefen.rydrawing.widget.gallery.WrapContentGridLayoutManager;
import com.calnefen.rydrawing.widget.guideview.Guide;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pentab.AnimationEndListener;
import com.calnefen.rydrawing.widget.pentab.AnimatorEndListener;
import com.calnefen.rydrawing.widget.popup.RenameNotePopup;
import com.calnefen.rydrawing.widget.popup.SortTypePopup;
import com.calnefen.rydrawing.widget.seekbar.CloudSyncToast;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseDeviceFragment and overrides its onResultRecord and onDeviceStatusEvent for
 * connection and security callbacks. As the View.OnClickListener of the title bar, the batch bar
 * and the empty-state button, onClick tells those views apart only by view id.
 */
public class GalleryFragment extends BaseDeviceFragment implements View.OnClickListener {
    public static final String TAG = "GalleryFragment";

    public static final String EXTRA_NEW_NOTE_HINT = "n_h_n_s";

    /**
     * Intent extra read by handleIntent. When true and the board is neither connected nor
     * scanning, a scan starts. When false or missing, any running scan stops and the connect
     * button is either refreshed or auto-clicked.
     */
    public static final String EXTRA_SCAN_DEVICE = "n_s";

    /**
     * Read from the fragment arguments by handleArguments and from an incoming intent by
     * handleIntent. True makes the code call connectButton.performClick(), so the request passes
     * through the same login, bonded-address and throttle checks as a real tap.
     */
    public static final String EXTRA_AUTO_CONNECT = "n_s_d";

    /**
     * Fragment-manager tag of the date range dialog; dismissDateFilter finds and closes the dialog
     * by this tag.
     */
    private static final String TAG_DATE_FILTER = "date_filter";

    /**
     * Tag under which openShareDialog and shareItem show ShareFragment dialogs, and by which
     * dismissNoteShare finds them again.
     */
    private static final String TAG_NOTE_SHARE = "note_share";

    /**
     * Stored sort types are 0, SORT_TYPE_ONE and SORT_TYPE_TWO. Types one and two make loadNotes
     * insert a timeline row for each calendar day. The NoteEvent, delete and merge paths keep
     * those rows consistent when they change the list in place.
     */
    private static final int SORT_TYPE_ONE = 1;

    private static final int SORT_TYPE_TWO = 2;

    /**
     * Never written to PREF_SORTING_TYPE. It stands for date-filter mode: showSortPopup and
     * applySortMode derive 3 whenever filterStartTime is non-zero, and selecting it in
     * applySortMode opens the date filter dialog.
     */
    private static final int SORT_TYPE_THREE = 3;

    /**
     * Result code that marks success in StrokeStyle replies, DeviceEvent callbacks and LabelEvent
     * results. Any other value takes the failure or no-pages branch of the code that reads it.
     */
    private static final int SUCCESS_CODE = 10000;

    /**
     * Settings key holding the current sort type. onRangeSelected writes 0 here when a date range
     * is chosen, so leaving the filter later returns to sort type 0.
     */
    public static final String PREF_SORTING_TYPE = "gallery_sorting_type";

    /**
     * Message ids for handler. MSG_CHECK_CONNECTION refreshes the connect button and warns when
     * the board is neither connected nor connecting; MSG_REFRESH_DONE closes the pull-to-refresh
     * header. The literal value 3 is a third message that shows the group guide.
     */
    private static final int MSG_CHECK_CONNECTION = 1001;

    private static final int MSG_REFRESH_DONE = 1002;

    /**
     * Values of pendingTargetType, telling restoreScrollPosition whether pendingTargetId is a note
     * id or a category id. showMergeResult also takes KIND_NOTE for merge messages; any other
     * value, such as the 2 sent for a LabelEvent, picks the split messages.
     */
    private static final int KIND_NOTE = 1;

    private static final int KIND_CATEGORY = 2;

    private static final int KIND_OTHER = 3;

    /**
     * Cloud error code that, inside a TaskResult with result code 3, shows its own toast instead
     * of the generic error toast.
     */
    private static final int CLOUD_CODE_SYNC_LIMIT = 1500;

    /**
     * Static, so every instance shares it. onSyncStarted sets it, and the next loadNotes clears it
     * and rebinds every row instead of diffing.
     */
    public static boolean skipNextRefresh = false;

    /**
     * Period, in minutes, of the storage-info poll in startSyncTimer. With check true the first
     * tick also waits this long; with check false the first tick comes at once.
     */
    private static final int SYNC_INTERVAL_MINUTES = 5;

    /**
     * UID the adapter contents were last fully bound for. It starts empty, so it differs from
     * LoginHelper.getUid() on the first load of a logged-in user and after an account change.
     * loadNotes then stores the new UID and rebinds every row instead of diffing.
     */
    private String currentUid = "";

    public DragRecyclerView recyclerView;

    /**
     * Adapter position of the note whose cover is the shared element. It is set when a note is
     * opened and by restoreScrollPosition, and read by the exit SharedElementCallback to find the
     * view to map.
     */
    public int pendingScrollPosition;

    private GalleryAdapter adapter;

    private MessageQueue.IdleHandler idleHandler;

    /**
     * Set when a returning screen names a note or category to show. The next onResume then loads
     * with autoScroll true, so restoreScrollPosition scrolls to pendingTargetId, and clears this
     * flag.
     */
    private boolean hasPendingFilterIntent;

    /**
     * Set by handleSalonReturn, which already reloads the list itself. The next onResume skips its
     * own reload once and then clears the flag in every case.
     */
    private boolean ignoreNextResume;

    /**
     * Set by result code 500 in onActivityResult. The next onResume skips its reload and clears
     * the flag; it takes precedence over ignoreNextResume and hasPendingFilterIntent.
     */
    private boolean skipOnResumeRefresh;

    /**
     * Raised when a TextEvent with text arrives while hasHandledContext() is false. The next
     * loadNotes result sees it, clears it, and calls notifyDataSetChanged instead of dispatching a
     * diff.
     */
    private boolean isPendingFilter;

    private int pendingTargetType;

    /**
     * Database id of the row to scroll to. -1, the default read from a result intent without the
     * extra, makes restoreScrollPosition scroll to the top instead.
     */
    private long pendingTargetId;

    /**
     * Day key for timeline grouping. Two items whose creation dates format to the same yyyy-MM-dd
     * string share one timeline row, both in loadNotes and in the NoteEvent handler.
     */
    private SimpleDateFormat dateFormat =
            DateUtils.getFormatter("yyyy-MM-dd");

    /**
     * Shown when the list holds only the header and two footers (three rows) and no date filter is
     * active; noSearchResultLayout covers that case while a filter is active.
     */
    private View emptyLayout;

    private View noSearchResultLayout;

    private Button createPageButton;

    /**
     * Pull-to-refresh that starts a cloud sync. Refresh is enabled only when the per-user
     * cloud_auto_sync setting is on, and it is turned off in batch mode and while a merge drag is
     * in progress.
     */
    private TwinklingRefreshLayout refreshLayout;

    /**
     * Progress strip for a running cloud sync. TaskResult code 1 starts it when cloudSyncing is
     * set, codes 2 and 3 hide it, pulling down hides it, and onFinishRefresh shows it again if the
     * sync is still running.
     */
    private SmoothProgressBar syncProgressBar;

    private View guideView;

    private RelativeLayout titleLayout;

    private ImageView connectButton;

    /**
     * Red dot on the connect button. It becomes visible when a poll reply reports pages on the
     * board or the user declines the sync dialog; refreshConnectButton, resetSyncState and
     * startConnectAnimation hide it.
     */
    private ImageView connectRedPoint;

    /**
     * Its selected state highlights the sort button until the first tap, which is recorded in the
     * note_sort_btn_clicked setting.
     */
    private ImageView sortButton;

    private ImageView emptyArrowImage;

    private ImageView searchButton;

    /**
     * Batch-mode title bar. setBatchMode slides it in from above while titleLayout is hidden, and
     * slides it out again when batch mode ends.
     */
    private RelativeLayout batchTitleLayout;

    private TextView batchCancelButton;

    private TextView batchTitleText;

    private TextView mergeButton;

    /**
     * Bottom bar with share, move and delete, slid up in batch mode and down again when batch mode
     * ends.
     */
    private RelativeLayout deleteLayout;

    private TextView shareButton;

    private TextView moveButton;

    private ImageView deleteButton;

    /**
     * Ordered batch selection. Each selected item's checkNo equals its index in this list and
     * unselected items hold -1. The checkbox handler, the long click, setBatchMode and loadNotes
     * all keep that rule.
     */
    private ArrayList<GalleryItem> selectedItems;

    /**
     * Non-null while an item's floating menu exists. While it is set, item clicks are ignored,
     * showItemMenu opens no second menu, and handleMenuTouch consumes touches.
     */
    private FloatingActionMenu floatingMenu;

    private FloatingMenuHelper circularMenuHelper;

    /**
     * Time of the last manual storage request from the connect button. Taps within 10 s of it are
     * ignored while the board is connected and idle.
     */
    private long lastConnectClickTime;

    /**
     * Subscription of the storage poll interval. startSyncTimer replaces it and stopSyncTimer
     * disposes it.
     */
    private Disposable syncTimer;

    /**
     * Result tip dialogs are built on first use and reused; later results only replace the
     * message.
     */
    private TipDialog mergeSuccessDialog;

    private TipDialog mergeFailDialog;

    /**
     * Shared progress dialog for merge preview, merge and share output. It is created once in
     * initViews and is not cancelable.
     */
    private CustomDialog.ProgressDialog2 progressDialog;

    /**
     * Moment the merge progress dialog appeared, so mergeNotes can keep the dialog up for at least
     * 500 ms.
     */
    private long mergeStartTime;

    /**
     * Board sync confirmation dialog. Its dismiss listener sets the field back to null, and while
     * it is showing later replies do not start a sync.
     */
    private Dialog syncDialog;

    /**
     * True means the next reply that reports pages asks the user before syncing. Replies without
     * pages and refused connections set it false; resetSyncState and handleIntent set it true
     * again.
     */
    private boolean firstSyncPrompt = true;

    /**
     * True from the moment tryRequestStorage sends a request until the reply is handled, the sync
     * succeeds or fails, the user cancels the dialog, or the board disconnects. While it is true,
     * tryRequestStorage sends nothing.
     */
    boolean syncInProgress;

    boolean pendingStorageRefresh;

    /**
     * cloudRefreshing is set by a pull-to-refresh that starts a sync, and cloudSyncing by
     * cloudListener on STATE_START_SUCCESS. TaskResult codes 2 and 3 are ignored unless one of
     * them is set, and both codes clear them.
     */
    boolean cloudRefreshing;

    boolean cloudSyncing;

    /**
     * Set in initData from BleManager.requireInstance(). drawingManager is that manager's drawing
     * manager and is used for scans and for security and UID requests.
     */
    private BleManager deviceManager;

    private RyDrawingManager drawingManager;

    /**
     * Kept in a field so onHiddenChanged can hand it to the BleManager again when the page becomes
     * visible.
     */
    private BleManager.SyncCallback connectionListener;

    private SortTypePopup sortPopup;

    /**
     * Date filter range. filterStartTime 0 means no filter. While it is non-zero, loadNotes
     * queries only that range and groups by timeline as sort type two.
     */
    private long filterStartTime;

    private long filterEndTime;

    /**
     * Name view highlighted while the rename popup is open; the popup's onDismiss removes the
     * highlight and clears this field.
     */
    private TextView selectedTextView;

    private RenameNotePopup renamePopup;

    private Guide.GuideListener guideListener;

    /**
     * Guide being shown: 1 for the batch guide, 2 for the merge guide. showGroupGuide does nothing
     * while it is 1, and guideListener moves on to showBatchGuide when a step-1 guide is
     * dismissed.
     */
    private int guideStep;

    private GuideView batchGuide;

    private GuideView mergeGuide;

    private GuideView groupGuide;

    /**
     * Callbacks from ShareFragment. onCopyLine and onResult post their work to
     * BaseApplication.mainHandler before touching views, so they behave the same from any calling
     * thread.
     */
    ShareFragment.ShareListener shareListener = new ShareFragment.ShareListener() {
        @Override
        public void onCopyLine(boolean copyable, String copyText, String message) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_LONG).show();
                    // The message toast always shows; the text goes to the clipboard only when
                    // copyable is true.
                    if (copyable) {
                        ClipboardManager cm = (ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(copyText);
                    }
                }
            });
        }

        @Override
        public void onDismiss() {
            // Closes the progress dialog that onShow opened, if it exists and is still showing.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

        }

        @Override
        public void onResult(boolean isSuccess, String message) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeToast(getActivity(), message, Toast.LENGTH_LONG).show();
                    // Every share result, success or not, ends batch mode, which also clears
                    // selectedItems.
                    setBatchMode(false);
                }
            });
        }

        @Override
        public void onShow() {
            if (progressDialog != null) {
                // Reuses the merge progress dialog, with the generating message, while the share
                // output is built.
                progressDialog.setMessage(getResources().getString(R.string.split_drawing_generating));
                progressDialog.show();
            }
        }
    };

    /**
     * Handler bound to the looper of the thread that creates the fragment. Each message re-reads
     * state when it runs, so a delayed check reflects the connection at that moment rather than
     * when it was sent.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_CONNECTION:
                    refreshConnectButton();
                    // Warns only when, 1.5 s after the trigger, the board is neither connected nor
                    // connecting.
                    if (!BleManager.requireInstance().isConnected() && !BleManager.requireInstance()
                            .isConnecting()) {
                        ToastUtils.showToast(getActivity(),
                                R.string.notelist_device_no_connect_tips,
                                Toast.LENGTH_SHORT);
                    }
                    break;
                case MSG_REFRESH_DONE:
                    refreshLayout.finishRefreshing();
                    break;
                // Posted by showBatchGuide 50 ms after it records the merge-group guide as shown.
                case 3:
                    groupGuide.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered with CloudManager only while logged in. A successful start marks the sync as
     * running and re-enables pull-to-refresh, so later TaskResult events are acted on.
     */
    private CloudManager.SyncCallback cloudListener = new CloudManager.SyncCallback() {

        @Override
        public void onResult(SyncState state) {
            if (state != null && state == SyncState.STATE_START_SUCCESS) {
                cloudSyncing = true;
                refreshLayout.setEnableRefresh(true);
            }
        }
    };

    /**
     * Renders a preview of the two selected notes merged, then asks for confirmation. Rendering
     * runs on an IO thread; the progress dialog appears only if rendering takes more than 500 ms,
     * because the result disposes the timer first. OK calls mergeNotes with the first two selected
     * notes, and every exit path re-enables the merge button that onClick disabled.
     */
    private void showMergeConfirm() {
        final Disposable timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Shows nothing if the progress dialog was never created.
                        if (null == progressDialog) {
                            return;
                        }
                        progressDialog.setMessage(
                                getResources().getString(R.string.notelist_merge_note_processing));
                        progressDialog.show();
                    }
                });
        Observable.create(new ObservableOnSubscribe<Bitmap>() {

            @Override
            public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
                emitter.onNext(NoteUtils.renderMergedBitmap(NoteUtils.extractNotes(selectedItems)));
                emitter.onComplete();
            }
        })
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Stops the pending progress timer, so a render shorter than 500 ms never
                        // flashes the dialog.
                        timerDisposable.dispose();

                        progressDialog.dismiss();
                        Dialog createdDialog =
                                new MergePreviewDialog.MergePreviewBuilder(context)
                                        .setNegativeButton(getResources()
                                                        .getString(R.string.common_cancel),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        mergeButton.setEnabled(true);
                                                    }
                                                })
                                        .setPositiveButton(getResources()
                                                        .getString(R.string.common_ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        mergeButton.setEnabled(true);
                                                        // onClick reaches showMergeConfirm only when
                                                        // selectedItems holds exactly two items, so indices
                                                        // 0 and 1 both exist.
                                                        mergeNotes(selectedItems.get(0).getNote(),
                                                                selectedItems.get(1).getNote());
                                                    }
                                                })
                                        .setPreview(bitmap)
                                        .create();

                        // Not cancelable, so the merge button is re-enabled only through one of
                        // the two buttons.
                        createdDialog.setCancelable(false);
                        createdDialog.show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a render failure no preview is shown, and the merge button is
                        // released so the user can tap it again.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        mergeButton.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    private void showSortPopup() {
        // Passes 3 to the popup while a date filter is active and the stored sort type otherwise,
        // so the popup marks the mode in use. For example, filterStartTime 0 with a stored 2
        // passes 2.
        int sortType = (filterStartTime == 0) ? SettingsManager.getDefault()
                .getInt(PREF_SORTING_TYPE, 0) : 3;
        sortPopup = new SortTypePopup(context, sortType);
        sortPopup.showAtLocation(sortButton, Gravity.TOP | Gravity.RIGHT,
                getResources().getDimensionPixelSize(R.dimen.sort_popup_right_margin),
                getResources().getDimensionPixelOffset(R.dimen.sort_popup_top_margin));
        sortPopup.setListener(new SortTypePopup.OnSortTypeSelectedListener() {
            @Override
            public void onSortTypeSelected(int sortType) {
                switchFilter(sortType);
            }
        });
    }

    /**
     * Arguments come from newInstance. Without arguments nothing happens here; with autoConnect
     * false only the connect icon is brought up to date.
     */
    private void handleArguments() {
        Bundle args = getArguments();
        if (args != null) {
            boolean shouldAutoConnect = args.getBoolean(EXTRA_AUTO_CONNECT, false);
            if (shouldAutoConnect) {
                connectButton.performClick();
            } else {
                refreshConnectButton();
            }
        }
    }

    /**
     * Calls startSyncIfIdle rather than startSync, so a sync that is already running is left
     * alone.
     */
    private void startCloudSync() {
        // start cloud sync
        CloudManager.getInstance().startSyncIfIdle();
    }

    /**
     * Requests the storage info of the connected device.
     *
     * @return false if a request is already in progress, true otherwise.
     */
    private boolean tryRequestStorage() {
        // Refuses while an earlier request is outstanding, so at most one reply is waited for at a
        // time.
        if (syncInProgress) {
            return false;
        }

        syncInProgress = true;

        // The reply is handled by the StrokeStyle subscriber in subscribeDeviceEvents.
        deviceManager.getDrawingManager().getDeviceStorageInfo();
        return true;
    }

    /**
     * Also clears pendingStorageRefresh. A reply still pending from a poll is then handled by the
     * full sync path in the StrokeStyle subscriber, not only by the red-dot update.
     */
    private void stopSyncTimer() {
        pendingStorageRefresh = false;
        // Disposes only a live subscription; calling this with no timer still clears the flag
        // above.
        if (syncTimer != null && !syncTimer.isDisposed()) {
            syncTimer.dispose();
        }
    }

    private void sendDelayedCheck() {
        // MSG_CHECK_CONNECTION runs 1.5 s later and warns if the board did not connect or start
        // connecting.
        handler.sendEmptyMessageDelayed(MSG_CHECK_CONNECTION, 1500);
    }

    private void refreshConnectButton() {
        // Stops the connecting spinner and re-enables the button that a bonded-address scan
        // disabled. The red dot is always hidden here, so callers that want it visible set it
        // after this call.
        connectButton.clearAnimation();
        connectButton.setEnabled(true);
        connectButton.setImageResource(deviceManager.isConnected() || BleManager.requireInstance().isConnecting()
                ? R.drawable.gallery_title_link
                : R.drawable.gallery_title_disconnect);
        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    private void updateBatchTitle() {
        // Brings the batch bar up to date from selectedItems.size(). For example, one selected
        // item gives the singular suffix after "1" in the title, active delete and share buttons,
        // and an active move button only if a category exists; two selected items also get the
        // active merge background.
        int selectedCount = selectedItems.size();
        String suffix = getString(selectedCount > 1 ? R.string.notelist_batch_notes_android
                : R.string.notelist_batch_note_android);
        String title = String.format(getResources().getString(R.string
                .notelist_selected_page_android), selectedCount + suffix);

        batchTitleText.setText(title);

        // Only the background changes with the count; a tap on merge itself checks for exactly two
        // items and shows a tip otherwise.
        if (selectedCount == 2) {
            mergeButton.setBackground(context.getDrawable(R.drawable.gallery_btn_merge));
        } else {
            mergeButton.setBackground(context.getDrawable(R.drawable.gallery_btn_merge_cannot));
        }

        deleteButton.setEnabled(selectedCount > 0);
        deleteButton.setBackgroundResource(
                selectedCount > 0 ? R.drawable.gallery_btn_delete :
                        R.drawable.gallery_btn_delete_cannot);

        shareButton.setEnabled(selectedCount > 0);
        shareButton.setBackgroundResource(selectedCount > 0 ? R.drawable
                .gallery_btn_share : R.drawable.gallery_btn_share_cannot);

        // Move is enabled for two or more selected items, or for one when CategoryDBHelper reports
        // at least one category. With one item selected and no categories it stays disabled.
        if (selectedCount > 1 || (selectedCount == 1 && CategoryDBHelper
                .getCategoryCount() > 0)) {
            moveButton.setEnabled(true);
            moveButton.setBackgroundResource(R.drawable.gallery_btn_move_to);
        } else {
            moveButton.setEnabled(false);
            moveButton.setBackgroundResource(R.drawable.gallery_btn_move_to_cannot);
        }
    }

    private void restoreSortButtonState() {
        // The sort button stays highlighted until the setting records a first tap.
        boolean sortBtnClicked = SettingsManager.getDefault().getBoolean("note_sort_btn_clicked");
        sortButton.setSelected(!sortBtnClicked);
    }

    private void updateConnectionIcon() {
        // Called on resume and on visibility change. When the board is not connected, the
        // manager's connection state is reset along with the icon.
        if (!hasHandledContext()) {
            return;
        }

        if (!BleManager.requireInstance().isConnected()) {
            refreshConnectButton();
            BleManager.requireInstance().resetConnection();
        } else {
            connectButton.setImageResource(R.drawable.gallery_title_link);
        }
    }

    private void dismissSyncDialog() {
        // syncInProgress is cleared only when a showing dialog is closed here; onResultRecord
        // clears it on its own after calling this.
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            syncInProgress = false;
        }
    }

    private boolean hasLocationPermission() {
        // Both coarse and fine location must be granted before the startup scan in
        // subscribeDeviceEvents runs.
        return AndPermission.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Runs once a connection is accepted: connected without security support, or after the UID or
     * security check passes. firstSyncPrompt is set so the first reply with pages asks the user, a
     * storage request goes out at once unless one is outstanding, and a pending connection check
     * is dropped so it cannot warn about a board that did connect.
     */
    private void resetSyncState() {
        firstSyncPrompt = true;
        tryRequestStorage();
        handler.removeMessages(MSG_CHECK_CONNECTION);

        connectButton.setImageResource(deviceManager.isConnected() ? R.drawable.gallery_title_link
                : R.drawable.gallery_title_disconnect);
        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    /**
     * Last step of the guide chain, offered once per the guide_group setting.
     * adapter.getItemCount() includes the header and two footers, so a list with a single note
     * (count 4) never qualifies. It is also skipped while the board is busy or while guide step 1
     * is showing.
     */
    private void showGroupGuide() {

        if (!hasHandledContext()) {
            return;
        }

        if (guideStep == 1) {
            return;
        }

        if (groupGuide != null && groupGuide.isShowing()) {
            return;
        }

        if (!isGuideShown("guide_group")
                && adapter.getItemCount() > 4 && !deviceManager.isBusy()) {

            // The flag is written before the guide shows, so it is not offered again even if it is
            // dismissed at once.
            SettingsManager.getDefault().putBoolean("guide_group", true);
            groupGuide.show();
        }
    }

    private void registerCloudListener() {
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().registerSyncCallback(this, cloudListener);
        }
    }

    /**
     * Middle step of the guide chain. When the merge-group guide was already recorded, the list is
     * too short, or the board is busy, it falls through to showGroupGuide. Otherwise it records
     * the flag and posts message 3 after 50 ms, whose handler shows groupGuide.
     */
    private void showBatchGuide() {
        if (!hasHandledContext()) {
            return;
        }

        if (isGuideShown("guide_merge_group")
                || adapter.getItemCount() <= 4 || deviceManager.isBusy()) {
            showGroupGuide();
            return;
        }

        if (batchGuide != null && batchGuide.isShowing()) {
            return;
        }

        SettingsManager.getDefault().putBoolean("guide_merge_group", true);
        handler.sendEmptyMessageDelayed(3, 50L);
    }

    private void requestSharePermissions() {
        // Shares at once when storage permissions are already granted. Otherwise it asks; a grant
        // is tracked and opens the share dialog, and a refusal is only tracked.
        if (AndPermission.hasPermissions(context, LanguageUtils.getStoragePermissions())) {
            openShareDialog();
        } else {
            AndPermission.with(this)
                    .runtime()
                    .permission(LanguageUtils.getStoragePermissions())

                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            AnalyticsTracker.requireInstance().trackAllowStorage();
                            openShareDialog();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            AnalyticsTracker.requireInstance().trackRefuseStorage();
                        }
                    })
                    .start();
        }
    }

    private void unregisterCloudListener() {
        if (LoginHelper.isLogin()) {
            CloudManager.getInstance().unregisterSyncCallback(this, cloudListener);
        }
    }

    /**
     * Start of the guide chain, called on resume, on visibility change, and after loads or
     * inserts. Once guide_batch is recorded or the list is too short or the board is busy, it
     * hands over to showBatchGuide. Otherwise it shows the batch guide as step 1, and
     * guideListener continues the chain when that guide is dismissed.
     */
    private void showBatchGuideStep() {

        if (!hasHandledContext()) {
            return;
        }

        if (isGuideShown("guide_batch")
                || adapter.getItemCount() <= 4 || deviceManager.isBusy()) {
            showBatchGuide();
            return;
        }

        SettingsManager.getDefault().putBoolean("guide_batch", true);
        batchGuide = new GuideView(guideView, 1, activity,
                true, guideListener);
        guideStep = 1;
        batchGuide.show();
    }

    /**
     * Called when the batch title has slid in. Unlike the other steps it does not check whether
     * the board is busy, and it records guide_merge only after showing.
     */
    private void showMergeGuide() {
        if (!hasHandledContext()) {
            return;
        }

        if (isGuideShown("guide_merge") || adapter.getItemCount() <= 4) {
            return;
        }

        mergeGuide = new GuideView(mergeButton, 2, activity, true,
                guideListener);
        guideStep = 2;
        mergeGuide.show();

        SettingsManager.getDefault().putBoolean("guide_merge", true);
    }

    /**
     * Closes every floating piece of UI: the item menu with its mask, the sort popup, and the
     * share and date filter dialogs.
     */
    private void dismissAllPopups() {
        dismissMenu(false);

        if (sortPopup != null) {
            sortPopup.dismiss();
        }

        dismissNoteShare();
        dismissDateFilter();
    }

    private void dismissDateFilter() {
        // dismissAllowingStateLoss does not throw if the fragment state was already saved, which
        // matters because this also runs during configuration changes.
        Fragment prev = getFragmentManager().findFragmentByTag(TAG_DATE_FILTER);
        if (prev != null) {
            DialogFragment dialogFragment = (DialogFragment) prev;
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    private void dismissNoteShare() {
        ShareFragment shareFragment = (ShareFragment)
                getFragmentManager().findFragmentByTag(TAG_NOTE_SHARE);
        if (shareFragment != null) {
            shareFragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Scans when Bluetooth is on, and otherwise asks BleManager to enable it. A later
     * BleStateEvent of type 4 with subType 12 calls this method again. Exceptions from the drawing
     * manager are logged and swallowed.
     */
    private void startBleScan() {
        if (drawingManager != null) {
            try {
                if (drawingManager.isBluetoothEnable()) {
                    drawingManager.startScanRyDrawingDevice(10000);
                } else {
                    // 没有打开蓝牙, 帮用户自动打开
                    BleManager.enableBluetooth();
                }
            } catch (Exception e) {
                Logger.error("doScan", e.getMessage());
            }
        }
    }

    /**
     * Must run before subscribeDeviceEvents, which registers the sync callback on deviceManager
     * and may scan through drawingManager.
     */
    private void initDeviceManager() {
        deviceManager = BleManager.requireInstance();
        drawingManager = deviceManager.getDrawingManager();
    }

    /**
     * Subscribes to the board's event streams until the fragment detaches and registers
     * connectionListener. BleStateEvent type 1 starts the connecting spinner, 2 schedules a
     * connection check, 3 reports a found device, and 4 carries a subType that stops or starts
     * scanning.
     */
    private void subscribeDeviceEvents() {
        RxManager.getInstance().<BleStateEvent>observeTag(BleStateEvent.class)
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BleStateEvent>() {
                    @Override
                    public void accept(@NonNull BleStateEvent event) throws Exception {

                        if (!hasHandledContext()) {
                            return;
                        }

                        switch (event.type) {
                            case 1:
                                startConnectAnimation();
                                break;
                            case 2:
                                sendDelayedCheck();
                                break;
                            case 3: {
                                // The bonded address identifies the board used before; only that
                                // board is reconnected automatically.
                                String previousAddress = deviceManager.getBondedAddress();
                                // Only while in front: a scan of the connection screen above is its own.
                                if (isResumed() && event.device != null && drawingManager != null &&
                                        event.device.getAddress().equals(previousAddress)) {
                                    Logger.logInfo(TAG, "DEVICE_FOUNDED: address = " + event
                                            .device.getAddress());

                                    // 扫描到之前连接过的设备
                                    deviceManager.stopScan();
                                    deviceManager.connect(event.device);
                                }
                                break;
                            }
                            case 4: {
                                switch (event.subType) {
                                    // SubType 10 stops the scan and 12 starts one; other values
                                    // are ignored.
                                    case 10:
                                        deviceManager.stopScan();
                                        break;
                                    case 12:
                                        startBleScan();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

        RxManager.getInstance().<StrokeStyle>observeTag(StrokeStyle.class)
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StrokeStyle>() {
                    @Override
                    public void accept(@NonNull StrokeStyle strokeStyle)
                            throws Exception {
                        // Replies are acted on only while a storage-info request from
                        // tryRequestStorage is outstanding. A reply that arrives with no request
                        // pending is dropped.
                        if (!syncInProgress) {
                            return;
                        }

                        // A request made by requestStorageInfo only updates the red dot. The dot
                        // marks pages waiting on the device, but no sync starts. Both flags are
                        // released so the next poll can go out.
                        if (pendingStorageRefresh) {
                            pendingStorageRefresh = false;
                            syncInProgress = false;

                            if (strokeStyle.resultCode == SUCCESS_CODE
                                    && strokeStyle.pageCount > 0
                                    && strokeStyle.usedSize > 0) {
                                connectRedPoint.setVisibility(View.VISIBLE);
                            } else {
                                connectRedPoint.setVisibility(View.INVISIBLE);
                            }
                            return;
                        }

                        // A reply counts as having pages only with SUCCESS_CODE, a positive page
                        // count and a positive used size. Anything else takes the no-pages branch
                        // below.
                        if (strokeStyle.resultCode == SUCCESS_CODE
                                && strokeStyle.pageCount > 0
                                && strokeStyle.usedSize > 0) {
                            // Clears the spinner, shows the link icon and hides the red dot before
                            // this reply is acted on.
                            refreshConnectButton();

                            // An active date filter is left through switchFilter(0), which resets
                            // the sort type to 0 and reloads the full list.
                            if (filterStartTime != 0) {
                                switchFilter(0);
                            }

                            // The first reply after a connection asks the user through
                            // showSyncConfirm, and later replies sync straight away.
                            // resetSyncState and handleIntent set firstSyncPrompt back to
                            // true.
                            if (firstSyncPrompt) {
                                firstSyncPrompt = false;

                                showSyncConfirm(strokeStyle.usedSize, strokeStyle.pageCount);
                            } else {
                                // syncInProgress stays true here. While the confirm dialog is up,
                                // tryRequestStorage refuses further requests.
                                if (syncDialog != null && syncDialog.isShowing()) {
                                    return;
                                }

                                // syncInProgress stays true until connectionListener reports
                                // success or failure.
                                deviceManager.syncPages(strokeStyle.usedSize, strokeStyle.pageCount);
                            }
                        } else {
                            firstSyncPrompt = false;
                            syncInProgress = false;
                            refreshConnectButton();
                            ToastUtils.makeToast(getActivity(), R.string
                                            .write_board_state_sync_no_pages,
                                    Toast.LENGTH_SHORT).show();

                            // The next poll comes one full interval later.
                            startSyncTimer(true);
                        }
                    }
                });

        RxManager.getInstance().<DeviceEvent>observeTag(DeviceEvent.class)
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent deviceEvent) throws Exception {
                        // A screen above the gallery (connection, binding) handles its own board.
                        if (!hasHandledContext() || !isResumed()) {
                            return;
                        }

                        switch (deviceEvent.getEventType()) {
                            case 4:
                                Logger.logInfo(TAG,
                                        "EVENT_CALLBACK_VERIFY_UID resultCode = " + deviceEvent
                                                .resultCode + ", arg1" + deviceEvent.data);
                                if (deviceEvent.getCode() == SUCCESS_CODE) {
                                    // Data 0 accepts the connection and sends the first storage
                                    // request; data 1 drops the binding, disconnects, and releases
                                    // the sync flags without prompting.
                                    if ((int) deviceEvent.data == 0) {
                                        BleManager.showConnectedToast(getActivity());
                                        resetSyncState();
                                    } else if ((int) deviceEvent.data == 1) {
                                        deviceManager.clearBinding();
                                        if (deviceManager.isConnected()) {
                                            deviceManager.disconnect(false);
                                        }

                                        firstSyncPrompt = false;
                                        syncInProgress = false;

                                        refreshConnectButton();
                                        showNotConnectedTip();
                                    }
                                }
                                break;
                            case 0:
                                Logger.logInfo(TAG,
                                        "EVENT_CALLBACK_SECURITY_STATE resultCode = " +
                                        deviceEvent.getCode() + ", arg1" + deviceEvent.data);
                                if (deviceEvent.getCode() == SUCCESS_CODE) {
                                    // Data 0 asks the board to verify the logged-in UID, and the
                                    // answer arrives as event type 4. Data 255 is decided by
                                    // whether BleManager marks the device as new: a new device is
                                    // unbound and disconnected, a known one is accepted.
                                    if ((int) deviceEvent.data == 0) {
                                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                                    } else if ((int) deviceEvent.data == 255) {
                                        BleDevice bleDevice = deviceManager.getBleDevice();
                                        if (bleDevice == null) {
                                            return;
                                        }

                                        if (bleDevice.isNewDevice()) {
                                            deviceManager.clearBinding();
                                            if (deviceManager.isConnected()) {
                                                deviceManager.disconnect(false);
                                            }
                                            firstSyncPrompt = false;
                                            syncInProgress = false;
                                            refreshConnectButton();
                                            showNotConnectedTip();
                                        } else {
                                            BleManager.showConnectedToast(getActivity());
                                            resetSyncState();
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Push events are subscribed here together with the board streams, bound to the same
        // detach event.
        subscribePushEvents();
        // Success and failure both release syncInProgress, refresh the icon and restart polling
        // after a full interval; a dismissed dialog only restarts polling.
        connectionListener = new BleManager.SyncCallback() {
            @Override
            public void onSyncSucceeded() {
                syncInProgress = false;
                refreshConnectButton();
                startSyncTimer(true);
            }

            @Override
            public void onSyncStarted() {
                // A board sync that starts makes the next loadNotes rebind every row.
                skipNextRefresh = true;
            }

            @Override
            public void onDialogDismissed() {
                startSyncTimer(true);
            }

            @Override
            public void onSyncFailed() {
                syncInProgress = false;
                refreshConnectButton();
                startSyncTimer(true);
            }
        };
        deviceManager.setSyncCallback(connectionListener);
        // On startup a scan for the bonded board runs only with location permission, a stored
        // bonded address and no live connection. A match is then connected by BleStateEvent case
        // 3, provided the fragment is resumed.
        if (hasLocationPermission() && !deviceManager.isConnected()
                && !TextUtils.isEmpty(BleManager.requireInstance().getBondedAddress())) {
            startBleScan();
        }
    }

    /**
     * Debug builds only: a long press on the title opens DebugActivity, and returning false leaves
     * the long press unconsumed.
     */
    private void setupDebugLongClick() {
        rootView.findViewById(R.id.tv_gallery_title_rowrite)
                .setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Intent intent = new Intent(context, DebugActivity.class);
                        startActivity(intent);
                        return false;
                    }
                });
    }

    /**
     * Tells GalleryDecoration each row's type and whether it starts a grid row. isRowStart counts
     * the items back to the nearest timeline row or position 0. With two spans and [head,
     * timeline, A, B, C], A counts 1 and starts a row, B counts 2 and does not, and C counts 3 and
     * starts the next row.
     */
    private GalleryDecoration buildGridDecoration() {
        GalleryDecoration decoration =
                new GalleryDecoration(context, new GalleryDecoration.SectionTypeProvider() {
                    @Override
                    public int getSectionType(int position) {
                        return adapter.getItem(position).getType();
                    }

                    @Override
                    public boolean isRowStart(int position) {
                        List<GalleryItem> items = adapter.getItems();
                        boolean isStart = true;
                        if (position < 0) {
                            return true;
                        }

                        if (items != null) {
                            // A timeline row spans the full width, so it always starts a row.
                            if (items.get(position).getType() == GalleryItem.TYPE_TIMELINE) {
                                return true;
                            }

                            int sectionCount = 0;
                            // Position 0 is the header and is not counted, so without timeline
                            // rows the first item after the header counts 1 and starts a row.
                            while (position > 0) {
                                GalleryItem item = items.get(position);
                                if (item.getType() == GalleryItem.TYPE_TIMELINE) {
                                    break;
                                }

                                position--;
                                sectionCount++;
                            }

                            // Must match the span count used in initViews and
                            // onConfigurationChanged: 3 on large screens, otherwise 2.
                            int span = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
                            isStart = sectionCount % span == 1;
                        }

                        return isStart;
                    }
                });

        return decoration;
    }

    /**
     * Created only once; later calls keep the existing dialog.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CustomDialog.ProgressDialog2(context, true);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Subscribes the fragment's app events until detach: new notes, incoming intents, search text,
     * cloud task results, split results, merge mode changes and background updates.
     */
    private void subscribeEvents() {
        // A new note is inserted into the current list without reloading from the database, and
        // the grid then scrolls near it.
        RxBus.getInstance().observe(NoteEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NoteEvent>() {
                    @Override
                    public void accept(NoteEvent noteEvent) throws Exception {
                        Note note = noteEvent.note;
                        if (note == null) {
                            return;
                        }

                        // Only an existing note without a parent UUID becomes a row here; anything
                        // else leaves the grid unchanged.
                        if (note.getParentUuid() != null) {
                            return;
                        }

                        List<GalleryItem> items = new ArrayList<>(adapter.getItems());
                        Date dateInfo = new Date(noteEvent.note.getCreateDate());
                        String tempDate = dateFormat.format(dateInfo);

                        int sortType = SettingsManager.getDefault().getInt(PREF_SORTING_TYPE, 0);
                        // In timeline sort modes a timeline row is added only when no existing
                        // timeline row has the note's day, compared as yyyy-MM-dd strings.
                        if (sortType == SORT_TYPE_ONE || sortType == SORT_TYPE_TWO) {
                            boolean dateAdded = false;
                            for (GalleryItem galleryItem : items) {
                                if (galleryItem.getType() == GalleryItem.TYPE_TIMELINE) {
                                    Date temp = new Date(galleryItem.getCreateDate());
                                    if (tempDate.equalsIgnoreCase(dateFormat.format(temp))) {
                                        dateAdded = true;
                                        break;
                                    }
                                }
                            }

                            if (!dateAdded) {
                                GalleryItem timelineItem = new GalleryItem();
                                TimeLine timeLine =
                                        new TimeLine(TimeLineUtils.getDisplayDate(getActivity(),
                                                Long.valueOf(noteEvent.note.getCreateDate())),
                                                TimeLineUtils.getDayEnd(
                                                        Long.valueOf(noteEvent.note.getCreateDate()))
                                                        .longValue(),
                                                sortType);
                                timelineItem.setTimeLine(timeLine);
                                items.add(timelineItem);
                            }
                        }

                        GalleryItem item = new GalleryItem();
                        item.setNote(noteEvent.note);
                        items.add(item);

                        // Sorting places the new note and any new timeline row; the list passed in
                        // still holds the header and footers.
                        NoteUtils.sortGalleryItems(items, sortType);

                        // The diff is computed against the old list before setItems, and the
                        // updates are dispatched after it, so each notification describes the list
                        // the adapter already holds.
                        DiffUtil.DiffResult result =
                                DiffUtil.calculateDiff(new GalleryDiffCallback(adapter
                                        .getItems(), items), true);
                        adapter.setItems(items);

                        result.dispatchUpdatesTo(adapter);
                        int itemPosition = adapter.indexOf(item);
                        int recyclePosition = itemPosition;
                        // Chooses where to scroll. Positions 0 to 3 go to the top, any of the last
                        // four positions go to the last row, and others scroll to the note itself.
                        // For example, with 20 rows a note at 18 scrolls to 19, a note at 2 to 0,
                        // and a note at 10 to 10.
                        if (itemPosition >= 4) {
                            if (itemPosition >= adapter.getItemCount() - 4) {
                                recyclePosition = adapter.getItemCount() - 1;
                            }
                        } else {
                            recyclePosition = 0;
                        }
                        try {
                            recyclerView.scrollToPosition(recyclePosition);
                        } catch (Exception exception) {
                            Logger.error(TAG, "recycler view can't scroll to position: " +
                                    exception
                                            .getMessage());
                        }

                        // The first note hides the empty state.
                        if (emptyLayout.getVisibility() == View.VISIBLE) {
                            emptyLayout.setVisibility(View.GONE);
                            emptyArrowImage.setVisibility(View.GONE);
                        }

                        showBatchGuideStep();
                    }
                });


        RxBus.getInstance().observe(IntentHolder.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<IntentHolder>() {
                    @Override
                    public void accept(IntentHolder intentHolder) throws Exception {
                        // Each posted IntentHolder is handled like a new intent: scan control,
                        // connect-button state and removal of cloudListener.
                        handleIntent(intentHolder.getIntent());
                    }
                });

        // The text is the service id of a note to scroll to; empty text means only a refresh. When
        // hasHandledContext() is false, the next load is forced to rebind every row, and a reload
        // runs now only when a date filter is active.
        RxManager.getInstance().<TextEvent>observeTag(TextEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TextEvent>() {
                    @Override
                    public void accept(@NonNull TextEvent textEvent) throws Exception {
                        if (!hasHandledContext()) {
                            if (!TextUtils.isEmpty(textEvent.text)) {
                                isPendingFilter = true;

                                Runnable runnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollToNoteId(textEvent.text);
                                    }
                                };

                                // While a date filter is active, applySortMode(0) clears it,
                                // reloads and then scrolls. Without a filter no reload runs now,
                                // and isPendingFilter makes the next load rebind every row.
                                if (filterStartTime != 0) {
                                    applySortMode(0, runnable);
                                }

                            }
                            return;
                        }

                        if (!TextUtils.isEmpty(textEvent.text)) {
                            Runnable runnable = new Runnable() {

                                @Override
                                public void run() {
                                    scrollToNoteId(textEvent.text);
                                }
                            };

                            // With a filter, applySortMode(0) leaves it and reloads, and the
                            // runnable scrolls to the note once the new list is bound. Without
                            // one, loadNotes reloads and runs the runnable itself.
                            if (filterStartTime != 0) {
                                applySortMode(0, runnable);
                            } else {
                                loadNotes(false, runnable);
                            }
                        } else {
                            refreshNotes(false);
                        }

                    }
                });


        RxManager.getInstance().<TaskResult>observeTag(TaskResult.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TaskResult>() {
                    @Override
                    public void accept(@NonNull TaskResult result) throws Exception {
                        // Code 1 shows the progress strip, code 2 ends the sync with a completion
                        // toast, and code 3 ends it with a message chosen by the error code.
                        switch (result.resultCode) {
                            case 1:
                                // The strip appears only for a sync that cloudListener saw start.
                                if (cloudSyncing) {
                                    if (syncProgressBar.getVisibility() != View.VISIBLE) {
                                        syncProgressBar.setVisibility(View.VISIBLE);
                                        syncProgressBar.startProgress();
                                    }
                                }
                                break;
                            case 2:
                                if (!cloudRefreshing && !cloudSyncing) {
                                    return;
                                }

                                // The toast and the header close wait one second, while the flags
                                // and the progress strip are reset at once.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (hasHandledContext()) {
                                            CloudSyncToast.makeToast(getActivity(), R.string
                                                            .cloud_storage_sync_content12,
                                                    Toast.LENGTH_SHORT, true).show();
                                        }
                                        refreshLayout.finishRefreshing();
                                    }
                                }, 1000);

                                cloudRefreshing = false;
                                cloudSyncing = false;
                                if (syncProgressBar.getVisibility() != View.INVISIBLE) {
                                    syncProgressBar.setVisibility(View.INVISIBLE);
                                    syncProgressBar.stopProgress();
                                }
                                break;
                            case 3:
                                if (!cloudRefreshing && !cloudSyncing) {
                                    return;
                                }

                                int errorCode = (int) result.payload;
                                // -10001 closes silently and CLOUD_CODE_SYNC_LIMIT shows its own
                                // toast. 1700 opens showStorageFullDialog, and any other code shows
                                // the generic error toast.
                                switch (errorCode) {
                                    case CloudErrorCode.CANCEL_SILENCE:
                                        break;
                                    case CLOUD_CODE_SYNC_LIMIT:
                                        if (hasHandledContext()) {
                                            CloudSyncToast.makeToast(getActivity(), R.string
                                                            .cloud_storage_sync_content3,
                                                    Toast.LENGTH_SHORT, false).show();
                                        }
                                        break;
                                    case CloudErrorCode.STORAGE_LOW:
                                        showStorageFullDialog();
                                        break;
                                    default:
                                        if (hasHandledContext()) {
                                            CloudSyncToast.makeToast(getActivity(), R.string
                                                            .cloud_storage_sync_content11,
                                                    Toast.LENGTH_SHORT, false).show();
                                        }
                                        break;
                                }

                                // Unlike the success path, the header closes at once on failure.
                                refreshLayout.finishRefreshing();
                                cloudRefreshing = false;
                                cloudSyncing = false;
                                if (syncProgressBar.getVisibility() != View.INVISIBLE) {
                                    syncProgressBar.setVisibility(View.INVISIBLE);
                                    syncProgressBar.stopProgress();
                                }
                                break;
                            default:
                                break;
                        }

                    }
                });

        RxBus.getInstance().observeSticky(LabelEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LabelEvent>() {
                    @Override
                    public void accept(LabelEvent labelEvent) throws Exception {
                        // The LabelEvent result is shown with type 2, which selects the split
                        // success or failure messages.
                        showMergeResult(2, labelEvent.resultCode == SUCCESS_CODE);
                    }
                });

        RxManager.getInstance().<StateHolder>observeTag(StateHolder.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<StateHolder>() {
                    @Override
                    public void accept(StateHolder stateHolder) throws Exception {
                        // Ignored in batch mode, where setBatchMode keeps refresh and over-scroll
                        // turned off.
                        if (!hasHandledContext() || adapter.selectionMode) {
                            return;
                        }

                        switch (stateHolder.state) {
                            case StateHolder.INTO_MERGE:
                                Logger.error(TAG, "INTO_MERGE");
                                refreshLayout.setEnableRefresh(false);
                                refreshLayout.setEnableOverScroll(false);
                                break;
                            case StateHolder.EXIT_MERGE:
                                Logger.error(TAG, "EXIT_MERGE");
                                boolean autoUpload = SettingsManager.getDefault()
                                        .getBoolean(CloudSettings.uidKey("cloud_auto_sync"));
                                // Leaving merge mode restores refresh only if cloud auto sync is
                                // on; over-scroll always comes back.
                                refreshLayout.setEnableRefresh(autoUpload);
                                refreshLayout.setEnableOverScroll(true);
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Finds the rows whose background is the one named by the event and rebinds them. The
        // database lookup runs on an IO thread, and the rebinding runs on the main thread.
        RxManager.getInstance().<TitleEvent>observeTag(TitleEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap(new Function<TitleEvent, ObservableSource<List<GalleryItem>>>() {
                    @Override
                    public ObservableSource<List<GalleryItem>>
                    apply(TitleEvent titleEvent) throws Exception {
                        String fileName = null;
                        String uuid = null;
                        // A custom background title is itself the UUID and its file name is
                        // derived from it; otherwise the title is the file name and the UUID side
                        // is the background path from NoteCosManager. Rows matching either value,
                        // with a non-empty BgFileName, are collected.
                        if (NoteUtils.isCustomBackground(titleEvent.title)) {
                            fileName = NoteUtils.getFileName(titleEvent.title);
                            uuid = titleEvent.title;
                        } else {
                            fileName = titleEvent.title;
                            uuid = NoteCosManager.getInstance().getBackgroundPath(titleEvent
                                    .title);
                        }

                        List<GalleryItem> items = new ArrayList<>();
                        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
                        // Without a database session the list stays empty and nothing is rebound.
                        if (daoSession != null) {
                            List<Category> categories = daoSession.
                                    getCategoryDao().queryBuilder().
                                    where(CategoryDao.Properties.BgFileName.isNotNull(),
                                            CategoryDao.Properties.BgFileName.notEq(""))
                                    .whereOr(CategoryDao.Properties.BgFileName.eq(fileName),
                                            CategoryDao.Properties.BgFileName.eq(uuid))
                                    .build().list();
                            for (Category category : categories) {
                                GalleryItem item = new GalleryItem();
                                item.setCategory(category);
                                items.add(item);
                            }

                            List<Note> notes = daoSession.getNoteDao()
                                    .queryBuilder().where(
                                            NoteDao.Properties.BgFileName.isNotNull(),
                                            NoteDao.Properties.BgFileName.notEq(""))
                                    .whereOr(NoteDao.Properties.BgFileName.eq(fileName),
                                            NoteDao.Properties.BgFileName.eq(uuid))
                                    .build().list();
                            for (Note note : notes) {
                                GalleryItem item = new GalleryItem();
                                item.setNote(note);
                                items.add(item);
                            }
                        }
                        return Observable.just(items);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@NonNull List<GalleryItem> items)
                            throws Exception {
                        for (GalleryItem item : items) {
                            // indexOf works through equals, since these are new instances built
                            // from database rows. Each match still in the adapter is passed to
                            // adapter.notifyItemChanged at its position.
                            int position = adapter.indexOf(item);
                            if (position >= 0) {
                                adapter.notifyItemChanged(position);
                            }
                        }
                    }
                });
    }

    /**
     * The listener continues the guide chain only after the batch guide (step 1); dismissing the
     * merge or group guide ends the chain.
     */
    private void initBatchGuideCallback() {
        guideListener = new Guide.GuideListener() {
            @Override
            public void onDismiss() {
                if (guideStep == 1) {
                    showBatchGuide();
                }
            }

            @Override
            public void onShow() {

            }
        };
        // The drag-to-group guide that message 3 and showGroupGuide show.
        groupGuide = new GuideView(guideView, 3, activity, true, guideListener);
    }

    /**
     * Push event type 1 ends batch mode and, unless the board is syncing, cancels polling and asks
     * for storage at once. Because stopSyncTimer clears pendingStorageRefresh first, the reply
     * takes the full sync path.
     */
    private void subscribePushEvents() {
        RxManager.getInstance().<PushEvent>observeTag(PushEvent.class)
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<PushEvent>() {
                    @Override
                    public void accept(@NonNull PushEvent pushEvent) throws Exception {
                        if (pushEvent.type == 1) {
                            if (adapter.selectionMode) {
                                setBatchMode(false);
                            }

                            if (!deviceManager.isSyncing()) {
                                stopSyncTimer();
                                tryRequestStorage();
                            }

                        }
                    }
                });
    }

    /**
     * Runs on every resume: re-applies the refresh setting, the connection icon, the sort
     * highlight and the guide chain.
     */
    private void refreshCloudSyncState() {
        boolean autoUpload = SettingsManager.getDefault().getBoolean(CloudSettings.uidKey("cloud_auto_sync"));
        refreshLayout.setEnableRefresh(autoUpload);

        updateConnectionIcon();
        restoreSortButtonState();
        showBatchGuideStep();
    }

    /**
     * Shares the whole current selection; ShareFragment reports back through shareListener.
     */
    private void openShareDialog() {
        FragmentManager fm = getFragmentManager();
        new ShareFragment().showShareDialog(selectedItems, activity, fm, TAG_NOTE_SHARE, shareListener);
    }

    /**
     * Maps the returning shared element to the cover image of the row at pendingScrollPosition.
     * When that row has no view holder, the mapping is left unchanged. Only the first name is
     * mapped, which is the note UUID used as the cover's transition name.
     */
    private void setupSharedElementCallback() {
        activity.setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                RecyclerView.ViewHolder itemViewHolder = recyclerView.findViewHolderForAdapterPosition(pendingScrollPosition);
                if (itemViewHolder == null || itemViewHolder.itemView == null) {
                    return;
                }

                if (!ListUtils.isListEmpty(names)) {
                    Logger.debug(TAG, "names: " + names.toString());
                    Logger.debug(TAG, "exit noteId" + names.get(0));
                    Logger.debug(TAG, "exit shareObject: " + itemViewHolder.itemView
                            .findViewById(R.id.image));
                    sharedElements.put(names.get(0),
                            itemViewHolder.itemView.findViewById(R.id.image));
                }
            }
        });
    }

    /**
     * Starts a poll-style request. pendingStorageRefresh is raised before tryRequestStorage so the
     * reply is routed to the red-dot branch. If a request is already outstanding, nothing is sent
     * and the flag is dropped again.
     */
    private void requestStorageInfo() {
        pendingStorageRefresh = true;

        // When a request is already outstanding, its reply keeps the routing it was sent with.
        if (!tryRequestStorage()) {
            pendingStorageRefresh = false;
        }
    }

    /**
     * Configures the refresh header and pull handling. A pull starts a cloud sync when logged in.
     * On STATE_ERROR it shows a message that depends on Wi-Fi; otherwise the header closes 1.5 s
     * later through MSG_REFRESH_DONE while TaskResult events report the outcome.
     */
    private void setupRefreshLayout() {
        LoadingLayout refreshHeader = new LoadingLayout(context);
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.setOverScrollBottomShow(false);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                Logger.debug(TAG, "onRefresh=========");
                if (!LoginHelper.isLogin()) {
                    CloudSyncToast
                            .makeToast(getActivity(), R.string
                                            .server_user_info_acount_log_in_first,
                                    Toast.LENGTH_SHORT, false).show();
                    refreshLayout.finishRefreshing();
                    return;
                }

                SyncState syncHint = CloudManager.getInstance().startSync();
                // On Wi-Fi the error is a plain toast; on other networks a dialog offers to open
                // the wireless settings screen.
                if (syncHint == SyncState.STATE_ERROR) {
                    refreshLayout.finishRefreshing();

                    if (NetworkUtils.isWifi(getActivity())) {
                        CloudSyncToast
                                .makeToast(getActivity(),
                                        R.string.cloud_storage_sync_content11,
                                        Toast.LENGTH_SHORT, false).show();
                    } else {
                        Dialog createdDialog = new CustomDialog
                                .NormalDialogBuilder(context)
                                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                .setMessage(R.string.cloud_storage_sync_content1)
                                .setNegativeButton(R.string.common_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setPositiveButton(R.string.cloud_storage_sync_content2,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                startActivity(new Intent(Settings
                                                        .ACTION_WIRELESS_SETTINGS));
                                            }
                                        })
                                .create();

                        createdDialog.setCancelable(false);
                        createdDialog.show();

                    }
                } else {
                    // Both branches send the same delayed close; the first pull also marks
                    // cloudRefreshing, so later TaskResult events are acted on.
                    if (!cloudRefreshing) {
                        cloudRefreshing = true;
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_DONE, 1500);
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_REFRESH_DONE, 1500);
                    }
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                Logger.debug(TAG, "HeadViewOfRefresh=========");
            }

            @Override
            public void onPullingDown(TwinklingRefreshLayout refreshLayout, float fraction) {
                // Hides the strip while the header is pulled, so the two indicators do not show
                // together.
                if (syncProgressBar.getVisibility() == View.VISIBLE) {
                    syncProgressBar.setVisibility(View.INVISIBLE);
                    syncProgressBar.stopProgress();
                }
            }

            @Override
            public void onPullUpReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                Logger.debug(TAG, "onPullUpReleasing=========");
            }

            @Override
            public void onPullDownReleasing(TwinklingRefreshLayout refreshLayout, float fraction) {
                Logger.debug(TAG, "onPullDownReleasing=========");
                MobclickAgent.onEvent(getActivity(), "pull_down_refresh");
            }

            @Override
            public void onFinishRefresh() {
                // One second after the header closes, the strip returns if CloudManager still
                // reports STATE_SYNCING.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CloudManager.getInstance().getSyncState() == SyncState
                                .STATE_SYNCING) {
                            if (syncProgressBar.getVisibility() == View.INVISIBLE) {
                                syncProgressBar.setVisibility(View.VISIBLE);
                                syncProgressBar.startProgress();
                            }
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Deletes the whole selection after confirmation. If any selected item is still syncing, no
     * dialog opens. The database delete runs through NoteDbHelper, and only on success is the list
     * rebuilt, emptied timeline rows removed, and batch mode ended.
     */
    private void showDeleteConfirm() {

        if (!SyncGuard.checkItemsNotSyncing(getActivity(), selectedItems)) {
            return;
        }

        CustomDialog.NormalDialogBuilder dialogBuilder = new CustomDialog.NormalDialogBuilder(context);
        // Singular or plural suffix from the count; for example, 3 items give the plural suffix
        // after "3" in the message.
        String suffix = getString(selectedItems.size() > 1 ? R.string
                .notelist_batch_notes_android : R.string.notelist_batch_note_android);
        String messageWithCountDown = String.format(getString(R.string
                        .notelist_alert_delete_multi_mesg_android),
                selectedItems.size() + suffix);

        Dialog dialog = dialogBuilder.setTitle(
                R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(messageWithCountDown)
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MobclickAgent.onEvent(context, "tap_delete ok");

                                dialog.dismiss();
                                NoteDbHelper.deleteGalleryItemsAsync(selectedItems, new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean isSuccess) throws Exception {
                                        if (!isSuccess) {
                                            return;
                                        }

                                        // One copy is edited and the other kept as the old list
                                        // for the diff; the adapter's own list stays unchanged
                                        // until setItems.
                                        final List<GalleryItem> items = new ArrayList<>(adapter.getItems());
                                        final List<GalleryItem> oldItems = new ArrayList<>(adapter.getItems());

                                        items.removeAll(selectedItems);

                                        int sortType = SettingsManager.getDefault().getInt(PREF_SORTING_TYPE, 0);
                                        // A timeline row whose next item is neither a note nor a
                                        // category has lost its day. For example, deleting B from
                                        // [head, T1, A, T2, B, foot, foot] leaves T2 before a
                                        // footer, so T2 is removed. A timeline row at the very end
                                        // has no next item and stays.
                                        if (sortType == SORT_TYPE_ONE || sortType == SORT_TYPE_TWO) {
                                            List<GalleryItem> toDeleteTimeLineItems = new ArrayList<>();
                                            for (int i = 0; i < items.size(); i++) {
                                                GalleryItem item = items.get(i);
                                                if (item.getType() == GalleryItem.TYPE_TIMELINE && i + 1 < items.size()) {
                                                    GalleryItem nextItem = items.get(i + 1);
                                                    int type = nextItem.getType();
                                                    if (type != GalleryItem.TYPE_NOTE && type != GalleryItem.TYPE_CATEGORY) {
                                                        toDeleteTimeLineItems.add(items.get(i));
                                                    }
                                                }
                                            }
                                            items.removeAll(toDeleteTimeLineItems);
                                        }

                                        adapter.setItems(items);
                                        DiffUtil.calculateDiff(new GalleryDiffCallback(oldItems, items), true)
                                                .dispatchUpdatesTo(adapter);

                                        selectedItems.clear();
                                        setBatchMode(false);

                                        // Three rows left means only the header and two footers.
                                        if (adapter.getItemCount() == 3) {
                                            emptyLayout.setVisibility(View.VISIBLE);
                                            emptyArrowImage.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }).create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Warns only when the board is neither connected nor connecting.
     */
    private void showNotConnectedTip() {
        if (!deviceManager.isConnected() && !deviceManager.isConnecting()) {
            ToastUtils.makeToast(getActivity(),
                    R.string.notelist_device_no_connect_tips, Toast
                            .LENGTH_SHORT).show();
        }
    }

    /**
     * Dialog for the cloud STORAGE_LOW error. The positive button enters batch selection mode.
     * When the language is not Chinese, the buttons use the European text size.
     */
    private void showStorageFullDialog() {
        CustomDialog.NormalDialogBuilder dialogBuilder = new CustomDialog.NormalDialogBuilder(context);
        if (!LanguageUtils.isChinese()) {
            dialogBuilder.setButtonTextSize(getResources().getDimension(R.dimen.european_text_size));
        }
        Dialog createdDialog = dialogBuilder.
                setMessage(getString(R.string.cloud_storage_sync_content5))
                .setNegativeButton(R.string.cloud_storage_sync_content6,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.cloud_storage_sync_content9,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setBatchMode(true);
                                updateBatchTitle();
                            }
                        })
                .create();

        createdDialog.setCancelable(false);
        createdDialog.show();

    }

    /**
     * Wires the click targets, the event subscriptions and the guide listener. handleArguments
     * runs last, after connectionListener and all subscriptions exist, since an auto-connect click
     * may start a scan whose events they handle.
     */
    @Override
    protected void bindListeners() {
        createPageButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        batchCancelButton.setOnClickListener(this);
        batchTitleText.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        subscribeDeviceEvents();
        subscribeEvents();
        // Also builds groupGuide, which showGroupGuide and message 3 need.
        initBatchGuideCallback();

        handleArguments();
    }

    @Override
    protected void initViews() {
        // Looks up views and builds the grid, drag handling and adapter. The connect and batch
        // views are found after the adapter is set up; their click listeners are attached later in
        // bindListeners.
        guideView = rootView.findViewById(R.id.view_guide);

        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyArrowImage = rootView.findViewById(R.id.empty_btn_arrow);
        createPageButton = rootView.findViewById(R.id.create_page);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        noSearchResultLayout = rootView.findViewById(R.id.layout_no_search_result);

        refreshLayout = rootView.findViewById(R.id.cloud_refresh);
        // Set up right after lookup; the listener refers to syncProgressBar, found next, which it
        // uses only once a pull happens.
        setupRefreshLayout();
        syncProgressBar = rootView.findViewById(R.id.cloud_progress_bar);

        int spanCount = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
        recyclerView.setLayoutManager(new WrapContentGridLayoutManager(context, spanCount));
        GalleryDecoration headerDecoration = buildGridDecoration();
        // Added at index 0 so onConfigurationChanged can replace it through
        // getItemDecorationAt(0).
        recyclerView.addItemDecoration(headerDecoration, 0);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Inserted rows appear at once, while removals animate over 300 ms.
        itemAnimator.setAddDuration(0);
        itemAnimator.setRemoveDuration(300);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setItemTouchListener(new DragRecyclerView.OnItemTouchListener() {
            @Override
            public void onMerge(View source, View target, Observable<Integer> observable) {
                int sourcePosition = recyclerView.getChildAdapterPosition(source);
                int targetPosition = recyclerView.getChildAdapterPosition(target);
                // Position 0 is the header and -1 a detached view, so merging needs both positions
                // above 0.
                if (sourcePosition > 0 && targetPosition > 0) {
                    mergeItems(sourcePosition, targetPosition, observable);
                }
            }

            @Override
            public int compareItems(View source, View target) {
                int sourcePosition = recyclerView.getChildAdapterPosition(source);
                int targetPosition = recyclerView.getChildAdapterPosition(target);
                if (sourcePosition < 0 || targetPosition < 0) {
                    return 0;
                }

                GalleryItem pickedItem = adapter.getItem(sourcePosition);
                GalleryItem hoverItem = adapter.getItem(targetPosition);
                // Orders by creation date: 1 when the picked item is newer, otherwise -1,
                // including equal dates.
                if (pickedItem.getCreateDate() > hoverItem.getCreateDate()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            @Override
            public boolean isMergeable(View source, View target) {
                int sourcePosition = recyclerView.getChildAdapterPosition(source);
                int targetPosition = recyclerView.getChildAdapterPosition(target);
                if (sourcePosition < 0 || targetPosition < 0) {
                    return false;
                }
                GalleryItem pickedItem = adapter.getItem(sourcePosition);
                GalleryItem hoverItem = adapter.getItem(targetPosition);
                return pickedItem.isMergeable() && hoverItem.isMergeable();
            }

            @Override
            public boolean canOperate(View source, View target) {
                int sourcePosition = recyclerView.getChildAdapterPosition(source);
                int targetPosition = recyclerView.getChildAdapterPosition(target);

                if (sourcePosition < 0 || targetPosition < 0) {
                    return false;
                }

                GalleryItem pickedItem = adapter.getItem(sourcePosition);
                GalleryItem hoverItem = adapter.getItem(targetPosition);

                // Both items must pass SyncGuard before a drag may act on them.
                if (!SyncGuard.checkItemNotSyncing(getActivity(), pickedItem)) {
                    return false;
                }

                if (!SyncGuard.checkItemNotSyncing(getActivity(), hoverItem)) {
                    return false;
                }

                return true;
            }
        });
        // Starts with an empty list with room for 100 items; loadNotes fills it.
        adapter = new GalleryAdapter(new ArrayList<GalleryItem>(100));
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position, final GalleryItem item) {
                // Clicks within 500 ms of the previous one, timeline rows, and items still syncing
                // do nothing.
                if (ClickThrottle.isWithinInterval(500L)) {
                    return;
                }

                if (item.getType() == GalleryItem.TYPE_TIMELINE) {
                    return;
                }

                if (!SyncGuard.checkItemNotSyncing(getActivity(), item)) {
                    return;
                }

                view.setDrawingCacheEnabled(true);
                // Acts only when no item menu exists and batch mode is off. Notes open
                // SalonActivity with a shared-element transition; categories open
                // NoteGalleryActivity with request code 100.
                if (floatingMenu == null && !adapter.selectionMode) {
                    if (item.getType() == GalleryItem.TYPE_NOTE) {
                        // The row is scrolled into view and the activity starts on the next
                        // pre-draw, so the cover view used as the shared element is laid out by
                        // then.
                        pendingScrollPosition = position;
                        recyclerView.scrollToPosition(position);
                        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                                .OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                                Intent intent = new Intent(context, SalonActivity.class);
                                intent.putExtra("KEY_NOTE_UUID", item.getNote().getUuid());
                                intent.putExtra("isFromGallery", true);
                                intent.putExtra("KEY_IS_FROM_GALLERY", 0);
                                Logger.debug(TAG, "options noteId" + item.getNote().getUuid());
                                Logger.debug(TAG, "onclick shareObject: " + view.findViewById(R
                                        .id.image));
                                // Cleared before opening, so the next loadNotes rebinds every row
                                // only if SalonActivity sets it in the meantime.
                                SalonActivity.sDataChanged = false;
                                Bundle bundle = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id
                                                .image), item.getNote().getUuid()).toBundle();
                                startActivityForResult(intent, 300, bundle);
                                getActivity().overridePendingTransition(0, 0);
                                view.setDrawingCacheEnabled(false);
                                return true;
                            }
                        });
                    } else {
                        Intent intent = new Intent(context, NoteGalleryActivity.class);
                        intent.putExtra("KEY_CATEGORY_ID", item.getCategory().getId());
                        startActivityForResult(intent, 100);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(int position, GalleryItem item) {
                // A long press on a note outside batch mode starts a new selection with that note
                // as check number 0. Other long presses are not consumed.
                if (item.getType() == GalleryItem.TYPE_NOTE && !adapter.selectionMode) {
                    selectedItems.clear();

                    GalleryItem galleryItem = adapter.getItems().get(position);
                    galleryItem.setCheckNo(selectedItems.size());
                    selectedItems.add(galleryItem);

                    String suffix = getString(selectedItems.size() > 1 ? R.string
                            .notelist_batch_notes_android : R.string.notelist_batch_note_android);
                    String messageWithCountDown = String.format(getResources().getString(R
                                    .string.notelist_selected_page_android),
                            selectedItems.size() + suffix);
                    batchTitleText.setText(messageWithCountDown);

                    setBatchMode(true);
                    MobclickAgent.onEvent(context, "long_press_paper");
                    return true;
                }

                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        titleLayout = rootView.findViewById(R.id.rl_title);
        connectButton = rootView.findViewById(R.id.tv_connect_btn);
        connectRedPoint = rootView.findViewById(R.id.connect_red_point);
        sortButton = rootView.findViewById(R.id.tv_sort_btn);
        searchButton = rootView.findViewById(R.id.tv_search_btn);
        batchTitleLayout = rootView.findViewById(R.id.rl_batch_title);
        batchCancelButton = rootView.findViewById(R.id.tv_batch_cancel_btn);
        batchTitleText = rootView.findViewById(R.id.tv_batch_title);
        mergeButton = rootView.findViewById(R.id.tv_batch_merge_btn);
        deleteLayout = rootView.findViewById(R.id.rl_delete);
        shareButton = rootView.findViewById(R.id.tv_share_btn);
        moveButton = rootView.findViewById(R.id.tv_move_btn);
        deleteButton = rootView.findViewById(R.id.iv_delete_btn);

        // Created only here, so code that reads selectedItems relies on initViews having run.
        selectedItems = new ArrayList<>();

        if (AppConfig.isDebugMode()) {
            setupDebugLongClick();
        }

        initProgressDialog();
        StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
        setupSharedElementCallback();
    }

    /**
     * Back is consumed by the first match in this order: the progress dialog (which also cancels a
     * running share through ShareUtils), the three guides, batch mode, then the item menu.
     * Returning false leaves the press to the host.
     */
    @Override
    public boolean onBackPressed() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            ShareUtils.setCancelled(true);
            return true;
        }

        if (batchGuide != null && batchGuide.isShowing()) {
            batchGuide.dismiss();
            return true;
        }

        if (mergeGuide != null && mergeGuide.isShowing()) {
            mergeGuide.dismiss();
            return true;
        }

        if (groupGuide != null && groupGuide.isShowing()) {
            groupGuide.dismiss();
            return true;
        }

        if (adapter.selectionMode) {
            setBatchMode(false);
            return true;
        }

        if (floatingMenu != null) {
            dismissMenu(false);
            return true;
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_gallery;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult: ");

        // Dispatches on the result code only; the request code is not checked. RESULT_OK and 400
        // name a note to scroll to on the next resume, 100 ends batch mode, 200 names a category
        // or a note, and 500 suppresses the next reload.
        switch (resultCode) {
            case Activity.RESULT_OK:
            case 400:
                hasPendingFilterIntent = true;
                pendingTargetType = KIND_NOTE;
                pendingTargetId = data.getLongExtra("KEY_NOTE_ID", -1);
                // A date filter is left so the target row is part of the reloaded list.
                if (filterStartTime != 0) {
                    switchFilter(0);
                }

                int uuidType = data.getIntExtra("uuidType", -1);
                // uuidType 1 registers cloudListener again, which handleIntent and
                // onFragmentAttach remove.
                if (uuidType == 1) {
                    registerCloudListener();
                }
                break;
            case Activity.RESULT_CANCELED:
                Logger.debug(TAG, "onActivityResult: RESULT_CANCELED");
                break;
            case 100: {
                setBatchMode(false);
                break;
            }
            case 200: {
                // A 200 result without data clears the pending scroll.
                if (data == null) {
                    hasPendingFilterIntent = false;
                    break;
                }

                hasPendingFilterIntent = true;
                pendingTargetId = data.getLongExtra("KEY_CATEGORY_ID", -1);
                // The category id wins; KEY_NOTE_ID is read as the target only when no category id
                // is present.
                if (pendingTargetId != -1) {
                    pendingTargetType = KIND_CATEGORY;
                } else {
                    pendingTargetId = data.getLongExtra("KEY_NOTE_ID", -1);
                    pendingTargetType = KIND_NOTE;
                }

                if (filterStartTime != 0) {
                    switchFilter(0);
                }
                break;
            }
            case 500: {
                skipOnResumeRefresh = true;
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch runs only when ClickThrottle does not report a rapid click.
        if (!ClickThrottle.isRapidClick()) {
            if (v.getId() == R.id.create_page) {
                startActivity(new Intent(context,
                        CategoryInfoActivity.class));
            } else if (v.getId() == R.id.tv_connect_btn) {
                // Connect button. Logged in and connected, it asks for storage at most once per 10
                // s, or switches a syncing board to files sync mode. Logged in but not connected,
                // it scans for the bonded board or opens ConnectionActivity. Logged out, it opens
                // the login route.
                if (LoginHelper.isLogin()) {
                    if (deviceManager.isConnected()) {
                        if (!deviceManager.isSyncing()) {
                            if (System
                                    .currentTimeMillis() - lastConnectClickTime < 10000) {
                                return;
                            }

                            lastConnectClickTime = System.currentTimeMillis();
                            tryRequestStorage();
                        } else {
                            deviceManager.getDrawingManager().switchToFilesSyncMode();
                        }
                    } else {
                        if (!TextUtils.isEmpty(deviceManager.getBondedAddress())) {
                            startBleScan();
                            // Disabled until refreshConnectButton runs, for example from
                            // MSG_CHECK_CONNECTION or a connection result, so repeated taps do not
                            // start more scans.
                            connectButton.setEnabled(false);
                        } else {
                            startActivity(new Intent(context, ConnectionActivity.class));
                        }
                    }
                } else {
                    ARouter.getInstance().build("/login/login")
                            .withBoolean("keep_alive", true)
                            .withBoolean("is_from_user_info", false)
                            .navigation(context);
                }
            } else if (v.getId() == R.id.tv_sort_btn) {
                // The first tap records the sort button as seen and removes its highlight.
                if (sortButton.isSelected()) {
                    SettingsManager.getDefault().putBoolean("note_sort_btn_clicked", true);
                    sortButton.setSelected(false);
                }

                showSortPopup();
            } else if (v.getId() == R.id.tv_search_btn) {
                AnalyticsTracker.requireInstance().trackSearchEntry();
                Logger.error(TAG, "click search");
                Intent intent = new Intent(context, SearchActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.tv_batch_cancel_btn) {
                if (adapter.selectionMode) {
                    setBatchMode(false);
                }
            } else if (v.getId() == R.id.tv_batch_merge_btn) {
                // Merge needs exactly two selected items, none of them still syncing. The button
                // is disabled until the preview dialog or a render error releases it.
                if (selectedItems.size() == 2) {
                    MobclickAgent.onEvent(context, "tap_merge");

                    if (!SyncGuard.checkItemsNotSyncing(getActivity(), selectedItems)) {
                        return;
                    }

                    mergeButton.setEnabled(false);
                    showMergeConfirm();
                } else {
                    MobclickAgent.onEvent(context, "tap_merge failed");
                    ToastUtils.makeToast(getActivity(),
                            R.string.notelist_merge_two_pages_tips,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.iv_delete_btn) {
                MobclickAgent.onEvent(context, "tap_delete_notes");
                showDeleteConfirm();
            } else if (v.getId() == R.id.tv_move_btn) {
                if (!SyncGuard.checkItemsNotSyncing(getActivity(), selectedItems)) {
                    return;
                }
                MobclickAgent.onEvent(context, "tap_move_to");

                // Sorted by GalleryItem.SORT_DEFAULT before the ids are collected, so
                // MoveToActivity receives them in that order. Only notes can be selected, which
                // getNote() here relies on.
                Collections.sort(selectedItems, GalleryItem.SORT_DEFAULT);

                long[] noteIds = new long[selectedItems.size()];
                for (int i = 0; i < selectedItems.size(); ++i) {
                    noteIds[i] = selectedItems.get(i).getNote().getId();
                }

                Intent intent = new Intent(context, MoveToActivity.class);
                intent.putExtra("KEY_MOVE_NOTE_IDS", noteIds);
                // Request code 100; a result code of 100 coming back ends batch mode in
                // onActivityResult.
                startActivityForResult(intent, 100);
            } else if (v.getId() == R.id.tv_share_btn) {
                if (!SyncGuard.checkItemsNotSyncing(getActivity(), selectedItems)) {
                    return;
                }
                MobclickAgent.onEvent(context, "tap_multi_export");

                // Nothing happens with an empty selection.
                if (selectedItems.size() > 0) {
                    requestSharePermissions();
                }
            }
        } else {
            Logger.error(TAG, "fast click");
        }
    }

    /**
     * Rebuilds the grid for the new screen size. The span count depends on it, so the decoration
     * and the GridLayoutManager are replaced. Setting the adapter again re-runs
     * onAttachedToRecyclerView, which installs the span lookup on the new manager. Cached views
     * are dropped by shrinking the cache to 0 and clearing the pool before restoring a cache of 2.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        recyclerView.setLayoutParams(recyclerView.getLayoutParams());
        recyclerView.removeItemDecoration(recyclerView.getItemDecorationAt(0));
        recyclerView.addItemDecoration(buildGridDecoration(), 0);
        recyclerView.invalidateItemDecorations();
        int spanCount = UiUtils.isLargeScreen(context.getResources()) ? 3 : 2;
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(context,
                spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(0);
        recyclerView.setAdapter(adapter);
        recyclerView.getRecycledViewPool().clear();
        recyclerView.setItemViewCacheSize(2);

        // One map is reused and cleared before each view's set of dimensions.
        Map<Integer, Integer> sizes = new HashMap<>();
        TextView toolTitle = rootView.findViewById(R.id.tv_gallery_title_rowrite);
        sizes.clear();
        sizes.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.gallery_fragment_top_align2);
        sizes.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.x60);
        LayoutUtils.updateLayoutParams(getResources(), toolTitle, sizes);
        toolTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));

        sizes.clear();
        sizes.put(LayoutUtils.ParamType.HEIGHT, R.dimen.gallery_batch_title_height);
        sizes.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.gallery_fragment_batch_title_margin_top);
        LayoutUtils.updateLayoutParams(getResources(), batchTitleLayout, sizes);

        sizes.clear();
        sizes.put(LayoutUtils.ParamType.WIDTH, R.dimen.gallery_batch_title_item_edge);
        sizes.put(LayoutUtils.ParamType.HEIGHT, R.dimen.gallery_batch_title_item_edge);
        LayoutUtils.updateLayoutParams(getResources(), batchCancelButton, sizes);
        LayoutUtils.updateLayoutParams(getResources(), shareButton, sizes);
        LayoutUtils.updateLayoutParams(getResources(), moveButton, sizes);
        LayoutUtils.updateLayoutParams(getResources(), mergeButton, sizes);

        sizes.clear();
        sizes.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_empty_btn_arrow_width);
        sizes.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_empty_btn_arrow_height);

        LayoutUtils.updateLayoutParams(getResources(), emptyArrowImage, sizes);

        batchTitleText.setHeight(getResources().getDimensionPixelSize(R.dimen
                .gallery_batch_title_item_edge));
        batchTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.gallery_batch_title_text));
        // Open popups and dialogs are closed after the relayout, before the managers are told
        // about the new configuration.
        dismissAllPopups();

        CloudManager.getInstance().onConfigurationChanged(newConfig);

        if (renamePopup != null) {
            renamePopup.onConfigurationChanged(newConfig);
        }

        AdManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Releases the shared BleManager and removes this fragment's sync and ad callbacks.
        BleManager.requireInstance().release();
        BleManager.requireInstance().setSyncCallback(null);
        AdManager.getDefault(getActivity()).setOnLoadingListener(null);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "onHiddenChanged: ");
        updateConnectionIcon();
        showBatchGuideStep();
        // Polling stops while hidden and restarts with an immediate tick when shown again. Shown,
        // this page takes the board's sync results again (the main screen's other notes page takes
        // them while it is shown).
        if (hidden) {
            stopSyncTimer();
        } else {
            deviceManager.setSyncCallback(connectionListener);
            startSyncTimer(false);
        }
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stops any fling before the state refresh and reload.
        recyclerView.stopScroll();
        refreshCloudSyncState();

        // skipOnResumeRefresh wins over everything. Otherwise a reload runs unless
        // handleSalonReturn already did one, with autoScroll when a target row is pending.
        if (skipOnResumeRefresh) {
            skipOnResumeRefresh = false;
        } else if (!ignoreNextResume) {
            if (hasPendingFilterIntent) {
                refreshNotes(true);
                hasPendingFilterIntent = false;
            } else {
                refreshNotes(false);
            }
        }
        // Cleared on every resume, so it suppresses at most one reload.
        ignoreNextResume = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart: ");
    }

    @Override
    public void onStop() {
        Logger.debug(TAG, "onStop: ");
        super.onStop();
    }

    /**
     * Opens the date range dialog. A chosen range resets the stored sort type to 0, sets the
     * filter bounds and reloads the list.
     */
    private void showDateFilterDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(TAG_DATE_FILTER);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DateFilterFragment dateFilterFragment = DateFilterFragment
                .newInstance();
        dateFilterFragment.show(getFragmentManager(), TAG_DATE_FILTER);
        dateFilterFragment.setOnSearchListener(new DateFilterFragment.OnSearchListener() {
            @Override
            public void onRangeSelected(long startTime, long endTime) {
                SettingsManager.getDefault().putInt(PREF_SORTING_TYPE, 0);

                filterStartTime = startTime;
                filterEndTime = endTime;

                refreshNotes(false);
            }
        });
    }

    /**
     * Used by the sort popup, the show-all button and the paths that need the unfiltered list; see
     * applySortMode for when a reload happens.
     */
    private void switchFilter(final int index) {
        applySortMode(index, null);
    }

    /**
     * Opens the rename popup for the row at position, filled with the note or category name. Items
     * still syncing are refused. Empty input keeps the popup open and shows a tip.
     */
    private void renameItem(final int position) {
        if (!SyncGuard.checkItemNotSyncing(getActivity(), adapter.getItem(position))) {
            return;
        }

        MobclickAgent.onEvent(context, "tap_rename");

        if (renamePopup == null) {
            renamePopup = new RenameNotePopup(context);
        }

        renamePopup.setListener(new RenameNotePopup.OnRenameListener() {
            @Override
            public void onConfirm() {
                String input = renamePopup.getInputText();

                if (input.length() > 0) {
                    applyRename(position, input);
                    renamePopup.dismiss();
                } else {
                    ToastUtils.makeToast(getActivity(),
                            R.string.notelist_rename_view_name_nil,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDismiss() {
                selectedTextView.setBackgroundColor(Color.TRANSPARENT);
                selectedTextView = null;
            }
        });

        GalleryItem item = adapter.getItem(position);
        if (item.getType() == GalleryItem.TYPE_NOTE) {
            Note note = item.getNote();
            renamePopup.setInputText(note.getNoteName());
        } else {
            Category category = item.getCategory();
            renamePopup.setInputText(category.getName());
        }

        // Shown centred over the grid and raised by the x246 dimension.
        int popUpY = -(int) getResources().getDimension(R.dimen.x246);
        renamePopup.showAtLocation(recyclerView, Gravity.CENTER, 0, popUpY);
    }

    /**
     * Adapter callbacks; the position passed is the item's index at click time, looked up by
     * indexOf.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position, GalleryItem item);

        boolean onItemLongClick(int position, GalleryItem item);
    }

    /**
     * Spinning icon while a connection is being made; refreshConnectButton stops it.
     */
    private void startConnectAnimation() {

        if (!hasHandledContext()) {
            return;
        }

        connectButton.clearAnimation();

        Animation progressDrawable = AnimationUtils.loadAnimation(activity, R.anim.progress_drawable);
        LinearInterpolator interpolator = new LinearInterpolator();
        progressDrawable.setInterpolator(interpolator);
        connectButton.setImageResource(R.drawable.gallery_title_link);
        connectButton.startAnimation(progressDrawable);

        connectRedPoint.setVisibility(View.INVISIBLE);
    }

    /**
     * Stores autoConnect under EXTRA_AUTO_CONNECT, which handleArguments reads back.
     */
    public static GalleryFragment newInstance(boolean autoConnect) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_AUTO_CONNECT, autoConnect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only a GalleryActivity host has the mask; other hosts are left unchanged.
     */
    final void setHostMaskVisible(boolean visible) {
        BaseActivity hostActivity = activity;
        if (hostActivity instanceof GalleryActivity) {
            ((GalleryActivity) hostActivity).setMaskTransparent(visible);
        }
    }

    private void setHostTabVisible(boolean visible) {
        BaseActivity hostActivity = activity;
        if (hostActivity instanceof GalleryActivity) {
            ((GalleryActivity) hostActivity).setTabVisible(visible);
        }
    }

    /**
     * Runs only while connected, and disposes any previous timer first. For example, check false
     * ticks at 0, 5, 10 minutes and on; check true ticks at 5, 10 and on. Each tick polls through
     * requestStorageInfo when the board is connected and idle, and otherwise stops the timer. The
     * subscription ends when the fragment detaches.
     */
    private void startSyncTimer(boolean check) {
        if (deviceManager.isConnected()) {
            stopSyncTimer();
            long delay = check ? SYNC_INTERVAL_MINUTES : 0;
            syncTimer = Observable
                    .interval(delay, SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES)
                    .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (hasHandledContext()) {
                                Logger.logInfo(TAG, "aLong = " + aLong);

                                if (deviceManager.isConnected() && !deviceManager.isSyncing()) {
                                    requestStorageInfo();
                                } else {
                                    stopSyncTimer();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Result 300 from SalonActivity: the list reloads now with autoScroll to KEY_CURRENT_NOTE_ID,
     * onResume skips its own reload, and the enter transition waits until the pre-draw set by
     * restoreScrollPosition starts it.
     */
    public void handleSalonReturn(int resultCode, Intent data) {
        switch (resultCode) {
            case 300:
                hasPendingFilterIntent = true;
                ignoreNextResume = true;
                pendingTargetType = KIND_NOTE;
                pendingTargetId = data.getLongExtra("KEY_CURRENT_NOTE_ID", -1);
                activity.postponeEnterTransition();
                refreshNotes(true);
                break;
            default:
                break;
        }
    }

    /**
     * Enters or leaves batch mode. Both directions reset the merge button look and toggle
     * dragging, refresh and over-scroll. Entering slides the batch bars in, hides the host tab and
     * shows the merge guide once the title is in. Leaving slides them out, resets every selected
     * checkNo to -1, clears the selection, and restores the tab and create button after the
     * animation.
     */
    private void setBatchMode(boolean shouldSetBatch) {
        mergeButton.setTextColor(ContextCompat.getColor(context, R.color.merge_disable));
        mergeButton.setBackground(context.getDrawable(R.drawable.gallery_btn_merge_cannot));
        recyclerView.setDragable(!shouldSetBatch);

        boolean autoUpload = SettingsManager.getDefault().getBoolean(CloudSettings.uidKey("cloud_auto_sync"));
        // In batch mode refresh is off; otherwise it follows the cloud auto sync setting.
        refreshLayout.setEnableRefresh(shouldSetBatch ? false : autoUpload);
        refreshLayout.setEnableOverScroll(!shouldSetBatch);

        if (shouldSetBatch) {
            batchTitleLayout.setVisibility(View.VISIBLE);
            TranslateAnimation top2topAnimation = new TranslateAnimation
                    (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                            .RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            top2topAnimation.setDuration(300);
            top2topAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onEnd() {
                    titleLayout.setVisibility(View.INVISIBLE);
                    showMergeGuide();
                }
            });
            batchTitleLayout.startAnimation(top2topAnimation);
            createPageButton.setVisibility(View.INVISIBLE);

            deleteLayout.setVisibility(View.VISIBLE);
            TranslateAnimation bottom2bottomAnimation = new TranslateAnimation
                    (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                            .RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            bottom2bottomAnimation.setDuration(300);
            deleteLayout.startAnimation(bottom2bottomAnimation);

            // The flag is set before the rebind because onBindViewHolder reads it to show the
            // checkboxes.
            adapter.setSelectionMode(true);
            adapter.notifyDataSetChanged();

            setHostTabVisible(false);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
            TranslateAnimation top2topAnimation = new TranslateAnimation
                    (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                            .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
            top2topAnimation.setDuration(300);
            top2topAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onEnd() {
                    batchTitleLayout.setVisibility(View.INVISIBLE);
                }
            });
            batchTitleLayout.startAnimation(top2topAnimation);

            TranslateAnimation bottom2bottomAnimation = new TranslateAnimation
                    (Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                            .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            bottom2bottomAnimation.setDuration(300);
            bottom2bottomAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onEnd() {
                    deleteLayout.setVisibility(View.INVISIBLE);
                    setHostTabVisible(true);
                    createPageButton.setVisibility(View.VISIBLE);
                    fadeView(createPageButton, 300, 1, null);
                }
            });
            deleteLayout.startAnimation(bottom2bottomAnimation);

            // Check numbers are reset before the list is cleared, so rows rebound next show no
            // number.
            for (GalleryItem item : selectedItems) {
                item.setCheckNo(-1);
            }
            selectedItems.clear();
            adapter.setSelectionMode(false);
            adapter.notifyDataSetChanged();

        }
        // Also runs after leaving, so the bar reflects an empty selection.
        updateBatchTitle();
    }

    private void refreshNotes(boolean showProgress) {
        loadNotes(showProgress, null);
    }

    /**
     * soft true closes the menu but keeps the host mask and the half-transparent status bar.
     */
    void dismissMenu(boolean soft) {
        if (circularMenuHelper == null) {
            return;
        }

        circularMenuHelper.dismissMenu();
        floatingMenu = null;

        if (!soft) {
            setHostMaskVisible(false);
            StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
        }
    }

    /**
     * Asks before syncing the reported pages. When logged out while a UID is still stored, the
     * board is disconnected and the request released instead.
     */
    private void showSyncConfirm(final int totalSize, final int pages) {

        if (!LoginHelper.isLogin() && !TextUtils.isEmpty(LoginHelper.getUid())) {
            if (deviceManager.isConnected()) {
                deviceManager.getDrawingManager().disconnectDevice();
            }

            syncInProgress = false;
            return;
        }

        // The only caller passes a positive page count, so the message always carries the number
        // of pages.
        String message = pages > 0 ? String.format(getResources().
                getString(R.string.write_board_state_sync_alert_info_mutil_pages_android), pages) : "";
        CustomDialog.NormalDialogBuilder dialogBuilderSync = new CustomDialog.NormalDialogBuilder(context);
        syncDialog = dialogBuilderSync
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // syncInProgress stays true until connectionListener reports the
                                // result.
                                deviceManager.syncPages(totalSize, pages);
                                MobclickAgent.onEvent(context, "tap_sync_immediately");
                            }
                        })
                .setNegativeButton(R.string.common_cancel, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining releases the request and shows the red dot.
                                syncInProgress = false;
                                connectRedPoint.setVisibility(View.VISIBLE);
                                MobclickAgent.onEvent(context, "tap_not_sync");

                            }
                        })
                .create();
        syncDialog.setCancelable(false);
        // The field is cleared on every dismissal, so the StrokeStyle subscriber's showing check
        // sees no dialog afterwards.
        syncDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                syncDialog = null;
            }
        });
        syncDialog.setCanceledOnTouchOutside(false);
        syncDialog.show();
    }

    private boolean isPrefEnabled(String key) {
        return SettingsManager.getDefault().getBoolean(key, false);
    }

    /**
     * Guides not yet recorded count as not shown.
     */
    private boolean isGuideShown(String key) {
        return SettingsManager.getDefault().getBoolean(key, false);
    }

    /**
     * Scrolls to the first note whose service id equals serviceId; with no match nothing moves.
     */
    private void scrollToNoteId(final String serviceId) {
        List<GalleryItem> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            final GalleryItem item = items.get(i);
            if (item.getType() == GalleryItem.TYPE_NOTE) {

                if (serviceId.equals(item.getNote().getServiceId())) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    private Bitmap mergeBitmaps(Note note1, Note note2) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;

        String imageFileName1 = MediaFiles.getRoWritePath(note1.getImageFileName());
        String imageFileName2 = MediaFiles.getRoWritePath(note2.getImageFileName());

        Bitmap background = NoteUtils.composeBackgroundWithImage(note1.getBgImgType(),
                note1.getBgFileName(), null);

        Bitmap image1 = BitmapFactory.decodeFile(imageFileName1, opts);
        Bitmap image2 = BitmapFactory.decodeFile(imageFileName2, opts);

        if (image1 == null || image2 == null) {
            return null;
        }

        if (background == null) {
            return null;
        }

        Bitmap combined = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(combined);

        canvas.drawBitmap(image1, 0, 0, null);
        canvas.drawBitmap(image2, 0, 0, null);

        return combined;

    }

    /**
     * Sets up the ad listener, shows a pop-up ad if AdManager decides one is due, and removes
     * cloudListener.
     */
    @Override
    public void onFragmentAttach(Context context) {
        super.onFragmentAttach(context);
        Logger.debug(TAG, "onFragmentAttach: ");
        AdManager.getDefault(getActivity()).setOnLoadingListener(new AdManager.OnLoadingListener() {
            @Override
            public void onError() {
            }

            @Override
            public void onShown(int ad_type) {
                Logger.error(TAG, "AdManager onAutoShown");
            }

            @Override
            public void onDismiss(int ad_type) {
                Logger.error(TAG, "AdManager onDismiss");
            }
        });
        AdManager.getDefault(getActivity()).showPopAdIfNeed();
        unregisterCloudListener();
    }

    /**
     * Without EXTRA_SCAN_DEVICE, a running scan is stopped (with a delayed connection check if
     * stopScan reports true), the first-reply prompt is re-armed, and the connect button is
     * clicked or refreshed. With it, a scan starts unless the board is connected or already
     * scanning.
     */
    private void handleIntent(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_SCAN_DEVICE, false)) {
            if (BleManager.requireInstance().stopScan()) {
                sendDelayedCheck();
            }

            firstSyncPrompt = true;
            if (intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false)) {
                connectButton.performClick();
            } else {
                refreshConnectButton();
            }
        } else {
            if (!BleManager.requireInstance().isConnected() && !BleManager.requireInstance()
                    .getDrawingManager().isLeScanning()) {
                startBleScan();
            }
        }

        // cloudListener is removed in both cases; onActivityResult can register it again.
        unregisterCloudListener();
    }

    /**
     * Shares one row 300 ms later, after removing the item menu's mask. A note is shared alone; a
     * category is expanded into its notes, sorted by the category's sort type. An empty category
     * opens no dialog.
     */
    final void shareItem(final GalleryItem item) {
        final long waitDuration = 300;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setHostMaskVisible(false);
                StatusBarUtils.setStatusBarColor(activity, R.color.alertview_bgColor_alert);
                List<GalleryItem> flattenedItems = new ArrayList<>();
                if (item.getType() == GalleryItem.TYPE_NOTE) {
                    flattenedItems.add(item);
                    MobclickAgent.onEvent(activity, "tap_export");
                } else {
                    final List<Note> notes =
                            NoteDbHelper.getNotes(item.getCategory()
                                    .getUuid());

                    NoteUtils.sortNotes(notes, item.getCategory().getSortType());
                    for (Note noteToBeExported : notes) {
                        GalleryItem galleryItem = new GalleryItem();
                        galleryItem.setNote(noteToBeExported);
                        flattenedItems.add(galleryItem);
                    }
                }

                if (flattenedItems.size() > 0) {
                    FragmentManager fm = getFragmentManager();
                    new ShareFragment().showShareDialog(flattenedItems, activity, fm, TAG_NOTE_SHARE,
                            shareListener);
                }
            }
        }, waitDuration);
    }

    /**
     * judge if a file is exist and legal to access
     *
     * @param file file need to be judged.
     * @return true if can be read, false otherwise.
     * @throws NoSuchFieldException if the file class has no "path" field
     */
    public static final boolean isLegalFile(File file) throws NoSuchFieldException {

        // Null, missing and unreadable files are refused first.
        if (file == null) {
            Log.d(GalleryFragment.TAG, "isLegalFile: file is null");
            return false;
        }
        if (!file.exists()) {
            Log.d(GalleryFragment.TAG, "isLegalFile: file not exists");
            return false;
        }
        if (!file.canRead()) {
            Log.d(GalleryFragment.TAG, "isLegalFile: file can't read");
            return false;
        }

        final Field field = file.getClass().getDeclaredField("path");
        field.setAccessible(true);

        Log.d(GalleryFragment.TAG, "isLegalFile: " + field.toString().indexOf(0));
        // Only a regular file with a length above zero passes.
        if (!file.isFile()) {
            Log.d(GalleryFragment.TAG, "isLegalFile: file is not file");
            return false;
        }
        if (file.length() <= 0) {
            Log.d(GalleryFragment.TAG, "isLegalFile: file length is <= 0");
            return false;
        }

        return true;
    }

    /**
     * Starts cloud sync if idle, checks for updates, asks for storage permission and sets up the
     * device managers.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        startCloudSync();

        // check for new versions
        UpdateManager.getInstance().checkUpdate();

        LanguageUtils.requestStoragePermission(activity);

        initDeviceManager();
    }

    /**
     * Reloads the whole list. The database read runs on an IO thread and binding runs on the main
     * thread. callback runs after the adapter holds the new list, and autoScroll makes
     * restoreScrollPosition scroll to the pending target.
     */
    private void loadNotes(final boolean autoScroll, final Runnable callback) {
        Logger.error(TAG, "updateNotes");
        Observable.create(new ObservableOnSubscribe<List<GalleryItem>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<GalleryItem>> emitter)
                    throws Exception {
                List<GalleryItem> items = new ArrayList<>();
                int sortingType = SettingsManager.getDefault().getInt(PREF_SORTING_TYPE, 0);
                // A date filter always groups by timeline, as sort type two does.
                if (filterStartTime != 0) {
                    sortingType = SORT_TYPE_TWO;
                }
                List<Category> categories;
                if (filterStartTime == 0) {
                    categories = CategoryDBHelper.getAll();
                } else {
                    categories = CategoryDBHelper.getCategoriesBetween(filterStartTime,
                            filterEndTime);
                }
                List<String> locations = new ArrayList<>();
                // Categories come first, then notes, and each adds a timeline row the first time
                // its day appears. For example, with sort type 1, a category and a note created
                // the same day yield the category, one timeline row and the note before sorting.
                for (Category category : categories) {
                    GalleryItem item = new GalleryItem();
                    item.setCategory(category);
                    items.add(item);

                    if (sortingType == SORT_TYPE_ONE || sortingType == SORT_TYPE_TWO) {
                        Date dateInfo = new Date(category.getCreateDate());
                        String tempDate = dateFormat.format(dateInfo);
                        if (!locations.contains(tempDate)) {
                            locations.add(tempDate);

                            GalleryItem timelineItem = new GalleryItem();
                            TimeLine timeLine = new TimeLine(TimeLineUtils.getDisplayDate(getActivity(),
                                    Long.valueOf(category.getCreateDate())),
                                    TimeLineUtils.getDayEnd(Long.valueOf(category.getCreateDate())).longValue(),
                                    sortingType);
                            timelineItem.setTimeLine(timeLine);
                            items.add(timelineItem);
                        }
                    }
                }

                List<Note> notes;
                if (filterStartTime == 0) {
                    notes = NoteDbHelper.getNotes("");
                } else {
                    notes = NoteDbHelper.getNotesBetween("", filterStartTime, filterEndTime);
                }
                for (Note note : notes) {
                    GalleryItem item = new GalleryItem();
                    item.setNote(note);

                    items.add(item);

                    if (sortingType == SORT_TYPE_ONE || sortingType == SORT_TYPE_TWO) {
                        Date dateInfo = new Date(note.getCreateDate());
                        String tempDate = dateFormat.format(dateInfo);
                        if (!locations.contains(tempDate)) {
                            locations.add(tempDate);

                            GalleryItem timelineItem = new GalleryItem();
                            TimeLine timeLine = new TimeLine(TimeLineUtils.getDisplayDate(getActivity(),
                                    Long.valueOf(note.getCreateDate())),
                                    TimeLineUtils.getDayEnd(Long.valueOf(note.getCreateDate())).longValue(),
                                    sortingType);
                            timelineItem.setTimeLine(timeLine);
                            items.add(timelineItem);
                        }
                    }
                }

                NoteUtils.sortGalleryItems(items, sortingType);
                // In filter mode the first timeline row gets the show-all button, whose click
                // leaves the filter.
                if (filterStartTime != 0 && !items.isEmpty() && items.get(0).getType() == GalleryItem.TYPE_TIMELINE) {
                    items.get(0).setShowAll(true);
                }

                emitter.onNext(items);
                emitter.onComplete();
            }
        }).compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<GalleryItem>>() {
                    @Override
                    public void accept(@NonNull List<GalleryItem> items)
                            throws Exception {
                        // Measured before the header is inserted, so it looks at the first sorted
                        // row.
                        boolean isShowAllVisible = !items.isEmpty() && items.get(0).getType()
                                == GalleryItem.TYPE_TIMELINE;
                        for (GalleryItem item : items) {
                            if (item.getType() != GalleryItem.TYPE_NOTE) {
                                continue;
                            }
                            // Matches fresh items against the selection through equals, swaps in
                            // the new instance and restores its checkNo, so a reload keeps the
                            // batch selection and its numbering.
                            int index = selectedItems.indexOf(item);
                            if (index > -1) {
                                selectedItems.set(index, item);
                                item.setCheckNo(index);
                            }
                        }
                        GalleryItem headerItem = new GalleryItem();
                        headerItem.setType(GalleryItem.TYPE_HEAD);
                        // One header at position 0 and two footers at the end, so an empty result
                        // has three rows.
                        items.add(0, headerItem);

                        // add footer
                        for (int i = 0; i < 2; i++) {
                            GalleryItem galleryItem = new GalleryItem();
                            galleryItem.setType(GalleryItem.TYPE_FOOT);
                            items.add(galleryItem);
                        }

                        // Kept before setItems as the old list for the diff.
                        List<GalleryItem> originalItems = adapter.getItems();

                        adapter.setItems(items);
                        boolean uidIsSame = TextUtils.equals(currentUid, LoginHelper.getUid());
                        if (uidIsSame) {
                            // A full rebind replaces the diff when SalonActivity changed data, a
                            // board sync started, or a TextEvent arrived without context; all
                            // three flags are cleared together.
                            if (SalonActivity.sDataChanged
                                    || skipNextRefresh
                                    || isPendingFilter) {
                                SalonActivity.sDataChanged = false;
                                skipNextRefresh = false;
                                isPendingFilter = false;
                                adapter.notifyDataSetChanged();
                            } else {
                                DiffUtil.calculateDiff(new GalleryDiffCallback
                                        (originalItems, items), true).dispatchUpdatesTo(adapter);
                            }
                        } else {
                            currentUid = LoginHelper.getUid();
                            adapter.notifyDataSetChanged();
                        }

                        // Three rows means nothing but header and footers. Without a filter this
                        // shows the empty state; with a filter it shows the no-result view.
                        boolean isDataEmpty = items.size() == 3;
                        if (isDataEmpty && filterStartTime == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyArrowImage.setVisibility(View.VISIBLE);
                        } else {
                            if (emptyLayout.getVisibility() == View.VISIBLE) {
                                emptyLayout.setVisibility(View.GONE);
                                emptyArrowImage.setVisibility(View.GONE);
                            }
                        }
                        noSearchResultLayout.setVisibility(isDataEmpty && filterStartTime != 0 ?
                                View.VISIBLE : View.GONE);
                        restoreScrollPosition(autoScroll, items.size());

                        // Counts content rows: the total minus header and two footers, minus the
                        // show-all timeline row. For example, a filter with three notes on one day
                        // gives 7 - 3 - 1 = 3, which starts the guide chain. Outside filter mode
                        // timeline rows still count.
                        int galleryItemSize = adapter.getItemCount();
                        galleryItemSize -= 3;
                        if (isShowAllVisible) {
                            galleryItemSize -= 1;
                        }
                        if (galleryItemSize >= 2) {
                            showBatchGuideStep();
                        }

                        if (callback != null) {
                            callback.run();
                        }

                    }
                });
    }

    /**
     * position is the number of rows to search. A pending id of -1 scrolls to the top. A note
     * target is scrolled to on the next main-thread pass and its pre-draw starts the postponed
     * enter transition; a category target is scrolled to directly. Without autoScroll nothing
     * moves.
     */
    private void restoreScrollPosition(boolean autoScroll, int position) {
        if (autoScroll) {
            if (pendingTargetId == -1) {
                recyclerView.scrollToPosition(0);
                return;
            }

            if (pendingTargetType == KIND_NOTE) {
                for (int i = 0; i < position; i++) {
                    GalleryItem item = adapter.getItem(i);
                    if (item.getType() == GalleryItem.TYPE_NOTE
                            && item.getNote().getId().longValue() == pendingTargetId) {
                        // Recorded so the shared-element callback finds this row's cover.
                        pendingScrollPosition = i;
                        final int targetPosition = i;
                        BaseApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(targetPosition);
                                recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver
                                        .OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        recyclerView.getViewTreeObserver()
                                                .removeOnPreDrawListener(this);
                                        recyclerView.requestLayout();
                                        activity.startPostponedEnterTransition();
                                        return true;
                                    }
                                });
                                Logger.debug(TAG, "current main thread" + Thread
                                        .currentThread());
                            }
                        });
                        Logger.debug(TAG, "current main thread" + Thread.currentThread());
                        break;
                    }
                }
            } else if (pendingTargetType == KIND_CATEGORY) {
                for (int i = 0; i < position; ++i) {
                    GalleryItem item = adapter.getItem(i);
                    if (item.getType() == GalleryItem.TYPE_CATEGORY
                            && item.getCategory().getId().longValue() == pendingTargetId) {
                        recyclerView.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows a success or failure tip for one second. KIND_NOTE picks the merge messages; any other
     * type picks the split messages.
     */
    private void showMergeResult(final int type, boolean isSuccess) {
        String message;
        if (isSuccess) {
            if (type == KIND_NOTE) {
                message = getString(R.string.notelist_merge_note_success);
            } else {
                message = getString(R.string.drawboard_split_success);
            }

            if (mergeSuccessDialog == null) {
                mergeSuccessDialog = new TipDialog
                        .TipBuilder(context)
                        .setType(TipDialog.TipBuilder.TYPE_SUCCESS)
                        .setMessage(message).create();
            } else {
                mergeSuccessDialog.setMessage(message);
            }
            mergeSuccessDialog.show();

            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (mergeSuccessDialog.isShowing()) {
                                mergeSuccessDialog.dismiss();
                            }
                        }
                    });
        } else {
            if (type == KIND_NOTE) {
                message = getString(R.string.notelist_merge_note_failed);
            } else {
                message = getString(R.string.drawboard_split_failed);
            }
            if (mergeFailDialog == null) {
                mergeFailDialog = new TipDialog
                        .TipBuilder(context)
                        .setType(TipDialog.TipBuilder.TYPE_ERROR)
                        .setMessage(message)
                        .create();
            } else {
                mergeFailDialog.setMessage(message);
            }
            mergeFailDialog.show();

            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            if (mergeFailDialog.isShowing()) {
                                mergeFailDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Touches are consumed whenever a menu exists. A menu whose isOpen() returns true is also
     * dismissed. Without a menu the touch passes on.
     */
    public boolean handleMenuTouch(View view, MotionEvent event) {
        if (floatingMenu != null && floatingMenu.isOpen()) {
            dismissMenu(false);
            return true;
        }
        if (floatingMenu == null) {
            return false;
        }
        return true;
    }

    /**
     * Mode 3 keeps the date range and opens the filter dialog; every other mode clears the range.
     * Modes 0, 1 and 2 are stored and reloaded only when they differ from the current mode, which
     * counts as 3 during a filter. For example, mode 1 during a filter stores 1 and reloads; mode
     * 1 when 1 is stored and no filter is active does nothing, and callback does not run.
     */
    private void applySortMode(int mode, Runnable callback) {
        int prevMode = (filterStartTime == 0) ? SettingsManager.getDefault()
                .getInt(PREF_SORTING_TYPE, 0) : 3;
        if (mode != 3) {
            filterStartTime = 0;
            filterEndTime = 0;
        }
        switch (mode) {
            case SORT_TYPE_ONE:
                if (prevMode != SORT_TYPE_ONE) {
                    SettingsManager.getDefault().putInt(PREF_SORTING_TYPE, SORT_TYPE_ONE);
                    loadNotes(false, callback);
                }
                break;
            case SORT_TYPE_TWO:
                if (prevMode != SORT_TYPE_TWO) {
                    SettingsManager.getDefault().putInt(PREF_SORTING_TYPE, SORT_TYPE_TWO);
                    loadNotes(false, callback);
                }
                break;
            case SORT_TYPE_THREE:
                showDateFilterDialog();
                break;
            case 0:
                if (prevMode != 0) {
                    SettingsManager.getDefault().putInt(PREF_SORTING_TYPE, 0);
                    loadNotes(false, callback);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finishes a drag merge. The item at sourcePosition is held in targetItem and the item at
     * targetPosition in sourceItem. Two notes become a new category named "A+B" through
     * truncateTitle; a note and a category move or add the note into that category; two categories
     * merge into the one at sourcePosition, renamed the same way. The database update and the drop
     * observable are zipped, so the list changes after both emit.
     */
    private void mergeItems(int sourcePosition, int targetPosition, Observable<Integer> observable) {
        Logger.logInfo(TAG, "mergePosition = " + sourcePosition +
                ", deletePosition = " + targetPosition);
        GalleryItem targetItem = adapter.getItem(sourcePosition);
        GalleryItem sourceItem = adapter.getItem(targetPosition);

        Category category = null;
        Observable<Boolean> dbUpdate = null;
        if (targetItem.getType() == GalleryItem.TYPE_NOTE) {
            if (sourceItem.getType() == GalleryItem.TYPE_NOTE) {
                Note noteOld = targetItem.getNote();
                Note noteNew = sourceItem.getNote();
                String mixedName = NoteUtils.truncateTitle(noteOld.getNoteName() + "+" + noteNew.getNoteName());
                category = new Category(mixedName);
                dbUpdate = NoteDbHelper.combineNotes(category, noteOld, noteNew);
            } else {
                Note oldNote = targetItem.getNote();
                category = sourceItem.getCategory();
                dbUpdate = NoteDbHelper.moveNoteToCategory(oldNote, category);
            }
        } else {
            if (sourceItem.getType() == GalleryItem.TYPE_NOTE) {
                category = targetItem.getCategory();
                dbUpdate = NoteDbHelper.addNoteToCategory(category, sourceItem.getNote());
            } else {
                category = targetItem.getCategory();
                Category categoryNew = sourceItem.getCategory();
                category.setName(NoteUtils.truncateTitle(category.getName() + "+" + categoryNew.getName()));
                dbUpdate = NoteDbHelper.mergeCategories(category, categoryNew);
            }
        }

        final GalleryItem item = new GalleryItem();
        item.setCategory(category);
        Logger.debug(TAG, "category count:" + category.getCount());
        if (dbUpdate != null) {
            Observable.zip(dbUpdate,
                    observable, new BiFunction<Boolean, Integer, Integer>() {
                        @Override
                        public Integer apply(Boolean updated, Integer droppedPosition) throws Exception {
                            return droppedPosition;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            item.setCategory(item.getCategory());
                            // The resulting category replaces the row at sourcePosition, and the
                            // row at targetPosition is removed.
                            adapter.setItem(sourcePosition, item);
                            adapter.notifyItemChanged(sourcePosition);
                            adapter.removeAt(targetPosition);
                            adapter.notifyItemRemoved(targetPosition);

                            int sortType = SettingsManager.getDefault().getInt(PREF_SORTING_TYPE, 0);
                            if (sortType == SORT_TYPE_ONE || sortType == SORT_TYPE_TWO) {
                                List<GalleryItem> items = new ArrayList<>(adapter.getItems());
                                int sourcePos = sourcePosition;
                                int targetPos = targetPosition;
                                if (sourcePos > targetPos) {
                                    int temp = targetPos;
                                    targetPos = sourcePos;
                                    sourcePos = temp;
                                }
                                for (int i = sourcePos - 1; i < targetPos; i++) {
                                    GalleryItem current = items.get(i);
                                    if (current.getType() == GalleryItem.TYPE_TIMELINE && i + 1 < items.size()) {
                                        GalleryItem nextItem = items.get(i + 1);
                                        int type = nextItem.getType();
                                        if (type != GalleryItem.TYPE_NOTE && type != GalleryItem.TYPE_CATEGORY) {
                                            adapter.removeAt(i);
                                            adapter.notifyItemRemoved(i);
                                        }
                                    }
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Merges the selected notes on an IO thread. The progress dialog appears only after 500 ms
     * and, once shown, stays for at least 500 ms. For example, a dialog shown at 500 ms and a
     * result at 650 ms gives 150 ms elapsed, so onMergeFinished waits 350 ms more.
     */
    private void mergeNotes(final Note note1, final Note note2) {
        mergeButton.setTextColor(ContextCompat.getColor(context, R.color
                .merge_disable));
        final Disposable timerDisposable = Observable.timer(500, TimeUnit.MILLISECONDS)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        progressDialog.setMessage(getResources().getString(R.string
                                .notelist_merge_note_processing));
                        progressDialog.show();
                        mergeStartTime = System.currentTimeMillis();
                    }
                });
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(NoteUtils.mergeNotes(NoteUtils.extractNotes(selectedItems)));
            }
        })
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(final Boolean result) throws Exception {
                        timerDisposable.dispose();
                        if (progressDialog != null
                                && progressDialog.isShowing()) {
                            long timeElapsed = System
                                    .currentTimeMillis() - mergeStartTime;
                            if (timeElapsed < 500) {
                                Observable.timer(500 - timeElapsed, TimeUnit
                                        .MILLISECONDS)
                                        .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        progressDialog.dismiss();
                                        onMergeFinished(result);
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                onMergeFinished(result);
                            }
                        } else {
                            onMergeFinished(result);
                        }
                    }
                });
    }

    /**
     * Shows the result tip, reloads the list and leaves batch mode with an empty selection.
     */
    private void onMergeFinished(Boolean result) {
        showMergeResult(KIND_NOTE, result.booleanValue());
        refreshNotes(false);
        selectedItems.clear();
        updateBatchTitle();
        setBatchMode(false);
    }

    /**
     * Animates alpha from the current value to newAlpha, cancelling any running view property
     * animation first; the listener is optional.
     */
    private void fadeView(View view, long duration, float
            newAlpha, AnimatorEndListener listener) {
        view.animate().cancel();
        ObjectAnimator animatorView = ObjectAnimator.ofFloat(view, "alpha", new float[]{view
                .getAlpha(), newAlpha});
        animatorView.setDuration(duration);
        if (listener != null) {
            animatorView.addListener(listener);
        }
        animatorView.start();
    }

    /**
     * Notes are renamed and marked modified; categories are refreshed through CategoryDBHelper,
     * renamed and marked modified. Only the row at position is rebound.
     */
    private void applyRename(int position, String title) {
        GalleryItem item = adapter.getItem(position);

        if (item.getType() == GalleryItem.TYPE_NOTE) {
            Note note = item.getNote();
            note.setNoteName(title);
            NoteDbHelper.markModified(note);
        } else {
            Category category = item.getCategory();
            CategoryDBHelper.refresh(category);
            category.setName(title);
            CategoryDBHelper.markModified(category);
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * Opens a floating menu over the row's view. At most one menu exists at a time, and items
     * still syncing are refused. The host mask and a half-transparent status bar show while it is
     * open, and dismissMenu undoes them.
     */
    private void showItemMenu(GalleryItem item, final View view) {
        if (circularMenuHelper == null) {
            circularMenuHelper = new FloatingMenuHelper();
        }

        if (floatingMenu != null) {
            return;
        }

        if (!SyncGuard.checkItemNotSyncing(getActivity(), item)) {
            return;
        }

        floatingMenu = circularMenuHelper
                .createMenu(getActivity(), view, new GalleryItemActionListener(this, item));
        // toggle(true) runs 300 ms later, and only if the menu was not dismissed meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatingMenu != null) {
                    floatingMenu.toggle(true);
                }
            }
        }, 300L);
        setHostMaskVisible(true);

        StatusBarUtils.setStatusBarColor(activity, R.color.half_transparent);
    }

    /**
     * Deletes one note or category after confirmation. The row leaves the adapter first, then
     * emptied timeline rows in timeline sort modes, and then the database change runs: a
     * background delete for a note, markDeleted for a category.
     */
    void confirmDelete(final GalleryItem item) {
        CustomDialog.NormalDialogBuilder dialogBuilder =
                new CustomDialog.NormalDialogBuilder(context);
        String information = getString(item.getType() == GalleryItem.TYPE_NOTE ? R.string
                .notelist_alert_delete_mesg : R.string.notelist_delete_folder);
        Dialog dialog = dialogBuilder
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(information)
                .setNegativeButton(R.string.common_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Looked up by equals at confirm time, so inserts or removals
                                // since the dialog opened do not shift the target.
                                int position = adapter.indexOf(item);
                                if (position >= 0) {
                                    adapter.removeAt(position);
                                    adapter.notifyItemRemoved(position);
                                }

                                int sortType = SettingsManager.getDefault().getInt(PREF_SORTING_TYPE, 0);
                                if (sortType == SORT_TYPE_ONE || sortType == SORT_TYPE_TWO) {
                                    List<GalleryItem> items = new ArrayList<>(adapter.getItems());
                                    List<GalleryItem> toDeleteTimelines = new ArrayList<>();
                                    for (int i = 0; i < items.size(); i++) {
                                        GalleryItem galleryItem = items.get(i);
                                        if (galleryItem.getType() == GalleryItem.TYPE_TIMELINE && i + 1 < items.size()) {
                                            GalleryItem nextItem = items.get(i + 1);
                                            int type = nextItem.getType();
                                            if (type != GalleryItem.TYPE_NOTE && type != GalleryItem.TYPE_CATEGORY) {
                                                toDeleteTimelines.add(galleryItem);
                                            }
                                        }
                                    }

                                    // Each timeline row is found again by indexOf, so earlier
                                    // removals in this loop do not shift later positions.
                                    for (GalleryItem galleryItem : toDeleteTimelines) {
                                        int pos = adapter.indexOf(galleryItem);
                                        if (pos >= 0) {
                                            adapter.removeAt(pos);
                                            adapter.notifyItemRemoved(pos);
                                        }
                                    }
                                }

                                if (item.getType() == GalleryItem.TYPE_NOTE) {
                                    NoteDbHelper.deleteNoteInBackground(item.getNote());
                                } else {
                                    CategoryDBHelper.markDeleted(item.getCategory());
                                }

                                if (adapter.getItemCount() == 3) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    emptyArrowImage.setVisibility(View.VISIBLE);
                                }
                            }
                        })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A category's cover and background come from its top note when it has one, otherwise from the
     * category itself. Without a cover file name the image and background are cleared.
     */
    private void loadCategoryImage(GalleryItemViewHolder holder, GalleryItem item) {
        Category category = item.getCategory();
        Note note = item.getTopNote();
        String coverImageFileName;
        if (note != null) {
            coverImageFileName = note.getImageFileName();
        } else {
            coverImageFileName = category.getCoverImageFileName();
        }
        int bgType = (note != null) ? note.getBgImgType() : category.getBgImgType();
        String bgFileName = (note != null) ? note.getBgFileName() : category.getBgFileName();
        Logger.logInfo(TAG, "loadCategoryImage " + coverImageFileName + ", topNote = " + note);
        if (!TextUtils.isEmpty(coverImageFileName)) {
            holder.getImageView().setBackground(null);
            GlideFacade.getGlideRequests(activity)
                    .load(MediaFiles.getRoWritePath(coverImageFileName))
                    .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
                    .into(holder.getImageView());
            NoteUtils.setBackgroundImage(activity, holder.getImageView(), bgType, bgFileName);
        } else {
            holder.getImageView().setBackground(null);
            GlideFacade.getGlideRequests(activity).clear(holder.getImageView());
        }
    }

    /**
     * Connection state changes. For newState 2, scanning stops. Devices that support the secure
     * connection get a security-state request 10 ms later, and others are treated as connected at
     * once. For newState 0, polling, the sync dialog and the pending request are all reset.
     */
    @Override
    public boolean onResultRecord(ResultRecord resultRecord) {
        // Without a handled context the record is not consumed. A status other than 0 is ignored
        // but still reported as consumed.
        if (!hasHandledContext()) {
            return false;
        }

        if (resultRecord.status == 0) {
            switch (resultRecord.newState) {
                case 2:
                    deviceManager.stopScan();
                    if (drawingManager.doesSupportSecurityConnection()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logger.logInfo(TAG,
                                        "doesSupportSecurityConnection: requestSecurityState");
                                drawingManager.requestSecurityState();
                            }
                        }, 10L);
                    } else {
                        Logger.logInfo(TAG, "STATE_CONNECTED: Drawing service connected!");
                        resetSyncState();
                    }
                    break;
                case 0:
                    Logger.logInfo(TAG, "STATE_DISCONNECTED: Drawing service disconnected!");
                    stopSyncTimer();
                    deviceManager.resetConnection();
                    dismissSyncDialog();
                    refreshConnectButton();
                    syncInProgress = false;
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public boolean onDeviceStatusEvent(final DeviceEvent deviceEvent) {
        if (!hasHandledContext()) {
            return false;
        }

        switch (deviceEvent.getEventType()) {
            case 4:
                Logger.logInfo(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + deviceEvent
                        .resultCode + ", arg1" + deviceEvent.data);
                if (deviceEvent.getCode() == SUCCESS_CODE) {
                    if ((int) deviceEvent.data == 0) {
                        BleManager.showConnectedToast(getActivity());
                        resetSyncState();
                    } else if ((int) deviceEvent.data == 1) {
                        deviceManager.clearBinding();
                        if (deviceManager.isConnected()) {
                            deviceManager.disconnect(false);
                        }
                        firstSyncPrompt = false;
                        syncInProgress = false;
                        refreshConnectButton();
                        showNotConnectedTip();
                    }
                }
                break;
            case 0:
                Logger.logInfo(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + deviceEvent
                        .resultCode + ", arg1" + deviceEvent.data);
                if (deviceEvent.getCode() == SUCCESS_CODE) {
                    if ((int) deviceEvent.data == 0) {
                        drawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((int) deviceEvent.data == 255) {
                        BleDevice bleDevice = deviceManager.getBleDevice();
                        if (bleDevice == null) {
                            return true;
                        }
                        if (bleDevice.isNewDevice()) {
                            deviceManager.clearBinding();
                            if (deviceManager.isConnected()) {
                                deviceManager.disconnect(false);
                            }
                            firstSyncPrompt = false;
                            syncInProgress = false;
                            refreshConnectButton();
                            showNotConnectedTip();
                        } else {
                            BleManager.showConnectedToast(getActivity());
                            resetSyncState();
                        }

                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Holds the row list and the batch flag. setItems replaces the list without notifying, so
     * callers dispatch a diff or call notifyDataSetChanged themselves. The fragment reads
     * selectionMode directly.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {

        private List<GalleryItem> items;

        private boolean selectionMode;

        private OnItemClickListener itemClickListener;

        public GalleryAdapter(List<GalleryItem> items) {
            this.items = items;
        }

        /**
         * Clears the Glide request on the note cover or category image before passing the holder
         * to super.onViewRecycled, so a late load does not land in a reused view.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder != null) {

                switch (viewHolder.getItemViewType()) {
                    case GalleryItem.TYPE_NOTE:
                        GalleryItemCheckViewHolder noteHolder = (GalleryItemCheckViewHolder)
                                viewHolder;
                        GlideFacade.getGlideRequests(GalleryFragment.this)
                                .clear(noteHolder.getCoverView());
                        break;
                    case GalleryItem.TYPE_CATEGORY:
                        GalleryItemViewHolder categoryHolder = (GalleryItemViewHolder) viewHolder;
                        GlideFacade.getGlideRequests(GalleryFragment.this)
                                .clear(categoryHolder.getImageView());
                        break;
                    default:
                        break;
                }
            }
            super.onViewRecycled(viewHolder);
        }

        @Override
        public void onClick(View v) {
            // The show-all button in a timeline row leaves the date filter; any other click here
            // comes from a menu button tagged with its item.
            if (v.getId() == R.id.show_all) {
                switchFilter(0);
            } else {
                final GalleryItem item = (GalleryItem) v.getTag();
                showItemMenu(item, v);
            }
        }

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        private void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        /**
         * 获取数据集合
         *
         * @return List<GalleryItem> 列表数据的集合
         */
        public List<GalleryItem> getItems() {
            return items;
        }

        public void setItems(List<GalleryItem> items) {
            this.items = items;
        }

        /**
         * 获取指定下标的数据
         */
        public GalleryItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Any type other than head, note, category and timeline gets a footer holder. Timeline
         * holders send show-all clicks to this adapter's onClick.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == GalleryItem.TYPE_HEAD) {
                return new RecycleHeaderViewHolder(parent.getContext(), parent);
            }
            if (viewType == GalleryItem.TYPE_NOTE) {
                return new GalleryItemCheckViewHolder(parent.getContext(), parent);
            }
            if (viewType == GalleryItem.TYPE_CATEGORY) {
                return new GalleryItemViewHolder(parent.getContext(), parent);
            }
            if (viewType == GalleryItem.TYPE_TIMELINE) {
                TimelineViewHolder holder = new TimelineViewHolder(parent.getContext(), parent);
                holder.setOnShowAllBtnClickListener(this);
                return holder;
            }
            return new GalleryFooterViewHolder(parent.getContext(), parent);
        }

        /**
         * Binds by the holder's layout position. Click handlers look the item up with indexOf when
         * clicked, so they stay correct after rows move without a rebind.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final int index = viewHolder.getLayoutPosition();
            viewHolder.itemView.setVisibility(View.VISIBLE);

            final GalleryItem item = items.get(index);
            switch (viewHolder.getItemViewType()) {
                case GalleryItem.TYPE_HEAD:
                    return;
                case GalleryItem.TYPE_NOTE:
                    final GalleryItemCheckViewHolder checkHolder = (GalleryItemCheckViewHolder)
                            viewHolder;
                    Note note = item.getNote();
                    checkHolder.getNameView().setText(note.getNoteName());
                    checkHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedTextView = checkHolder.getNameView();
                            selectedTextView.setBackgroundColor(getResources()
                                    .getColor(R.color.text_selected));
                            GalleryFragment.this.renameItem(GalleryAdapter.this.indexOf(item));
                        }
                    });

                    checkHolder.getCoverView().setBackground(null);
                    GlideFacade.getGlideRequests(activity)
                            .load(MediaFiles.getRoWritePath(note.getImageFileName()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().into(checkHolder.getCoverView());
                    NoteUtils.setBackgroundImage(activity, checkHolder.getCoverView(), note
                            .getBgImgType(), note.getBgFileName());

                    checkHolder.getCheckBox().setCheckNo(item.getCheckNo());
                    checkHolder.getCheckBox().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the item's check in batch mode. Unchecking removes it at its
                            // checkNo and renumbers the items after it; for example, unchecking A
                            // in [A=0, B=1, C=2] leaves [B=0, C=1] and rebinds B and C. Checking
                            // appends the item with the next number.
                            if (selectionMode) {
                                final int current = indexOf(item);
                                if (current < 0) {
                                    return;
                                }
                                final GalleryItem galleryItem = items.get(current);
                                if (galleryItem.getCheckNo() > -1) { // checked.
                                    selectedItems.remove(galleryItem.getCheckNo());
                                    for (int i = galleryItem.getCheckNo(); i < selectedItems.size(); i++) {
                                        selectedItems.get(i).setCheckNo(i);
                                        GalleryAdapter.this.notifyItemChanged(items.indexOf(selectedItems.get(i)));
                                    }

                                    galleryItem.setCheckNo(-1);
                                    GalleryAdapter.this.notifyItemChanged(current);
                                } else {
                                    galleryItem.setCheckNo(selectedItems.size());
                                    selectedItems.add(galleryItem);
                                    GalleryAdapter.this.notifyItemChanged(current);
                                }

                                updateBatchTitle();
                            }
                        }
                    });

                    if (selectionMode) {
                        checkHolder.getBatchView().setVisibility(View.VISIBLE);
                    } else {
                        checkHolder.getBatchView().setVisibility(View.GONE);
                    }
                    checkHolder.getMenuButton().setOnClickListener(this);
                    checkHolder.getMenuButton().setTag(item);
                    // The transition name is the note UUID, which the shared-element transition to
                    // SalonActivity uses.
                    checkHolder.getCoverView().setTransitionName(note.getUuid());
                    checkHolder.getMenuButton().setOnClickListener(this);
                    checkHolder.getMenuButton().setTag(item);

                    break;
                case GalleryItem.TYPE_CATEGORY:
                    final GalleryItemViewHolder categoryHolder = (GalleryItemViewHolder) viewHolder;
                    Category category = item.getCategory();
                    categoryHolder.getNameView().setText(category.getName());
                    categoryHolder.getNameView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedTextView = categoryHolder.getNameView();
                            selectedTextView.setBackgroundColor(getResources()
                                    .getColor(R.color.text_selected));
                            GalleryFragment.this.renameItem(GalleryAdapter.this.indexOf(item));
                        }
                    });

                    categoryHolder.getCountView().setText("" + category.getCount());

                    loadCategoryImage(categoryHolder, item);

                    if (selectionMode) {
                        categoryHolder.getBatchView().setVisibility(View.VISIBLE);
                    } else {
                        categoryHolder.getBatchView().setVisibility(View.GONE);
                    }
                    categoryHolder.getMenuButton().setOnClickListener(this);
                    categoryHolder.getMenuButton().setTag(item);

                    break;
                case GalleryItem.TYPE_FOOT:
                    return;
                case GalleryItem.TYPE_TIMELINE:
                    TimelineViewHolder timelineViewHolder = (TimelineViewHolder) viewHolder;
                    timelineViewHolder.getTimelineView().setText(item.getTimeLine().getName());
                    // The show-all button shows only on the row loadNotes marked, the first
                    // timeline row under a date filter.
                    timelineViewHolder.setShowAllVisibility(item.isShowAll() ? View.VISIBLE : View
                            .GONE);
                    break;
                default:
                    break;
            }

            // Row clicks and long clicks go to the fragment's listener with the item's current
            // index.
            if (itemClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, indexOf(item), item);
                    }
                });
                viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return itemClickListener.onItemLongClick(indexOf(item),
                                item);
                    }
                });
            }
        }

        public void addItem(int location, GalleryItem item) {
            items.add(location, item);
        }

        public void removeAll(Collection<GalleryItem> deletions) {
            items.removeAll(deletions);
        }

        /**
         * Index-based removal without notification; callers send the matching notifyItemRemoved.
         */
        public void removeAt(int location) {
            items.remove(location);
        }

        /**
         * 获取指定数据索引
         *
         * @return int 指定索引值
         */
        public int indexOf(GalleryItem item) {
            // Returns -1 when the item is absent.
            return items.indexOf(item);
        }

        public void removeItem(GalleryItem item) {
            items.remove(item);
        }

        public void setItem(int location, GalleryItem item) {
            items.set(location, item);
        }

        /**
         * 获取数据数量
         *
         * @return int 数据数量
         */
        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(items);
        }

        @Override
        public int getItemViewType(int position) {
            // Each row's view type is its GalleryItem type, which onCreateViewHolder maps to a
            // holder class.
            return items.get(position).getType();
        }

        /**
         * Only a GridLayoutManager gets the span lookup, and only when the adapter is attached;
         * onConfigurationChanged sets the adapter again after replacing the manager, which
         * installs the lookup anew.
         */
        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                final GridLayoutManager manager = (GridLayoutManager) layoutManager;
                // Header and timeline rows take manager.getSpanCount() spans, and every other row takes one
                // span.
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return getItemViewType(position) != GalleryItem.TYPE_HEAD
                                && getItemViewType(position) != GalleryItem.TYPE_TIMELINE ? 1 : manager.getSpanCount();
                    }
                });
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // Only StaggeredGridLayoutManager params are changed: the row at layout position 0
            // spans the full width, and all others take one column.
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof
                    StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)
                        layoutParams;
                params.setFullSpan(holder.getLayoutPosition() == 0);
            }
        }

    }

}
