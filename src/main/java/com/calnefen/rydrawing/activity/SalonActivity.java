/*
 * Shows a note collection one note per page in a swipeable pager and runs the actions on the note
 * on screen. onCreate reads the intent extras, loads and sorts the notes from the database, builds
 * the views and the pager adapter, then subscribes to bus events; add, delete, modify, pen reset
 * and split events reload noteList and move the pager to the affected note. Edit, annotation,
 * reset and stamp actions first post the page's bitmaps as sticky events and play a scale-out
 * animation before the next screen starts, while play and split show a DisplayView over the page
 * to replay or cut the strokes. Split work and database writes run on the IO scheduler and report
 * back on the main thread. The adapter, the listeners and the lifecycle methods share
 * currentPosition, noteList, eventType, the preview and split flags, and currentPinchImage, which
 * the adapter points at the page shown at currentPosition.
 */
package com.calnefen.rydrawing.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.hwr.HwrService2;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.event.ActionEvent;
import com.calnefen.rydrawing.event.BitmapHolder;
import com.calnefen.rydrawing.event.BitmapsEvent;
import com.calnefen.rydrawing.event.LabelEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.event.ThumbnailItem;
import com.calnefen.rydrawing.event.TitleEvent;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.ui.drawing.DrawingMvpActivity;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.DateUtils;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteOrderUtil;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.ShareUtils;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.util.StringUtils;
import com.calnefen.rydrawing.util.SyncGuard;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.NoScrollViewPager;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.dialog.SplitPreviewDialog;
import com.calnefen.rydrawing.widget.dialog.TipDialog;
import com.calnefen.rydrawing.widget.display.DisplayProgressView;
import com.calnefen.rydrawing.widget.display.DisplayView;
import com.calnefen.rydrawing.widget.guideview.Guide;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.pinchview.PinchImageView;
import com.calnefen.rydrawing.widget.pinchview.PreImageView;
import com.calnefen.rydrawing.widget.popup.MoveToPopupWindow;
import com.calnefen.rydrawing.widget.popup.OperationPopupWindow;
import com.calnefen.web.WebService;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.greendao.AbstractDao;

