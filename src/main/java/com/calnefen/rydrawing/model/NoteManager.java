/*
 * Turns a raw pen report into a stored note. The public createNote runs on the calling thread: it
 * parses the bytes into points, records the default category's uuid in mCategoryUuid, sets the
 * note's importance and advances the note order counter. It then hands the private createNote to
 * an io-scheduler thread. That method replays the points through a NoteHelper to build strokes and
 * a bitmap, writes the bitmap as a PNG under the app's "RoWrite" directory, stores the note and
 * its paths, refreshes the category and posts a NoteEvent on RxBus.
 */
package com.calnefen.rydrawing.model;

import android.graphics.Bitmap;

import com.calnefen.drawinglib.data.PointData;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.event.NoteEvent;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteOrderUtil;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.annotations.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NoteManager {
    private static final String TAG = "NoteManager";
    /**
     * Written by the public createNote on the calling thread and read later by the background job;
     * it keeps the last non-null default category uuid seen by this singleton.
     */
    private String mCategoryUuid;

    private static volatile NoteManager sInstance = null;

    private NoteManager() {
    }

    /**
     * Double-checked locking on the volatile field, so at most one instance is created even when
     * several threads call this at once.
     */
    public static NoteManager getInstance() {
        if (sInstance == null) {
            synchronized (NoteManager.class) {
                if (sInstance == null) {
                    sInstance = new NoteManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns without side effects when reportData is null or the parser returns null. Parsing and
     * the default category lookup run on the calling thread. Drawing, file writing and storage run
     * inside the subscribe callback, on the scheduler given to subscribeOn.
     */
    public void createNote(byte[] reportData, boolean isImportant) {
        if (reportData == null) return;
        final List<PointData.Point> points = BleManager.requireInstance().getDrawingManager().parseRawDataToPointList(reportData);
        if (points == null) return;

        // With no default category, mCategoryUuid keeps whatever an earlier call stored.
        final Category defaultCategory = CategoryDBHelper.getDefaultCategory();
        if (defaultCategory != null) {
            mCategoryUuid = defaultCategory.getUuid();
        }

        final Note note = new Note();
        if (isImportant) {
            AnalyticsTracker.requireInstance().trackAddImportantNoteSuccessful();
        }
        // Importance type 1 marks an important (starred) note and 2 a normal one.
        note.setImportanceType(isImportant ? Note.NOTE_IMPORTANCE_STAR : Note.NOTE_IMPORTANCE_NONE);
        // The order counter advances here, before the background work, so it is incremented even
        // if that work later returns without storing the note.
        NoteOrderUtil.incrementNoteOrder();

        // The emitter never emits or completes; the observable only serves to run the storage work
        // on an io thread.
        Observable.create(new ObservableOnSubscribe<List<PointData.Point>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<PointData.Point>> emitter) throws Exception {
                Logger.debug(TAG, Thread.currentThread().getName());
                createNote(note, points);
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Does the rendering and storage for one note: it draws all points, saves the bitmap, then
     * writes the database rows. An early return at the directory or file step stores nothing and
     * posts no event.
     */
    private void createNote(Note note, List<PointData.Point> points) {
        NoteEvent event = new NoteEvent();

        String uuid = note.getUuid();
        List<Pen> pens = DefaultPenUtils.setUpDefaultPens();
        Pen curPen = DefaultPenUtils.getDefaultPen();
        NoteHelper noteHelper = new NoteHelper(uuid, curPen);
        note.setCurrentPenType(curPen.getType());

        int count = points.size();
        // Terminate the last stroke with a pen-up point
        if (count > 1 && points.get(count - 1).pressure != 0) {
            // For example, a last point at time 500 with pressure 30 gets a copy at time 501 with
            // pressure 0, appended to the list the parser returned. A single point is never
            // terminated this way.
            PointData.Point upPoint = copyPoint(points.get(count - 1));
            upPoint.pressure = 0;
            points.add(upPoint);
        }

        PointData.Point point;
        // Bounds use points.size() again so the appended pen-up point is also replayed.
        for (int i = 0; i < points.size(); i += 1) {
            point = points.get(i);
            noteHelper.onBoardDrawing(point.x, point.y, point.pressure, point.time);
        }

        String imageFileName = UUID.randomUUID().toString() + ".png";
        File dir = new File(AppHolder.getApplication().getFilesDir(), "RoWrite");
        if (!FileUtils.createOrExistsDir(dir)) return;

        File file = new File(dir, imageFileName);
        Bitmap bitmap = noteHelper.getBitmap();
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value 80 for this format.
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
            out.close();
            // A false return from compress goes through the same path as an I/O error, so the
            // partial file is deleted and the note is not saved.
            if (!written) throw new IOException("Bitmap could not be written");
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return;
        }

        note.setImageFileName(imageFileName);
        note.setPenArray(new com.google.gson.Gson().toJson(pens));
        ArrayList<DrawingPath> drawingPaths = noteHelper.getPaths();
        // The operation number starts at the count of replayed paths.
        note.setCurOprNo(drawingPaths.size());
        note.setSize(NoteUtils.calculatePathsSize(drawingPaths));

        // The category refresh runs after both the note and its paths are inserted, so its cover
        // and count include the new note.
        NoteDbHelper.insertNote(note);
        DrawingPathDBHelper.insertAll(drawingPaths);
        if (mCategoryUuid != null) CategoryDBHelper.refreshCoverAndCount(mCategoryUuid);

        event.note = note;

        // Reached only when the file and the database writes have all gone through.
        RxBus.getInstance().post(event);
    }

    private PointData.Point copyPoint(PointData.Point point) {
        PointData.Point newPoint = new PointData.Point();
        newPoint.x = point.x;
        newPoint.y = point.y;
        // One unit later than the source point, so the copy sorts after it in time.
        newPoint.time = point.time + 1;
        newPoint.pressure = point.pressure;
        return newPoint;
    }
}
