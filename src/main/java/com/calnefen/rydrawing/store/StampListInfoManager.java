/*
 * Keeps each note's stamp list in the greenDAO database in step with the stamp images on disk.
 * Queries take the read lock of one static read-write lock and database changes take its write
 * lock. That lock is public, so callers can join the same locking. saveStamps writes missing
 * images and then stores the list, and mergeInfo folds an incoming record's time and stamp data
 * into the stored one. copyStamps and changeUuid move stamps and files to another note uuid, and
 * the delete methods remove both the folder and the row. For a note with several rows, the highest
 * id counts as current.
 */
package com.calnefen.rydrawing.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.StampListInfoDao;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Stamp;
import com.calnefen.rydrawing.model.StampInfo;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.AbstractDao;

public class StampListInfoManager {
    private static final String TAG = "f";

    /**
     * Readers can run together, while insert, update and delete exclude readers and each other.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    @Nullable
    private static StampListInfoDao getDao() {
        DaoSession session = DatabaseHelper.getInstance().getSession();
        if (session != null) {
            return session.getStampListInfoDao();
        } else {
            return null;
        }
    }

    /**
     * get stamp list info by note uuid
     *
     * @param noteUuid note uuid
     * @return stamp list info
     */
    @Nullable
    public static StampListInfo getByNoteUuid(@Nullable String noteUuid) {
        Logger.debug(TAG, "getStampListInfo: " + noteUuid);
        if (TextUtils.isEmpty(noteUuid)) {
            return null;
        }

        StampListInfoDao dao = getDao();
        if (dao == null) {
            return null;
        }

        List<StampListInfo> stampListInfoList;
        StampListInfo listInfo = null;
        // Only the query is locked; picking the first element happens after unlock, on the list
        // already fetched.
        readLock.lock();
        try {
            stampListInfoList = dao
                    .queryBuilder()
                    .where(StampListInfoDao.Properties.NoteUuid.eq(noteUuid))
                    .orderDesc(StampListInfoDao.Properties.Id)
                    .list();
        } finally {
            readLock.unlock();
        }

        if (!ListUtils.isListEmpty(stampListInfoList)) {
            // Rows are ordered by descending id, so index 0 is the newest entry for this note and
            // older duplicates are ignored.
            listInfo = stampListInfoList.get(0);
        }

        return listInfo;
    }

    /**
     * Images are handled before the record is built, so the paths stored in it are the final ones.
     * Null comes back only when no session is open.
     */
    public static StampListInfo saveStamps(Context context, @Nullable StampListInfo stampListInfo, String noteUuid, @NonNull List<Stamp> stamps) {
        StampListInfoDao dao = getDao();
        if (dao == null) {
            return null;
        }

        // Each stamp path starting with stamp is written under the app files directory if the file
        // is missing. Any other path is replaced by a freshly saved PNG with a random name.
        for (Stamp stamp : stamps) {
            String path = stamp.getImgPath();
            Logger.debug(TAG, "original imgPath: " + path);
            // if it starts with the stamp dir
            if (!TextUtils.isEmpty(path) && path.startsWith("stamp")) {
                // A path such as stamp/x.png resolves to that path under context.getFilesDir().
                File file = new File(context.getFilesDir(), path);
                // if file does not exist, create
                if (!file.exists()) {
                    try {
                        // PNG is lossless, so the quality argument of 80 does not change the
                        // written file.
                        FileOutputStream fos = new FileOutputStream(file);
                        stamp.getBitmap()
                                .compress(Bitmap.CompressFormat.PNG, 80, fos);
                        fos.flush();
                        fos.close();

                    } catch (IOException e) {
                        // A failed write is printed and the bitmap is saved under a new PNG name.
                        e.printStackTrace();
                        stamp.setImgPath(NoteUtils.saveStampBitmap(context,
                                stamp.getBitmap(),
                                noteUuid,
                                UUID.randomUUID() + ".png"));
                    }

                }
            } else {
                Logger.debug(TAG, "image path does not start with drawing dir");
                String pathNew = NoteUtils.saveStampBitmap(context,
                        stamp.getBitmap(),
                        noteUuid,
                        UUID.randomUUID() + ".png");
                stamp.setImgPath(pathNew);
                Logger.debug(TAG, "pathNew: " + pathNew);
            }

        }

        // With no existing record a new entity is created and inserted. An existing record keeps
        // its id, and insertOrReplace overwrites that row.
        if (stampListInfo == null) {
            stampListInfo = new StampListInfo();
        }
        stampListInfo.setNoteUuid(noteUuid);
        // isOutdated later compares this timestamp with the note's own background update time.
        stampListInfo.setBgUpdateTime(System.currentTimeMillis());
        stampListInfo.setStamps(stamps);

        writeLock.lock();
        try {
            dao.insertOrReplace(stampListInfo);
        } finally {
            writeLock.unlock();
        }

        return stampListInfo;
    }