// 画廊
public class SalonActivity extends BleBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Intent and saved-state key for the uuid of the note to show first; loadNotesInit turns it
     * into initialPosition by matching it against the sorted list.
     */
    public static final String EXTRA_NOTE_UUID = "KEY_NOTE_UUID";
    /**
     * Key for the uuid handed to NoteDbHelper.getNotes when the screen is not in starred mode;
     * deleteCurrentNote also uses it to refresh that category's cover and count.
     */
    public static final String EXTRA_PARENT_UUID = "KEY_PARENT_UUID";
    /**
     * Result extra holding the database id of the note on screen when the user backs out normally;
     * it travels with RESULT_NOTE_CHANGED.
     */
    public static final String EXTRA_CURRENT_NOTE_ID = "KEY_CURRENT_NOTE_ID";
    /**
     * Int extra: 0 turns on the adapter's refresh flag at once in initAnimations, and 1 makes the
     * first page the adapter builds decode its bitmaps synchronously.
     */
    public static final String EXTRA_IS_FROM_GALLERY = "KEY_IS_FROM_GALLERY";
    /**
     * When true, the list comes from NoteDbHelper.getFlaggedNotes instead of from the parent uuid.
     */
    public static final String EXTRA_IS_STAR_NOTES = "KEY_IS_STAR_NOTES";
    /**
     * eventType value that lets onResume play the enter animation; the split handler stores it in
     * pendingEventType to clear any pending reset message.
     */
    public static final int EVENT_NONE = 0;
    /**
     * Stored in pendingEventType by a pen reset event so that the next onResume shows the reset
     * success dialog once.
     */
    public static final int EVENT_RESET = 1;
    /**
     * eventType after a split result arrives; the next page built by the adapter decodes its
     * bitmaps synchronously and sets sDataChanged.
     */
    public static final int EVENT_SPLIT_DONE = 6;
    /**
     * eventType after any page has been built, meaning no event is waiting to affect page loading.
     */
    public static final int NO_VALUE = -1;
    /**
     * Result code for a normal back press from a non-empty list, paired with
     * EXTRA_CURRENT_NOTE_ID.
     */
    public static final int RESULT_NOTE_CHANGED = 300;
    private static final String TAG = "SalonActivity";

    private static final String SORTING_TYPE_KEY = "gallery_sorting_type";
    /**
     * Used only by showResultToast to pick the merge success message.
     */
    private static final int EVENT_MERGE_DONE = 5;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SPLIT = 1;
    /**
     * Request code for StampEditActivity; onActivityResult passes a matching OK result to
     * handleStampEditResult.
     */
    private static final int REQUEST_STAMP_EDIT = 103;
    /**
     * Static flag telling the opening screen that notes changed; this class only ever sets it to
     * true, on delete and when a page is rebuilt after a pen reset or split.
     */
    public static boolean sDataChanged;
    /**
     * Injected by ARouter in onCreate from the named route; it can be null, so every use checks it
     * first.
     */
    @Autowired(name = "/hwr/service")
    HwrService2 hwrService;
    /**
     * Plays back a note's strokes during preview and, in split mode, renders and cuts the strokes
     * at the chosen index.
     */
    DisplayView displayView;
    /**
     * Progress bar for playback and the drag handle whose position decides the split index.
     */
    DisplayProgressView displayProgressView;
    /**
     * When set, relayoutPhotoViews asks it to lay out again after a configuration change.
     */
    SplitPreviewDialog splitPreviewDialog;
    /**
     * ActionEvent stream; it is removed from RxManager on delete-to-empty, on back and in
     * onDestroy.
     */
    private Observable<ActionEvent> noteChangeSubscription;
    /**
     * TitleEvent stream that pushes new stamp bitmaps into live pages; removed in onDestroy.
     */
    private Observable<TitleEvent> bitmapSubscription;
    private NoScrollViewPager viewPager;
    /**
     * Page view for the note at currentPosition; instantiateItem and setPrimaryItem assign it, and
     * it is null until the first page exists, so most actions test it first.
     */
    private PinchImageView currentPinchImage;
    /**
     * hwrButton is hidden in findViews but still serves as the anchor and delay host for the
     * guides.
     */
    private LinearLayout hwrButton, memoButton, playButton, stampButton, deleteButton, editButton;
    /**
     * Overlay image shown by showPreview on top of the page; playPreviewScaleAnimation shrinks and
     * hides it on resume.
     */
    private PreImageView previewImage;
    /**
     * Container for the display and progress views; visible only during playback or split mode.
     */
    private FrameLayout displayContainer;
    /**
     * Normal title bar; split mode hides it and shows titleSplitLayout in its place.
     */
    private View titleLayout;
    private RelativeLayout titleSplitLayout;
    private ImageView backButton, shareButton, menuButton;
    private ImageView splitCancelButton, splitNoticeButton;
    ImageView splitOkButton;
    private LinearLayout bottomMenu;
    private CustomDialog.SplitNoticeDialog splitNoticeDialog;
    /**
     * Shared progress dialog shown while the share sheet generates files; dismissing it from back
     * also cancels the share.
     */
    private CustomDialog.ProgressDialog2 progressDialog;
    private TextView titleText;
    /**
     * Date, position, star and memo views are borrowed from the current page's holder and are
     * swapped whenever the primary page changes.
     */
    private TextView createdDateView;
    private TextView positionView;
    private ImageView starIcon;
    private ImageView memoIcon;

    /**
     * True from playNote until exitPreview; back presses and taps on the display view end
     * playback, and playNote refuses a second start.
     */
    private boolean isPreviewing;
    /**
     * Split mode flag, flipped by toggleSplitMode and cleared by exitSplitMode; the split buttons
     * and page taps check it.
     */
    private boolean isSplitting;
    /**
     * True only while exitPreview runs; the display tap handler reads it together with the click
     * throttle.
     */
    private boolean isExiting;
    private Animation titleShowAnim, titleHideAnim, pinchScaleOutAnim;
    private AlphaAnimation fadeInAnim, fadeOutAnim;
    /**
     * Handles for the pending playback start and the split render so exitPreview and exitSplitMode
     * can cancel them.
     */
    private io.reactivex.disposables.Disposable previewDisposable, splitDisposable;
    private PhotoPagerAdapter pagerAdapter;

    private String noteUuid;
    /**
     * Category loaded from KEY_CATEGORY_ID; after a split its cover and count are refreshed, and
     * its id is saved in onSaveInstanceState.
     */
    private Category category;

    /**
     * Notes in default comparator order; currentPosition indexes it and the adapter's page count
     * is its size, so any change must be followed by notifyDataSetChanged.
     */
    private List<Note> noteList;
    /**
     * Note opened in the stamp editor, kept until the result arrives so handleStampEditResult
     * updates the same object even if the page changed.
     */
    private Note stampNote;

    /**
     * Index of the page on screen; it is re-read from the pager after each data change because the
     * pager may clamp it.
     */
    private int currentPosition;
    private int initialPosition;
    /**
     * Type of the last ActionEvent or split result; instantiateItem reads it to choose synchronous
     * bitmap loading and then resets it to NO_VALUE.
     */
    private int eventType = NO_VALUE;
    /**
     * EVENT_RESET here means a pen reset event is waiting for onResume to show its result.
     */
    private int pendingEventType = -1;
    /**
     * Copy of the EXTRA_IS_FROM_GALLERY value; instantiateItem clears it to 0 once the first page
     * is built.
     */
    private int fromGallery = -1;
    /**
     * Playback fraction from 0 to 1 reported by the display view; taps above 0.95 no longer exit
     * the preview.
     */
    private float playProgress;
    /**
     * Set before the reset screen starts; onResume plays the enter animation when it is set and
     * ResetDrawingActivity.finished is true.
     */
    private boolean isReturningFromReset;
    /**
     * Set by loadNotesInit so the first onPageScrolled, fired by the pager's initial positioning,
     * does not disable the edit button.
     */
    private boolean skipNextScrollEvent;

    // set while deleting, so that page scrolling does not disable the edit button
    private boolean isDeleting;
    // set while the pager is scrolling; back presses are ignored meanwhile
    private boolean isPageScrolling;
    /**
     * Set when the drawing screen is opened and cleared when the enter animation ends on return.
     */
    private boolean isEnteringDrawing;
    protected String parentUuid;
    /**
     * True while a zoomed page animates back to scale 1 before leaving; playNote refuses to start
     * meanwhile.
     */
    private boolean isAnimating;
    private boolean isStarNotes;
    /**
     * Tip dialogs are built once and reused, with only the message updated on later calls.
     */
    private TipDialog successDialog;
    private TipDialog failureDialog;

    private OperationPopupWindow noteMenuPopup;
    private MoveToPopupWindow moveToDialog;
    private GuideView guideView;
    /**
     * Page views keyed by adapter position, filled in instantiateItem and removed in destroyItem;
     * with an offscreen limit of 1 it holds at most three entries.
     */
    private SparseArray<PinchImageView> pinchImageMap = new SparseArray<>(5);
    private ShareFragment shareDialog;
    /**
     * Callbacks from the share sheet: onShow shows the shared progress dialog, onDismiss hides it
     * and drops the sheet, and the copy and result callbacks post to the main handler so toasts
     * and the clipboard run on the main thread.
     */
    private ShareFragment.ShareListener shareListener = new ShareFragment.ShareListener() {
        @Override
        public void onShow() {
            if (progressDialog != null) {
                progressDialog.setMessage(getResources().getString(R.string.split_drawing_generating));
                progressDialog.show();
            }
        }

        @Override
        public void onDismiss() {
            dismissProgressDialog();
            shareDialog = null;
        }

        @Override
        public void onCopyLine(final boolean copy, final String link, final String tip) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeToast(SalonActivity.this, tip, Toast.LENGTH_LONG).show();
                    if (copy) {
                        ClipboardManager clipboard = (ClipboardManager) SalonActivity.this.getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        clipboard.setText(link);
                    }
                }
            });
        }

        @Override
        public void onResult(boolean isSucc, final String msg) {
            BaseApplication.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeToast(SalonActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Dismissing one guide asks showNextGuide for the next one, which chains the HWR guide into
     * the slide guide.
     */
    private Guide.GuideListener guideListener = new Guide.GuideListener() {
        @Override
        public void onDismiss() {
            showNextGuide();
        }

        @Override
        public void onShow() {

        }
    };

    /**
     * Sets up four subscriptions: note actions and title updates through RxManager, tracked as
     * disposables, and split labels and thumbnails through RxBus, bound to the destroy event.
     */
    private void bindRxEvents() {
        noteChangeSubscription = RxManager.getInstance().observeTag(ActionEvent.class);
        addDisposable(noteChangeSubscription.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers
                .mainThread()).subscribe(new Consumer<ActionEvent>() {
            @Override
            public void accept(ActionEvent event) throws Exception {
                handleNoteEvent(event);
            }
        }));

        RxBus.getInstance()
                .observeSticky(LabelEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LabelEvent>() {
                    @Override
                    public void accept(LabelEvent event) throws Exception {
                        // A split finished: the pending reset message is dropped, eventType makes
                        // the rebuilt page load synchronously, and needsRefresh makes the next
                        // resume skip the preview shrink animation.
                        pendingEventType = EVENT_NONE;
                        eventType = EVENT_SPLIT_DONE;
                        needsRefresh = true;
                        refreshAfterSplit(event.getLabel());
                        // The success variant is shown only when the event result code is exactly
                        // 10000. Any other code shows the failure dialog.
                        showResultToast(EVENT_SPLIT_DONE, event.resultCode == 10000);
                    }
                });

        bitmapSubscription = RxManager.getInstance().observeTag(TitleEvent.class);
        addDisposable(bitmapSubscription.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers
                .mainThread()).subscribe(new Consumer<TitleEvent>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull TitleEvent titleEvent) throws Exception {
                // The title carries a background file name; every page whose note uses that file
                // and still has a live view gets the stamp decoded from the file.
                String title = titleEvent.title;
                for (int i = 0; i < noteList.size(); i++) {
                    if (noteList.get(i).getBgFileName().equals(title)) {
                        PinchImageView view = pinchImageMap.get(i);
                        if (view != null) {
                            view.setStampBitmap(BitmapFactory.decodeFile(MediaFiles.getRoWriteFile(
                                    title).getAbsolutePath()));
                        }
                    }
                }
            }
        }));

        RxBus.getInstance().observeSticky(ThumbnailItem.class).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ThumbnailItem>() {
            @Override
            public void accept(ThumbnailItem thumbnailItem) throws Exception {
                // Applies only when the thumbnail belongs to the note on the current page; bitmaps
                // are replaced only if at least one is non-null, and the overlay is then shown
                // with the page's current bitmaps.
                Object extra = currentPinchImage.getExtra();
                if (extra != null && ((Note) extra).getUuid().equals(thumbnailItem.title)) {
                    if (thumbnailItem.bitmap != null || thumbnailItem.thumbnail != null) {
                        currentPinchImage.setStampBitmap(thumbnailItem.bitmap);
                        currentPinchImage.setBackgroundBitmap(thumbnailItem.thumbnail);
                    }
                    showPreview(currentPinchImage.getImageBitmap(), currentPinchImage.getStampBitmap(),
                            currentPinchImage.getBackgroundBitmap());
                }
            }
        });
    }

    @Override
    protected void setStatusBarWhite(Activity activity) {
        // Uses a fixed light color instead of the base class behavior.
        StatusBarUtils.setStatusBarColor(this, R.color.color_fbfbfb);
    }

    private void findViews() {
        titleLayout = findViewById(R.id.title_layout);
        titleSplitLayout = findViewById(R.id.rl_title_split);
        viewPager = findViewById(R.id.view_pager);

        backButton = findViewById(R.id.salon_back);
        shareButton = findViewById(R.id.salon_share);
        menuButton = findViewById(R.id.salon_menu);

        editButton = findViewById(R.id.salon_edit);
        hwrButton = findViewById(R.id.salon_hwr);
        // Hidden at start; the view remains the anchor for the HWR guide and the delay host for
        // both guides.
        hwrButton.setVisibility(View.GONE);
        memoButton = findViewById(R.id.salon_memo);
        playButton = findViewById(R.id.salon_play);
        stampButton = findViewById(R.id.salon_stamp);
        deleteButton = findViewById(R.id.salon_delete);

        splitCancelButton = findViewById(R.id.split_cancel);
        splitNoticeButton = findViewById(R.id.split_notice);
        splitOkButton = findViewById(R.id.split_ok);

        previewImage = findViewById(R.id.preview_img);
        displayContainer = findViewById(R.id.fl_display);
        displayView = findViewById(R.id.display_view);
        displayProgressView = findViewById(R.id.display_progress_view);
        bottomMenu = findViewById(R.id.ll_bottom);
        titleText = findViewById(R.id.tv_title);
    }

    /**
     * Checks that the note is not syncing, posts the page bitmaps, plays the scale-out animation
     * and then routes to the drawing screen in annotation mode with no window transition.
     */
    private void openAnnotationDrawing() {
        if (currentPinchImage == null) {
            return;
        }
        if (noteList.size() > 0) {
            if (!SyncGuard.checkNoteNotSyncing(this, noteList.get(currentPosition))) {
                return;
            }
        }
        postStampBitmaps();
        runWithPinchAnimation(new Runnable() {
            @Override
            public void run() {
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/note/draw").withString("uuid", noteList.get(currentPosition).getUuid
                        ()).withInt("uuidType", 0).withBoolean
                        ("key_is_annotation_mode", true).navigation(SalonActivity.this);
                overridePendingTransition(0, 0);
            }
        });
    }

    private void openMemoEditor() {
        // Request code matched in onActivityResult to store the edited memo on the current note.
        final int requestCode = 2233;
        Intent intent = new Intent(this, MemoActivity.class);
        Logger.error(TAG, "edit memo: " + noteList.get(currentPosition).getMemo());
        intent.putExtra("key_memo", noteList.get(currentPosition).getMemo());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Posts the current page's background, image and stamp bitmaps as one sticky event before the
     * drawing, annotation or reset screens start; it does nothing if that page has no live view.
     */
    private void postStampBitmaps() {
        PinchImageView view = pinchImageMap.get(currentPosition);
        if (view != null) {
            BitmapsEvent event = new BitmapsEvent(view.getBackgroundBitmap(), view.getImageBitmap
                    (), view.getStampBitmap());
            RxBus.getInstance().postSticky(event);
        }
    }

    /**
     * The notice dialog appears only the first time, since the preference defaults to true and is
     * then stored as false; split mode is toggled either way.
     */
    private void showSplitGuide() {
        String prefSplitNoteKey = "guide_spilt_colorful_note";
        if (SettingsManager.getDefault().getBoolean(prefSplitNoteKey, true)) {
            splitNoticeDialog = new CustomDialog.SplitNoticeDialog(SalonActivity.this);
            splitNoticeDialog.show();
            SettingsManager.getDefault().putBoolean2(prefSplitNoteKey, false);
        }
        toggleSplitMode();
    }

    /**
     * Posted so the view has been laid out and its size is known; the page scales from 1.125 down
     * to 1 around its center in 200 ms while the bottom menu slides in.
     */
    private void playEnterAnimation() {
        if (currentPinchImage == null) {
            return;
        }
        currentPinchImage.post(new Runnable() {
            @Override
            public void run() {
                // Pivots use integer division, so a 1080 by 1440 view scales around 540, 720.
                ScaleAnimation out = new ScaleAnimation(1.125f, 1, 1.125f, 1f, currentPinchImage.getWidth() /
                        2, currentPinchImage.getHeight() / 2);
                Logger.debug(TAG, "pinchImageView.getWidth() :" + currentPinchImage.getWidth());
                Logger.debug(TAG, "pinchImageView.getHeight() :" + currentPinchImage.getHeight());
                out.setDuration(200);
                out.setFillAfter(true);
                out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        editButton.setClickable(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Re-enables edit, clears the navigation flags and restores the star, memo
                        // and title views from the current note's state.
                        editButton.setClickable(true);
                        isAnimating = false;

                        if (isEnteringDrawing || isReturningFromReset) {
                            isEnteringDrawing = false;
                            isReturningFromReset = false;
                        }
                        starIcon.setVisibility(noteList.get(currentPosition).isImportant() ? View.VISIBLE : View
                                .GONE);
                        memoIcon.setVisibility(TextUtils.isEmpty(noteList.get(currentPosition).getMemo()) ? View.GONE : View.VISIBLE);
                        showTitleViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                slideBottomMenuIn();
                currentPinchImage.startAnimation(out);
            }
        });
    }

    /**
     * Runs on every resume. After a split the needsRefresh flag skips the animation once and just
     * restores titles and menu; otherwise a visible overlay shrinks by 0.8888889, which is 1
     * divided by 1.125, and is then hidden to reveal the page.
     */
    private void playPreviewScaleAnimation() {
        if (needsRefresh) {
            needsRefresh = false;
            showTitleViews();
            slideBottomMenuIn();
            return;
        }

        Logger.logInfo(TAG, "scaleInnerUseImg: previewImg.getVisibility() = " + previewImage.getVisibility());
        if (previewImage.getVisibility() == View.VISIBLE) {
            previewImage.post(new Runnable() {
                @Override
                public void run() {
                    // Any running animation on the page is cleared first so two scale animations
                    // do not stack.
                    currentPinchImage.clearAnimation(); //动画开始前 清除已经开始的动画
                    ScaleAnimation out = new ScaleAnimation(1, 0.8888889f, 1, 0.8888889f, previewImage
                            .getWidth() / 2, previewImage
                            .getHeight() / 2);
                    Logger.debug(TAG, "previewImg.getWidth() :" + previewImage.getWidth());
                    Logger.debug(TAG, "previewImg.getHeight() :" + previewImage.getHeight());
                    out.setDuration(200);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            editButton.setClickable(false);
                            starIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            editButton.setClickable(true);
                            // Hiding the overlay at the end reveals the page view under it.
                            previewImage.setVisibility(View.GONE);
                            starIcon.setVisibility(noteList.get(currentPosition).isImportant() ? View.VISIBLE : View
                                    .GONE);
                            memoIcon.setVisibility(!TextUtils.isEmpty(noteList.get(currentPosition).getMemo()) ? View.VISIBLE : View.GONE);
                            Logger.debug(TAG, "previewImg View.GONE");
                            showTitleViews();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    slideBottomMenuIn();
                    previewImage.startAnimation(out);
                }
            });
        }
    }

    /**
     * Animates translationY from the menu height back to 0 over 200 ms; before layout the height
     * is 0 and the menu does not move.
     */
    private void slideBottomMenuIn() {
        int height = bottomMenu.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomMenu, "translationY", height, 0);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * The date and position views belong to the current page, so nothing changes until a page has
     * been built.
     */
    private void showTitleViews() {
        if (createdDateView != null) {
            createdDateView.setVisibility(View.VISIBLE);
        }
        if (positionView != null) {
            positionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so the user must pick cancel or OK;
     * OK deletes the note on screen.
     */
    private void showDeleteConfirm() {
        Dialog dialog = new CustomDialog.NormalDialogBuilder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.gallery_delete_alert_msg)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCurrentNote();
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showHwrBindDialog() {
        if (hwrService != null) {
            // The positive button opens the device binding page through the web service route when
            // that service is available.
            hwrService.showBindDeviceDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    WebService webService = (WebService) com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/web/service")
                            .navigation();
                    if (webService != null) {
                        webService.openBindDevicePage();
                    }
                }
            });
        }
    }

    /**
     * Sorts in place, so positions taken before sorting may no longer match afterwards.
     */
    private void sortNotes() {
        Collections.sort(noteList, NoteUtils.defaultNoteComparator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: extras feed loadNotesInit, which sets noteList and initialPosition
        // before initAnimations builds the adapter, and findViews must run before initAnimations
        // uses the views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_salon);
        // Fills the @Autowired hwrService (route /hwr/service).
        com.alibaba.android.arouter.launcher.ARouter.getInstance().inject(this);

        readIntentExtras();
        loadNotesInit();
        findViews();
        initAnimations();
        initProgressDialog();
        bindRxEvents();
    }

    /**
     * In starred mode a non-empty in-memory list is returned as is, so reloads reuse that list
     * object; otherwise the notes under parentUuid are queried each time.
     */
    protected List<Note> loadNoteList() {
        if (isStarNotes) {
            if (ListUtils.isListEmpty(noteList)) {
                return NoteDbHelper.getFlaggedNotes();
            } else {
                return noteList;
            }
        } else {
            return NoteDbHelper.getNotes(parentUuid);
        }
    }

    /**
     * The category is looked up only when KEY_CATEGORY_ID is present and not -1.
     */
    protected void readIntentExtras() {
        if (getIntent().hasExtra(EXTRA_PARENT_UUID)) {
            parentUuid = getIntent().getStringExtra(EXTRA_PARENT_UUID);
        }
        isStarNotes = getIntent().getBooleanExtra(EXTRA_IS_STAR_NOTES, false);
        noteUuid = getIntent().getStringExtra(EXTRA_NOTE_UUID);
        fromGallery = getIntent().getIntExtra(EXTRA_IS_FROM_GALLERY, 0);

        if (getIntent().getLongExtra("KEY_CATEGORY_ID", -1) != -1) {
            category = CategoryDBHelper.getCategoryById(getIntent().getLongExtra("KEY_CATEGORY_ID", -1));
        }
    }

    /**
     * Entering shows a blocking dialog, prepares the layout, then on the IO scheduler loads the
     * note's strokes into the display view, renders them and emits the stroke count to
     * SplitProgressConsumer on the main thread. Leaving goes through exitSplitMode.
     */
    private void toggleSplitMode() {
        isSplitting = !isSplitting;
        if (isSplitting) {
            final Note note = noteList.get(currentPosition);
            final CustomDialog.ProgressDialog2 mergeProgressDialog = new CustomDialog.ProgressDialog2(this, true);
            mergeProgressDialog.setCancelable(false);
            mergeProgressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
            mergeProgressDialog.show();
            prepareSplitMode();
            splitDisposable = Observable
                    .create(new io.reactivex.ObservableOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(ObservableEmitter<Integer> emitter) {
                            final List<DrawingPath> paths = NoteUtils.copyPathsForDisplay(note.getOperationArray());
                            displayView.setPaths(paths, note.getBgImgType(), note.getBgFileName());
                            displayView.renderPages();
                            emitter.onNext(paths.size());
                        }
                    })
                    .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new SplitProgressConsumer(this, mergeProgressDialog));
        } else {
            exitSplitMode();
        }
    }

    /**
     * Recycled views are dropped because they keep the old sizes; each live child is then resized
     * from the dimension resources for the new configuration through its holder tag.
     */
    private void relayoutPhotoViews() {
        if (pagerAdapter != null) {
            pagerAdapter.clearRecycledViews();
        }
        final Resources resources = getResources();
        int photoBgWidth = resources.getDimensionPixelOffset(R.dimen.salon_photo_bg_width);
        int photoBgHeight = resources.getDimensionPixelOffset(R.dimen.salon_photo_bg_height);
        int photoBgMarginTop = resources.getDimensionPixelOffset(R.dimen.salon_photo_bg_margin_top);
        int pinchImageWidth = resources.getDimensionPixelOffset(R.dimen.display_view_width);
        int pinchImageHeight = resources.getDimensionPixelOffset(R.dimen.display_view_height);
        int pinchImageMarginTop = resources.getDimensionPixelOffset(R.dimen.display_view_margin_top);
        int createdDateMarginTop = resources.getDimensionPixelSize(R.dimen.x9);
        resources.getDimensionPixelSize(R.dimen.x6);
        resources.getDimensionPixelSize(R.dimen.salon_photo_text_margin_horizontal);
        float createdDateTextSize = resources.getDimension(R.dimen.x30);
        float positionTextSize = resources.getDimension(R.dimen.x36);
        int childCount = viewPager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewPager.getChildAt(i);
            final PhotoPagerAdapter.PhotoViewHolder tag = (PhotoPagerAdapter.PhotoViewHolder) child
                    .getTag();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tag.backgroundView.getLayoutParams();
            params.width = photoBgWidth;
            params.height = photoBgHeight;
            params.topMargin = photoBgMarginTop;
            tag.backgroundView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) tag.photoView.getLayoutParams();
            params.width = pinchImageWidth;
            params.height = pinchImageHeight;
            params.topMargin = pinchImageMarginTop;
            tag.photoView.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) tag.createdDateView.getLayoutParams();
            params.topMargin = createdDateMarginTop;
            tag.createdDateView.setLayoutParams(params);
            tag.createdDateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, createdDateTextSize);
            tag.positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, positionTextSize);
        }
        if (splitPreviewDialog != null) {
            splitPreviewDialog.layoutViews();
        }
    }

    /**
     * Locks the pager, hides the page titles and menu, shows a fresh display view and swaps the
     * title bar for the split bar.
     */
    private void prepareSplitMode() {
        viewPager.setScroll(false);
        viewPager.setFocusable(false);
        hideTitleViews();
        slideBottomMenuOut();

        displayContainer.setVisibility(View.VISIBLE);
        displayView.setVisibility(View.VISIBLE);
        displayView.release();
        titleLayout.setVisibility(View.GONE);
        titleSplitLayout.setVisibility(View.VISIBLE);
    }

    /**
     * hwr guide -> slide guide
     */
    private void showNextGuide() {
        // Only one guide at a time: the HWR guide has priority and the slide guide is tried only
        // when the HWR guide is not due.
        if (guideView != null && guideView.isShowing()) {
            return;
        }
        boolean shown = showHwrGuide();
        if (!shown) {
            showSlideGuide();
        }
    }

    /**
     * Shown once, and only when there is more than one note to swipe through; the guide attaches
     * to the window's decor view after 800 ms and the flag is stored when it appears. The result
     * says whether it was scheduled, not whether it appeared.
     */
    private boolean showSlideGuide() {
        boolean hadClick = getBooleanFlag("guide_left_right_slide_note_detail");
        boolean isShow = !hadClick && ListUtils.sizeOf(noteList) > 1;
        if (isShow && hwrButton != null) {
            hwrButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    if (window != null) {
                        guideView = new GuideView(window.getDecorView(), 14, SalonActivity.this, true,
                                guideListener, false, false).show();

                        SettingsManager.getDefault().putBoolean2("guide_left_right_slide_note_detail", true);
                    }
                }
            }, 800);
        }
        return isShow;
    }

    /**
     * Requires a bound device, the HWR guide not yet seen and at least one note; after 300 ms it
     * attaches to the HWR button and stores the seen flag.
     */
    private boolean showHwrGuide() {
        SettingsManager pref = SettingsManager.getDefault();
        boolean hasBindDevice = pref.getBoolean("has_bind_device", false);
        boolean isShow = hasBindDevice && !getBooleanFlag("guid_HWR") && ListUtils.sizeOf(noteList) >= 1;
        if (isShow && hwrButton != null) {
            hwrButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guideView = new GuideView(hwrButton, 7, SalonActivity.this,
                            true, guideListener, false, false).show();
                    SettingsManager.getDefault().putBoolean2("guid_HWR", true);
                }
            }, 300);
        }
        return isShow;
    }

    /**
     * Missing preference keys read as false.
     */
    private boolean getBooleanFlag(String key) {
        return SettingsManager.getDefault().getBoolean(key, false);
    }

    /**
     * Needs a page view that carries its note; the page bitmaps are posted as a sticky
     * BitmapHolder, and after the zoom reset and scale-out the stamp editor starts with the uuid,
     * background type and optional image path.
     */
    private void jumpToStampEditor(@androidx.annotation.Nullable final String path) {
        if (currentPinchImage == null) {
            Logger.error(TAG, "jumpToStampEditor: pinchImageView is null");
            return;
        }
        Object tag = currentPinchImage.getExtra();
        if (tag == null) {
            Logger.error(TAG, "jumpToStampEditor: tag is null");
            return;
        }
        stampNote = (Note) tag;
        BitmapHolder holder = new BitmapHolder(currentPinchImage.getImageBitmap());
        holder.setThumbnail(currentPinchImage.getBackgroundBitmap());
        holder.setPreview(currentPinchImage.getStampBitmap());
        RxBus.getInstance().postSticky(holder);
        runAfterResetScale(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SalonActivity.this, StampEditActivity.class);
                intent.putExtra("KEY_NOTE", stampNote.getUuid());
                intent.putExtra("KEY_BG_IMG_TYPE", stampNote.getBgImgType());
                if (!TextUtils.isEmpty(path)) {
                    intent.putExtra("KEY_IMAGE_PATH", path);
                }
                startActivityForResult(intent, REQUEST_STAMP_EDIT);
            }
        });
    }

    /**
     * Reloads, leaves if nothing remains, moves to the added note (position 0 if its uuid is
     * missing), re-reads the position the pager settled on and shows that note's bitmaps in the
     * overlay.
     */
    private void refreshAfterAdd(String uuid) {
        reloadNotes();
        if (ListUtils.isListEmpty(noteList)) {
            onBackPressed();
            return;
        }
        currentPosition = findNotePosition(noteList, uuid);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        currentPosition = viewPager.getCurrentItem();
        loadNoteAt(currentPosition);
    }

    /**
     * The uuid is not used; the note at currentPosition is deleted.
     */
    private void onDeleteEvent(String uuid) {
        deleteCurrentNote();
    }

    private void shareNote(final int action) {
        // Runs 100 ms later on the main handler. The share id opens the share sheet for the
        // current note after the sync check; any other id, such as the HWR button, opens drawing
        // in recognition mode.
        BaseApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (action == R.id.salon_share) {
                    if (noteList.size() > 0) {
                        GalleryItem item = new GalleryItem();
                        item.setNote(noteList.get(currentPosition));
                        if (!SyncGuard.checkItemNotSyncing(SalonActivity.this, item)) {
                            return;
                        }
                        androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
                        shareDialog = new ShareFragment();
                        ArrayList<GalleryItem> itemList = new ArrayList<>();
                        itemList.add(item);

                        if (itemList.size() == 0) {
                            return;
                        } else {
                            shareDialog.showShareDialog(itemList, SalonActivity.this, fm, "single", shareListener);
                        }
                    }
                } else {
                    openDrawing(true);
                }
            }
        }, 100);
    }

    /**
     * Decodes the note image from its file; a missing file or a null image or background bitmap
     * leaves the screen, otherwise the overlay shows the image with its background and stamp.
     */
    private void loadNoteAt(int position) {
        Note note = noteList.get(position);
        File file = MediaFiles.getRoWriteFile(note.getImageFileName());
        if (!FileUtils.isFileExists(file)) {
            onBackPressed();
            Logger.debug("bitmap", "null");
            return;
        }
        Bitmap pinchBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        Bitmap backgroundBitmap = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
        if (pinchBitmap != null && backgroundBitmap != null) {
            Bitmap stampBitmap = NoteUtils.loadBitmap(note.getBgFileName());
            showPreview(pinchBitmap, stampBitmap, backgroundBitmap);
        } else {
            onBackPressed();
        }
    }

    /**
     * Storage permission is needed for both share and recognition; when granted the action runs,
     * and when denied a toast explains that the permission is needed.
     */
    private void checkPermissionAndRun(final int action) {
        if (AndPermission.hasPermissions(this, LanguageUtils.getStoragePermissions())) {
            shareNote(action);
        } else {
            AndPermission.with(this).runtime().permission(LanguageUtils.getStoragePermissions()).onGranted(
                    new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    AnalyticsTracker.requireInstance().onStoragePermissionGranted();
                    shareNote(action);
                }
            }).onDenied(new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    AnalyticsTracker.requireInstance().onStoragePermissionDenied();
                    ToastUtils.makeToast(SalonActivity.this, R.string.system_msg_open_storage_permission_android, Toast
                            .LENGTH_SHORT)
                            .show();
                }
            }).start();
        }
    }

    /**
     * Recognition mode needs a bound device or shows the bind dialog instead; otherwise the sync
     * check runs, the bitmaps are posted and, after any zoom reset and the scale-out, the drawing
     * screen starts in normal or recognition mode.
     */
    private void openDrawing(final boolean isHwr) {
        if (currentPinchImage == null) {
            return;
        }
        if (isHwr && !SettingsManager.getDefault().getBoolean("has_bind_device")) {
            showHwrBindDialog();
        } else {
            isEnteringDrawing = true;
            if (noteList.size() > 0) {
                if (!SyncGuard.checkNoteNotSyncing(this, noteList.get(currentPosition))) {
                    return;
                }
            }
            postStampBitmaps();

            runAfterResetScale(new Runnable() {
                @Override
                public void run() {
                    if (!isHwr) {
                        DrawingMvpActivity.start(SalonActivity.this, noteList.get(currentPosition).getUuid(), 0);

                    } else {
                        DrawingMvpActivity.startForRecognition(SalonActivity.this,
                                noteList.get(currentPosition).getUuid(), 0);
                    }
                }
            });
        }
    }

    private void initAnimations() {
        titleShowAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_title_show);
        titleHideAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_title_hide);
        pinchScaleOutAnim = AnimationUtils.loadAnimation(this, R.anim.note_salon_pinch_scale_out);
        // An offscreen limit of 1 keeps the current page and one neighbour on each side alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setScroll(true);
        pagerAdapter = new PhotoPagerAdapter();
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                com.calnefen.rydrawing.util.Logger.debug(TAG, "onChanged");
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(initialPosition);
        viewPager.addOnPageChangeListener(this);
        // With 0 the adapter refreshes star icons at once; otherwise it waits until the shared
        // element enter transition ends.
        if (fromGallery == 0) {
            pagerAdapter.enableRefresh();
        }

        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (currentPinchImage == null) return;
                names.clear();
                sharedElements.clear();
                names.add(noteList.get(currentPosition).getUuid());
                Logger.debug(TAG, "enter noteId" + names.get(0));
                sharedElements.put(names.get(0), currentPinchImage);
            }
        });

        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                // Star and memo icons are hidden while the transition runs and restored from the
                // current note's state when it ends or is cancelled.
                starIcon.setVisibility(View.GONE);
                memoIcon.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // Turns on the adapter refresh flag so pages built from now on show star state,
                // including the initial page.
                pagerAdapter.enableRefresh();
                // 动画结束后，根据当前position判断，starIcon是否显示
                starIcon.setVisibility(noteList.get(currentPosition).isImportant() ? View.VISIBLE : View
                        .GONE);
                memoIcon.setVisibility(TextUtils.isEmpty(noteList.get(currentPosition).getMemo()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                starIcon.setVisibility(noteList.get(currentPosition).isImportant() ? View.VISIBLE : View
                        .GONE);
                memoIcon.setVisibility(TextUtils.isEmpty(noteList.get(currentPosition).getMemo()) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }
        });

        getWindow().getSharedElementExitTransition().addListener(new Transition.TransitionListener() {

            @Override
            public void onTransitionStart(Transition transition) {
                starIcon.setVisibility(View.GONE);
                memoIcon.setVisibility(View.GONE);
            }

            @Override
            public void onTransitionEnd(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {

            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        hwrButton.setOnClickListener(this);
        memoButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        stampButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        splitOkButton.setOnClickListener(this);
        splitNoticeButton.setOnClickListener(this);
        splitCancelButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        displayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsed as progress above 0.95 or (a rapid click while exiting); e.g. a tap at
                // 0.97 is ignored, while a normal tap at 0.5 exits the preview.
                if (playProgress > 0.95f || ClickThrottle.isRapidClick() && isExiting) {
                    return;
                }
                exitPreview();
            }
        });
        displayView.setOnProgressChangeListener(new DisplayView.ProgressListener() {
            @Override
            public void onProgress(float percent) {
                // Percent is cut to an integer, so 0.456 shows as 45.
                displayProgressView.setProgress((int) (percent * 100));
                playProgress = percent;
                // Only exactly 1 switches the control to paused at the end of playback.
                if (percent == 1f) {
                    displayProgressView.setPaused();
                }
            }
        });
        displayProgressView.setPlayPauseListener(new DisplayProgressView.PlayPauseListener() {
            @Override
            public void onPlayPauseChanged(boolean paused) {
                // Pausing also lets the screen sleep again; resuming keeps it on.
                if (paused) {
                    AnalyticsTracker.requireInstance().trackEvent("tap_pause");
                    displayView.pauseDisplay();
                    UiUtils.setKeepScreen(SalonActivity.this, false);
                } else {
                    AnalyticsTracker.requireInstance().trackEvent("tap_play");
                    displayView.startDisplay();
                    UiUtils.setKeepScreen(SalonActivity.this, true);
                }
            }
        });
        displayProgressView.setFrameRateListener(new DisplayProgressView.FrameRateListener() {
            @Override
            public void onFrameRateChanged(int level) {
                // Levels 0, 1 and 2 map to slow, medium and fast; other values are ignored.
                switch (level) {
                    case 0:
                        displayView.setSlowSpeed();
                        break;
                    case 1:
                        displayView.setMediumSpeed();
                        break;
                    case 2:
                        displayView.setFastSpeed();
                        break;
                    default:
                        break;
                }
            }
        });

        titleShowAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The title bar's visibility is changed only after its animation ends so it stays
                // visible while sliding.
                titleLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        titleHideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                titleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeInAnim = new AlphaAnimation(0f, 1f);
        fadeOutAnim = new AlphaAnimation(1f, 0f);
        fadeInAnim.setDuration(500);
        fadeOutAnim.setDuration(500);
        onSetupComplete();
        // Starts the guide chain once setup is done; the guides need the buttons and the note
        // count.
        showNextGuide();
    }

    private void onSetupComplete() {
    }

    /**
     * The overlay covers the page until playPreviewScaleAnimation shrinks it away on the next
     * resume.
     */
    private void showPreview(Bitmap pinchBitmap, Bitmap stampBitmap, Bitmap backgroundBitmap) {
        previewImage.setImageBitmap(pinchBitmap);
        previewImage.setBackgroundBitmap(backgroundBitmap);
        previewImage.setStampBitmap(stampBitmap);
        previewImage.setVisibility(View.VISIBLE);
    }

    private void handleNoteEvent(ActionEvent event) {
        // eventType is stored before dispatch so the reload triggered below builds its first page
        // with synchronous bitmap loading.
        eventType = event.getType();
        // Type 2 deletes the current note. Type 1 reloads and repositions after a note was
        // added. Type 3 reloads after a modification. Type 4 reloads after a pen reset and sets
        // pendingEventType so the next onResume shows the result for event 4.
        if (eventType == ActionEvent.TYPE_CLEARED) {
            onDeleteEvent(event.getName());
        } else if (eventType == ActionEvent.TYPE_ADDED) {
            refreshAfterAdd((event.getName()));
        } else if (eventType == ActionEvent.TYPE_MODIFIED) {
            reloadAfterModify(event.getName());
        } else if (eventType == ActionEvent.TYPE_PEN_RESET) {
            pendingEventType = EVENT_RESET;
            refreshAfterPenReset(event.getName());
        }
    }

    /**
     * Returns the index of the first note with that uuid; if none matches, or the list is null or
     * empty, it returns 0. E.g. a uuid at index 3 gives 3, an unknown uuid gives 0.
     */
    private int findNotePosition(List<Note> noteList, String notUuid) {
        int posit = 0;
        int count = ListUtils.sizeOf(noteList);
        for (int i = 0; i < count; i++) {
            String uuid = noteList.get(i).getUuid();
            if (uuid.equals(notUuid)) {
                posit = i;
                break;
            }
        }
        return posit;
    }

    public void showNoteMenu() {
        // A new popup is built each time with the current note's star state.
        noteMenuPopup = new OperationPopupWindow(this);
        noteMenuPopup.setStarred(noteList.get(currentPosition).isImportant());
        noteMenuPopup.setOperationListener(new OperationPopupWindow.OperationListener() {
            @Override
            public void onStarChanged(boolean starred) {
                AnalyticsTracker.requireInstance().trackEvent("tap_gallery_important_note");
                AnalyticsTracker.requireInstance().trackEvent(starred ? "add_important_note_successful" : "cancel_important_note");
                // The star change updates the in-memory note, its icon and, via markModified, the
                // database.
                noteList.get(currentPosition).setImportanceType(starred ? Note.NOTE_IMPORTANCE_STAR : Note.NOTE_IMPORTANCE_NONE);
                starIcon.setVisibility(noteList.get(currentPosition).isImportant() ?
                        View.VISIBLE : View.GONE);
                if (starred) {
                    ToastUtils.makeToast(SalonActivity.this, R.string.notebook_home_key_notes_alert_ok,
                            Toast.LENGTH_LONG).show();
                }
                NoteDbHelper.markModified(noteList.get(currentPosition));
            }

            @Override
            public void onResetPen() {
                MobclickAgent.onEvent(SalonActivity.this, "tap_replace_brush");
                // The sync check applies when notes exist; the else branch runs only for an empty
                // list and closes the screen.
                if (noteList.size() > 0) {
                    if (!SyncGuard.checkNoteNotSyncing(SalonActivity.this, noteList.get(currentPosition))) {
                        return;
                    }
                } else if (noteList.size() <= currentPosition) {
                    finish();
                    return;
                }

                Logger.debug(TAG, "mScaleOuterAnimation onOpenBookEnd");
                // After the scale-out, edit is re-enabled, isReturningFromReset is set so the
                // enter animation plays on return, and the reset screen opens with the page
                // bitmaps posted.
                runWithPinchAnimation(new Runnable() {
                    @Override
                    public void run() {
                        editButton.setClickable(true);
                        isReturningFromReset = true;
                        postStampBitmaps();
                        ResetDrawingActivity.startWithNote(SalonActivity.this, noteList.get(currentPosition).getUuid());
                    }
                });

            }

            @Override
            public void onMoveTo() {
                // Moving is refused while the note is syncing.
                if (!SyncGuard.checkNoteNotSyncing(SalonActivity.this, noteList.get(currentPosition))) {
                    return;
                }
                AnalyticsTracker.requireInstance().trackEvent("tap_gallery_move_to");
                moveToDialog = new MoveToPopupWindow(SalonActivity.this, Collections.singletonList(noteList.get
                        (currentPosition)));
                moveToDialog.setMoveListener(new MoveToPopupWindow.MoveSuccessListener() {
                    @Override
                    public void onSucceeded() {
                        // On success the note leaves this list; an empty list ends the screen with
                        // RESULT_OK, otherwise the pager rebuilds and the position is re-read.
                        noteList.remove(currentPosition);
                        if (ListUtils.isListEmpty(noteList)) {
                            setResult(RESULT_OK);
                            finish();
                        }
                        pagerAdapter.notifyDataSetChanged();
                        currentPosition = viewPager.getCurrentItem();
                    }
                });
                // The menu is dismissed first and the move sheet is shown from its dismiss
                // callback so the two popups do not overlap.
                noteMenuPopup.dismissWithCallbacks(null, new Runnable() {
                    @Override
                    public void run() {
                        moveToDialog.showAtBottom(getWindow().getDecorView());
                    }
                });
            }

            @Override
            public void onMemo() {
                AnalyticsTracker.requireInstance().trackEvent("tap_gallery_memo_button");
                openMemoEditor();
            }

            @Override
            public void onSplit() {
                AnalyticsTracker.requireInstance().trackEvent("tap_split");
                noteMenuPopup.dismiss();
                showSplitGuide();
            }

            @Override
            public void onDelete() {
                onDeleteClick();
            }
        });
        noteMenuPopup.showAtBottom(getWindow().getDecorView());
    }

    /**
     * Splits the note on screen into two new notes at the drag position and replaces the original.
     */
    public void splitCurrentNote() {
        final Note note = noteList.get(currentPosition);
        int pathsCount = note.getOperationArray().size();
        int maxProgress = displayProgressView.getMaxSplitProgress();
        // With a maximum above 100 the progress is a stroke count, otherwise a percentage of the
        // strokes. E.g. 40 strokes at 50 of 100 gives 20 minus 1, index 19; with a maximum of 200,
        // progress 25 gives index 24.
        final int splitIndex = (maxProgress > 100 ? displayProgressView.getSplitProgress() : (displayProgressView
                .getSplitProgress() * pathsCount) / 100) - 1; // 在指定笔画索引进行拆分

        // Index -1, such as progress 0, or the last stroke would leave one half empty, so the
        // split is refused with a toast.
        if (splitIndex == -1 || splitIndex == pathsCount - 1) {
            // 出错 或者 最终拆分结果之一是空的
            AnalyticsTracker.requireInstance().trackEvent("note_split_fail");
            ToastUtils.showToast(SalonActivity.this, R.string.drawboard_split_failed, 300);
            return;
        }

        // 拆分前的准备工作
        final CustomDialog.ProgressDialog2 mergeProgressDialog = new CustomDialog.ProgressDialog2(this, true);
        mergeProgressDialog.setCancelable(false);
        mergeProgressDialog.setMessage(getResources().getString(R.string.notelist_merge_note_processing));
        mergeProgressDialog.show();
        final long startTime = System.currentTimeMillis();

        // Both copies keep the original creation date; the second gets the original name plus
        // "-2", trimmed by truncateTitle.
        final Note newNote1 = NoteUtils.copyNote(note, note.getCreateDate());
        final Note newNote2 = NoteUtils.copyNote(note, note.getCreateDate());
        newNote2.setNoteName(NoteUtils.truncateTitle(note.getNoteName() + "-2"));

        // 拆分 => 各部分生成预览图 => DB操作
        final List<List<DrawingPath>> result = new ArrayList<>(2);
        // On the IO scheduler the strokes are cut into two lists tagged with the new uuids, and
        // each new note gets its size and stroke count; the map step renders images and thumbnails
        // before the main thread takes over.
        Observable
                .create(new io.reactivex.ObservableOnSubscribe<List<List<DrawingPath>>>() {
                    @Override
                    public void subscribe(ObservableEmitter<List<List<DrawingPath>>> emitter) throws Exception {
                        result.addAll(displayView.splitOperations(note, splitIndex, newNote1.getUuid(), newNote2.getUuid()));
                        newNote1.setSize(NoteUtils.calculatePathsSize(result.get(0)));
                        newNote2.setSize(NoteUtils.calculatePathsSize(result.get(1)));
                        newNote1.setCurOprNo(result.get(0).size());
                        newNote2.setCurOprNo(result.get(1).size());

                        emitter.onNext(result);
                    }
                })
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new Function<List<List<DrawingPath>>, List<Bitmap>>() {
                    @Override
                    public List<Bitmap> apply(List<List<DrawingPath>> lists) throws Exception {
                        // The list order is thumbnail 1, thumbnail 2, image 1, image 2;
                        // finishSplit relies on indexes 2 and 3 being the full images.
                        List<Bitmap> result = new ArrayList<>(4);
                        Bitmap bitmap1 = NoteUtils.renderNoteImage(newNote1, lists.get(0));
                        Bitmap bitmap2 = NoteUtils.renderNoteImage(newNote2, lists.get(1));
                        Bitmap background = NoteUtils.composeBackgroundWithImage(note.getBgImgType(), note
                                .getBgFileName(), null);
                        Bitmap thumbnailBitmap1 = background.copy(Bitmap.Config.ARGB_8888, true);
                        Bitmap thumbnailBitmap2 = background.copy(Bitmap.Config.ARGB_8888, true);
                        // Each rendered half is stretched over a copy of the composed background,
                        // from its full size to the background's full size, to make its thumbnail.
                        Rect srcRect = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                        Rect dstRect = new Rect(0, 0, background.getWidth(), background.getHeight());
                        Canvas canvas1 = new Canvas(thumbnailBitmap1);
                        Canvas canvas2 = new Canvas(thumbnailBitmap2);
                        canvas1.drawBitmap(bitmap1, srcRect, dstRect, null);
                        canvas2.drawBitmap(bitmap2, srcRect, dstRect, null);
                        result.add(thumbnailBitmap1);
                        result.add(thumbnailBitmap2);
                        result.add(bitmap1);
                        result.add(bitmap2);
                        return result;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ScreenshotPreviewConsumer(this, mergeProgressDialog, note, newNote1, newNote2,
                        result, startTime));
    }

    /**
     * Deletion is refused while the note is syncing; otherwise the confirmation dialog decides.
     */
    private void onDeleteClick() {
        MobclickAgent.onEvent(SalonActivity.this, "tap_gallery_delete");
        if (noteList.size() > 0) {
            if (!SyncGuard.checkNoteNotSyncing(SalonActivity.this, noteList.get(currentPosition))) {
                return;
            }
        }
        showDeleteConfirm();
    }

    /**
     * The database delete runs asynchronously and refreshes the parent category in its callback,
     * while the list entry is removed at once so the pager updates immediately. isDeleting keeps
     * the edit button enabled and back presses working during the resulting page scroll.
     */
    private void deleteCurrentNote() {
        if (ListUtils.isListEmpty(noteList)) {
            onBackPressed();
            return;
        }
        Logger.error("mCurPos :", "" + currentPosition);
        sDataChanged = true;
        isDeleting = true;
        NoteDbHelper.deleteNoteAsync(noteList.get(currentPosition), new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) throws Exception {
                if (parentUuid != null) {
                    CategoryDBHelper.refreshCoverAndCount(parentUuid);
                }
            }
        });
        noteList.remove(currentPosition);
        pagerAdapter.notifyDataSetChanged();
        // The position is re-read because removing the page may move the pager to a neighbour.
        currentPosition = viewPager.getCurrentItem();
        if (ListUtils.isListEmpty(noteList)) {
            // An emptied list ends the screen with result code -2 and drops the note event
            // subscription first.
            setResult(-2);
            RxManager.getInstance().removeSubject(ActionEvent.class, noteChangeSubscription);
            finish();
        }
    }

    /**
     * Closes every popup, dialog and panel this screen may have open.
     */
    private void dismissAllPopups() {
        dismissMenuPopup();
        dismissSplitGuideDialog();
        dismissShareDialog();
        dismissProgressDialog();
        dismissHwrPanel();
    }

    private void dismissHwrPanel() {
        if (hwrService != null) {
            hwrService.dismissPanel();
        }
    }

    private void dismissMenuPopup() {
        if (noteMenuPopup != null && noteMenuPopup.isShowing()) {
            noteMenuPopup.dismiss();
        }
    }

    private void dismissShareDialog() {
        if (shareDialog != null) {
            // Allows dismissal even after the activity state has been saved.
            shareDialog.dismissAllowingStateLoss();
            shareDialog = null;
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissSplitGuideDialog() {
        if (splitNoticeDialog != null && splitNoticeDialog.isShowing()) {
            splitNoticeDialog.dismiss();
        }
    }

    /**
     * Cancels any pending split render, restores the normal title bar, titles and menu, hides and
     * releases the display views, resets a zoomed page and unlocks the pager.
     */
    private void exitSplitMode() {
        isSplitting = false;
        if (splitDisposable != null) {
            splitDisposable.dispose();
        }
        titleSplitLayout.setVisibility(View.GONE);
        titleLayout.startAnimation(titleShowAnim);
        slideBottomMenuIn();
        showTitleViews();
        displayView.setVisibility(View.INVISIBLE);
        displayProgressView.hideSplitDrag();
        displayView.release();
        displayProgressView.setVisibility(View.INVISIBLE);
        displayContainer.setVisibility(View.INVISIBLE);
        if (currentPinchImage != null) {
            // The first element of the returned array is read as the current scale; above 1 means
            // the page is zoomed.
            float scale = PinchImageView.ScaleHelper.getScale(
                    currentPinchImage.getCurrentMatrix(currentPinchImage.transform))[0];
            if (scale > 1f) {
                currentPinchImage.reset();
            }
        }
        viewPager.setScroll(true);
    }

    /**
     * Animates translationY from 0 to the menu height so the menu slides below the screen edge.
     */
    private void slideBottomMenuOut() {
        int height = bottomMenu.getHeight();
        ObjectAnimator animator = ObjectAnimator.ofFloat(bottomMenu, "translationY", 0, height);
        animator.setDuration(200);
        animator.start();
    }

    /**
     * INVISIBLE rather than GONE keeps the page layout unchanged while the titles are hidden.
     */
    private void hideTitleViews() {
        if (createdDateView != null) {
            createdDateView.setVisibility(View.INVISIBLE);
        }
        if (positionView != null) {
            positionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing unless playing; cancels a playback start still in its delay, restores the
     * titles, menu and more button, releases the display and lets the screen sleep.
     */
    private void exitPreview() {
        if (!isPreviewing) return;

        isExiting = true;
        isPreviewing = false;
        if (previewDisposable != null) {
            previewDisposable.dispose();
        }
        slideBottomMenuIn();
        showTitleViews();
        menuButton.setVisibility(View.VISIBLE);
        displayView.setVisibility(View.INVISIBLE);
        displayView.release();
        displayProgressView.setVisibility(View.INVISIBLE);
        displayContainer.setVisibility(View.INVISIBLE);
        isExiting = false;
        UiUtils.setKeepScreen(this, false);
    }

    private void loadNotesInit() {
        // The pager reports a scroll when it first positions itself; this flag makes
        // onPageScrolled ignore that one.
        skipNextScrollEvent = true;
        getBooleanFlag("guid_salon_slide");
        noteList = loadNoteList();
        // An empty list finishes the screen right away.
        if (ListUtils.isListEmpty(noteList)) {
            finish();
            return;
        }
        sortNotes();
        // The loop does not stop at a match, so the last note with the uuid wins; if none matches,
        // initialPosition stays 0.
        for (int i = 0; i < noteList.size(); i++) {
            if (noteList.get(i).getUuid().equals(noteUuid)) {
                initialPosition = i;
            }
        }
        currentPosition = initialPosition;
    }

    /**
     * Unlike loadNotesInit this backs out instead of finishing when the list is empty.
     */
    private void reloadNotes() {
        noteList = loadNoteList();
        if (ListUtils.isListEmpty(noteList)) {
            onBackPressed();
            return;
        }
        sortNotes();
    }

    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new CustomDialog.ProgressDialog2(this, true);
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clears every pending callback on the application-wide main handler, not only the ones
        // this screen posted, such as guide and share delays.
        BaseApplication.mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, @androidx.annotation.Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Memo result: the icon updates at once and the memo is stored on the IO scheduler, on the
        // note at currentPosition when that work runs.
        if (requestCode == 2233) {
            if (resultCode == RESULT_OK && data != null) {
                final String memo = data.getStringExtra("key_memo");
                if (memoIcon != null) {
                    memoIcon.setVisibility(TextUtils.isEmpty(memo) ? View.GONE : View.VISIBLE);
                }
                Observable.create(new io.reactivex.ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                        noteList.get(currentPosition).setMemo(memo);
                        NoteDbHelper.markAddOrModified(noteList.get(currentPosition));
                    }
                }).compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
            }
        } else if (requestCode == REQUEST_STAMP_EDIT) {
            if (resultCode == RESULT_OK && data != null) {
                handleStampEditResult(data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the pager scrolls, unless a delete caused the scroll.
        Logger.logInfo(TAG, "mIsOnPageScrolling  " + isPageScrolling);
        Logger.logInfo(TAG, "mIsDelete  " + isDeleting);
        if (isPageScrolling && !isDeleting) {
            return;
        }
        dismissMenuPopup();
        // An open progress dialog is dismissed and the share cancelled before anything else; the
        // preview and split mode are each closed by separate presses.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            ShareUtils.setCancelled(true);
            return;
        }
        if (isPreviewing) {
            exitPreview();
            return;
        }
        if (isSplitting) {
            toggleSplitMode();
            return;
        }

        AnalyticsTracker.requireInstance().trackEvent("gallery_back_list");
        Intent intent = new Intent();
        // A normal exit resets any zoom, returns the current note's id with RESULT_NOTE_CHANGED
        // and finishes after the shared element transition.
        if (!ListUtils.isListEmpty(noteList) && currentPosition < noteList.size()) {
            if (currentPinchImage != null) {
                float scale = PinchImageView.ScaleHelper.getScale(
                        currentPinchImage.getCurrentMatrix(currentPinchImage.transform))[0];
                if (scale > 1f) {
                    currentPinchImage.reset();
                }
            }
            intent.putExtra(EXTRA_CURRENT_NOTE_ID, noteList.get(currentPosition).getId());
            setResult(RESULT_NOTE_CHANGED, intent);
            RxManager.getInstance().removeSubject(ActionEvent.class, noteChangeSubscription);
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // One 800 ms throttle covers all buttons handled here, so rapid taps on different buttons
        // are ignored as well.
        if (ClickThrottle.isWithinInterval(800L)) {
            return;
        }

        if (v.getId() == R.id.salon_back) {
            onBackPressed();
        } else if (v.getId() == R.id.salon_share) {
            MobclickAgent.onEvent(SalonActivity.this, "tap_gallery_export");
            if (noteList.size() > 0) {
                checkPermissionAndRun(R.id.salon_share);
            }
        } else if (v.getId() == R.id.salon_menu) {
            MobclickAgent.onEvent(SalonActivity.this, "tap_gallery_more");
            if (noteList.size() > 0) {
                if (!SyncGuard.checkNoteNotSyncing(SalonActivity.this, noteList.get(currentPosition))) {
                    return;
                }
            }
            showNoteMenu();
        } else if (v.getId() == R.id.salon_edit) {
            AnalyticsTracker.requireInstance().trackEvent("tap_gallery_edit_button");
            openDrawing(false);
        } else if (v.getId() == R.id.salon_hwr) {
            AnalyticsTracker.requireInstance().trackEvent("tap_gallery_recognition");
            checkPermissionAndRun(R.id.salon_hwr);
        } else if (v.getId() == R.id.salon_memo) {
            AnalyticsTracker.requireInstance().trackEvent("tap_gallery_memo_button");
            openMemoEditor();
        } else if (v.getId() == R.id.split_cancel) {
            if (isSplitting) {
                exitSplitMode();
            }
        } else if (v.getId() == R.id.split_notice) {
            splitNoticeDialog = new CustomDialog.SplitNoticeDialog(SalonActivity.this);
            splitNoticeDialog.show();
        } else if (v.getId() == R.id.split_ok) {
            if (isSplitting) {
                AnalyticsTracker.requireInstance().trackEvent("tap_sure_split");
                splitCurrentNote();
            }
        } else if (v.getId() == R.id.salon_play) {
            AnalyticsTracker.requireInstance().trackEvent("tap_gallery_play_button");
            playNote(currentPosition);
        } else if (v.getId() == R.id.salon_delete) {
            onDeleteClick();
        } else if (v.getId() == R.id.salon_stamp) {
            jumpToStampEditor(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each view's width, height, margins or text size is reapplied from the dimension
        // resources, which now resolve for the new configuration; text sizes are set in pixels.
        super.onConfigurationChanged(newConfig);
        Resources resources = getResources();
        // map keys select the layout attribute that LayoutUtils updates with the mapped dimension
        Map<Integer, Integer> map = new HashMap<>(10);
        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.display_view_width);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.display_view_height);
        map.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.display_view_margin_top);
        LayoutUtils.updateLayoutParams(resources, displayView, map);
        map.clear();
        map.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.salon_display_progress_view_margin_top);
        LayoutUtils.updateLayoutParams(resources, displayProgressView, map);

        map.clear();
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.toolbar_height);
        LayoutUtils.updateLayoutParams(resources, titleLayout, map);

        map.clear();
        map.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.x24);
        LayoutUtils.updateLayoutParams(resources, menuButton, map);
        LayoutUtils.updateLayoutParams(resources, shareButton, map);
        int paddingHorizon = getResources().getDimensionPixelSize(R.dimen.x24);
        titleSplitLayout.setPadding(paddingHorizon, 0, paddingHorizon, 0);
        map.clear();
        map.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.x24);
        map.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.x24);
        LayoutUtils.updateLayoutParams(resources, titleSplitLayout, map);

        map.clear();
        map.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.x24);
        LayoutUtils.updateLayoutParams(resources, splitNoticeButton, map);

        map.clear();
        map.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.note_salon_bottom_item_margin_start);
        LayoutUtils.updateLayoutParams(resources, map, hwrButton, memoButton, playButton);

        TextView tvEdit = findViewById(R.id.tv_edit);
        TextView tvStamp = findViewById(R.id.tv_stamp);
        TextView tvPlay = findViewById(R.id.tv_play);
        TextView tvHwr = findViewById(R.id.tv_hwr);
        TextView tvMemo = findViewById(R.id.tv_memo);
        TextView tvDelete = findViewById(R.id.tv_delete);
        tvEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        tvStamp.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        tvPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        tvHwr.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        tvMemo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        tvDelete.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_salon_bottom_item_text));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_gallery_title_text_size));
        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.salon_preview_img_width);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.salon_preview_img_height);
        map.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.toolbar_height);
        LayoutUtils.updateLayoutParams(resources, previewImage, map);
        map.clear();
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_salon_bottom_menu_height);
        LayoutUtils.updateLayoutParams(resources, bottomMenu, map);
        // Pages are resized next, and open popups and the guide are closed because they were laid
        // out for the old configuration.
        relayoutPhotoViews();
        dismissAllPopups();
        if (guideView != null) {
            guideView.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the display and removes this screen's subjects and the sticky label and bitmap
        // events so they are not replayed to a later instance.
        if (displayView != null) {
            displayView.release();
        }
        Logger.logInfo(TAG, "salon activity destroy");
        RxManager.getInstance().removeSubject(ActionEvent.class, noteChangeSubscription);
        RxBus.getInstance().removeSticky(LabelEvent.class);
        RxManager.getInstance().removeSubject(TitleEvent.class, bitmapSubscription);
        RxBus.getInstance().removeSticky(BitmapsEvent.class);
        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // At rest the edit button works again and the scroll and delete flags clear; any other
        // state marks the pager as scrolling.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            editButton.setClickable(true);

            isPageScrolling = false;
            isDeleting = false;

        } else {
            isPageScrolling = true;
        }
        Logger.logInfo(TAG, "onPageScrollListener onPageScrollStateChanged state" + state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        com.calnefen.rydrawing.util.Logger.debug(TAG, "onPageScrolled");
        Logger.debug(TAG, "onPageScrollListener onPageScrolled position" + position +
                " positionOffset" + positionOffset + "positionOffsetPixels " + positionOffsetPixels);
        // The first callback after loading is skipped; afterwards scrolling disables edit unless a
        // delete caused it.
        if (skipNextScrollEvent) {
            skipNextScrollEvent = false;
            return;
        }
        if (!isDeleting) {
            editButton.setClickable(false);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The outgoing page's zoom is reset before currentPosition moves; currentPinchImage itself
        // is switched later by setPrimaryItem.
        if (currentPosition != position) {
            if (currentPinchImage != null) {
                currentPinchImage.reset();
            }
        }

        currentPosition = position;
        Logger.debug(TAG, "onPageScrollListener onPageSelected position" + position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the scroll flag so back works even if the pager stopped scrolling while another
        // screen was in front.
        isPageScrolling = false;
        // The pen reset result is shown once and pendingEventType is cleared.
        if (pendingEventType == EVENT_RESET) {
            if (noteList == null) {
                // A null list leaves through onBackPressed; the dialog is still shown on this
                // pass.
                onBackPressed();
            }
            showResultToast(ActionEvent.TYPE_PEN_RESET, true);
            pendingEventType = -1;
        }

        Logger.logInfo(TAG, "onResume: mEventType = " + eventType);
        playPreviewScaleAnimation();
        // Parsed as eventType EVENT_NONE, or (returning from reset and the reset screen finished);
        // the finished flag is consumed here.
        if (eventType == EVENT_NONE || isReturningFromReset && ResetDrawingActivity.finished) {
            ResetDrawingActivity.finished = false;
            playEnterAnimation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys as the intent extras; a missing category is stored as -1.
        outState.putString(EXTRA_NOTE_UUID, noteList.get(currentPosition).getUuid());
        outState.putString(EXTRA_PARENT_UUID, parentUuid);
        outState.putInt(EXTRA_IS_FROM_GALLERY, fromGallery);
        outState.putLong("KEY_CATEGORY_ID", category == null ? -1 : category.getId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves a split on the IO scheduler: custom backgrounds go to both new notes and are removed
     * from the original, the original is removed if stored or the note order counter advances,
     * both notes and their strokes are written, the full images are saved and the category
     * refreshed. The label is newNote1's uuid.
     */
    final void finishSplit(final Note original, final Note newNote1, final Note newNote2, final
    List<List<DrawingPath>> lists, final List<Bitmap> bitmaps, final CustomDialog.ProgressDialog2 progressDialog, final
    LabelEvent resultEvent, final long startTime) {
        Observable
                .create(new io.reactivex.ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(ObservableEmitter<Long> emitter) throws Exception {
                        NoteUtils.copyCustomBackground(original, newNote1);
                        NoteUtils.copyCustomBackground(original, newNote2);
                        NoteUtils.deleteCustomBackground(original);
                        if (original.getId() != null) {
                            NoteDbHelper.removeNote(original);
                        } else {
                            NoteOrderUtil.incrementNoteOrder();
                        }
                        NoteDbHelper.markAddOrModified(newNote1);
                        NoteDbHelper.markAddOrModified(newNote2);
                        NoteDbHelper.detachAllNotes();
                        AbstractDao drawingPathDao = DatabaseHelper.getInstance()
                                .getSession().getDrawingPathDao();
                        drawingPathDao.insertInTx(lists.get(0));
                        drawingPathDao.insertInTx(lists.get(1));
                        NoteUtils.saveBitmapToFile(bitmaps.get(2), newNote1.getImageFileName());
                        NoteUtils.saveBitmapToFile(bitmaps.get(3), newNote2.getImageFileName());

                        DrawingPathDBHelper.clear();
                        if (category != null) {
                            CategoryDBHelper.refreshCoverAndCount(category.getUuid());
                        }
                        resultEvent.setLabel(newNote1.getUuid());
                        AnalyticsTracker.requireInstance().trackEvent("note_split_successful");
                        emitter.onNext(0L);
                    }
                })
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        long endTime = System.currentTimeMillis();
                        // Elapsed time in whole seconds, e.g. 3450 ms logs as 3.
                        long deltaTime = (endTime - startTime) / 1000;
                        MobclickAgent.onEventValue(SalonActivity.this, "split_time", null, (int)
                                deltaTime);
                        progressDialog.dismiss();

                        exitSplitMode();
                        // The sticky label event reaches the LabelEvent subscription in
                        // bindRxEvents, which reloads the list on newNote1 and shows the result.
                        RxBus.getInstance().postSticky(resultEvent);
                    }
                });
    }

    /**
     * Picks the message by event; other values leave it empty. Success uses a type 2 tip closed
     * after 1500 ms, failure a type 3 tip closed after 1000 ms, and each dialog is built once and
     * reused.
     */
    private void showResultToast(int event, boolean success) {
        String msg = "";
        switch (event) {
            case EVENT_MERGE_DONE:
                msg = getString(R.string.notelist_merge_note_success);
                break;
            case ActionEvent.TYPE_PEN_RESET:
                msg = getString(R.string.change_pen_view_success);
                break;
            case EVENT_SPLIT_DONE:
                msg = getString(R.string.drawboard_split_success);
                break;
            default:
                break;
        }

        if (success) {
            if (successDialog == null) {
                successDialog =
                        new TipDialog.TipBuilder(SalonActivity.this)
                                .setType(2)
                                .setMessage(msg)
                                .create();
            } else {
                successDialog.setMessage(msg);
            }
            successDialog.show();
            Observable
                    .timer(1500, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            if (successDialog.isShowing()) {
                                successDialog.dismiss();
                            }
                        }
                    });
        } else {
            if (failureDialog == null) {
                failureDialog = new TipDialog.TipBuilder(SalonActivity.this)
                        .setType(3)
                        .setMessage(msg)
                        .create();
            } else {
                failureDialog.setMessage(msg);
            }
            failureDialog.show();
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            if (failureDialog.isShowing()) {
                                failureDialog.dismiss();
                            }
                        }
                    });

        }
    }

    /**
     * Applies the stamp editor's result to the note saved when the editor opened, then marks it
     * modified.
     */
    public void handleStampEditResult(Intent data) {
        if (stampNote == null) {
            Logger.error(TAG, "handleStampsEdited: stampNote is null");
            return;
        }
        String bgImgFileName = data.getStringExtra("KEY_RESULT_IMG_FILE_NAME");
        // A missing update time becomes 0, and a missing type keeps the note's current type; a
        // type of -1 leaves the type unchanged.
        long bgUpdateTime = data.getLongExtra("KEY_RESULT_UPDATE_TIME", 0);
        stampNote.setBgUpdateTime(bgUpdateTime);

        int bgType = data.getIntExtra("KEY_RESULT_BG_IMG_TYPE", stampNote.getBgImgType());
        if (bgType != -1) {
            stampNote.updateBackgroundType(bgType);
        }
        // An empty file name removes the custom background; otherwise the note takes the returned
        // file.
        if (TextUtils.isEmpty(bgImgFileName)) {
            NoteUtils.deleteCustomBackground(stampNote);
        } else {
            stampNote.updateCustomBackground(bgImgFileName);
        }
        NoteDbHelper.markAddOrModified(stampNote);
    }

    /**
     * The shared animation object gets a new listener on each call, so only the most recent action
     * runs when it ends; titles and icons hide as it starts and the menu slides out.
     */
    private void runWithPinchAnimation(final Runnable action) {
        currentPinchImage.clearAnimation();  //动画开始前 清除已经开始的动画
        pinchScaleOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                editButton.setClickable(false);
                hideTitleViews();
                memoIcon.setVisibility(View.GONE);
                starIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        currentPinchImage.startAnimation(pinchScaleOutAnim);
        slideBottomMenuOut();
    }

    /**
     * A zoomed page is reset first and the scale-out waits 300 ms for that to settle; the wrapped
     * action then re-enables edit, clears isAnimating, runs and suppresses the window transition.
     */
    private void runAfterResetScale(final Runnable action) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                editButton.setClickable(true);
                isAnimating = false;
                action.run();
                overridePendingTransition(0, 0);
            }
        };
        float scale = PinchImageView.ScaleHelper.getScale(
                currentPinchImage.getCurrentMatrix(currentPinchImage.transform))[0];

        if (scale > 1) {
            currentPinchImage.reset();
            isAnimating = true;
            BaseApplication.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runWithPinchAnimation(runnable);
                }
            }, 300);
        } else {
            runWithPinchAnimation(runnable);
        }
    }

    protected void reloadAfterModify(String uuid) {
        com.calnefen.rydrawing.util.Logger.debug("TestTime 1: ", "" + SystemClock.currentThreadTimeMillis());
        noteList = loadNoteList();
        // The range check uses the old position against the new list, before the note is looked up
        // by uuid.
        if (noteList == null || currentPosition >= noteList.size()) {
            onBackPressed();
            return;
        }
        sortNotes();
        // The modified note is found again after sorting, since its order may have changed; an
        // unknown uuid gives position 0.
        currentPosition = findNotePosition(noteList, uuid);
        if (noteList.size() <= currentPosition) {
            Logger.error(TAG, "error update note from modify:" + uuid);
            onBackPressed();
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        loadNoteAt(currentPosition);
        com.calnefen.rydrawing.util.Logger.debug("TestTime 2: ", "" + SystemClock.currentThreadTimeMillis());
    }

    /**
     * Locks out a second start, hides the page chrome and, after 500 ms on the IO scheduler, reads
     * every stroke's points before the main thread hands the strokes to the display view and
     * starts it.
     */
    private void playNote(final int position) {
        if (isPreviewing || isAnimating) {
            return;
        }
        isPreviewing = true;
        hideTitleViews();
        slideBottomMenuOut();
        displayContainer.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
        displayProgressView.showDisplay();
        previewDisposable = Observable
                .create(new io.reactivex.ObservableOnSubscribe<Note>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Note> emitter) throws Exception {
                        // The note is read by the position captured at the call, not by
                        // currentPosition when the work runs.
                        Note note = noteList.get(position);
                        for (DrawingPath path : note.getOperationArray()) {
                            path.getPoints();
                        }
                        emitter.onNext(note);
                    }
                })
                .delay(500, TimeUnit.MILLISECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Note>() {
                    @Override
                    public void accept(Note drawing) throws Exception {
                        displayView.setPaths(drawing.getOperationArray(), drawing.getBgImgType(), drawing.getBgFileName());
                        displayView.startDisplay();

                        displayView.setVisibility(View.VISIBLE);
                        UiUtils.setKeepScreen(SalonActivity.this, true);
                    }
                });
    }

    /**
     * Positions on the note named by the split label, newNote1's uuid, without loading the
     * overlay.
     */
    private void refreshAfterSplit(String label) {
        Logger.logInfo(TAG, "update after spilt");
        reloadNotes();
        currentPosition = findNotePosition(noteList, label);
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        currentPosition = viewPager.getCurrentItem();
    }

    /**
     * Like refreshAfterAdd, but a position past the end stops before touching the pager.
     */
    private void refreshAfterPenReset(String name) {
        reloadNotes();

        if (ListUtils.isListEmpty(noteList)) {
            onBackPressed();
            return;
        }

        currentPosition = findNotePosition(noteList, name);
        if (currentPosition >= noteList.size()) {
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPosition);
        loadNoteAt(currentPosition);
    }

    /**
     * One-shot flag set by the split handler; the next playPreviewScaleAnimation clears it and
     * skips the shrink animation.
     */
    private boolean needsRefresh;

    /**
     * Builds one page per note, reusing views parked by destroyItem; a page loads its bitmaps
     * synchronously after an event or through Glide otherwise, and the page at currentPosition
     * hands its views to the activity fields.
     */
    class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        /**
         * Until set, the page at initialPosition leaves its star icon untouched; the enter
         * transition listener sets that icon instead.
         */
        private boolean needsRefresh;

        /**
         * Views removed by destroyItem wait here for reuse with their holder still in the tag.
         */
        private LinkedList<View> recycledViews = new LinkedList<>();
        private LayoutInflater inflater = LayoutInflater.from(SalonActivity.this);
        /**
         * Formats note creation dates with the pattern from the gallery date string resource.
         */
        private SimpleDateFormat dateFormat = DateUtils.getFormatter(getString(R.string.gallery_create_page_date));

        private void enableRefresh() {
            needsRefresh = true;
        }

        public PhotoPagerAdapter() {
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // live pages, which is how reloads reach the pages.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Cancels the page's Glide request before parking the view so a late load cannot land
            // on a reused view.
            View view = (View) object;
            Object tag = view != null ? view.getTag() : null;
            if (tag != null && tag instanceof PhotoViewHolder) {
                PhotoViewHolder holder = (PhotoViewHolder) tag;
                GlideFacade.getGlideRequests(SalonActivity.this).clear(holder.photoView);
            }
            container.removeView(view);
            if (view != null) {
                recycledViews.add(view);
            }
            pinchImageMap.remove(position);
        }

        @Override
        public int getCount() {
            return noteList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            PhotoViewHolder holder;
            // The first recycled view is reused with its holder; otherwise a page is inflated and
            // its holder is built and stored in the tag.
            if (recycledViews.size() > 0) {
                view = recycledViews.removeFirst();
                holder = (PhotoViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.note_salon_photoview, null, false);
                holder = new PhotoViewHolder();
                holder.backgroundView = view.findViewById(R.id.bg_photo_view);
                holder.photoView = view.findViewById(R.id.photo_view);
                holder.starView = view.findViewById(R.id.iv_star);
                holder.memoView = view.findViewById(R.id.iv_memo_edit);
                holder.createdDateView = view.findViewById(R.id.note_created_date);
                holder.positionView = view.findViewById(R.id.note_current_position);
                view.setTag(holder);
            }

            // An empty list or a missing image file leaves the screen and returns no page.
            if (ListUtils.isListEmpty(noteList)) {
                onBackPressed();
                Logger.debug(TAG, "galleryItemList is empty!!");
                return null;
            }

            final Note note = noteList.get(position);
            File file = MediaFiles.getRoWriteFile(note.getImageFileName());
            if (!FileUtils.isFileExists(file)) {
                onBackPressed();
                Logger.debug("bitmap", "null");
                return null;
            }

            // After an event, or on first entry with fromGallery 1, the page decodes its image,
            // background and stamp synchronously so it shows the new content immediately.
            if (eventType == ActionEvent.TYPE_ADDED ||
                    eventType == ActionEvent.TYPE_CLEARED ||
                    eventType == ActionEvent.TYPE_MODIFIED ||
                    eventType == ActionEvent.TYPE_PEN_RESET ||
                    eventType == EVENT_SPLIT_DONE || fromGallery == 1) {
                // Clearing fromGallery restricts that entry value to the first page built.
                fromGallery = 0;
                if (eventType == ActionEvent.TYPE_PEN_RESET || eventType == EVENT_SPLIT_DONE) {
                    // Pen resets and splits mark the data as changed for the screen that opened
                    // this one. sDataChanged is static, so the flag outlives this activity.
                    sDataChanged = true;
                }

                Bitmap pinchBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.photoView.setImageBitmap(pinchBitmap);
                Bitmap backgroundBitmap = NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
                holder.photoView.setBackgroundBitmap(backgroundBitmap);
                Bitmap stampBitmap = NoteUtils.loadBitmap(note.getBgFileName());
                holder.photoView.setStampBitmap(stampBitmap);


            } else {
                // Asynchronous path: the image loads through Glide, and the background and stamp
                // load separately and are applied only if the view still carries the same tag.
                holder.photoView.setImageBitmap(null);
                GlideFacade.getGlideRequests(SalonActivity.this).load(file).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE).fitCenter()
                        .into(holder.photoView);
                // The tag joins the background type and file name, e.g. type 3 and "a.png" give
                // "3a.png"; a reused view gets a new tag, so late results for the old note are
                // dropped.
                final Object tagValue = note.getBgImgType() + note.getBgFileName();
                holder.photoView.setTag(tagValue);

                holder.photoView.setBackgroundBitmap(null);
                holder.photoView.setStampBitmap(null);

                final PhotoViewHolder photoHolder = holder;
                NoteUtils.loadBackground(SalonActivity.this, note.getBgImgType(), new com.bumptech.glide.request.RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@androidx.annotation.Nullable com.bumptech.glide.load.engine.GlideException e, Object model,
                                                com.bumptech.glide.request.target.Target<Bitmap> target,
                                                boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model,
                                                   com.bumptech.glide.request.target.Target<Bitmap> target,
                                                   com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // Returning true tells Glide the result was handled, so the view is not
                        // updated a second time through the target.
                        if (resource != null) {
                            if (tagValue.equals(photoHolder.photoView.getTag())) {
                                photoHolder.photoView.setBackgroundBitmap(resource);
                            }
                        }
                        return true;
                    }
                });

                // The stamp is loaded only when the note names a background file.
                if (!TextUtils.isEmpty(note.getBgFileName())) {
                    NoteUtils.loadImage(SalonActivity.this, note.getBgFileName(), new com.bumptech.glide.request.RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(@androidx.annotation.Nullable com.bumptech.glide.load.engine.GlideException e, Object model,
                                                    com.bumptech.glide.request.target.Target<Bitmap> target,
                                                    boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                                       com.bumptech.glide.request.target.Target<Bitmap> target,
                                                       com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            if (resource != null) {
                                if (tagValue.equals(photoHolder.photoView.getTag())) {
                                    photoHolder.photoView.setStampBitmap(resource);
                                }
                            }
                            return true;
                        }
                    });
                }
            }

            // The note stored on the view is what the stamp editor and the thumbnail handler read
            // back.
            holder.photoView.setExtra(note);
            if (needsRefresh || position != initialPosition) {
                holder.starView.setVisibility(noteList.get(position).isImportant() ? View.VISIBLE : View.GONE);
            }
            holder.memoView.setVisibility(!TextUtils.isEmpty(noteList.get(position).getMemo()) ? View.VISIBLE : View.GONE);
            holder.createdDateView.setText(dateFormat.format(note.getCreateDate()));
            // Page number text comes from the position and the list size.
            holder.positionView.setText(StringUtils.formatPageNumber(position, noteList.size()));
            // Titles hidden by split or playback are made visible again on a rebuilt page.
            if (holder.positionView.getVisibility() == View.INVISIBLE) {
                holder.createdDateView.setVisibility(View.VISIBLE);
                holder.positionView.setVisibility(View.VISIBLE);
            }
            pinchImageMap.put(position, holder.photoView);
            // Resetting here means only the first page built after an event takes the synchronous
            // branch.
            eventType = NO_VALUE;

            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a page opens the editor unless split mode is active.
                    if (currentPinchImage != null && !isSplitting) {
                        AnalyticsTracker.requireInstance().trackEvent("tap_gallery_edit");
                        openDrawing(false);
                    }
                }
            });

            holder.memoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.requireInstance().trackEvent("tap_gallery_memo_sign");
                    openMemoEditor();
                }
            });

            container.addView(view);
            // The page for currentPosition supplies the activity's current page view and its date,
            // position, star and memo views.
            if (position == currentPosition) {
                currentPinchImage = holder.photoView;
                SalonActivity.this.createdDateView = holder.createdDateView;
                SalonActivity.this.positionView = holder.positionView;
                starIcon = holder.starView;
                memoIcon = holder.memoView;
            }
            return view;
        }

        public void clearRecycledViews() {
            recycledViews.clear();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (object == null) {
                return;
            }

            if (currentPosition >= ListUtils.sizeOf(noteList)) {
                return;
            }
            final Note note = noteList.get(currentPosition);
            titleText.setText(note.getNoteName());
            if (!currentPinchImage.equals(((RelativeLayout) object).findViewById(R.id.photo_view))) {
                currentPinchImage = ((RelativeLayout) object).findViewById(R.id.photo_view);
                createdDateView = ((RelativeLayout) object).findViewById(R.id.note_created_date);
                positionView = ((RelativeLayout) object).findViewById(R.id.note_current_position);
                starIcon = ((RelativeLayout) object).findViewById(R.id.iv_star);
                memoIcon = ((RelativeLayout) object).findViewById(R.id.iv_memo_edit);
            }
        }

        /**
         * Lookups done once per inflated page and kept in the page's tag for reuse and for
         * relayoutPhotoViews.
         */
        public final class PhotoViewHolder {
            ImageView backgroundView;
            PinchImageView photoView;
            ImageView starView;
            ImageView memoView;
            TextView createdDateView;
            TextView positionView;
        }
    }

}
