/*
 * Runs one drawing screen for a single note. loadNote reads the launch intent and either starts a
 * fresh note or fetches a stored one, loading its strokes on an io thread; pen, colour and
 * background choices then change the in-memory pens list and note and are pushed to the view.
 * Strokes live in two lists: committed paths kept here, and uncommitted page paths kept by the
 * view. A save snapshots the page paths and canvas bitmap on the calling thread, then writes a
 * PNG, numbers the paths and stores note and paths off the main thread. isSaving and
 * isSaveScheduled keep saves from overlapping; many user actions also log analytics events.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.mvp.base.LifecycleEvent;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.cloud.model.UserColors;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.event.ActionEvent;
import com.calnefen.rydrawing.event.BitmapsEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteOrderUtil;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.pentab.PenPresets;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both presenter and view model. view is the DrawingView2 it drives, and router is a
 * second presenter set through setRouter. loadNote calls router.isGalleryMode(), so setRouter must
 * run first. onAttachView must also run before any pen or colour event, because those index the
 * string arrays it loads.
 */
public class DrawingPresenter extends BaseViewModel<DrawingContract.Presenter,
        DrawingContract.DrawingView2> implements DrawingContract.Presenter {

    private static final String TAG = "DrawingPresenter";

    /**
     * Boolean preference written once the default-pen tip has been shown. loadNote reads it into
     * isPenTipShown, and after that updateNewNotePen does nothing on any later screen.
     */
    public static final String PEN_TIP_SHOWN_KEY = "default_pen_tip_shown";
    /**
     * This key and the next two hold the type, rounded width and alpha of the pen chosen in the
     * first pen change on the last new note. updateNewNotePen compares the next such change
     * against them.
     */
    public static final String NEW_NOTE_TYPE_KEY = "new_note_change_note_type";
    public static final String NEW_NOTE_WIDTH_KEY = "new_note_change_note_width";
    public static final String NEW_NOTE_ALPHA_KEY = "new_note_change_note_alpha";

    private PathUri pathUri;
    /**
     * Committed paths: loadOperations fills them from the stored note, each successful
     * savePageThen on the same note appends to them, and they are emptied whenever the note object
     * is replaced. Strokes not yet saved are the view's page paths, not these.
     */
    private List<DrawingPath> drawingPaths;

    /**
     * One pen per type, indexed by pen type 0 to 4, with 4 the eraser as isEraser says. New notes
     * get them from DefaultPenUtils; stored notes get them from the note itself. updatePenState
     * writes them back as JSON.
     */
    private List<Pen> pens;
    /**
     * Default pen recorded by beginDefaultPenChange so that endDefaultPenChange can tell whether
     * the user changed it.
     */
    private Pen defaultPen;

    /**
     * Index into pens, and also the key used by every switch and name lookup on pen type. applyPen
     * sets it from the pen's own type rather than from a caller-given slot.
     */
    private int currentPenType;
    /**
     * Set to 1 or 4 by setUpPenTab and read back through getToolMode; nothing else in this class
     * assigns it.
     */
    private int toolMode;

    /**
     * Current note. clearAll and saveAndStartNewNote replace it with a new instance. Background
     * saves hold the old instance, so reference equality tells whether a save still belongs to the
     * screen's note.
     */
    private Note note;

    /**
     * True while the note has not yet been stored. saveNoteInternal then reports an empty save as
     * failure, and the first save with strokes names the note and advances the note order.
     */
    private boolean isNewNote;
    /**
     * Set by clearAll and used up by the next save, which then posts a cleared event and resets
     * it. While set, a new note's first save skips naming.
     */
    private boolean isAllCleared;
    /**
     * Set once a new note's strokes have been stored. finishEditing then returns a result, and
     * notifyDrawingStateChanged reports the note as added.
     */
    private boolean isNewDrawingSaved;
    /**
     * False for a stored note until loadOperations has finished on the io thread; true at once for
     * a new note. isEditable returns it.
     */
    private boolean isDataLoaded;
    /**
     * Raised by background changes, importance changes and saves of notes that were not new. Makes
     * finishEditing return a result and lets an empty save still mark the note modified.
     */
    private boolean isContentModified;
    private boolean isChangingBackground;
    private boolean isPenTipShown;
    /**
     * Only the first pen change on a new note is checked by updateNewNotePen. That method clears
     * this flag when it runs, and onDrawingStateChanged clears it on any drawing event.
     */
    private boolean isFirstPenChange = true;
    /**
     * Lets the first saveAndStartNewNote on a stored note start a new note even when nothing new
     * was drawn.
     */
    private boolean isFirstSave = true;
    /**
     * OR of the two per-source flags below. While it is true the pen tab stays disabled.
     */
    private boolean isDrawing;
    private boolean isBoardDrawing;
    private boolean isOtherDrawing;
    /**
     * Volatile because saveBeforeClose sets it on an io thread while savePageThen reads it on the
     * main thread. While it is set, savePageThen skips saving and only runs its callback.
     */
    private volatile boolean isSaving;
    /**
     * Time the saving message was shown. It stays at its old value, 0 at first, when a save ends
     * before the 300 ms timer fires.
     */
    private long lastSaveTime;
    /**
     * Set by the first saveAndClose and not reset anywhere in this class, so a second close
     * request returns at once.
     */
    private boolean isSaveScheduled;

    /**
     * Filled in onAttachView. Indexed by colour category in selectColor, and by pen type in
     * selectPenType and onPenPickerClosed.
     */
    private String[] colorCategoryNames;
    private String[] penTypeNames;

    /**
     * Background type now on screen. selectBackground changes it, and clearAll and
     * saveAndStartNewNote carry it into the replacement note.
     */
    private int bgImgType;
    /**
     * Background type at load. saveNoteInternal logs a background event when the note being saved
     * differs from it.
     */
    private int originalBgType;
    /**
     * Background type captured by beginBackgroundChange, compared by endBackgroundChange.
     */
    private int initialBgImgType;

    /**
     * Category the note belongs to: for a new note, the uuid extra from the intent; otherwise the
     * stored note's parent. Its category cover and count are refreshed after deletions and on
     * finish.
     */
    private String parentUuid;
    /**
     * 1 means the intent asks for a new note. Any other value loads the note named by the uuid
     * extra, and 0, the intent default, counts as a stored note.
     */
    private int uuidType;
    private String lastUuid;

    private DrawingContract2.Presenter router;
    /**
     * Read from the launch intent. When true, annotationPen exists and stands in for the pens list
     * in colour, width and pen-tab handling.
     */
    private boolean isAnnotationMode;
    private Pen annotationPen;
    /**
     * From UserConfig. Its drawing flag is switched on in loadNote and off in finishEditing.
     */
    private UserColors userColors;

    public DrawingPresenter(@androidx.annotation.NonNull Application application) {
        super(application);
        // Created up front so getPaths works even before any note is loaded.
        drawingPaths = new ArrayList<>();
    }

    /**
     * Runs at the end of each saveNoteInternal pass that reaches the database, after the note and
     * paths have been written.
     */
    private void releaseCaches() {
        NoteDbHelper.detachAllNotes();
        DrawingPathDBHelper.clear();
    }

    private int getTotalPathCount() {
        return ListUtils.sizeOf(drawingPaths) + ListUtils.sizeOf(view.getPagePaths());
    }

    /**
     * A shallow copy taken on the calling thread, so that clearing or adding page paths in the
     * view does not change the list a background save is iterating.
     */
    private ArrayList<DrawingPath> copyCurrentPaths() {
        ArrayList<DrawingPath> currentPaths = new ArrayList<>();
        currentPaths.addAll(view.getPagePaths());
        return currentPaths;
    }

    /**
     * In annotation mode, every call resets the annotation pen to type 2, alpha 128 and the second
     * marker colour and size preset, so colours set earlier through selectColor are overwritten.
     * Only loadNote calls this.
     */
    private Pen getActivePen() {
        if (isAnnotationMode) {
            annotationPen.setType(2);
            annotationPen.setAlpha(128);
            annotationPen.setLineColor(DrawingDefaults.markerColors[1]);
            annotationPen.setLineWidth(DrawingDefaults.penSizePresets[1]);
            return annotationPen;
        } else {
            // the eraser has no pen of its own to show, fall back to the first pen
            if (currentPenType == 4) {
                return (pens.get(0));
            } else {
                return (pens.get(currentPenType));
            }
        }
    }

    private Bitmap getCanvasBitmap() {
        return view.captureBitmap();
    }

    @Override
    public void endBackgroundChange() {
        isChangingBackground = false;
        // Reported only when the background differs from the one recorded when
        // beginBackgroundChange() started the change.
        if (initialBgImgType != bgImgType) {
            MobclickAgent.onEvent(getApplication(), "tap_background_paper" + bgImgType);
        }
    }

    @Override
    public PathUri getPathUri() {
        return pathUri;
    }

    /**
     * uuidType 0 is also the default when the intent lacks the extra, so such a launch counts as
     * stored.
     */
    @Override
    public boolean isStoredNote() {
        return (uuidType == 0);
    }

    /**
     * Lets savePageThen save again. This method and handleIntent are the only places in this class
     * that clear isSaving.
     */
    @Override
    public void clearSavingFlag() {
        isSaving = false;
    }

    @Override
    public boolean isAnnotationMode() {
        return isAnnotationMode;
    }

    /**
     * Logs the current pen type's name, then its size and alpha. For the eraser, type 4, only the
     * size is logged. initialType is the type before the picker opened.
     */
    @Override
    public void onPenPickerClosed(int initialType) {
        Pen currentPen = pens.get(currentPenType);
        MobclickAgent.onEvent(getApplication(), penTypeNames[currentPenType]);
        switch (currentPenType) {
            case 0:
                MobclickAgent.onEventValue(getApplication(), "pen_size", null,
                        (int) currentPen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "pen_alpha", null,
                        currentPen.getAlpha());
                break;
            case 1:
                MobclickAgent.onEventValue(getApplication(), "pencil_size", null,
                        (int) currentPen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "pencil_alpha", null,
                        currentPen.getAlpha());
                break;
            case 2:
                MobclickAgent.onEventValue(getApplication(), "markerpen_size", null,
                        (int) currentPen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "markerpen_alpha", null,
                        currentPen.getAlpha());
                break;
            case 3:
                MobclickAgent.onEventValue(getApplication(), "writing_brush_size", null,
                        (int) currentPen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "writing_brush_alpha", null,
                        currentPen.getAlpha());
                break;
            case 4:
                MobclickAgent.onEventValue(getApplication(), "eraser_brush_size", null,
                        (int) currentPen.getLineWidth());
                break;
        }
        // The initial type is not used by the analytics above; it is passed on only to
        // updateNewNotePen.
        updateNewNotePen(initialType, currentPenType);
    }

    /**
     * Acts only for new notes, only before the tip has been shown and never for the eraser. The
     * tip appears when the first pen change on a new note starts from the default pen type and
     * lands on exactly the pen recorded from the previous new note; otherwise that pen is
     * recorded. Example: default type 0, and one new note switches to type 2 with width 30.4 and
     * alpha 255, storing 2, 30, 255. A later new note that switches from 0 to type 2 with width
     * 30.2 rounds to 30, matches, and shows the tip.
     */
    private void updateNewNotePen(int previousType, int realType) {
        if (isPenTipShown) {
            return;
        }
        if (4 == realType) {
            return;
        }

        if (uuidType == 1) {
            Pen newPen = pens.get(realType);
            Pen defaultPen = DefaultPenUtils.getDefaultPen();
            // Picking a pen equal to the default leaves isFirstPenChange set, so a later change
            // still counts as the first.
            if (defaultPen.equals(newPen)) {
                return;
            }
            if (isFirstPenChange) {
                isFirstPenChange = false;
                // Compared with the default pen's type, not the type actually in use before the
                // change.
                if (previousType == DefaultPenUtils.getDefaultPen().getType()) {
                    newPen = pens.get(realType);
                    int type = SettingsManager.getDefault().getInt(NEW_NOTE_TYPE_KEY, -1);
                    int pixelSize = SettingsManager.getDefault().getInt(NEW_NOTE_WIDTH_KEY,-1);
                    int alpha = SettingsManager.getDefault().getInt(NEW_NOTE_ALPHA_KEY, -1);

                    // Width is compared after rounding to an int, the same way it is stored below.
                    if (type == newPen.getType()
                            && pixelSize == Math.round(newPen.getLineWidth())
                            && alpha == newPen.getAlpha()) {
                        SettingsManager.getDefault().putBoolean(PEN_TIP_SHOWN_KEY, true);
                        isPenTipShown = true;
                        view.showDefaultPenTip();
                    } else {
                        SettingsManager.getDefault().putInt(NEW_NOTE_TYPE_KEY, newPen.getType());
                        SettingsManager.getDefault().putInt(NEW_NOTE_WIDTH_KEY,
                                Math.round(newPen.getLineWidth()));
                        SettingsManager.getDefault().putInt(NEW_NOTE_ALPHA_KEY, newPen.getAlpha());
                    }
                }
            }
        }
    }

    /**
     * Analytics fire on every call. The note changes, and isContentModified is raised, only when a
     * note exists and is not already important.
     */
    @Override
    public void markImportant() {
        AnalyticsTracker.requireInstance().trackEvent("check_rowrite2_important_note");
        AnalyticsTracker.requireInstance().trackAddImportantNoteSuccessful();
        if (note != null) {
            if(!note.isImportant()){
                note.setImportanceType(1);
                isContentModified = true;
            }
        }
    }

    /**
     * Unlike selectColor, this ignores annotation mode and logs nothing.
     */
    @Override
    public void setPenColor(int rgb, int category) {
        Pen pen = pens.get(currentPenType);
        pen.setLineColor(rgb);
        pen.setColorCategory(category);
        view.onPenSelected(pen);
    }

    /**
     * Saves the current page on an io thread from snapshots, then replaces the note right away on
     * the main thread without waiting. The background save keeps using the old note, the old
     * bitmap and the old isNewNote.
     */
    @Override
    public void saveAndStartNewNote() {
        AnalyticsTracker.requireInstance().trackEvent("create_paper_device_successful");
        // Disabled for the synchronous part of this method only; it is enabled again below before
        // the background save finishes.
        view.setEditingEnabled(false);
        updatePenState(note);
        final Note oldNote = note;
        final Bitmap canvasBitmap = getCanvasBitmap();
        final ArrayList<DrawingPath> currentPaths = copyCurrentPaths();
        // The local copy hides the field, which is set to true for the replacement note further
        // down.
        final boolean isNewNote = this.isNewNote;
        @SuppressWarnings("unchecked")
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                saveNoteInternal(oldNote, canvasBitmap, currentPaths, isNewNote, false);
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
        observable.subscribeOn(Schedulers.io())
                .compose(DrawingPresenter.this.<Boolean>bindLifecycle(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasSaved) throws Exception {
                        // Runs after the save; isAllCleared may have been used up by
                        // saveNoteInternal already, in which case nothing is posted here.
                        if (isAllCleared) {
                            RxManager.getInstance().post(new ActionEvent(ActionEvent.TYPE_CLEARED));
                            isAllCleared = false;
                        }
                    }
                });
        // Starts a new note when there are unsaved strokes, or on the first call for a stored note
        // that was not cleared. Example: a stored note with no new strokes starts a new note on
        // the first call, and shows the nothing-written message on the second.
        boolean hasCleared = isAllCleared;
        if (currentPaths.size() > 0 || (isFirstSave && uuidType == 0 && !hasCleared)) {
            // The parent is kept so that the new note lands in the same category.
            String parentUuid = note.getParentUuid();
            note = new Note();
            note.updateBackgroundType(bgImgType);
            note.setParentUuid(parentUuid);
            this.isNewNote = true;
            drawingPaths.clear();

            // View state follows the new note: empty canvas, no preview, auto-save off, new uuid.
            view.resetCanvas();
            view.onPreviewBitmap(null);
            view.onAutoSaveToggled(false);

            view.setNoteUuid(note.getUuid());
            view.invalidateCanvas();
        } else {
            view.showNothingWritten();
        }
        isFirstSave = false;
        view.setEditingEnabled(true);
        if(!router.isGalleryMode()){
            view.onTitleChanged(note.getNoteName());
        }
        // Runs on both branches, after the new note has been set up.
        NoteUtils.clearBgNames();
    }


    /**
     * Pairs with endBackgroundChange, which logs the type only if it differs from the one recorded
     * here.
     */
    @Override
    public void beginBackgroundChange() {
        isChangingBackground = true;
        initialBgImgType = note.getBgImgType();
    }

    @Override
    public void endDefaultPenChange() {
        Pen newPen = DefaultPenUtils.getDefaultPen();
        // The default pen is re-applied only if it changed since beginDefaultPenChange() recorded
        // it.
        if (!newPen.equals(defaultPen)) {
            applyPen(newPen);
        }
    }


    /**
     * In annotation mode the pen-tab button exports and sets tool mode 4; otherwise it opens the
     * pen tab at the current pen and sets tool mode 1.
     */
    @Override
    public void setUpPenTab() {
        if (isAnnotationMode) {
            view.onExport();
            setToolMode(4);
        } else {
            view.showPenTab(currentPenType);
            setToolMode(1);
        }
    }

    @Override
    public void undo() {
        MobclickAgent.onEvent(getApplication(), "tap_undo");
        view.undoStroke();
    }

    @Override
    public void declineDefaultPenChange() {
        MobclickAgent.onEvent(getApplication(), "tap_not_modify");
    }

    @Override
    public int getToolMode() {
        return toolMode;
    }

    @Override
    public List<Pen> getPens() {
        return pens;
    }

    @Override
    public void beginDefaultPenChange() {
        defaultPen = DefaultPenUtils.getDefaultPen();
        MobclickAgent.onEvent(getApplication(), "tap_modify");
    }

    /**
     * Runs synchronously on the caller's thread; saveAndClose calls it from an io thread. It
     * passes isErased true for stored notes, so their add, modify or clear event is posted. If a
     * new note fails to save, its custom background is deleted. isSaving is left set.
     */
    @Override
    public void saveBeforeClose() {
        isSaving = true;
        updatePenState(note);
        if (saveNoteInternal(note, getCanvasBitmap(), copyCurrentPaths(), isNewNote, uuidType == 0)) {
            isNewNote = false;
        } else if (isNewNote) {
            NoteUtils.deleteCustomBackground(note);
        }
    }

    /**
     * Puts the whole pens list on the note as JSON along with the current type, so that reopening
     * the note restores each pen.
     */
    private void updatePenState(Note note) {
        note.setCurrentPenType(currentPenType);
        note.setPenArray(new Gson().toJson(pens));
    }

    /**
     * The arrays are indexed by pen type and colour category, so their order must match those
     * indices.
     */
    @Override
    protected void onAttachView() {
        super.onAttachView();
        penTypeNames = getApplication().getResources().getStringArray(R.array.pen_type);
        colorCategoryNames =
                getApplication().getResources().getStringArray(R.array.color_category_type);
    }

    @Override
    public boolean isChangingBackground() {
        return isChangingBackground;
    }

    @Override
    public boolean isEditable() {
        return isDataLoaded;
    }

    /**
     * The pen's own type decides both the slot it replaces and the new current type. interval is
     * stamped with the current time, and the view receives the pen and then the whole list.
     */
    private void applyPen(Pen pen) {
        pen.setInterval(System.currentTimeMillis());
        currentPenType = pen.getType();
        pens.set(currentPenType, pen);
        view.onPenSelected(pen);
        view.onPensLoaded(currentPenType, pens);
    }

    @Override
    public void saveUserColors() {
        userColors.saveUserColors();
    }

    @Override
    public Note getNote() {
        return note;
    }

    /**
     * Does nothing when the type is unchanged. Otherwise the note and flags change at once while
     * the bitmap loads asynchronously through Glide.
     */
    @Override
    public void selectBackground(int bgType) {
        if (bgImgType != bgType) {
            AnalyticsTracker.requireInstance().trackBackgroundPaper(bgType);
            bgImgType = bgType;
            note.updateBackgroundType(bgImgType);
            isContentModified = true;
            NoteUtils.loadBackground(getApplication(), bgImgType, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                            Target<Bitmap> target,
                                            boolean isFirstResource) {
                    // Returning false leaves the failure to Glide's normal handling; the view's
                    // background is not changed.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model,
                                               Target<Bitmap> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    view.setBackgroundBitmap(resource);
                    // Returning true tells Glide the resource was handled here, so the target
                    // itself is not given it.
                    return true;
                }
            });
        }
    }

    @Override
    public String getBgFileName() {
        return note.getBgFileName();
    }

    @Override
    public boolean isDrawing() {
        return isDrawing;
    }

    /**
     * A new list: committed paths first, then the page paths still on the canvas.
     */
    @Override
    public List<DrawingPath> getPaths() {
        List<DrawingPath> allPaths = new ArrayList<>();
        allPaths.addAll(drawingPaths);
        allPaths.addAll(view.getPagePaths());
        return allPaths;
    }


    @Override
    public void setToolMode(int mode) {
        toolMode = mode;
    }

    /**
     * Replaces the note with a new one, with a new uuid, that keeps the old name, creation date,
     * background and parent. The old note is removed on an io thread. isAllCleared lets the next
     * save report the clear.
     */
    @Override
    public void clearAll() {
        MobclickAgent.onEvent(getApplication(), "tap_eraser_clear_all_ok");
        view.resetCanvas();
        isAllCleared = true;
        drawingPaths.clear();
        final Note oldNote = note;
        note = new Note();
        note.setNoteName(oldNote.getNoteName());
        note.setCreateDate(oldNote.getCreateDate());
        note.updateBackgroundType(bgImgType);
        note.setParentUuid(parentUuid);
        view.setNoteUuid(note.getUuid());
        // The custom background is copied before the old one is deleted, so the new note keeps it.
        NoteUtils.copyCustomBackground(oldNote, note);
        NoteUtils.deleteCustomBackground(oldNote);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // A note without an id was never stored, so there is nothing to remove. The router
                // is told of the change either way.
                if (oldNote.getId() != null) {
                    NoteDbHelper.removeNote(oldNote);
                    NoteDbHelper.detachAllNotes();

                    if (parentUuid != null) {
                        CategoryDBHelper.refreshCoverAndCount(parentUuid);
                    }
                }
                router.onNoteIdChanged(oldNote, note);
            }
        }).subscribeOn(Schedulers.io())
                .compose(DrawingPresenter.this.<Boolean>bindLifecycle(LifecycleEvent.CLEAR))
                .subscribe();
        // Runs right away on the main thread, without waiting for the io work.
        view.clearUndoHistory();
    }

    @Override
    public int getBackgroundType() {
        return bgImgType;
    }

    /**
     * Logs the same per-type size and alpha events as onPenPickerClosed, with the eraser logging
     * size only.
     */
    @Override
    public void setPenWidth(float penWidth, int alpha) {
        Pen pen = pens.get(currentPenType);
        pen.setLineWidth(penWidth);
        pen.setAlpha(alpha);
        view.onPenSelected(pen);
        switch (currentPenType) {
            case 0:
                MobclickAgent.onEventValue(getApplication(), "pen_size", null,
                        (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "pen_alpha", null, pen.getAlpha());
                break;
            case 1:
                MobclickAgent.onEventValue(getApplication(), "pencil_size", null,
                        (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "pencil_alpha", null,
                        pen.getAlpha());
                break;
            case 2:
                MobclickAgent.onEventValue(getApplication(), "markerpen_size", null,
                        (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "markerpen_alpha", null,
                        pen.getAlpha());
                break;
            case 3:
                MobclickAgent.onEventValue(getApplication(), "writing_brush_size", null,
                        (int) pen.getLineWidth());
                MobclickAgent.onEventValue(getApplication(), "writing_brush_alpha", null,
                        pen.getAlpha());
                break;
            case 4:
                MobclickAgent.onEventValue(getApplication(), "eraser_brush_size", null,
                        (int) pen.getLineWidth());
                break;
        }
    }

    /**
     * Only the first call does anything. The save runs on an io thread. The saving message appears
     * only if the save takes longer than 300 ms, and once shown it stays for at least 500 ms.
     */
    @Override
    public void saveAndClose() {
        if (isSaveScheduled) {
            return;
        }
        isSaveScheduled = true;
        Logger.debug(TAG, "save time start counting" + System.currentTimeMillis());
        view.setEditingEnabled(false);
        // Shows the message after 300 ms unless the finished save disposes the timer first.
        @SuppressWarnings("unchecked")
        final Disposable disposable = Observable.timer(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(DrawingPresenter.this.<Long>bindLifecycle(LifecycleEvent.CLEAR))
                .subscribe(new Consumer<Long>() {

                    @Override
                    public void accept(@NonNull Long l) throws Exception {
                        view.showSavingMessage(
                                getApplication().getString(R.string.drawboard_saving_note_android));
                        lastSaveTime = System.currentTimeMillis();
                    }
                });
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                // Runs on the background scheduler and sets isSaving, so savePageThen does
                // nothing while this save is running.
                saveBeforeClose();
                emitter.onNext(true);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .compose(DrawingPresenter.this.<Boolean>bindLifecycle(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean aBoolean) throws Exception {
                        disposable.dispose();
                        if (view.isViewActive()) {
                            // When the save ends before the message appears, lastSaveTime keeps
                            // its old value. From 0 the gap is far over 500 ms, so the screen
                            // closes at once. Example: message shown at 300 ms and save done at
                            // 450 ms gives 150, so closing waits another 350 ms.
                            long passedTime = System.currentTimeMillis() - lastSaveTime;
                            Logger.debug(TAG, "save time priod" + " " + passedTime);
                            // keep the saving message visible for at least 500 ms
                            if (passedTime < 500) {
                                Observable.timer(500 - passedTime, TimeUnit.MILLISECONDS)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .compose(DrawingPresenter.this
                                                .<Long>bindLifecycle(LifecycleEvent.CLEAR))
                                        .subscribe(new Consumer<Long>() {

                                            @Override
                                            public void accept(@NonNull Long l) throws Exception {
                                                view.closeAfterSave();
                                            }
                                        });
                            } else {
                                view.closeAfterSave();
                            }
                        } else {
                            // The delay is skipped when the view is no longer active.
                            view.closeAfterSave();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        // A failed save is reported as a database error, and the screen still
                        // closes.
                        DatabaseHelper.getInstance()
                                .reportDbError("DrawingActivity",
                                        throwable.getMessage());
                        view.closeAfterSave();
                    }
                });
    }

    /**
     * Returns false only when the stored note named in the intent is not found. pens and
     * currentPenType are set before the view is given the pen list and active pen.
     */
    @Override
    public boolean loadNote() {
        uuidType = view.getLaunchIntent().getIntExtra("uuidType", 0);
        String uuid = view.getLaunchIntent().getStringExtra("uuid");
        isAnnotationMode =
                view.getLaunchIntent().getBooleanExtra("key_is_annotation_mode", false);
        if (isAnnotationMode) {
            annotationPen = new Pen();
        }
        // For a new note, the uuid extra names the parent category rather than a note.
        if (uuidType == 1) {
            note = new Note();
        } else {
            note = NoteDbHelper.getNote(uuid);
        }
        userColors = UserConfig.getInstance().getUserColors();
        userColors.setDrawing(true);
        if (uuidType == 1) {
            isNewNote = true;
            parentUuid = uuid;
            note.setParentUuid(uuid);
            // The default pen replaces the slot of its own type and becomes current.
            pens = DefaultPenUtils.setUpDefaultPens();
            Pen newPen = DefaultPenUtils.getDefaultPen();
            long when = System.currentTimeMillis();
            newPen.setInterval(when);
            int newType = newPen.getType();
            pens.set(newType, newPen);
            currentPenType = newType;
            isDataLoaded = true;
            note.updateBackgroundType(5);

            // New notes start with background type 5 on both the note and the view.
            view.setBackgroundBitmap(NoteUtils.loadBackgroundBitmapById(5));
        } else {
            if (note == null) {
                Logger.error(TAG, "initData: Note is null !!!");
                return false;
            }
            parentUuid = note.getParentUuid();
            NoteUtils.setBgNames(note.getUuid(), note.getParentUuid());
            // Paths load on an io thread. After that, the router is told, on the main thread, to
            // replay if pending and that strokes are loaded. An error is only logged.
            Completable.create(new CompletableOnSubscribe() {
                @Override
                public void subscribe(CompletableEmitter emitter) throws Exception {
                    loadOperations();
                    emitter.onComplete();
                }
            }).compose(bindLifecycle(LifecycleEvent.CLEAR))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            router.playIfPending();
                            router.notifyStrokesLoaded();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Logger.error(TAG, "accept: " + throwable.getMessage());
                        }
                    });
            // Read on this thread right after the load is scheduled, without waiting for it.
            pens = note.getPens();
            currentPenType = note.getCurrentPenType();
        }
        view.setNoteUuid(note.getUuid());
        if(!router.isGalleryMode()){
            view.onTitleChanged(note.getNoteName());
        }
        // Both fields start from the note, so a save logs a background event only after the type
        // changes.
        originalBgType = bgImgType = note.getBgImgType();
        // Each bitmap in the sticky event is used when present; otherwise it is loaded from the
        // note's files. The sticky is removed after the first delivery so it is not replayed.
        RxBus.getInstance().observeSticky(BitmapsEvent.class)
                .compose(
                        DrawingPresenter.this.<BitmapsEvent>bindLifecycle(LifecycleEvent.CLEAR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BitmapsEvent>() {
                    @Override
                    public void accept(BitmapsEvent bitmapsEvent) throws Exception {
                        Logger.logInfo(TAG, "receive note bitmap event");
                        Bitmap bg =
                                bitmapsEvent.background != null ? bitmapsEvent.background
                                        : NoteUtils.loadBackgroundBitmapById(note.getBgImgType());
                        view.setBackgroundBitmap(bg);

                        Bitmap previewCache =
                                bitmapsEvent.overlay != null ? bitmapsEvent.overlay
                                        : NoteUtils.loadBitmap(note.getBgFileName());
                        view.onPreviewBitmap(previewCache);
                        // Auto-save is shown as on exactly when a preview bitmap exists.
                        view.onAutoSaveToggled(previewCache != null);

                        Bitmap thumbnail = bitmapsEvent.image != null ? bitmapsEvent.image
                                : BitmapFactory.decodeFile(
                                        MediaFiles.getRoWritePath(note.getImageFileName()));
                        view.onThumbnailReady(thumbnail);
                        RxBus.getInstance().removeSticky(BitmapsEvent.class);
                    }
                });

        view.setUpPenList(currentPenType);
        view.onPenSelected(getActivePen());
        isPenTipShown = SettingsManager.getDefault().getBoolean(PEN_TIP_SHOWN_KEY, false);
        return true;
    }

    @Override
    public String getTitle() {
        return note.getNoteName();
    }

    /**
     * 101 and 102 show and hide replay, and supported preset types open the picker. Any other
     * value opens pen settings indexed into pens and the width tables, so it must be 0 to 4.
     */
    @Override
    public void onPenTapped(int pen) {
        if (pen == 101) {
            view.showReplay();
        } else if (pen == 102) {
            view.hideReplay();
        } else if (PenPresets.isSupportedPenType(pen)) {
            view.showPenPicker(pen);
        } else {
            openPenSettings(pen);
        }
    }

    // largest and smallest width of each pen, indexed by pen type
    public static final float maxPenWidths[] =
            {40f, 125f, 100f, 100f, 100f};

    /**
     * Example: type 2 gives a settings range of 10 to 100.
     */
    public static final float minPenWidths[] = {1.0f, 1.0f, 10.0f, 5.0f, 5.0f};

    private void openPenSettings(int pos) {
        // Widths are cast to int, so 1.0f becomes 1 and 10.0f becomes 10.
        view.showPenSettings(pens.get(pos), (int) maxPenWidths[pos], (int) minPenWidths[pos]);
    }

    /**
     * drawingType 4 tracks the board and 3 tracks the other source; other types only recompute the
     * combined flag. The block below tests the parameter, so it runs on every start event even
     * when the other source is already drawing.
     */
    @Override
    public void onDrawingStateChanged(boolean isDrawing, int drawingType) {
        isFirstPenChange = false;
        if (drawingType == 4) {
            isBoardDrawing = isDrawing;
        } else if (drawingType == 3) {
            isOtherDrawing = isDrawing;
        }
        this.isDrawing = isBoardDrawing||isOtherDrawing;
        if (isDrawing) {
            if (view.isColorPickerShowing()) {
                view.dismissColorPicker();
            } else {
                view.onBackPressed2();
            }
            view.onNewPage();
            view.onUndoRequested();
        }
        Logger.debug(TAG, "OnDrawingListener ->" + this.isDrawing + "  drawingType ->" + drawingType + "  isDrawing ->" + isDrawing);
        view.setPenTabEnabled(!this.isDrawing);
    }

    @Override
    public void setRouter(DrawingContract2.Presenter router) {
        this.router = router;
    }

    @Override
    public boolean isEraser(int penType) {
        return penType == 4;
    }

    /**
     * Unlike selectPenType, this logs nothing and does not call updateNewNotePen.
     */
    @Override
    public void onPenPicked(int penType) {
        currentPenType = penType;
        Pen pen = pens.get(currentPenType);
        pen.setInterval(System.currentTimeMillis());
        view.onPenSelected(pen);
    }

    @Override
    public String getNoteUuid() {
        return note.getUuid();
    }

    @Override
    public void selectPenType(int penType) {
        MobclickAgent.onEvent(getApplication(), penTypeNames[penType]);
        // Called before currentPenType changes, so it receives the old type as the previous one.
        updateNewNotePen(currentPenType, penType);
        currentPenType = penType;
        view.onPenSelected(pens.get(currentPenType));
    }

    @Override
    public void selectColor(int rgb, int category) {
        String colorTag = PenPresets.getPresetColorName(rgb);
        MobclickAgent.onEvent(getApplication(), "tap_color_" + colorTag);
        // category must be a valid index into colorCategoryNames.
        MobclickAgent.onEvent(getApplication(), colorCategoryNames[category]);
        if (isAnnotationMode) {
            annotationPen.setLineColor(rgb);
            annotationPen.setColorCategory(category);
            view.onPenSelected(annotationPen);
        } else {
            Pen pen = pens.get(currentPenType);
            pen.setLineColor(rgb);
            pen.setColorCategory(category);
            view.onPenSelected(pen);
        }
    }

    /**
     * Applies the result of a background picker. A missing type extra keeps the note's type, and
     * -1 also leaves it unchanged. An empty file name removes the custom background. Editing is
     * re-enabled and isSaving is cleared.
     */
    @Override
    public void handleIntent(Intent data) {
        String fileName = data.getStringExtra("KEY_RESULT_IMG_FILE_NAME");
        long updateTime = data.getLongExtra("KEY_RESULT_UPDATE_TIME", 0L);
        note.setBgUpdateTime(updateTime);
        int type =
                data.getIntExtra("KEY_RESULT_BG_IMG_TYPE", note.getBgImgType());
        if (type != -1) {
            note.updateBackgroundType(type);
        }
        if (TextUtils.isEmpty(fileName)) {
            NoteUtils.deleteCustomBackground(note);
        } else {
            note.updateCustomBackground(fileName);
        }
        view.setEditingEnabled(true);
        isContentModified = true;
        isSaving = false;
    }

    /**
     * Only valid in annotation mode, because loadNote creates annotationPen only then. The same
     * holds for setAnnotationColor.
     */
    @Override
    public void setStrokeWidth(float strokeWidth) {
        annotationPen.setLineWidth(strokeWidth);
        view.onPenSelected(annotationPen);
    }

    @Override
    public void setAnnotationColor(long color) {
        annotationPen.setLineColor(color);
        view.onPenSelected(annotationPen);
    }

    @Override
    public void savePage(Scheduler scheduler) {
        savePageThen(scheduler, null);
    }

    /**
     * While isSaving is set, nothing is saved and onComplete runs at once. Otherwise a save runs
     * on the given scheduler, or Schedulers.single() when none is given. On success the page paths
     * move into the committed list.
     */
    @Override
    public void savePageThen(Scheduler scheduler, final Runnable onComplete) {
        if (isSaving) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        Scheduler actualScheduler = scheduler == null ? Schedulers.single() : scheduler;
        // isSaving stays true after this save finishes; clearSavingFlag() and handleIntent() are
        // what clear it.
        isSaving = true;
        updatePenState(note);
        view.setEditingEnabled(false);
        // Snapshots are taken here on the calling thread so that the background work sees the
        // state of this moment.
        final ArrayList<DrawingPath> currentPaths = copyCurrentPaths();
        final Note savedNote = note;
        final Bitmap canvasBitmap = getCanvasBitmap();
        final boolean savedIsNewNote = isNewNote;
        @SuppressWarnings("unchecked")
        Observable<Boolean> observable = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                boolean hasSaved = saveNoteInternal(savedNote, canvasBitmap, currentPaths,
                        savedIsNewNote, false);
                emitter.onNext(hasSaved);
                emitter.onComplete();
            }
        });
        observable.compose(DrawingPresenter.this.<Boolean>bindLifecycle(LifecycleEvent.CLEAR))
                .subscribeOn(actualScheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean hasSaved) throws Exception {
                        // Paths are committed only if the note was not replaced during the save.
                        // Otherwise they would join the new note's list.
                        if (hasSaved && savedNote == note) {
                            drawingPaths.addAll(currentPaths);
                            // Saved strokes leave the page and the undo history, so they cannot be
                            // undone.
                            view.clearPagePaths();
                            view.clearUndoHistory();
                            isNewNote = false;
                        }
                        view.setEditingEnabled(true);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }, new Consumer<Throwable>() {
                    // On error, editing is re-enabled but onComplete is not run.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        view.setEditingEnabled(true);
                    }
                });
    }

    @Override
    public void onPointerEvent(int x, int y, int pressure, long time) {
        Logger.debug(TAG, "onDrawingDataChange x:" + x + " y:" + y + "p" + pressure + "t" + time);
        // With the eraser selected, pressed points go to onEraserInput instead of the canvas;
        // points with zero pressure are still forwarded.
        if (currentPenType == 4 && pressure > 0) {
            view.onEraserInput();
            return;
        }
        view.onBoardInput(x, y, pressure, time);
    }

    @Override
    public void setBrushStyle(ResultRecord resultRecord) {
        Logger.debug(TAG, "mIsBoardDrawing" + isBoardDrawing + resultRecord.newState);
        // Acts only for a new state of 0 while the board source is drawing.
        if (resultRecord.newState == 0 && isBoardDrawing) {
            view.cancelPenTabAnimation();
        }
    }

    /**
     * Returns true when strokes were stored, or when there were none and the note is not new. An
     * empty new note therefore reports failure. With strokes, it writes the canvas PNG, replaces
     * the old image file, numbers the paths after the note's counter and stores note and paths.
     */
    private boolean saveNoteInternal(final Note note, final Bitmap canvasBitmap,
                                     ArrayList<DrawingPath> currentPaths, boolean isNewNote, boolean isErased) {
        if (note.getBgImgType() != originalBgType) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("paper_id", "paper" + note.getBgImgType());
            MobclickAgent.onEvent(getApplication(), "tap_save_background",
                    parameters);
        }
        if (currentPaths.size() == 0) {
            try {
                // An empty save still marks an existing, changed note so the change is kept.
                if (!isNewNote && note.getId() != null && isContentModified) {
                    NoteDbHelper.markAddOrModified(note);
                }
                if (isAllCleared && isErased) {
                    RxManager.getInstance().post(new ActionEvent(ActionEvent.TYPE_CLEARED));
                    isAllCleared = false;
                } else {
                    notifyDrawingStateChanged(isErased);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            releaseCaches();
            // Example: an empty save on a new note returns false, and saveBeforeClose then deletes
            // its custom background.
            return !isNewNote;
        }
        // A new random name each time, so the old image stays until the new file is written.
        String fileName = UUID.randomUUID().toString() + ".png";
        File parentDir = new File(getApplication().getFilesDir(), "RoWrite");
        boolean success = FileUtils.createOrExistsDir(parentDir);

        if (success) {
            // A new note gets the default name, with the note order in brackets when it is above
            // 0: order 0 gives the plain name, order 3 gives the name with (3). The order advances
            // for every new note, cleared or not.
            if (isNewNote && !isAllCleared) {
                if (NoteOrderUtil.getNoteOrder() == 0) {
                    note.setNoteName(getApplication().getString(
                            R.string.notelist_default_painting_name));
                } else {
                    note.setNoteName(getApplication().getString(
                            R.string.notelist_default_painting_name) + "("
                            + NoteOrderUtil.getNoteOrder() + ")");
                }
                NoteOrderUtil.incrementNoteOrder();
            } else {
                if (isNewNote) {
                    NoteOrderUtil.incrementNoteOrder();
                }
            }
            File file = new File(parentDir, fileName);
            try {
                FileOutputStream stream = new FileOutputStream(file);
                // The PNG format is lossless, so Android ignores the quality value 80.
                canvasBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Deleted only after the new file was written, so a failed write leaves the old image.
            deleteFileIfExists(note.getImageFileName());

            // Numbers continue from the note's counter. Example: counter 7 and 3 paths give 8, 9
            // and 10, and the counter becomes 10.
            int latestIndex = currentPaths.size();
            int oldIndex = note.getCurOprNo();
            int newIndex = oldIndex;
            for (int i = 0; i < latestIndex; i++) {
                DrawingPath path = currentPaths.get(i);
                newIndex = newIndex + 1;
                path.setNumber(newIndex);
            }
            note.setCurOprNo(newIndex);
            note.setImageFileName(fileName);
            long pathsSize = NoteUtils.calculatePathsSize(currentPaths);
            // Size grows by the size of these paths only.
            note.setSize(note.getSize() + pathsSize);

            if (isNewNote && !isAllCleared) {
                isNewDrawingSaved = true;
            } else {
                isContentModified = true;
            }
            isAllCleared = false;
            // The note is written before its paths, and caches are released only after both.
            NoteDbHelper.markAddOrModified(note);
            DrawingPathDBHelper.saveAll(currentPaths);
            releaseCaches();
            notifyDrawingStateChanged(isErased);
        }
        // False also when the RoWrite directory cannot be created, in which case nothing is
        // written.
        return success;
    }

    /**
     * Returns result 400 with the note id and uuidType when something was saved or changed or
     * strokes are still on the page; otherwise 500 with no data. Clears the background names and
     * the user colours' drawing flag set in loadNote.
     */
    @Override
    public void finishEditing() {
        if (isNewDrawingSaved
                || !ListUtils.isListEmpty(view.getPagePaths())
                || isContentModified) {
            if (parentUuid != null) {
                CategoryDBHelper.refreshCoverAndCount(parentUuid);
            }
            Intent result = new Intent();
            result.putExtra("KEY_NOTE_ID", note.getId());
            result.putExtra("uuidType", uuidType);
            view.finishWithResult(400, result);
        } else {
            view.finishWithResult(500, null);
        }
        NoteUtils.clearBgNames();
        userColors.setDrawing(false);
    }

    @Override
    public void redo() {
        MobclickAgent.onEvent(getApplication(), "tap_redo");
        view.redoStroke();
    }

    /**
     * Posts only when isErased is true, that is, from saveBeforeClose on a stored note. Added
     * takes precedence over modified, which takes precedence over cleared. If none apply, the
     * event keeps the type given by its no-arg constructor.
     */
    private void notifyDrawingStateChanged(boolean isErased) {
        if (isErased) {
            ActionEvent event = new ActionEvent();
            event.setName(note.getUuid());
            if (isNewDrawingSaved) {
                event.setType(ActionEvent.TYPE_ADDED);
            } else if (isContentModified) {
                event.setType(ActionEvent.TYPE_MODIFIED);
            } else if (isAllCleared) {
                event.setType(ActionEvent.TYPE_CLEARED);
            }
            RxManager.getInstance().post(event);
        }
    }

    /**
     * Runs on an io thread from loadNote. Replaces drawingPaths with the note's stored operations,
     * then sets isDataLoaded last so that editing opens only after loading.
     */
    private void loadOperations() {
        drawingPaths = note.getOperationArray();
        int pathCount = drawingPaths.size();
        // A counter of 0 is filled with the path count and stored, so new paths are numbered after
        // the existing ones.
        if (note.getCurOprNo() == 0) {
            note.setCurOprNo(pathCount);
            note.update();
        }
        // getPoints is called on each path here on the io thread, and its result is dropped.
        for (int i = 0; i < pathCount; i++) {
            DrawingPath path = drawingPaths.get(i);
            path.getPoints();
        }
        // A size of 0 is recomputed from the loaded paths but, unlike the counter, not stored
        // here.
        if (note.getSize() == 0) {
            long drawingSize = NoteUtils.calculatePathsSize(drawingPaths);
            note.setSize(drawingSize);
        }
        isDataLoaded = true;
    }

    /**
     * Resolves the name under the RoWrite media path and deletes the file only if it exists.
     */
    private void deleteFileIfExists(String fileName) {
        String filePath = MediaFiles.getRoWritePath(fileName);
        if (!FileUtils.isFileExists(filePath)) {
            return;
        }
        FileUtils.deleteFile(filePath);
    }
}
