/*
 * Builds note images and backgrounds for a drawing app: it renders stroke paths onto 1080x1512
 * ARGB bitmaps, merges several notes into one image and one path list, and saves PNGs under the
 * app's files/RoWrite directory. Background images come from drawable resources chosen by index,
 * from local files, or through an asynchronous cloud download when the local file is missing; a
 * successful download posts a TitleEvent. Custom-background features have the form
 * "<uid>/background/<name>", and getFileName reduces them to a bare file name before any local
 * lookup. Static state shared across callers is the pending and current background names and one
 * Paint used for every bitmap overlay.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.account.GlideRequest;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.cloud.NoteCosManager;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.event.TitleEvent;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NoteSortComparator;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.store.StampListInfoManager;
import com.calnefen.rydrawing.widget.drawingview.DrawingHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public
final class NoteUtils
{

    /**
     * Log tag passed to Logger by downloadBackground, saveBitmap, saveStampBitmap and
     * deleteCustomBg.
     */
    private static final String TAG = "NoteUtils";

    public static final int DEFAULT_LIMIT = 10;

    /**
     * Fewest notes mergeNoteBitmaps accepts; with fewer it returns null. mergeNotes checks the
     * same value written as the literal 2.
     */
    public static final int MIN_MERGE_COUNT = 2;

    private static volatile Pen currentPen;

    /**
     * Background name set by setBgNames and cleared by clearBgNames. It is volatile, so a write on
     * one thread is visible to reads of getPendingBgName on others.
     */
    private static volatile String pendingBgName;

    /**
     * Background name written by setCurrentBgName or setBgNames and cleared by clearBgNames or
     * clearCurrentBgName. It is volatile for cross-thread visibility.
     */
    private static volatile String currentBgName;

    /**
     * One Paint shared by every drawBitmap overlay here: note merging, overlayNoteImages and both
     * background composers.
     */
    private static Paint sBitmapPaint = BitmapUtils.createDefaultPaint();

    public static final Comparator<Note> noteSortComparator = new NoteSortComparator();

    public static final Comparator<Note> reversedNoteComparator = Collections.reverseOrder(noteSortComparator);

    /**
     * Newest-first order by default, because it is the reverse of NoteSortComparator; sortNotes
     * always uses it.
     */
    public static final Comparator<Note> defaultNoteComparator = reversedNoteComparator;

    private
    NoteUtils()
    {
    }


    /**
     * Draws paths on top of an earlier note image, or on a blank canvas when hisImage is empty,
     * and saves the result as a new PNG. It returns the generated file name, or "" when saving
     * fails.
     */
    public static
    String renderPathsToFile(final List<DrawingPath> paths, final String hisImage)
    {
        Bitmap historyBitmap;
        if (TextUtils.isEmpty(hisImage)) {
            historyBitmap = Bitmap.createBitmap(1080,
                                                1512,
                                                Config.ARGB_8888);
        } else {
            // The decoded image is immutable, so it is copied as mutable ARGB_8888 before a Canvas
            // can draw onto it.
            Bitmap decodedBitmap = BitmapFactory.decodeFile(MediaFiles.getRoWritePath(hisImage));
            // An unreadable history image is treated like none: the paths go onto a blank canvas.
            historyBitmap = decodedBitmap == null
                    ? Bitmap.createBitmap(1080, 1512, Config.ARGB_8888)
                    : decodedBitmap.copy(Config.ARGB_8888, true);
        }
        // Scratch layer of the same fixed 1080x1512 size; DrawingHelper receives it together with
        // its canvas and the history canvas that ends up holding the result.
        Bitmap pathBitmap = Bitmap.createBitmap(1080,
                                                1512,
                                                Config.ARGB_8888);

        Canvas canvas = new Canvas(historyBitmap);
        Canvas pathCanvas = new Canvas(pathBitmap);
        DrawingHelper drawingHelper = new DrawingHelper();
        drawingHelper.drawPathsWithBitmap(paths, pathBitmap, pathCanvas, canvas, null);

        // A random UUID name means each call writes a new file and never overwrites an existing
        // note image.
        String fileName = UUID.randomUUID().toString() + ".png";
        if (saveBitmapToFile(historyBitmap, fileName)) {
            return fileName;
        } else {
            return "";
        }
    }


    /**
     * Draws the source note's image over the destination note's image at the origin and writes the
     * result back under the destination's own file name. It returns false without touching any
     * file if either image fails to decode.
     */
    public static
    boolean overlayNoteImages(final Note destNote, final Note srcNote)
    {
        String destImg = MediaFiles.getRoWritePath(destNote.getImageFileName());
        String srcImg = MediaFiles.getRoWritePath(srcNote.getImageFileName());
        Bitmap destBitmap = BitmapFactory.decodeFile(destImg);
        Bitmap srcBitmap = BitmapFactory.decodeFile(srcImg);

        if (destBitmap == null || srcBitmap == null) {
            return false;
        }

        // decodeFile returns an immutable bitmap, so the destination is copied as mutable
        // ARGB_8888 before drawing.
        Bitmap bitmap = destBitmap.copy(Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(srcBitmap, 0, 0, sBitmapPaint);
        return saveBitmapToFile(bitmap, destNote.getImageFileName());
    }


    /**
     * Index lookup goes through the gallery resource table, not the full-size background table,
     * with no bitmap reused.
     */
    public static
    Bitmap createBackgroundBitmap(final int index)
    {
        return makeBackgroundBitmap(index, null);
    }


    /**
     * 合并笔记
     *
     * @param noteList
     * @return result
     */
    public static
    boolean mergeNotes(List<Note> noteList)
    {
        // Merges every note in the list into the first one: the first note gets the combined image
        // and all paths, and the other notes are removed from the database and have their images
        // deleted. It returns false, changing nothing, for fewer than two notes or when the merged
        // bitmap cannot be built or saved.
        final int count = ListUtils.sizeOf(noteList);

        if (count < 2) {
            return false;
        }

        Note baseNote = noteList.get(0);

        long startMergeTime = System.currentTimeMillis();
        Bitmap mergedBitmap = mergeNoteBitmaps(noteList, false);
        if (mergedBitmap == null) {
            return false;
        }
        long endMergeTime = System.currentTimeMillis();

        // Elapsed time is reported in whole seconds through integer division, so 2500 ms is
        // reported as 2 and anything under one second as 0.
        long mergeTime = (endMergeTime - startMergeTime) / 1000;
        Context context = AppHolder.getApplication();
        MobclickAgent.onEventValue(context, "merge_time", null, (int) mergeTime);

        String newImageName = UUID.randomUUID() + ".png";

        // The base note's old image is deleted only after the new merged image has been written,
        // so a failed save leaves the base note intact.
        if (!saveBitmapToFile(mergedBitmap, newImageName)) {
            return false;
        }

        // 删除第一个笔记的旧图片
        FileUtils.deleteFile(MediaFiles.getRoWritePath(baseNote.getImageFileName()));
        // 将合并后的图片，绑定到第一个笔记上
        baseNote.setImageFileName(newImageName);
        // 在第一笔记对应的路径列表基础上，增加其他笔记的路径列表
        final List<DrawingPath> basePathList = baseNote.getOperationArray();
        // A current operation number of 0 means the base paths carry no numbering yet, so they are
        // numbered 1..n in list order before the others are appended.
        if (baseNote.getCurOprNo() == 0) {
            for (int i = 0; i < basePathList.size(); i++) {
                DrawingPath dbPath = basePathList.get(i);
                dbPath.setNumber(i + 1);
            }
        }
        final List<DrawingPath> duplicatedPathList = new ArrayList<>();
        // Numbering continues after the base paths. For example, with 3 base paths and a second
        // note holding 2, the appended paths get 4 and 5, and curOprNo ends at 5.
        int pathNo = basePathList.size();
        for (int i = 1; i < noteList.size(); i++) {
            Note noteToMerge = noteList.get(i);
            List<DrawingPath> pathList = noteToMerge.getOperationArray();
            for (DrawingPath path : pathList) {
                pathNo++;
                path.setNumber(pathNo);
                // The number is set on the source path first, and the copy is made with encoded
                // data kept, so it carries that number and is bound to the base note's UUID.
                DrawingPath copy = copyPathForNote(path, baseNote.getUuid(), true);
                duplicatedPathList.add(copy);
            }

            // 删除被合并的笔记ID、图片
            NoteDbHelper.removeNote(noteToMerge);
            FileUtils.deleteFile(MediaFiles.getRoWritePath(noteToMerge.getImageFileName()));
        }

        // 将所在合并笔记的路径列表，插入数据库
        DrawingPathDBHelper.insertAll(duplicatedPathList);

        // 更新第一个笔记的size、numberOfPath等属性
        baseNote.setCurOprNo(pathNo);

        // A stored size of 0 means it was never computed, so the base size is recounted from the
        // points of its paths before the appended paths' size is added.
        long baseSize = baseNote.getSize();
        if (baseSize == 0) {
            baseSize = calculatePathsSize(basePathList);
        }

        long duplicatedSize = calculatePathsSize(duplicatedPathList);

        baseNote.setSize(baseSize + duplicatedSize);
        NoteDbHelper.markModified(baseNote);
        NoteDbHelper.detachAllNotes();

        CategoryDBHelper.refreshCoverAndCount(baseNote.getParentUuid());
        return true;
    }


    /**
     * 渲染合并笔记图像
     *
     * @param noteList
     * @return mergedBitmap
     */
    public static
    Bitmap renderMergedBitmap(List<Note> noteList)
    {
        return mergeNoteBitmaps(noteList, true);
    }


    public static
    void setCurrentBgName(final String bgName)
    {
        currentBgName = bgName;
    }


    public static
    Bitmap loadBitmap(final String path)
    {
        return decodeBackground(path, null);
    }


    private static
    int getSplitBackgroundResId(final int position)
    {
        // Maps a split-view position to a drawable. Position 0 gives background_1, 5 and any
        // out-of-range value give background_0, and 7, 8 and 9 all give split_background_7.
        switch (position) {
            case 0:
                return R.drawable.background_1;
            case 1:
                return R.drawable.split_background_2;
            case 2:
                return R.drawable.split_background_3;
            case 3:
                return R.drawable.split_background_4;
            case 4:
                return R.drawable.split_background_5;
            case 5:
                return R.drawable.background_0;
            case 6:
                return R.drawable.split_background_6;
            case 7:
                return R.drawable.split_background_7;
            case 8:
            case 9:
                return R.drawable.split_background_7;
            default:
                return R.drawable.background_0;
        }
    }


    /**
     * Check whether the note's accumulated path size does not exceed 2100.
     *
     * @param note
     *
     * @return result. {@code true} within the limit<br> {@code false} exceeds the limit or the note was not found.
     */
    public static
    boolean isSizeWithinLimit(@NonNull final Note note)
    {
        // The limit is 2100 points counted by calculatePathsSize, and a size of exactly 2100 still
        // passes.
        boolean result = true;

        long size = note.getSize();

        // A size of 0 is recomputed from the note's paths and stored back, so later calls take the
        // cheap branch.
        if (size == 0) {
            Note existingNote = null;
            // A note without a database id (null or 0) is looked up by UUID; if none is found, the
            // result is false.
            if (note.getId() == null || note.getId() == 0) {
                existingNote = NoteDbHelper.getNote(note.getUuid());
                if (existingNote == null) {
                    return false;
                }

            } else {
                existingNote = note;
            }

            List<DrawingPath> pathList = existingNote.getOperationArray();
            size = NoteUtils.calculatePathsSize(pathList);
            existingNote.setSize(size);
            // The recomputed size is written to the database, and the entity is then detached from
            // the session.
            NoteDbHelper.updateNote(existingNote);

            NoteDbHelper.detachNote(existingNote);
            if (size > 2100L) {
                result = false;
            }

        } else {
            if (note.getSize() > 2100L) {
                result = false;
            }
        }

        return result;
    }


    /**
     * 加载指定文件名的背景
     *
     * @param imageFileName 背景文件名
     *
     * @return 背景图
     */
    @Nullable
    public static
    Bitmap loadBackgroundBitmap(final String imageFileName, final Bitmap inBitmap)
    {
        // Both densities are 480, so inScaled has no effect on size: a 1080-pixel-wide file
        // decodes to 1080 pixels.
        final int targetDensity = 480;
        final boolean isScaleBackground = true;
        return decodeScaledBitmap(imageFileName, inBitmap, targetDensity, targetDensity, isScaleBackground);
    }


    /**
     * 从内置资源加载图库用的背景
     *
     * @param id
     *
     * @return
     */
    public static
    Bitmap makeBackgroundBitmap(int id, Bitmap inBitmap)
    {
        // Uses the gallery drawable table; inBitmap is handed to BitmapUtils for reuse.
        return BitmapUtils.loadResourceIntoBitmap(inBitmap, getGalleryBackgroundResId(id));
    }


    /**
     * Merge Bitmap with background pictures
     *
     * @param id        No.ID
     * @param bgPath    imagePath
     * @param inBitmap  bitmap to reuse
     *
     * @return
     */
    public static
    Bitmap composeBackgroundLayers(int id, String bgPath, Bitmap inBitmap)
    {
        // The resource background chosen by id is the base layer; the file named by bgPath, if it
        // loads, is drawn over it at the origin.
        Bitmap resultBitmap = loadBackgroundBitmap(id, inBitmap);
        Bitmap bgBitmap = loadBackgroundBitmap(bgPath, inBitmap);
        // When the custom file is missing or fails to decode, the plain resource bitmap is
        // returned unchanged.
        if (bgBitmap != null) {
            // Resource bitmaps can be immutable, and a Canvas needs a mutable bitmap, so an
            // immutable one is copied in its own config first.
            if (resultBitmap.isMutable() == false) {
                resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(bgBitmap, 0, 0, sBitmapPaint);
        }

        return resultBitmap;
    }


    public static
    long calculatePathsSize(List<DrawingPath> pathList)
    {
        // Size is the total point count over all paths; an empty list gives 0. isSizeWithinLimit
        // and mergeNotes both use this unit.
        long size = 0;
        for (DrawingPath path : pathList) {
            size += path.getPointCount();
        }
        return size;
    }


    public static
    boolean isCustomBackground(final String fileFeature)
    {
        if (TextUtils.isEmpty(fileFeature)) {
            return false;
        } else {
            // A name counts as custom when it contains "<uid>/background/" for the logged-in user,
            // the same shape getCustomBgPath builds; a name in another user's folder is not
            // custom.
            final String userId = LoginHelper.getUid();
            final String bgFeature = new StringBuilder(userId)
                    .append("/background/")
                    .toString();
            return fileFeature.contains(bgFeature);
        }
    }

    public static
    Bitmap mergeNoteBitmaps(List<Note> noteList, boolean hasBackground)
    {
        // Builds one bitmap from the notes: the first note's saved image, then each later note
        // either as its saved image or redrawn from its paths. Any image that fails to decode
        // makes the whole result null.
        final int count = ListUtils.sizeOf(noteList);

        if (count < MIN_MERGE_COUNT) {
            return null;
        }

        // 1、加载第一个笔记的图片
        Note baseNote = noteList.get(0);
        String baseImagePath = MediaFiles.getRoWritePath(baseNote.getImageFileName());

        // inDensity equals inTargetDensity, so decoding keeps the file's pixel size, and the same
        // options are reused for every later note image.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = true;
        opts.inDensity = 480;
        opts.inTargetDensity = 480;
        Bitmap bitmap = BitmapFactory.decodeFile(baseImagePath, opts);
        if (bitmap == null) {
            return null;
        }
        // Copied to a mutable ARGB_8888 bitmap so later notes and paths can be drawn onto it
        // through the canvas.
        Bitmap resultBitmap = bitmap.copy(Config.ARGB_8888, true);
        if (resultBitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(resultBitmap);

        // 2、准备笔画绘制器
        DrawingHelper drawer = new DrawingHelper();

        // 一旦发现类型为4的笔画，后续笔记均按笔画绘制
        boolean hasMarker = false;

        // 3、循环操作其余笔记的操作数组
        for (int i = 1; i < noteList.size(); i++) {
            Note noteToMerge = noteList.get(i);

            List<DrawingPath> pathsToMerge = noteToMerge.getOperationArray();

            // 判断其中是否有马克笔
            for (DrawingPath p : pathsToMerge) {
                // A path with paint type 4 sets the flag. It is never reset, so once one note has
                // such a path, that note and every later note are redrawn from paths instead of
                // pasting their images.
                if (p.getPaintType() == 4) {
                    hasMarker = true;
                    break;
                }
            }

            if (hasMarker == true) {
                for (DrawingPath p : pathsToMerge) {
                    p.getPoints();
                }

                // A fresh 1080x1512 scratch layer is created for each redrawn note, with the
                // merged canvas passed as the destination.
                Bitmap opBitmap = Bitmap.createBitmap(1080,
                                                      1512,
                                                      Config.ARGB_8888);

                Canvas opCanvas = new Canvas(opBitmap);
                drawer.drawPathsWithBitmap(pathsToMerge, opBitmap, opCanvas, canvas, null);

            } else {
                String imagePathToMerge = MediaFiles.getRoWritePath(noteToMerge.getImageFileName());
                Bitmap bitmapToMerge = BitmapFactory.decodeFile(imagePathToMerge, opts);
                // One unreadable note image aborts the whole merge with null.
                if (bitmapToMerge == null) {
                    return null;
                }
                canvas.drawBitmap(bitmapToMerge, 0, 0, sBitmapPaint);
            }
        }

        // 4、拿到图片基础上，补上新的背景图
        if (hasBackground) {
            // With a background, the merged strokes are drawn on top of the base note's composed
            // background (resource plus custom file), and that new bitmap becomes the result.
            String firstCustomBgFileName = baseNote.getBgFileName();
            Bitmap customBackgroundBitmap = composeBackgroundWithImage(baseNote.getBgImgType(), firstCustomBgFileName, null)
                    .copy(Config.ARGB_8888, true);
            if (customBackgroundBitmap == null) {
                return null;
            }
            canvas = new Canvas(customBackgroundBitmap);
            canvas.drawBitmap(resultBitmap, 0, 0, sBitmapPaint);
            resultBitmap = customBackgroundBitmap;

        }

        return resultBitmap;
    }


    public static
    String getCurrentBgName()
    {
        return currentBgName;
    }


    /**
     * 加载指定id的背景
     *
     * @param id     背景引用
     *
     * @return 背景图
     */
    public static
    Bitmap loadBackgroundBitmapById(int id)
    {
        return loadBackgroundBitmap(id, null);
    }


    private static
    void downloadBackground(final String bgFileName)
    {
        if (TextUtils.isEmpty(bgFileName)) {
            return;
        }

        // The current activity supplies the lifecycle binding, so the download subscription is
        // disposed when that activity is destroyed.
        BaseActivity activity = (BleBaseActivity) AppHolder.getApp().getCurrentActivity();

        Observable.create(new ObservableOnSubscribe<Boolean>()
        {
            @Override
            public
            void subscribe(ObservableEmitter<Boolean> emitter)
                    throws Exception
            {
                // Runs on the io scheduler: downloads the cloud background path into the local
                // root directory and emits whether it succeeded.
                NoteCosManager noteCosManager = NoteCosManager.getInstance();
                emitter.onNext(noteCosManager.downloadFile(noteCosManager.getBackgroundPath(bgFileName)
                        , MediaFiles.getRootDirPath()));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .compose(activity.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
          .subscribe(new Consumer<Boolean>()
          {
              @Override
              public
              void accept(Boolean success)
                      throws Exception
              {
                  Logger.debug(TAG, "downloadBackground: accept: " + success);
                  // Only a successful download posts a TitleEvent with the file name; a failure
                  // result is just logged, and errors go to the error consumer.
                  if (success) {
                      RxManager.getInstance()
                              .post(new TitleEvent(bgFileName));
                  }
              }
          }, new Consumer<Throwable>()
          {
              @Override
              public
              void accept(Throwable throwable)
                      throws Exception
              {
                  Logger.error(TAG, "downloadBackground onErro: " + throwable.getMessage());
              }
          });

    }


    public static
    void clearBgNames()
    {
        // Resets both background names at once; clearCurrentBgName resets only the current one.
        pendingBgName = null;
        currentBgName = null;
    }


    public static
    String getCustomBgPath(final Note note)
    {
        final String uid = LoginHelper.getUid();
        // Result has the form "<uid>/background/<bgFileName>", which isCustomBackground recognises
        // and getFileName reduces back to bgFileName.
        return new StringBuilder(uid)
                .append("/background/")
                .append(note.getBgFileName())
                .toString();
    }


    public static
    void sortNotes(List<Note> noteList, final int sortType)
    {
        // sortType is not read: every call sorts in place with the newest-first default
        // comparator.
        Collections.sort(noteList, defaultNoteComparator);
    }


    public static
    List<Note> extractNotes(List<GalleryItem> galleryItems)
    {
        // Gallery items with no note are skipped, so the result can be shorter than the input; an
        // empty input gives an empty list.
        List<Note> notes = new ArrayList<>(ListUtils.sizeOf(galleryItems));
        if (ListUtils.isListEmpty(galleryItems)) {
            return notes;
        }

        for (GalleryItem item : galleryItems) {
            if (item.getNote() != null) {
                notes.add(item.getNote());
            }
        }

        return notes;
    }


    private static
    int getGalleryBackgroundResId(int position)
    {
        // Gallery drawable per position: 0 gives item_background_gallery_1, and 5 or any
        // out-of-range value gives item_background_gallery_0.
        switch (position) {
            case 0:
                return R.drawable.item_background_gallery_1;
            case 1:
                return R.drawable.item_background_gallery_2;
            case 2:
                return R.drawable.item_background_gallery_3;
            case 3:
                return R.drawable.item_background_gallery_4;
            case 4:
                return R.drawable.item_background_gallery_5;
            case 5:
                return R.drawable.item_background_gallery_0;
            case 6:
                return R.drawable.item_background_gallery_6;
            case 7:
                return R.drawable.item_background_gallery_7;
            case 8:
                return R.drawable.item_background_gallery_8;
            case 9:
                return R.drawable.item_background_gallery_9;
            default:
                return R.drawable.item_background_gallery_0;
        }
    }


    /**
     * Save the bitmap file to the specified directory
     *
     * @param bitmap
     * @param fileName
     *
     * @return result. {@code true} Succeed to save bitmap<br> {@code false} Failed to save bitmap
     */
    public static
    boolean saveBitmapToFile(Bitmap bitmap, String fileName)
    {
        // Writes the bitmap as PNG into files/RoWrite under the given name, replacing a file of
        // the same name. It returns false for a null bitmap, when the directory cannot be created,
        // or on an I/O error.
        if (bitmap == null) {
            return false;
        }

        File dir = new File(AppHolder.getApplication().getFilesDir(), "RoWrite");
        boolean isSucceed = FileUtils.createOrExistsDir(dir);

        if (isSucceed) {
            File file = new File(dir, fileName);
            try {
                OutputStream st = new FileOutputStream(file);
                // PNG is lossless, so the quality argument 80 has no effect on the output.
                bitmap.compress(CompressFormat.PNG, 80, st);
                st.close();

            } catch (IOException e) {
                e.printStackTrace();
                isSucceed = false;
            }
        }

        return isSucceed;
    }


    public static
    String getPendingBgName()
    {
        return pendingBgName;
    }


    /**
     * Each code point from 0 to 255 counts as 1 and any other as 2, and copying stops just before
     * the total would pass 24. Twelve CJK characters (24) fit, but a thirteenth would reach 26 and
     * is dropped. A character outside the BMP counts as 4 and is kept or dropped whole.
     */
    public static
    String truncateTitle(String title)
    {
        StringBuilder titleBuilder = new StringBuilder();
        int len = 0;
        for (int i = 0; i < title.length(); ) {
            int codePoint = Character.codePointAt(title, i);
            if (codePoint >= 0 && codePoint <= 255) {
                len += 1;
            } else {
                len += 2 * Character.charCount(codePoint);
            }
            if (len > 24) {
                return titleBuilder.toString();
            } else {
                titleBuilder.appendCodePoint(codePoint);
                i += Character.charCount(codePoint);
            }
        }
        return titleBuilder.toString();
    }


    public static
    DrawingPath copyPathForNote(final DrawingPath src, final String noteUuid, final boolean copyEncode)
    {
        // copyFrom duplicates the source fields and the note UUID is then replaced, so the copy
        // belongs to noteUuid.
        DrawingPath copy = new DrawingPath();
        copy.copyFrom(src);
        copy.setNoteUuid(noteUuid);
        // Without copyEncode, the copy loses its number (set to 0) and its encoded bytes and
        // string; mergeNotes passes true to keep them.
        if (!copyEncode) {
            copy.setNumber(0);
            copy.setEncodedBytes(null);
            copy.setEncodedString(null);
        }

        return copy;
    }


    public static
    List<DrawingPath> copyPathsForDisplay(final List<DrawingPath> src)
    {
        final List<DrawingPath> destList = new ArrayList<>();

        // Each path is copied. Paths of paint type 4 keep their own style; every other path is
        // restyled to the default pen color, type 0, full alpha 255 and width 5.
        for (DrawingPath srcPath : src) {
            DrawingPath dest = new DrawingPath();
            dest.copyFrom(srcPath);
            dest.getPoints();
            if (4 != dest.getPaintType()) {
                dest.setPaintColor(DrawingDefaults.defaultPenColor);
                dest.setPaintType(0);
                dest.setPaintAlpha(255);
                dest.setPaintWidth(5);
            }
            destList.add(dest);
        }

        return destList;
    }


    public static
    Note copyNote(Note srcNote, long createDate)
    {
        // Only the listed fields are copied into a new Note; the stroke image and custom
        // background file are not set here, and copyCustomBackground handles the background file.
        Note newNote = new Note();
        newNote.setMemo(srcNote.getMemo());
        newNote.setImportanceType(srcNote.getImportanceType());
        newNote.setNoteName(srcNote.getNoteName());
        newNote.setParentUuid(srcNote.getParentUuid());
        newNote.setCurrentPenType(srcNote.getCurrentPenType());

        // Pens are stored as a JSON string, so the source's pen list is serialized with Gson
        // rather than shared.
        Gson gson = new Gson();
        String penJsonString = gson.toJson(srcNote.getPens());

        newNote.setPenArray(penJsonString);
        newNote.setCreateDate(createDate);
        newNote.setSortTimestamp(srcNote.getSortTimestamp());
        newNote.updateBackgroundType(srcNote.getBgImgType());
        newNote.setStampListInfo(srcNote.getStampListInfo());
        return newNote;
    }


    public static
    void copyCustomBackground(Note srcNote, Note destNote)
    {
        // Nothing is copied, stamps included, when the source has no custom background name.
        if (!TextUtils.isEmpty(srcNote.getBgFileName())) {
            String bgFilePath = MediaFiles.getRoWritePath(srcNote.getBgFileName());
            // The extension is taken from the last dot when it is not the first character. "a.jpg"
            // gives ".jpg", while "bg" or ".png" are appended whole to the new UUID name.
            int lastIndex = srcNote.getBgFileName().lastIndexOf(".");
            String extension = srcNote.getBgFileName();
            if (lastIndex > 0) {
                extension = srcNote.getBgFileName().substring(lastIndex);
            }
            String bgFileName = UUID.randomUUID() + extension;
            // The destination note is pointed at the new file only if the copy succeeded; the
            // source file is left in place.
            boolean isDone = FileUtils.copyFile(bgFilePath, MediaFiles.getRoWritePath(bgFileName));
            if (isDone) {
                destNote.updateCustomBackground(bgFileName);
                destNote.setBgUpdateTime(srcNote.getBgUpdateTime());
            }
            // Stamps are copied whenever the source has a background name, even if the file copy
            // failed.
            StampListInfoManager.copyStamps(srcNote, destNote);
        }
    }


    public static
    void deleteCustomBackground(Note destNote, boolean deleteStamp)
    {
        if (!TextUtils.isEmpty(destNote.getBgFileName())) {
            String bgFilePath = MediaFiles.getRoWritePath(destNote.getBgFileName());
            File file = new File(bgFilePath);
            boolean isDone = false;
            // The note's background name is cleared only when the file existed and was actually
            // deleted; a missing file leaves the name set.
            if (file.exists()) {
                isDone = file.delete();
            }
            if (isDone) {
                destNote.updateCustomBackground("");
            }
            // Stamp deletion by note UUID depends only on the flag, not on whether the file delete
            // succeeded.
            if (deleteStamp) {
                StampListInfoManager.deleteByNoteUuid(destNote.getUuid());
            }
        }
    }


    /**
     * 删除note对应的背景
     *
     * @param note
     */
    public static
    void deleteCustomBackground(Note note)
    {
        deleteCustomBackground(note, true);
    }


    public static
    Bitmap renderNoteImage(Note note, final List<DrawingPath> pathList)
    {
        // Draws the paths onto a fresh 1080x1512 layer and returns a mutable copy of the operation
        // bitmap.
        DrawingHelper drawer = new DrawingHelper();

        Bitmap baseBitmap = Bitmap.createBitmap(1080, 1512, Config.ARGB_8888);
        Canvas canvas = new Canvas(baseBitmap);

        Bitmap operationBitmap = Bitmap.createBitmap(1080,
                                                     1512,
                                                     Config.ARGB_8888);

        Canvas opCanvas = new Canvas(operationBitmap);
        drawer.drawPathsWithBitmap(pathList, baseBitmap, canvas, opCanvas, null);

        // A new random PNG name is assigned, but nothing is written to disk here; saving the
        // returned bitmap under this name is a separate step.
        note.setImageFileName(UUID.randomUUID() + ".png");

        return operationBitmap.copy(Config.ARGB_8888, true);
    }


    public static
    void loadBackground(Context context, int type, RequestListener<Bitmap> requestListener)
    {
        // Submitted without a view target, so the decoded resource reaches the caller only through
        // requestListener.
        GlideRequest<Bitmap> request = GlideFacade.getGlideRequests(context)
                .asBitmap()
                .load(Integer.valueOf(getBackgroundResId(type)))
                .centerInside()
                .listener(requestListener);
        request.submit();
    }


    /**
     * 根据文件名，加载笔记背景
     *
     * @param context
     * @param fileName
     */
    public static
    void loadImage(Context context, String fileName, RequestListener<Bitmap> requestListener)
    {
        // Width and height -1 mean no size override.
        loadImage(context, fileName, requestListener, -1, -1);
    }


    public static
    void loadImage(Context context, String fileName, RequestListener<Bitmap> requestListener, int width, int height)
    {
        loadImage(context, fileName, requestListener, width, height, false);
    }


    public static
    void loadImage(Context context, String fileName, RequestListener<Bitmap> requestListener, int width, int height, boolean useDefaultTransform)
    {
        GlideRequest<Bitmap> request = GlideFacade.getGlideRequests(context)
                .asBitmap();

        // A "<uid>/background/" feature is reduced to its bare file name before the local path is
        // built.
        if (isCustomBackground(fileName)) {
            fileName = getFileName(fileName);
        }
        String imagePath = MediaFiles.getRoWritePath(fileName);
        if (FileUtils.isFileExists(imagePath)) {
            request = request.load(imagePath);
        } else {
            // A missing local file starts the asynchronous download, and this request shows the
            // index-5 resource (background_0) meanwhile.
            downloadBackground(fileName);
            request = request.load(Integer.valueOf(getBackgroundResId(5)));
        }
        // Unless useDefaultTransform is set, the disk cache is disabled.
        if (!useDefaultTransform) {
            request = request.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE);
        }
        // The size override is applied only when both dimensions are positive, so -1 keeps the
        // source size.
        if (width > 0 && height > 0) {
            // 指定尺寸
            request.override(width, height);
        }
        request = request.centerInside()
                .listener(requestListener);
        request.submit();
    }

    public static
    boolean saveBitmap(Context context, Bitmap bitmap, String fileName)
    {
        if (bitmap == null) {
            Logger.error(TAG, "saveBitmap: bitmap is null");
            return false;
        }

        File dir = new File(context.getFilesDir(), "RoWrite");
        boolean isSucceed = FileUtils.createOrExistsDir(dir);
        if (isSucceed) {
            File file = new File(dir, fileName);
            try {
                OutputStream st = new FileOutputStream(file);
                // Same target directory as saveBitmapToFile, but with quality 0; for PNG the
                // quality value is ignored either way.
                bitmap.compress(CompressFormat.PNG, 0, st);
                st.flush();
                st.close();
                isSucceed = true;
            } catch (IOException e) {
                e.printStackTrace();
                isSucceed = false;
            }
        }

        return isSucceed;
    }

    @Nullable
    public static
    String saveStampBitmap(Context context, Bitmap bitmap, String category, String fileName)
    {
        if (bitmap == null) {
            Logger.error(TAG, "saveBitmap: bitmap is null");
            return null;
        }

        // Stamps go to files/stamp/<category>/<fileName>, and the category directory is created if
        // needed.
        final String rootPath = context.getFilesDir().getAbsolutePath();
        final File dir = new File(rootPath, "stamp");
        final File sort = new File(dir, category);
        final boolean isSucceed = FileUtils.createOrExistsDir(sort);

        // On success the returned path is relative to the files directory, such as
        // "/stamp/<category>/<fileName>" with a leading separator. It is null on a null bitmap, a
        // directory failure or an I/O error.
        if (isSucceed) {
            final File file = new File(sort, fileName);
            try {
                final OutputStream st = new FileOutputStream(file);
                bitmap.compress(CompressFormat.PNG, 80, st);
                st.flush();
                st.close();

                //删除当前路径中的父路径
                return file.getAbsolutePath().substring(rootPath.length());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public static
    boolean deleteCustomBg(Context context, String fileName)
    {
        // An empty name returns false without touching the file system.
        if (TextUtils.isEmpty(fileName)) {
            Logger.error(TAG, "deleteCustomBg: imageName is null");
            return false;
        }

        File dir = new File(context.getFilesDir(), "RoWrite");
        // The RoWrite directory is created if absent, so a missing directory ends in a failed
        // delete rather than an exception.
        boolean isDone = FileUtils.createOrExistsDir(dir);
        if (isDone) {
            File file = new File(dir, fileName);
            isDone = file.delete();
        }
        return isDone;

    }


    /**
     * 加载背景
     *
     * @param fileName
     * @param inBitmap 需要复用的Bitmap
     *
     * @return 背景图，失败时为null
     */
    @Nullable
    public static
    Bitmap decodeBackground(String fileName, Bitmap inBitmap)
    {
        // Empty names yield null. A missing file starts a background download and also yields
        // null, so a caller may get the image on a later call once the download has finished.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if (isCustomBackground(fileName)) {
            fileName = getFileName(fileName);
        }
        String imagePath = MediaFiles.getRoWritePath(fileName);

        if (FileUtils.isFileExists(imagePath)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Passing inBitmap lets BitmapFactory decode into an existing bitmap; null means a new
            // bitmap is allocated.
            opts.inBitmap = inBitmap;
            Bitmap resultBitmap = BitmapFactory.decodeFile(imagePath, opts);
            if (resultBitmap != null) {
                return resultBitmap;
            }
            return resultBitmap;

        } else {
            downloadBackground(fileName);
        }

        return null;
    }


    /**
     * 解析缩放图片
     *
     * @param fileName
     * @param inBitmap
     * @param fileDensity
     * @param targetDensity srcWidth = fileWidth * (targetDensity/fileDensity); <br>
     * {@code 320 * (480/160)}
     * @param isScale
     *
     * @return dstBitmap
     */
    @Nullable
    public static
    Bitmap decodeScaledBitmap(String fileName, Bitmap inBitmap, int fileDensity, int targetDensity, boolean isScale)
    {
        // Decoded pixel size scales by targetDensity/fileDensity when isScale is true; a missing
        // file starts a download and returns null.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        } else {
            if (isCustomBackground(fileName)) {
                fileName = getFileName(fileName);
            }
            String imagePath = MediaFiles.getRoWritePath(fileName);
            if (FileUtils.isFileExists(imagePath)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = isScale;
                opts.inDensity = fileDensity;
                opts.inTargetDensity = targetDensity;
                opts.inBitmap = inBitmap;

                return BitmapFactory.decodeFile(imagePath, opts);

            } else {
                downloadBackground(fileName);
            }

            return null;
        }
    }


    public static
    Bitmap loadBackgroundBitmap(int index, Bitmap inBitmap)
    {
        // Uses the full-size background table (getBackgroundResId), not the gallery table.
        return BitmapUtils.loadResourceIntoBitmap(inBitmap, getBackgroundResId(index));
    }


    public static
    Bitmap composeBackgroundWithImage(int index, String bgFileName, Bitmap inBitmap)
    {
        // Same steps as composeBackgroundLayers: the resource background is the base and the
        // custom file, when it loads, is drawn over it. mergeNoteBitmaps calls this one.
        Bitmap resultBitmap = loadBackgroundBitmap(index, inBitmap);
        Bitmap bgBitmap = loadBackgroundBitmap(bgFileName, inBitmap);
        if (bgBitmap != null) {
            if (resultBitmap.isMutable() == false) {
                resultBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
            }
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(bgBitmap, 0, 0, sBitmapPaint);
        }

        return resultBitmap;
    }


    private static
    int getBackgroundResId(int position)
    {
        // Full-size background per position: 0 gives background_1, and 5 or any out-of-range value
        // gives background_0. Position 5 is also the placeholder that loadImage shows while a file
        // downloads.
        switch (position) {
            case 0:
                return R.drawable.background_1;
            case 1:
                return R.drawable.background_2;
            case 2:
                return R.drawable.background_3;
            case 3:
                return R.drawable.background_4;
            case 4:
                return R.drawable.background_5;
            case 5:
                return R.drawable.background_0;
            case 6:
                return R.drawable.background_6;
            case 7:
                return R.drawable.background_7;
            case 8:
                return R.drawable.background_8;
            case 9:
                return R.drawable.background_9;
            default:
                return R.drawable.background_0;
        }
    }


    public static
    void setBackgroundImage(final Context context, final ImageView iv, final int type, final String imageFileName)
    {
        // The gallery resource is shown at once, so the view has a background even when no custom
        // image is set or its load fails.
        int resId = getGalleryBackgroundResId(type);
        iv.setBackgroundResource(resId);
        // The view's tag records which image name this bind requested, so the load callback can
        // tell whether the view has since been bound to something else.
        iv.setTag(imageFileName);
        if (TextUtils.isEmpty(imageFileName)) {
            return;
        }

        // The view's tag is replaced with the current image name on every bind.
        final Object tag = imageFileName;
        loadImage(context, (isCustomBackground(imageFileName) ? getFileName(imageFileName) : imageFileName), new RequestListener<Bitmap>()
                {
                    @Override
                    public
                    boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        // Returning false lets Glide go on with its normal failure handling; the
                        // resource background already set stays.
                        return false;
                    }

                    @Override
                    public
                    boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
                    {
                        // A recycled view may have been rebound while loading. The result is
                        // applied only if the tag still holds this image name; otherwise the stale
                        // bitmap is dropped.
                        if (tag.equals(iv.getTag())) {
                            // Layer order puts the resource background below and the loaded custom
                            // image on top.
                            Drawable baseLayer = iv.getResources()
                                    .getDrawable(resId, null);
                            Drawable customLayer = new BitmapDrawable(context.getResources(), resource);
                            Drawable[] drawables = {baseLayer, customLayer};
                            LayerDrawable background = new LayerDrawable(drawables);
                            iv.setBackground(background);
                        }
                        // Returning true marks the result as handled here, so Glide does not
                        // deliver it to the target itself.
                        return true;
                    }
                }, ConvertUtils.dipToPx(context, 145), ConvertUtils.dipToPx(context, 185));
    }


    public static
    void setBgNames(String bgFileName, String currentBgName)
    {
        // Sets both names in one call; each field is volatile, but the pair is not updated
        // atomically.
        NoteUtils.pendingBgName = bgFileName;
        NoteUtils.currentBgName = currentBgName;
    }


    public static
    void clearCurrentBgName()
    {
        currentBgName = null;
    }


    public static
    String getFileName(String feature)
    {
        if (TextUtils.isEmpty(feature)) {
            return "";
        } else {
            // Returns the part after the last "/": "u/background/a.png" gives "a.png", and a name
            // without a slash is returned whole because the index -1 becomes 0.
            final int lastIndex = feature.lastIndexOf("/");
            return feature.substring(lastIndex + 1);
        }
    }


    public static
    void sortGalleryItems(List<GalleryItem> items, int sortType)
    {
        // Lists with 0 or 1 items are left unchanged.
        if (ListUtils.sizeOf(items) <= 1) {
            return;
        }

        // For sort type 2 the items are sorted ascending, then TYPE_FOOT items are rotated from
        // the front to the end, and a head item that sorted last is moved to the front.
        if (sortType == 2) {

            // 执行正向排序
            Collections.sort(items, GalleryItem.SORT_ASC);

            // 获取排序后的末项
            GalleryItem originGalleryItem = items.get(items.size() - 1);

            // 将类型为3的项依次移到末尾
            int i = 0;
            while (items.get(0)
                    .getType() == GalleryItem.TYPE_FOOT) {

                items.add(items.remove(0));

                i += 1;
                // The counter caps the rotation at one pass over the list, so a list made only of
                // TYPE_FOOT items cannot loop forever.
                if (i == items.size()) {
                    break;
                }
            }

            // The item captured before rotation is the one that sorted last; if it is TYPE_HEAD it
            // is moved to index 0.
            if (originGalleryItem != null && originGalleryItem.getType() == GalleryItem.TYPE_HEAD) {
                items.remove(originGalleryItem);
                items.add(0, originGalleryItem);
            }
            return;
        }

        // Every sort type other than 2 uses the default gallery order.
        Collections.sort(items, GalleryItem.SORT_DEFAULT);
    }
}
