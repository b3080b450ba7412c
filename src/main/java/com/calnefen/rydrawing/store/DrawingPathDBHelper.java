/*
 * Reads, writes and detaches DrawingPath rows through greenDAO's DrawingPathDao, taken from
 * DatabaseHelper's current session. Reads run under this class's read lock. Each bulk write runs
 * under its write lock as a single greenDAO InTx call, so one list is written in one transaction.
 * Every method returns quietly when there is no session.
 */
package com.calnefen.rydrawing.store;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.query.QueryBuilder;

public class DrawingPathDBHelper {
    private static final String TAG = "DrawingPathDBHelper";

    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private DrawingPathDBHelper() {
    }

    /**
     * Returns null for a null or empty uuid but an empty list when the DAO is missing. The query
     * is built before the lock is taken, and only list() runs under it.
     */
    public static List<DrawingPath> getDrawingPaths(String noteUuid) {
        Logger.debug(TAG, "getDrawingPaths: " + noteUuid);
        if (TextUtils.isEmpty(noteUuid)) {
            return null;
        }
        List<DrawingPath> paths = new ArrayList<DrawingPath>();
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return paths;
        }
        QueryBuilder<DrawingPath> builder = drawingPathDao.queryBuilder()
                .where(DrawingPathDao.Properties.NoteUuid.eq(noteUuid));
        readLock.lock();
        try {
            paths = builder.list();
        } finally {
            readLock.unlock();
        }
        return paths;
    }

    /**
     * Public, unlike the DAO getters in the other helpers, so callers can reach the DAO without
     * these locks.
     */
    @Nullable
    public static DrawingPathDao getDrawingPathDao() {
        DaoSession session = DatabaseHelper.getInstance().getSession();
        return session != null ? session.getDrawingPathDao() : null;
    }

    /**
     * greenDAO saveInTx updates entities that have a key and inserts those that do not.
     */
    public static void saveAll(@NonNull List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "saveInTx: " + drawingPaths.size());
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.saveInTx(drawingPaths);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Also synchronized on the class monitor, as clear is, so these two never run at the same
     * moment even apart from the write lock.
     */
    public synchronized static void updateAll(@NonNull List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "updateInTx: " + drawingPaths.size());
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.updateInTx(drawingPaths);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * insertInTx runs as one transaction, so a failure on any path leaves none of them inserted.
     */
    public static void insertAll(@NonNull List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "insertInTx: " + drawingPaths.size());
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.insertInTx(drawingPaths);
        } finally {
            writeLock.unlock();
        }
    }

    public static void deleteAll(@NonNull List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "deleteInTx: " + drawingPaths.size());
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.deleteInTx(drawingPaths);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Only empties greenDAO's cache of DrawingPath objects; no row is deleted.
     */
    public synchronized static void clear() {
        Logger.debug(TAG, "clearDao: ");
        DrawingPathDao drawingPathDao = getDrawingPathDao();
        if (drawingPathDao == null) {
            return;
        }
        writeLock.lock();
        try {
            drawingPathDao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }
}