    /**
     * Merge background info into {@code stampListInfo} and save it. <br/>
     * if {@code stampListInfo} is null, {@code bgInfo} is saved as a new entry.
     *
     * @param stampListInfo stamp info from local db
     * @param bgInfo        incoming stamp info
     * @return {@code bgInfo}
     */
    public static StampListInfo mergeInfo(@Nullable StampListInfo stampListInfo, @NonNull StampListInfo bgInfo) {

        StampListInfoDao dao = getDao();
        if (dao == null) {
            return null;
        }

        // An existing row keeps its id and takes only the incoming update time and stamp data.
        // Otherwise the incoming id is cleared, so the record is inserted as a new row rather than
        // replacing one by that id.
        if (stampListInfo != null) {
            stampListInfo.setBgUpdateTime(bgInfo.getBgUpdateTime());
            stampListInfo.setStampInfos(bgInfo.getStampInfos());
        } else {
            bgInfo.setId(null);
            stampListInfo = bgInfo;
        }
        writeLock.lock();
        try {
            dao.insertOrReplace(stampListInfo);
        } finally {
            writeLock.unlock();
        }
        // When a stored record existed, the object returned here is not the one written to the
        // database.
        return bgInfo;
    }

    public static boolean isOutdated(StampListInfo stampListInfo, long bgUpdateTime) {
        // A missing record is never outdated. Any mismatch counts, newer or older: stored 1000
        // against given 2000 is outdated.
        return stampListInfo != null && stampListInfo.getBgUpdateTime() != bgUpdateTime;
    }

    /**
     * delete if outdated, similar to calling {@link #deleteByNoteUuid} if the condition meets. <br/>
     * Returns immediately if {@code noteUuid} is empty that no db lookup will be performed.
     *
     * @param noteUuid     note uuid
     * @param bgUpdateTime background update time to compare
     */
    public static void deleteIfOutdated(String noteUuid, long bgUpdateTime) {

        StampListInfo stampListInfo = getByNoteUuid(noteUuid);
        if (isOutdated(stampListInfo, bgUpdateTime)) {
            deleteStampList(stampListInfo);
        }
    }

