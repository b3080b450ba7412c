/*
 * Hosts the editor for a note's paper background: a StampEditView canvas where image stamps from
 * saved data, the sticker panel, the camera or the album are placed, rotated, reset and removed.
 * onCreate postpones the enter transition, then readIntent loads each source the intent carries
 * and subscribes to a sticky BitmapHolder for the foreground, background and preview bitmaps;
 * every load path calls startTransitionWhenReady, which starts the postponed transition the first
 * time the view is laid out. Saved-stamp loading shares loadedStampCount, expectedStampCount and
 * allStampsLoaded, which decide when the temporary preview stamp is dropped. Confirm runs
 * StampSaveSubscriber on an io thread, which posts a sticky ThumbnailItem, stores the composed
 * image and stamp list, and returns the file name, update time and background type in the result
 * intent.
 */
package com.calnefen.rydrawing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.account.GlideRequest;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.event.BitmapHolder;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.ThumbnailItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.store.StampListInfoManager;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.PermissionUtils;
import com.calnefen.rydrawing.util.StatusBarUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.util.UriUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.StampChoosePanel;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheet;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheetCallback;
import com.calnefen.rydrawing.widget.dialog.CustomDialog.ProgressDialog2;
import com.calnefen.rydrawing.widget.drawingview.StampEditView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class StampEditActivity extends BleBaseActivity
        implements View.OnClickListener, StampChoosePanel.StampPanelListener {

    /**
     * Extra keys: NOTE_KEY, BG_IMG_TYPE_KEY, IMAGE_PATH_KEY and STAMP_LIST_KEY are read by
     * readIntent, and the three RESULT_ keys are written into the intent StampSaveSubscriber hands
     * back to setResult.
     */
    public static final String STAMP_LIST_KEY = "KEY_STAMP_LIST";
    public static final String RESULT_IMG_FILE_NAME_KEY = "KEY_RESULT_IMG_FILE_NAME";
    public static final String RESULT_BG_IMG_TYPE_KEY = "KEY_RESULT_BG_IMG_TYPE";
    public static final String RESULT_UPDATE_TIME_KEY = "KEY_RESULT_UPDATE_TIME";
    public static final String NOTE_KEY = "KEY_NOTE";
    public static final String BG_IMG_TYPE_KEY = "KEY_BG_IMG_TYPE";
    public static final String IMAGE_PATH_KEY = "KEY_IMAGE_PATH";
    public static final String STAMP_PREFIX = "stamp_";

    /**
     * Paper size used for placement; new stamps are centered on a canvas of twice these sizes,
     * 1080 x 1512.
     */
    private static final int PAPER_WIDTH = 540;
    private static final int PAPER_HEIGHT = 756;
    /**
     * Checked by addImage, openImagePicker and addPanelStamp; once the view holds this many stamps
     * a toast is shown and nothing is added.
     */
    public static final int MAX_STAMPS = 10;

    /**
     * Request codes for startActivityForResult; REQUEST_PERMISSION is the code for the runtime
     * camera permission request handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 101;
    private static final int REQUEST_PICK_ALBUM = 102;
    private static final int REQUEST_PERMISSION = 1000;
    /**
     * Passed to Glide's sizeMultiplier when saved stamps are reloaded in loadStamps.
     */
    private static final float SCALE_LONG_SIDE_RATIO = 0.25f;
    private static final String TAG = StampEditActivity.class.getName();

    /**
     * Note read from NoteDbHelper by id; its bgUpdateTime drives the outdated check and its
     * background file name drives the preview stamp path.
     */
    private Note note;
    /**
     * Saved stamp record for this note; replaced by the return value of
     * StampListInfoManager.saveStamps when stamps are saved.
     */
    private StampListInfo stampListInfo;

    private ImageView cancelButton;
    private ImageView confirmButton;
    private StampEditView stampEditView;
    private View toolTab;
    private ImageView resetButton;
    private ImageView rotateButton;
    private ImageView removeButton;
    private ImageView addImageButton;
    private StampChoosePanel stampPanel;
    /**
     * File URI made before each camera or album request; onActivityResult returns early when it is
     * null, and onRequestPermissionsResult reuses it to launch the camera after a grant.
     */
    private PathUri imageUri;
    /**
     * Stays -1 until the intent supplies a type (default 0) or the panel changes it; returned
     * unchanged in every result intent.
     */
    private int bgImgType = -1;

    private ProgressDialog2 loadingDialog;

    /**
     * Set once the postponed enter transition has started; from then on startTransitionWhenReady
     * does nothing.
     */
    private boolean isEntered;
    private String noteId;

    /**
     * Saved stamps whose first bitmap has arrived; compared with expectedStampCount in
     * updateAllStampsLoaded.
     */
    private int loadedStampCount;
    /**
     * Starts at the saved list size and drops by one for each saved stamp with an empty path or a
     * failed load, e.g. 3 saved with one failure gives 2.
     */
    private int expectedStampCount;
    /**
     * True once loadedStampCount equals expectedStampCount; after that a late BitmapHolder preview
     * is not inserted.
     */
    private boolean allStampsLoaded;
    private Bitmap unusedBitmap;
    /**
     * Stamp built from the BitmapHolder preview so the canvas shows something while saved stamps
     * load; removed by updateAllStampsLoaded when they have all loaded.
     */
    private Stamp backgroundStamp;
    // 已移除的Stamp，点确定时再删除其图片数据
    private ArrayList<Stamp> removedStamps;

    /**
     * Collects the BitmapHolder subscription and each save subscription so onDestroy can dispose
     * them together.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: the transition is postponed before any loading, and findViews must run
        // before readIntent because readIntent uses stampEditView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_stamp_edit);
        postponeEnterTransition();
        findViews();
        readIntent();
        setListeners();
    }

    @Override
    protected void setStatusBarWhite(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    @Override
    protected void onDestroy() {
        // Stops a save or sticky subscription that is still running so it no longer touches this
        // activity's views.
        if ((disposables != null) && !disposables.isDisposed()) {
            disposables.dispose();
        }
        UiUtils.removeFromTransitions(this);
        // Clears the sticky ThumbnailItem that cancelEditing or a save posted.
        RxBus.getInstance().removeSticky(ThumbnailItem.class);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Resources resources = getResources();
        final Map<Integer, Integer> map = new HashMap<>(10);
        stampEditView.setPadding(0, resources.getDimensionPixelSize(R.dimen.toolbar_height), 0, 0);

        // One map is reused for each group and cleared first, so a key from an earlier group
        // cannot leak into the next; the reset button gets no left margin, while rotate, remove
        // and add share the margin.
        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.x168);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.toolbar_height);
        LayoutUtils.updateLayoutParams(resources, cancelButton, map);
        LayoutUtils.updateLayoutParams(resources, confirmButton, map);

        map.clear();
        map.put(LayoutUtils.ParamType.BOTTOM_MARGIN, R.dimen.stamp_edit_icon_margin_bottom);
        LayoutUtils.updateLayoutParams(resources, toolTab, map);

        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.stamp_edit_icon_edge);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.stamp_edit_icon_edge);
        LayoutUtils.updateLayoutParams(resources, resetButton, map);

        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.stamp_edit_icon_edge);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.stamp_edit_icon_edge);
        map.put(LayoutUtils.ParamType.LEFT_MARGIN, R.dimen.x76);
        LayoutUtils.updateLayoutParams(resources, rotateButton, map);
        LayoutUtils.updateLayoutParams(resources, removeButton, map);
        LayoutUtils.updateLayoutParams(resources, addImageButton, map);
    }

    private void findViews() {
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        confirmButton = (ImageView) findViewById(R.id.iv_confirm);
        stampEditView = (StampEditView) findViewById(R.id.view_stamp_edit);
        toolTab = findViewById(R.id.tool_tab);
        resetButton = (ImageView) findViewById(R.id.iv_reset);
        removeButton = (ImageView) findViewById(R.id.iv_remove);
        rotateButton = (ImageView) findViewById(R.id.iv_rotate);
        addImageButton = (ImageView) findViewById(R.id.iv_add_img);
        stampPanel = (StampChoosePanel) findViewById(R.id.stampPanel);
    }

    /**
     * The three extras are optional and independent, so any combination loads; the sticky
     * subscription is made in every case.
     */
    private void readIntent() {
        if (getIntent().hasExtra(NOTE_KEY)) {
            noteId = getIntent().getStringExtra(NOTE_KEY);
            note = NoteDbHelper.getNote(noteId);
            bgImgType = getIntent().getIntExtra(BG_IMG_TYPE_KEY, 0);
            // Depends on noteId and note being set just above.
            loadSavedStamps();
        }
        if (getIntent().hasExtra(IMAGE_PATH_KEY)) {
            Uri uri = Uri.parse(getIntent().getStringExtra(IMAGE_PATH_KEY));
            loadImage(uri);
        }
        if (getIntent().hasExtra(STAMP_LIST_KEY)) {
            ArrayList<Stamp> list = getIntent().getParcelableArrayListExtra(STAMP_LIST_KEY);
            stampEditView.setStamps(list);
        }

        // Receives a BitmapHolder posted before this activity started; it is removed after
        // handling so no later subscriber gets it again, and the result is delivered on the main
        // thread because it touches views.
        io.reactivex.disposables.Disposable disposable = RxBus
                .getInstance()
                .observeSticky(BitmapHolder.class)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BitmapHolder>() {
                    @Override
                    public void accept(BitmapHolder data) {
                        stampEditView.setForeground(data.bitmap);
                        stampEditView.setBackground(data.thumbnail);
                        // If every saved stamp has already loaded, the preview would be removed at
                        // once, so it is not inserted.
                        if (data.preview != null && !allStampsLoaded) {
                            backgroundStamp = new Stamp(new Matrix(), data.preview);
                            if (!TextUtils.isEmpty(noteId)) {
                                backgroundStamp.setNoteUuid(noteId);
                            }
                            if (null != note) {
                                String fileName = note.getBgFileName();
                                // Custom background names are reduced with getFileName before the
                                // stamp path is built from them.
                                if (NoteUtils.isCustomBackground(fileName)) {
                                    fileName = NoteUtils.getFileName(fileName);
                                }
                                String stampPath = MediaFiles.getStampPath(fileName);
                                backgroundStamp.setImgPath(stampPath);
                            }
                            stampEditView.insertStamp(backgroundStamp, false, true);
                        }
                        RxBus.getInstance().removeSticky(BitmapHolder.class);
                        startTransitionWhenReady(stampEditView);
                    }
                });
        trackDisposable(disposable);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        addImageButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        stampPanel.setPanelListener(this);
    }

    /**
     * A saved record counts as outdated only when the note has a nonzero bgUpdateTime that differs
     * from the record's, e.g. note 2000 and record 1000; a note time of 0 never makes it outdated.
     * An outdated or missing record loads no stamps.
     */
    private void loadSavedStamps() {
        stampListInfo = StampListInfoManager.getByNoteUuid(noteId);
        boolean outdated = note != null && note.getBgUpdateTime() != 0 &&
                stampListInfo != null &&
                (note.getBgUpdateTime() != stampListInfo.getBgUpdateTime());
        if (stampListInfo == null || outdated) {
            if (note != null) {
                StampListInfoManager.deleteIfOutdated(noteId, note.getBgUpdateTime());
            }
            // With nothing to wait for, the transition is tried right away.
            startTransitionWhenReady(stampEditView);
        } else {
            List<Stamp> stampList = stampListInfo.getStamps();
            // Set before loadStamps so the decrements and the equality check in
            // updateAllStampsLoaded start from the full list size.
            expectedStampCount = stampList.size();
            loadStamps(stampList);
        }
    }

    /**
     * Back behaves like the cancel button: a ThumbnailItem with no bitmaps is posted and
     * RESULT_CANCELED is set.
     */
    @Override
    public void onBackPressed() {
        cancelEditing();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id; every button except cancel also records an analytics event before
        // acting.
        if (v.getId() == R.id.iv_cancel) {
            cancelEditing();
        } else if (v.getId() == R.id.iv_confirm) {
            AnalyticsTracker.requireInstance().trackBackgroundOk();
            confirm();
        } else if (v.getId() == R.id.iv_reset) {
            AnalyticsTracker.requireInstance().trackBackgroundReset();
            resetStamps();
        } else if (v.getId() == R.id.iv_rotate) {
            AnalyticsTracker.requireInstance().trackBackgroundRotate90();
            rotateStamps();
        } else if (v.getId() == R.id.iv_add_img) {
            AnalyticsTracker.requireInstance().trackTapBackgroundCameraIcon();
            addImage();
        } else if (v.getId() == R.id.iv_remove) {
            AnalyticsTracker.requireInstance().trackBackgroundDelete();
            removeSelectedStamp();
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        startTransitionWhenReady(stampEditView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Observable
                .timer(1000L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        startTransitionWhenReady(stampEditView);
                    }
                });
    }

    /**
     * The posted ThumbnailItem carries only the note id and two null bitmaps.
     */
    void cancelEditing() {
        ThumbnailItem item = new ThumbnailItem(noteId, null, null);
        RxBus.getInstance().postSticky(item);

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Without a note id nothing is saved and the screen stays open. The progress dialog is created
     * lazily and cannot be cancelled. The save runs on an io thread and its result is handled on
     * the main thread: success sets RESULT_OK with the returned intent and finishes, while an
     * error shows a toast and leaves the editor open.
     */
    private void confirm() {
        final String noteUuid = noteId;
        if (TextUtils.isEmpty(noteUuid)) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(this, true);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(getString(R.string.drawboard_saving_note_android));
        loadingDialog.show();

        io.reactivex.disposables.Disposable dis = Observable
                .create(new StampSaveSubscriber(stampEditView.getStamps()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Intent>() {
                    @Override
                    public void accept(Intent intent) {
                        setResult(RESULT_OK, intent);
                        finish();
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        Logger.logInfo(TAG, "confirm: error = " + throwable.getMessage());

                        ToastUtils.makeToast(StampEditActivity.this,
                                R.string.drawboard_recognition_failure_toast, Toast.LENGTH_LONG)
                                .show();
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                });

        trackDisposable(dis);
    }

    /**
     * The file name comes from the current time in milliseconds, e.g. 1700000000000.jpg; the
     * camera writes into that URI, which onActivityResult then loads.
     */
    private void addImage() {
        if (stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtils
                    .makeToast(this, R.string.drawboard_paper_limit_four_img, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        imageUri = UriUtils.createDefaultFileUri(this, System.currentTimeMillis() + ".jpg");
        showImageSourceSheet(this, REQUEST_TAKE_PHOTO, REQUEST_PICK_ALBUM, imageUri.getUri());
    }

    /**
     * The selected stamp is only recorded here; its image data is deleted during confirm, so
     * cancelling leaves it on disk. removeSelected runs even when nothing is selected.
     */
    private void removeSelectedStamp() {
        Stamp stamp = stampEditView.getSelected();
        if (stamp != null) {
            if (removedStamps == null) {
                removedStamps = new ArrayList<>();
            }
            removedStamps.add(stamp);
        }
        stampEditView.removeSelected();
    }

    private void resetStamps() {
        stampEditView.resetSelected();
    }

    private void rotateStamps() {
        stampEditView.rotateSelected();
    }

    /**
     * Panel items with any other action value are ignored.
     */
    @Override
    public void onStampSelected(StampChoosePanel.StampItem stampItem) {
        // 2: 添加贴图, 3: 更换背景
        if (stampItem.getAction() == 2) {
            addPanelStamp(stampItem);
        } else if (stampItem.getAction() == 3) {
            changeBackground(stampItem);
        }
    }

    @Override
    public void onCustomRequested() {
        openImagePicker(REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onImportRequested() {
        openImagePicker(REQUEST_PICK_ALBUM);
    }

    /**
     * The URI is made for the album case too, because onActivityResult returns early when imageUri
     * is null for both request codes.
     */
    private void openImagePicker(int requestCode) {
        if (stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtils
                    .makeToast(this, R.string.drawboard_paper_limit_four_img, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        imageUri = UriUtils.createDefaultFileUri(this, System.currentTimeMillis() + ".jpg");

        if (requestCode == REQUEST_TAKE_PHOTO) {
            requestCameraOrAlbum(this, REQUEST_TAKE_PHOTO, imageUri.getUri());
        } else {
            LanguageUtils.startAlbumForResult(this, REQUEST_PICK_ALBUM);
        }
    }

    /**
     * Picking the type already in use does nothing. onResourceReady returns true, which tells
     * Glide the listener has handled the bitmap so the target is not given it; onLoadFailed
     * returns false, so the failure goes on to Glide's normal handling.
     */
    private void changeBackground(StampChoosePanel.StampItem stampItem) {
        final int nextType = stampItem.getIndex();
        if (bgImgType != nextType) {
            bgImgType = nextType;
            AnalyticsTracker.requireInstance().trackBackgroundPaper(nextType);

            NoteUtils.loadBackground(getApplication(), nextType, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(
                        @Nullable com.bumptech.glide.load.engine.GlideException e, Object model, Target<Bitmap> target,
                        boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model,
                        Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    stampEditView.setBackground(resource);
                    return true;
                }
            });
        }
    }

    /**
     * The sticker is decoded off the main thread, then placed at the center of the 1080 x 1512
     * canvas with integer division, e.g. a 200 x 100 bitmap is moved by (440, 706).
     */
    private void addPanelStamp(StampChoosePanel.StampItem stampItem) {
        if (stampEditView.getStamps().size() >= MAX_STAMPS) {
            ToastUtils
                    .makeToast(this, R.string.drawboard_paper_limit_four_img, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        decodeStampBitmap(stampItem)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        Stamp stamp = new Stamp(new Matrix(), bitmap);
                        if (!TextUtils.isEmpty(noteId)) {
                            stamp.setNoteUuid(noteId);
                        }

                        stamp.translate((PAPER_WIDTH * 2 - bitmap.getWidth()) / 2,
                                (PAPER_HEIGHT * 2 - bitmap.getHeight()) / 2);
                        stampEditView.insertStamp(stamp, true, true);
                    }
                });
    }

    /**
     * Decodes the panel drawable at its resource size on an io thread; bindUntilEvent ends the
     * stream when the activity is destroyed.
     */
    private Observable<Bitmap> decodeStampBitmap(final StampChoosePanel.StampItem stampItem) {
        return Observable
                .just(stampItem)
                .map(new io.reactivex.functions.Function<StampChoosePanel.StampItem, Bitmap>() {
                    @Override
                    public Bitmap apply(@NonNull StampChoosePanel.StampItem stampItem) throws Exception {
                        final int resId = stampItem.getDrawableRes();
                        final Resources resources = getResources();
                        return BitmapFactory.decodeResource(resources, resId);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY));
    }

    /**
     * Each saved stamp is inserted at once and gets its bitmap later through its own
     * StampLoadListener. A stamp with an empty absolute path is skipped and lowers
     * expectedStampCount. Paths with a scheme are loaded as a Uri and plain paths as a string.
     * Only the last stamp in the list is inserted with both flags true.
     */
    private void loadStamps(List<Stamp> stampList) {
        final int size = ListUtils.sizeOf(stampList);
        for (int i = 0; i < size; i++) {
            Stamp stamp = stampList.get(i);
            String absolutePath = stamp.getAbsoluteImgPath(this);
            if (TextUtils.isEmpty(absolutePath)) {
                expectedStampCount--;
                updateAllStampsLoaded();
                continue;
            }

            Logger.debug(
                    TAG,
                    "load stamps: " + stamp.getImgPath() + " , " +
                            "size(" + stamp.getWidth() + ", " + stamp.getHeight() + ")"
            );
            GlideRequest<Bitmap> glideRequest = GlideFacade
                    .getGlideRequests(this)
                    .asBitmap()
                    .load(UriUtils.hasScheme(absolutePath)
                            ? Uri.parse(absolutePath)
                            : absolutePath
                    );
            glideRequest
                    .centerInside()
                    .sizeMultiplier(SCALE_LONG_SIDE_RATIO)
                    .listener(new StampLoadListener(stamp))
                    .submit();

            if (i == size - 1) {
                stampEditView.insertStamp(stamp, true, true);
            } else {
                stampEditView.insertStamp(stamp, false, false);
            }
        }
        stampEditView.invalidate();
    }

    /**
     * The container is created on first use, so it stays null until a subscription is tracked.
     */
    private void trackDisposable(io.reactivex.disposables.Disposable disposable) {
        if (disposables == null) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        disposables.add(disposable);
    }

    /**
     * Equality is checked after each increment or decrement, e.g. 2 saved stamps with one empty
     * path give expected 1, and the first ready bitmap makes loaded 1 and the flag true. At that
     * point the preview stamp is removed from the view.
     */
    private void updateAllStampsLoaded() {
        allStampsLoaded = (loadedStampCount == expectedStampCount);
        if (allStampsLoaded && backgroundStamp != null) {
            stampEditView.removeStamp(backgroundStamp);
        }
    }

    /**
     * Per-stamp callback for loadStamps. A failure removes the stamp from the view, deletes the
     * whole saved record for the note and lowers expectedStampCount; a success sets the bitmap and
     * redraws. Both return false so Glide still completes the submitted request.
     */
    private class StampLoadListener implements RequestListener<Bitmap> {

        Stamp stamp;

        public StampLoadListener(Stamp stamp) {
            this.stamp = stamp;
        }

        @Override
        public boolean onLoadFailed(
                @Nullable com.bumptech.glide.load.engine.GlideException e,
                Object model,
                Target<Bitmap> target,
                boolean isFirstResource) {
            e.printStackTrace();
            stampEditView.removeStamp(stamp);
            // One failed stamp deletes the saved record for the whole note, not just that stamp.
            StampListInfoManager.deleteByNoteUuid(noteId);
            expectedStampCount--;
            updateAllStampsLoaded();
            startTransitionWhenReady(stampEditView);
            return false;
        }

        @Override
        public boolean onResourceReady(
                Bitmap resource,
                Object model,
                Target<Bitmap> target,
                com.bumptech.glide.load.DataSource dataSource,
                boolean isFirstResource) {
            stamp.setBitmap(resource);
            stampEditView.invalidate();

            // Only the first resource of a request is counted, so a later delivery for the same
            // request does not raise loadedStampCount twice.
            if (isFirstResource) {
                loadedStampCount++;
                updateAllStampsLoaded();
                startTransitionWhenReady(stampEditView);
            }
            return false;
        }
    }

    /**
     * With CAMERA_PERMISSIONS granted the camera starts straight away; otherwise, on Android 6.0
     * and later, the permissions are requested and onRequestPermissionsResult continues. Below
     * that version a failed check does nothing.
     */
    public void requestCameraOrAlbum(Activity activity, int requestCode, Uri uri) {
        boolean permissionOK = checkPermissions(
                activity,
                PermissionUtils.CAMERA_PERMISSIONS
        );
        if (permissionOK) {
            LanguageUtils.startCameraForResult(activity, requestCode, uri);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(PermissionUtils.CAMERA_PERMISSIONS, REQUEST_PERMISSION);
            }
        }
    }

    /**
     * The permissions are checked again rather than reading grantResults; on success the camera
     * starts with REQUEST_TAKE_PHOTO and the stored imageUri, and on failure a denial message is
     * shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            boolean permissionOK = checkPermissions(
                    this,
                    PermissionUtils.CAMERA_PERMISSIONS
            );
            if (permissionOK) {
                AnalyticsTracker.requireInstance().trackAllowPhotograph();
                if (imageUri != null) {
                    LanguageUtils.startCameraForResult(this, REQUEST_TAKE_PHOTO, imageUri.getUri());
                }
            } else {
                LanguageUtils.showCameraPermissionDenied(this);
            }
        }
    }

    /**
     * Non-OK results are ignored. A camera result is read from imageUri, which the camera wrote
     * into, while an album result takes the URI from the returned intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            Logger.debug(TAG, "canceled or other exception!");
            return;
        }

        if (requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_PICK_ALBUM) {
            if (imageUri == null) return;
            Uri uri = imageUri.getUri();
            if (requestCode == REQUEST_PICK_ALBUM) {
                uri = data.getData();
            }
            if (uri != null) {
                loadImage(uri);
            }
        }
    }

    /**
     * The stamp goes into the view before its bitmap exists, and Glide loads the image to fit
     * within 1080 x 1512. On failure a toast is shown and the stamp is removed. On success the
     * longer side is scaled to the matching paper side and the stamp is centered: 1000 x 500 gives
     * scale 0.54 and a shift of (270, 621), while 600 x 1200 gives scale 0.63 and a shift of (351,
     * 378).
     */
    private void loadImage(Uri uri) {
        final Stamp stamp = new Stamp();
        stamp.setImgPath(uri.toString());
        if (!TextUtils.isEmpty(noteId)) {
            stamp.setNoteUuid(noteId);

        }
        stampEditView.addStamp(stamp);
        GlideFacade.getGlideRequests(this)
                .asBitmap()
                .load(uri)
                .override(PAPER_WIDTH * 2, PAPER_HEIGHT * 2)
                .centerInside()
                .listener(new RequestListener<Bitmap>() {
                    int resourceCount;

                    @Override
                    public boolean onLoadFailed(
                            @Nullable com.bumptech.glide.load.engine.GlideException e,
                            Object model,
                            Target<Bitmap> target,
                            boolean isFirstResource) {
                        ToastUtils.makeToast(
                                StampEditActivity.this,
                                R.string.drawboard_paper_failed_upload,
                                Toast.LENGTH_LONG)
                                .show();
                        stampEditView.removeStamp(stamp);
                        startTransitionWhenReady(stampEditView);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                            Bitmap resource,
                            Object model,
                            Target<Bitmap> target,
                            com.bumptech.glide.load.DataSource dataSource,
                            boolean isFirstResource) {
                        stamp.setBitmap(resource);
                        stamp.resetMatrix();

                        float paperSide, imgSide;
                        if (resource.getWidth() >= resource.getHeight()) {
                            paperSide = PAPER_WIDTH;
                            imgSide = resource.getWidth();
                        } else {
                            paperSide = PAPER_HEIGHT;
                            imgSide = resource.getHeight();
                        }
                        float scale = paperSide / imgSide;
                        stamp.setInitialScale(scale);
                        stamp.scale(scale, 0, 0);

                        float dx = (PAPER_WIDTH * 2f - resource.getWidth() * scale) / 2;
                        float dy = (PAPER_HEIGHT * 2f - resource.getHeight() * scale) / 2;
                        stamp.translate(dx, dy);

                        stampEditView.invalidate();
                        startTransitionWhenReady(stampEditView);

                        resourceCount++;
                        return false;
                    }
                })
                .submit();

    }

    /**
     * Does nothing once the transition has started or while the view is not laid out; in debug
     * mode a skipped first attempt prints a labelled stack trace showing which caller skipped it.
     * Otherwise a one-shot pre-draw listener removes itself, starts the transition, sets isEntered
     * and returns true so the frame is drawn.
     */
    private void startTransitionWhenReady(final View view) {
        if (isEntered || !view.isLaidOut()) {
            if (AppConfig.isDebugMode() && !isEntered) {
                Logger.debug(TAG, "NOT_ENTER_TRANSITION: isEntered = " + isEntered +
                        ", isSharedElementLaidOut: " + view.isLaidOut());

                Throwable throwable = new Exception(TAG + ": NOT A BUG");
                throwable.printStackTrace();
            }
        } else {
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    startPostponedEnterTransition();
                    Logger.debug(TAG, "start postponed enter transition");

                    isEntered = true;
                    return true;
                }
            });
        }
    }

    /**
     * Runs inside Observable.create on an io thread. The empty check reads the view's live stamp
     * list, while saveWithStamps saves the copy taken in the constructor.
     */
    private class StampSaveSubscriber implements ObservableOnSubscribe<Intent> {
        private List<Stamp> stamps;

        public StampSaveSubscriber(List<Stamp> stamps) {
            this.stamps = new ArrayList<>(stamps);
        }

        @Override
        public void subscribe(io.reactivex.ObservableEmitter<Intent> emitter) throws Exception {
            // With no stamps left, the images of removed stamps are deleted first and then the
            // result is built without storing an image.
            if (stampEditView.getStamps().isEmpty()) {
                deleteRemovedStampImages();
                saveWithoutStamps(emitter);
            } else {
                try {
                    saveWithStamps(emitter);
                } catch (Exception e) {
                    // Only exceptions from saveWithStamps reach onError. The removed-stamp deletes
                    // before saveWithoutStamps, and saveWithoutStamps, are not wrapped.
                    emitter.onError(new Throwable(e));
                }
            }
        }

        /**
         * Uses the stamps collected by removeSelectedStamp and is called from both save branches;
         * in the stamp branch it runs only after the new image and stamp list have been stored.
         */
        private void deleteRemovedStampImages() {
            // 异步删除已移除Stamp的Bitmap数据
            if (removedStamps != null && !removedStamps.isEmpty()) {
                for (Stamp stamp : removedStamps) {
                    StampListInfoManager.deleteStampImage(stamp);
                }
            }
        }

        /**
         * The thumbnail carries no composed bitmap, only the background. The result has an empty
         * file name and the current time.
         */
        private void saveWithoutStamps(io.reactivex.ObservableEmitter<Intent> emitter) {
            ThumbnailItem item = new ThumbnailItem(
                    noteId,
                    null,
                    stampEditView.getBackgroundBitmap()
            );
            RxBus.getInstance().postSticky(item);

            Intent data = new Intent();
            data.putExtra(RESULT_IMG_FILE_NAME_KEY, "");
            data.putExtra(RESULT_UPDATE_TIME_KEY, System.currentTimeMillis());
            data.putExtra(RESULT_BG_IMG_TYPE_KEY, bgImgType);

            emitter.onNext(data);
            emitter.onComplete();
        }

        /**
         * Exports the composed bitmap, posts it with the background as a sticky ThumbnailItem and
         * stores it as a PNG. The stamp list is then saved, which replaces stampListInfo, and the
         * note's custom background is deleted. Any exception here reaches the emitter's onError.
         */
        private void saveWithStamps(io.reactivex.ObservableEmitter<Intent> emitter) {
            Bitmap stampEditedBitmap = stampEditView.exportBitmap();
            ThumbnailItem item = new ThumbnailItem(
                    noteId,
                    stampEditedBitmap,
                    stampEditView.getBackgroundBitmap()
            );
            RxBus.getInstance().postSticky(item);

            // A random UUID name gives every save its own image file.
            String fileName = UUID.randomUUID().toString() + ".png";
            NoteUtils.saveBitmap(StampEditActivity.this, stampEditedBitmap, fileName);
            stampListInfo = StampListInfoManager.saveStamps(
                    StampEditActivity.this,
                    stampListInfo,
                    noteId,
                    stamps
            );
            if (null != note) {
                // The note's custom background is deleted only after the new image and stamps are saved.
                NoteUtils.deleteCustomBackground(note, false);
            }
            deleteRemovedStampImages();

            Intent data = new Intent();
            data.putExtra(RESULT_IMG_FILE_NAME_KEY, fileName);
            // loadSavedStamps keeps these stamps only while the note's bgUpdateTime equals this
            // value or is 0.
            data.putExtra(RESULT_UPDATE_TIME_KEY, stampListInfo.getBgUpdateTime());
            data.putExtra(RESULT_BG_IMG_TYPE_KEY, bgImgType);

            emitter.onNext(data);
            emitter.onComplete();
        }
    }

    /**
     * Index 0 is the camera, which goes through the permission check, and index 1 is the album; if
     * the device has no album app, the ActivityNotFoundException is logged and nothing opens. The
     * sheet is shown before it is returned.
     */
    public ActionSheet showImageSourceSheet(final Activity activity,
            final int requestTakePhoto,
            final int requestPickAlbum,
            final Uri uri) {

        final String[] otherButtons;
        otherButtons = new String[] {
                activity.getString(R.string.drawboard_paper_style_take_photo),
                activity.getString(R.string.drawboard_paper_style_photo_album)
        };

        ActionSheet actionSheet = new ActionSheet(
                null,
                null,
                activity.getString(R.string.common_cancel),
                null,
                otherButtons,
                activity,
                ActionSheet.Style.ActionSheet,
                new ActionSheetCallback() {
                    @Override
                    public void onItemClick(Object data, int index) {
                        if (index == 0) {
                            requestCameraOrAlbum(activity, requestTakePhoto, uri);
                        } else if (index == 1) {
                            try {
                                LanguageUtils.startAlbumForResult(activity, requestPickAlbum);
                            } catch (ActivityNotFoundException e) {
                                Logger.error(TAG, "onItemClick: " + e.getMessage());
                            }
                        }
                    }
                }
        );
        actionSheet.showSheet();
        return actionSheet;
    }

    /**
     * A list of exactly three entries gets the combined storage and camera message and both
     * refusal events. Otherwise only the first entry decides: storage read or camera each get
     * their own message, and any other first entry shows nothing. The first entry is read, so the
     * list must not be empty.
     */
    private static void showPermissionDeniedToast(Context context, List<String> deniedPermissions) {
        if (deniedPermissions.size() == 3) {
            ToastUtils.makeToast(
                    context,
                    R.string.system_msg_open_storage_camera_permission_android,
                    Toast.LENGTH_LONG)
                    .show();
            AnalyticsTracker.requireInstance().trackRefuseStorage();
            AnalyticsTracker.requireInstance().trackRefusePhotograph();
        } else {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(deniedPermissions.get(0))) {
                ToastUtils.makeToast(
                        context,
                        R.string.system_msg_open_storage_permission_android,
                        Toast.LENGTH_LONG)
                        .show();
                AnalyticsTracker.requireInstance().trackRefuseStorage();
            } else if (Manifest.permission.CAMERA.equals(deniedPermissions.get(0))) {
                ToastUtils.makeToast(
                        context,
                        R.string.system_msg_open_camera_permission_android,
                        Toast.LENGTH_LONG)
                        .show();
                AnalyticsTracker.requireInstance().trackRefusePhotograph();
            }
        }
    }
}
