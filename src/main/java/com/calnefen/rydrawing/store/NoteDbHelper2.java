/*
 * Removes and detaches NotesUpdate rows through greenDAO, using a read/write lock pair separate
 * from NoteDbHelper's. removeByUuid deletes the rows with a bulk query that leaves any cached
 * NotesUpdate objects in the session. detachUpdate or detachAll clears them, so later reads do not
 * return the stale objects.
 */
package com.calnefen.rydrawing.store;

import androidx.annotation.Nullable;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.util.Logger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NoteDbHelper2 {
    private static final String TAG = "NoteDbHelper";

    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    public static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private NoteDbHelper2() {
    }

    public static void removeByUuid(String uuid) {
        Logger.debug(TAG, "removeByUuid: " + uuid);
        NotesUpdateDao notesUpdateDao = getNotesUpdateDao();
        if (notesUpdateDao == null) {
            return;
        }
        writeLock.lock();
        try {
            // Deletes every row with the uuid in one statement; a uuid with no rows does nothing.
            notesUpdateDao.queryBuilder()
                    .where(NotesUpdateDao.Properties.Uuid.eq(uuid))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } finally {
            writeLock.unlock();
        }
    }

    @Nullable
    private static NotesUpdateDao getNotesUpdateDao() {
        DaoSession session = DatabaseHelper.getInstance().getSession();
        return session != null ? session.getNotesUpdateDao() : null;
    }

    public static void detachUpdate(NotesUpdate update) {
        Logger.debug(TAG, "detachUpdateData: " + update);
        NotesUpdateDao notesUpdateDao = getNotesUpdateDao();
        if (notesUpdateDao == null) {
            return;
        }
        writeLock.lock();
        try {
            notesUpdateDao.detach(update);
        } finally {
            writeLock.unlock();
        }
    }

    public static void detachAll() {
        NotesUpdateDao notesUpdateDao = getNotesUpdateDao();
        if (notesUpdateDao == null) {
            return;
        }
        writeLock.lock();
        try {
            notesUpdateDao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }

}