    /**
     * Takes the write lock itself. A caller still holding the read lock would block here, because
     * a read lock cannot be upgraded to a write lock.
     */
    public static void deleteStampList(@NonNull StampListInfo stampListInfo) {
        // The lock spans both the file deletions and the row delete, so no locked read runs
        // between them.
        writeLock.lock();
        try {
            StampListInfoDao dao = getDao();
            File stampDir = MediaFiles.getRoWriteFile(stampListInfo.getNoteUuid());
            // listFiles returns null when the folder is missing or unreadable, and the loop is
            // skipped then.
            File[] stampImages = stampDir.listFiles();
            if (stampImages != null) {
                for (File stampImg : stampImages) {
                    stampImg.delete();
                }
            }

            // File.delete removes a directory only once it is empty, which is why the images are
            // deleted first.
            stampDir.delete();
            dao.delete(stampListInfo);
        } catch (NullPointerException e) {
            Logger.error(TAG, "delete: error = " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A note with no record is a no-op. Lookup and delete take the lock separately, as two
     * sections.
     */
    public static void deleteByNoteUuid(String noteUuid) {
        StampListInfo stampListInfo = getByNoteUuid(noteUuid);
        if (stampListInfo == null) {
            return;
        }
        deleteStampList(stampListInfo);
    }

    /**
     * delete local image for a stamp
     *
     * @param stamp stamp
     */
    public static void deleteStampImage(Stamp stamp) {

        // Only images inside this note's stamp folder are removed; a path anywhere else is left
        // alone.
        String absoluteImgPath = stamp.getAbsoluteImgPath(AppHolder.getApplication());
        String stampPath = MediaFiles.getStampPath(stamp.getNoteUuid());
        if (absoluteImgPath.startsWith(stampPath)) {
            File stampImage = new File(absoluteImgPath);
            stampImage.delete();
            File stampDir = new File(stampPath);
            // The folder is removed only when it exists and is now empty, for example after its
            // last stamp image is deleted.
            if (stampDir.list() != null && stampDir.list().length == 0) {
                stampDir.delete();
            }
        }
    }

    /**
     * copy the stamp list info from one note to the other
     *
     * @param oldNote source note
     * @param newNote dest note
     */
    public static void copyStamps(@NonNull Note oldNote, @NonNull Note newNote) {
        StampListInfoDao dao = getDao();

        StampListInfo stampListInfo = StampListInfoManager.getByNoteUuid(oldNote.getUuid());
        // Nothing is copied when the source note has no record, or when the record's time differs
        // from the note's bgUpdateTime. An outdated record is deleted along with its files.
        if (stampListInfo == null || isOutdated(stampListInfo, oldNote.getBgUpdateTime())) {
            if (stampListInfo != null) {
                // delete outdated
                StampListInfoManager.deleteIfOutdated(oldNote.getUuid(), oldNote.getBgUpdateTime());
            }
            return;
        }

        // copy stamps to new note
        StampListInfo newInfo =
                new StampListInfo(
                        null,
                        newNote.getUuid(),
                        null,
                        stampListInfo.getBgUpdateTime());
        // The source record's stamps are changed in place. Each gets a new uuid and, when its file
        // copies, a path in the new note's folder. If the copy fails, the stamp keeps its source
        // path.
        List<Stamp> stamps = stampListInfo.getStamps();
        for (Stamp stamp : stamps) {
            // update stamp uuid
            stamp.setUuid(UUID.randomUUID().toString());

            String src = stamp.getAbsoluteImgPath(AppHolder.getApplication());
            String destFolder = MediaFiles.getStampPath(newNote.getUuid());
            FileUtils.createOrExistsDir(destFolder);
            String dest = new File(destFolder, UUID.randomUUID() + ".png").getAbsolutePath();
            Logger.debug(TAG, "dest: " + dest);
            if (FileUtils.copyFile(src, dest)) {
                // The stored path is made relative by cutting off the files-dir prefix. With
                // filesDir /data/f and dest /data/f/s/a.png, the stored path is /s/a.png, keeping
                // its leading slash.
                int prefix = AppHolder.getApplication().getFilesDir().getAbsolutePath().length();
                stamp.setImgPath(dest.substring(prefix));
            }
        }
        newInfo.setStamps(stamps);

        writeLock.lock();
        try {
            // The new record has a null id, so insert adds a new row.
            long newId = dao.insert(newInfo);

            Logger.debug(TAG, "row id: " + newId);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * update db and move folder in file system
     *
     * @param oldUuid old note uuid
     * @param newUuid new note uuid
     */
    public static void changeUuid(String oldUuid, String newUuid) {
        // If the old uuid has no record there is nothing to move, and the folder is left
        // untouched.
        StampListInfo stampListInfo = getByNoteUuid(oldUuid);
        if (stampListInfo == null) {
            return;
        }

        // update stamp list info from local db
        stampListInfo.setNoteUuid(newUuid);

        File oldRoWriteDir = MediaFiles.getRoWriteFile(oldUuid);
        File newRoWriteDir = MediaFiles.getRoWriteFile(newUuid);

        // Image paths are rewritten only if the folder rename succeeds. Otherwise the failure is
        // logged, and the record is still updated below with the new uuid but its old paths.
        if (oldRoWriteDir.exists() && oldRoWriteDir.renameTo(newRoWriteDir)) {
            // update image path
            List<StampInfo> stampInfoList = stampListInfo.getStampInfoList();
            Gson gson = new Gson();
            JsonArray jsonArray = new JsonArray();
            for (StampInfo stampInfo : stampInfoList) {
                String oldPath = stampInfo.getImgPath();
                String[] pathSections = oldPath.split("/");
                // The second-to-last segment is taken as the note folder and replaced, so
                // a/old/x.png becomes a/new/x.png.
                pathSections[pathSections.length - 2] = newUuid;
                StringBuilder pathNewBuilder = new StringBuilder();
                for (String section : pathSections) {
                    pathNewBuilder.append(section).append("/");
                }
                // Drops the slash appended after the last segment. A leading slash survives,
                // because split keeps the empty first segment.
                pathNewBuilder.deleteCharAt(pathNewBuilder.lastIndexOf("/"));
                String pathNew = pathNewBuilder.toString();
                Logger.debug(TAG, "pathNew: " + pathNew);
                stampInfo.setImgPath(pathNew);
                jsonArray.add(gson.toJsonTree(stampInfo, StampInfo.class));
            }

            // The rewritten entries are serialised back into the stored JSON string, replacing the
            // stamp info the record held.
            stampListInfo.setStampInfos(jsonArray.toString());

        } else {
            Logger.error(TAG, "failed to rename directory: old: " + oldUuid + ", new: " + newUuid);
        }

        StampListInfoDao dao = getDao();

        writeLock.lock();
        try {
            // update matches the row by id, so the existing record is rewritten rather than a new
            // one added. With no open session, the null DAO ends in the logged
            // NullPointerException.
            dao.update(stampListInfo);
        } catch (NullPointerException e) {
            Logger.error(TAG, "changeUuid: e = " + e.getMessage());
        } finally {
            writeLock.unlock();
        }
    }

}
