/*
 * Wraps a greenDAO DaoSession with the data operations the sync steps need on notes, drawing
 * paths, categories and NotesUpdate rows. Each query and write here runs between lock and unlock
 * of a static lock from the helper class for its table: NoteDbHelper, DrawingPathDBHelper,
 * CategoryDBHelper or NoteDbHelper2. Locks are taken one at a time, and a read lock is always
 * released before a write lock is taken, as getNote, getDefaultCategory and trimFavorites do.
 * Deleting notes also removes their image files and custom backgrounds. Category edits restamp
 * ModifiedDate and status.
 */
package com.calnefen.rydrawing.cloud.sync;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.store.NoteDbHelper2;
import com.calnefen.rydrawing.store.StampListInfoManager;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class CloudDbManager {

    private static final String TAG = "CloudDbManager";
    /**
     * One session serves the manager's whole life; the DAOs are fetched from it on each call
     * rather than kept.
     */
    private final DaoSession daoSession;

    public CloudDbManager(DaoSession session) {
        this.daoSession = session;
    }

    public void deleteNote(@NonNull Note note) {
        Logger.debug(TAG, "deleteNote: " + note);

        // Each table is locked only for its own delete, so the drawing-path lock is released
        // before the note lock is taken.
        FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getImageFileName()));

        // A null operation array skips the stroke delete; the background and the note row are
        // still removed.
        if (note.getOperationArray() != null) {
            DrawingPathDBHelper.writeLock.lock();
            try {
                // deleteInTx removes all the note's strokes in one transaction.
                getDrawingPathDao().deleteInTx(note.getOperationArray());
            } finally {
                DrawingPathDBHelper.writeLock.unlock();
            }
        }
        NoteUtils.deleteCustomBackground(note);

        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().delete(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * This drops the object from the session's identity scope, so the next query for this note
     * builds a fresh object from the database instead of returning this instance.
     */
    public void detachNote(Note note) {
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().detach(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * Returns the top non-deleted note under a parent, or null when there is none. With no parent
     * uuid it looks at root notes (ParentUuid null) and takes the newest by CreateDate. With a
     * parent it loads every child and takes the first after sorting with
     * NoteUtils.defaultNoteComparator, so the two cases need not order the same way.
     */
    public Note getLastNote(String parentUuid) {
        Logger.debug(TAG, "getLastNote: " + parentUuid);
        if (TextUtils.isEmpty(parentUuid)) {
            QueryBuilder<Note> builder = getNoteDao().queryBuilder()
                    .where(NoteDao.Properties.ParentUuid.isNull(), NoteDao.Properties.Status.notEq(Status.DELETE))
                    .orderDesc(NoteDao.Properties.CreateDate)
                    .limit(1);
            NoteDbHelper.readLock.lock();
            try {
                return builder.unique();
            } finally {
                NoteDbHelper.readLock.unlock();
            }
        } else {
            Note note = null;
            NoteDbHelper.readLock.lock();
            try {
                List<Note> list = getNoteDao().queryBuilder()
                        .where(NoteDao.Properties.ParentUuid.eq(parentUuid), NoteDao.Properties.Status.notEq(Status.DELETE))
                        .list();
                if (!ListUtils.isListEmpty(list)) {
                    Collections.sort(list, NoteUtils.defaultNoteComparator);
                    note = list.get(0);
                }
            } finally {
                NoteDbHelper.readLock.unlock();
            }

            return note;
        }
    }

    /**
     * Looks up a note by uuid with no status filter, so a note marked deleted is still returned.
     * Returns null for an empty uuid or no match.
     */
    public Note getNote(String uuid) {
        Logger.debug(TAG, "getNote: " + uuid);

        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        QueryBuilder<Note> noteQueryBuilder = getNoteDao().queryBuilder()
                .where(NoteDao.Properties.Uuid.eq(uuid))
                .orderDesc(NoteDao.Properties.ModifiedDate);
        List<Note> noteList;
        NoteDbHelper.readLock.lock();
        try {
            noteList = noteQueryBuilder.list();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
        // Rows come newest ModifiedDate first. Example: with three rows for one uuid, the first is
        // taken out of the list and returned, and the other two are deleted in one transaction, so
        // later lookups find a single row.
        if (noteList.size() == 0) {
            return null;
        } else if (noteList.size() == 1) {
            return noteList.get(0);
        } else {
            // delete duplicate notes
            Note note = noteList.remove(0);
            NoteDbHelper.writeLock.lock();
            try {
                getNoteDao().deleteInTx(noteList);
            } finally {
                NoteDbHelper.writeLock.unlock();
            }
            return note;
        }
    }

    /**
     * Counts non-deleted notes directly under a category. An empty uuid gives 0 without querying.
     * The long count is narrowed to int.
     */
    public int countNotesByCategory(String categoryUuid) {
        Logger.debug(TAG, "getNotesCountByCategoryUuid: " + categoryUuid);

        if (TextUtils.isEmpty(categoryUuid)) {
            return 0;
        }

        QueryBuilder<Note> queryBuilder = getNoteDao().queryBuilder()
                .where(NoteDao.Properties.ParentUuid.eq(categoryUuid),
                        NoteDao.Properties.Status.notEq(Status.DELETE));
        NoteDbHelper.readLock.lock();
        try {
            return (int) queryBuilder.count();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
    }

    public CategoryDao getCategoryDao() {
        return daoSession.getCategoryDao();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Among default categories (type 1, status not 4), the newest by ModifiedDate is kept. The
     * rest are unfavorited and marked modified. Example: three defaults return the first and
     * rewrite two rows. Returns null when there is no DAO or no default category.
     */
    public @Nullable
    Category getDefaultCategory() {
        AbstractDao<Category, ?> categoryDao = getCategoryDao();

        if (categoryDao == null) {
            return null;
        }
        List<Category> queryCategoryList;
        CategoryDBHelper.readLock.lock();
        try {
            queryCategoryList = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.CategoryType.eq(1),
                            CategoryDao.Properties.Status.notEq(Status.DELETE))
                    .orderDesc(CategoryDao.Properties.ModifiedDate)
                    .list();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
        int size = ListUtils.sizeOf(queryCategoryList);
        if (size == 1) {
            return queryCategoryList.get(0);
        } else if (size > 1) {
            // keep only the first default, unfavorite the rest
            Category top = queryCategoryList.get(0);
            Category category;
            // Index i + 1 skips the kept top entry. Each demoted category is written separately
            // through markCategoryModified, which takes the category write lock once per row.
            for (int i = 0; i < size - 1; i++) {
                category = queryCategoryList.get(i + 1);
                category.setFavorite(false);
                markCategoryModified(category);
            }
            return top;
        }
        return null;
    }

    public DrawingPathDao getDrawingPathDao() {
        return daoSession.getDrawingPathDao();
    }

    /**
     * Returns categories of type 1 or 2 that are not deleted, newest SortTimeStamp first. Returns
     * null when the session has no category DAO. This order decides which categories trimFavorites
     * keeps.
     */
    public List<Category> loadFavoriteCategories() {
        AbstractDao<Category, ?> categoryDao = getCategoryDao();

        if (categoryDao == null) {
            return null;
        }

        CategoryDBHelper.readLock.lock();
        try {
            QueryBuilder<Category> queryBuilder = categoryDao.queryBuilder();
            return queryBuilder
                    .where(queryBuilder.or(CategoryDao.Properties.CategoryType.eq(1),
                            CategoryDao.Properties.CategoryType.eq(2))
                            , CategoryDao.Properties.Status.notEq(Status.DELETE))
                    .orderDesc(CategoryDao.Properties.SortTimeStamp)
                    .list();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }

    }

    public NoteDao getNoteDao() {
        return daoSession.getNoteDao();
    }

    public NotesUpdateDao getNotesUpdateDao() {
        return daoSession.getNotesUpdateDao();
    }

    /**
     * Loads every NotesUpdate row; ServerSyncStep merges these with local and server changes.
     */
    public List<NotesUpdate> loadAllNotesUpdate() {
        Logger.debug(TAG, "loadAllNotesUpdate: ");
        NoteDbHelper2.readLock.lock();
        try {
            return getNotesUpdateDao().loadAll();
        } finally {
            NoteDbHelper2.readLock.unlock();
        }
    }

    public void trimFavorites() {
        if (getCategoryDao() == null) {
            return;
        }

        Category category;
        List<Category> categoryList = loadFavoriteCategories();
        final int size = ListUtils.sizeOf(categoryList);

        // Example: with five categories, indexes 3 and 4 are unfavorited and rewritten with a
        // fresh ModifiedDate and status, whether or not they were favorites. The three newest by
        // SortTimeStamp are left alone.
        if (size > 3) {
            // keep only the first three as favorites
            for (int i = 3; i < ListUtils.sizeOf(categoryList); i++) {
                category = categoryList.get(i);
                category.setFavorite(false);
                markCategoryModified(category);
            }
        }
    }

    /**
     * Returns the non-deleted category with this uuid, or null for an empty uuid or no match.
     */
    public Category getVisibleCategory(String uuid) {
        Logger.debug(TAG, "getVisibleCategory: " + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        QueryBuilder<Category> categoryQueryBuilder = getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.Uuid.eq(uuid),
                        CategoryDao.Properties.Status.notEq(Status.DELETE));
        CategoryDBHelper.readLock.lock();
        try {
            return categoryQueryBuilder.unique();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
    }

    /**
     * Same lookup as getVisibleCategory but without the status filter, so a category marked
     * deleted is still found; ServerSyncStep relies on this to compare sync dates.
     */
    public Category getCategory(@io.reactivex.annotations.NonNull String uuid) {
        Logger.debug(TAG, "getCategory: " + uuid);

        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        QueryBuilder<Category> categoryQueryBuilder = getCategoryDao().queryBuilder()
                .where(CategoryDao.Properties.Uuid.eq(uuid));
        CategoryDBHelper.readLock.lock();
        try {
            return categoryQueryBuilder.unique();
        } finally {
            CategoryDBHelper.readLock.unlock();
        }
    }

    /**
     * The note is written exactly as it is. Unlike updateCategory, this does not touch status or
     * ModifiedDate, so any change to them must already be on the object.
     */
    public void updateNote(Note note) {
        Logger.debug(TAG, "updateNote: " + note);
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().update(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    public void detachCategory(Category category) {
        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().detach(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Removes a category together with the notes directly under it. First each note's image file
     * and custom background are deleted, then all those note rows in one transaction, then the
     * category row. Notes are matched by ParentUuid only, with no status filter, and categories
     * nested below are not looked up here. A null category does nothing.
     */
    public void deleteCategory(Category category) {
        Logger.debug(TAG, "handleDelete: " + category);
        if (category == null) {
            return;
        }

        AbstractDao<Category, ?> categoryDao = getCategoryDao();
        AbstractDao<Note, ?> noteDao = getNoteDao();
        List<Note> notes = null;
        NoteDbHelper.readLock.lock();
        try {
            notes = noteDao.queryBuilder()
                    .where(NoteDao.Properties.ParentUuid.eq(category.getUuid()))
                    .build()
                    .list();
        } finally {
            NoteDbHelper.readLock.unlock();
        }
        if (notes != null && notes.size() > 0) {
            for (Note note : notes) {
                FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getImageFileName()));
                NoteUtils.deleteCustomBackground(note);
            }
            NoteDbHelper.writeLock.lock();
            try {
                noteDao.deleteInTx(notes);
            } finally {
                NoteDbHelper.writeLock.unlock();
            }

        }

        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.delete(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Saves edits to a category and stamps ModifiedDate with the device clock. An unsynced
     * category is forced to ADD status, while a synced one keeps whatever status it has. Returns
     * quietly on a null category or a missing DAO.
     */
    public void updateCategory(Category category) {

        Logger.debug(TAG, "updateCategory: " + category);
        if (null == category) {
            return;
        }

        AbstractDao<Category, ?> categoryDao = getCategoryDao();

        if (categoryDao == null) {
            return;
        }

        if (CategoryDBHelper.isUnsynced(category) &&
                category.getStatus() != Status.ADD) {
            category.setStatus(Status.ADD);
        }
        category.setModifiedDate(System.currentTimeMillis());
        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.update(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Inserts all paths in one transaction. The list must not be null, since its size is logged
     * first.
     */
    public void insertDrawingPaths(List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "insertDrawingPathInTx: " + drawingPaths.size());

        DrawingPathDBHelper.writeLock.lock();
        try {
            getDrawingPathDao().insertInTx(drawingPaths);
        } finally {
            DrawingPathDBHelper.writeLock.unlock();
        }
    }

    /**
     * Returns the row id greenDAO assigns to the inserted note.
     */
    public long insertNote(@io.reactivex.annotations.NonNull Note note) {
        Logger.debug(TAG, "insertNote: " + note);

        NoteDbHelper.writeLock.lock();
        try {
            return getNoteDao().insert(note);
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * The detachAll methods clear the session's cached objects for one table, so later loads read
     * the current rows instead of objects held in memory.
     */
    public void detachAllDrawingPaths() {
        DrawingPathDBHelper.writeLock.lock();
        try {
            getDrawingPathDao().detachAll();
        } finally {
            DrawingPathDBHelper.writeLock.unlock();
        }
    }

    /**
     * Unlike updateCategory, this always rewrites status: 1 when unsynced,
     * otherwise 3. ModifiedDate is set from the device clock.
     */
    public void markCategoryModified(Category category) {
        Logger.debug(TAG, "setModifyStatus: " + category);
        if (category == null) {
            return;
        }

        AbstractDao<Category, ?> categoryDao = getCategoryDao();

        // The category object is changed in place as well as in the database, so the caller sees
        // the new status and date.
        if (CategoryDBHelper.isUnsynced(category)) {
            category.setStatus(Status.ADD);
        } else {
            category.setStatus(Status.MODIFIED);
        }
        category.setModifiedDate(System.currentTimeMillis());

        CategoryDBHelper.writeLock.lock();
        try {
            categoryDao.update(category);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    public void detachAllNotes() {
        NoteDbHelper.writeLock.lock();
        try {
            getNoteDao().detachAll();
        } finally {
            NoteDbHelper.writeLock.unlock();
        }
    }

    /**
     * Empties the NotesUpdate table; ServerSyncStep calls this right before writing its merged
     * set.
     */
    public void deleteAllNotesUpdate() {
        Logger.debug(TAG, "deleteAllNotesUpdate: ");
        NoteDbHelper2.writeLock.lock();
        try {
            getNotesUpdateDao().deleteAll();
        } finally {
            NoteDbHelper2.writeLock.unlock();
        }
    }

    /**
     * save inserts when the entity has no key yet and updates it otherwise.
     */
    public void saveCategory(@io.reactivex.annotations.NonNull Category rootCategory) {
        Logger.debug(TAG, "save: " + rootCategory);

        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().save(rootCategory);
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * All paths are updated in one transaction.
     */
    public void updateDrawingPaths(@io.reactivex.annotations.NonNull List<DrawingPath> drawingPaths) {
        Logger.debug(TAG, "updateDrawingPathInTx: " + drawingPaths.size());

        DrawingPathDBHelper.writeLock.lock();
        try {
            getDrawingPathDao().updateInTx(drawingPaths);
        } finally {
            DrawingPathDBHelper.writeLock.unlock();
        }
    }

    public void detachAllNotesUpdate() {
        NoteDbHelper2.writeLock.lock();
        try {
            getNotesUpdateDao().detachAll();
        } finally {
            NoteDbHelper2.writeLock.unlock();
        }
    }

    public void detachAllCategories() {
        CategoryDBHelper.writeLock.lock();
        try {
            getCategoryDao().detachAll();
        } finally {
            CategoryDBHelper.writeLock.unlock();
        }
    }

    /**
     * Stamp info is looked up by note uuid through StampListInfoManager, outside the locks used
     * here. A null note throws.
     */
    public StampListInfo getStampListInfo(Note note) {
        return StampListInfoManager.getByNoteUuid(note.getUuid());
    }


    /**
     * Writes all entries in one transaction, replacing any existing row with the same key.
     */
    public void insertOrReplaceNotesUpdate(Collection<NotesUpdate> conflictNotes) {
        Log.d(TAG, "insertOrReplaceInTxNotesUpdate: " + conflictNotes);

        NoteDbHelper2.writeLock.lock();
        try {
            getNotesUpdateDao().insertOrReplaceInTx(conflictNotes);
        } finally {
            NoteDbHelper2.writeLock.unlock();
        }
    }

    /**
     * Deletes by uuid with a SQL delete that leaves cached NotesUpdate objects in the session. A
     * cached object for this uuid stays until detachNotesUpdate or detachAllNotesUpdate drops it.
     * The method is also synchronized on this manager, on top of the table's write lock.
     */
    public synchronized void deleteNotesUpdate(String uuid) {
        Logger.debug(TAG, "deleteNotesUpdate: " + uuid);
        NoteDbHelper2.writeLock.lock();
        try {
            getNotesUpdateDao().queryBuilder()
                    .where(NotesUpdateDao.Properties.Uuid.eq(uuid))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } finally {
            NoteDbHelper2.writeLock.unlock();
        }
    }

    public void detachNotesUpdate(NotesUpdate update) {
        NoteDbHelper2.writeLock.lock();
        try {
            getNotesUpdateDao().detach(update);
        } finally {
            NoteDbHelper2.writeLock.unlock();
        }
    }

    public void deleteDrawingPaths(@io.reactivex.annotations.NonNull List<DrawingPath> drawingPartPaths) {
        Logger.debug(TAG, "deleteDrawingPathInTx: " + drawingPartPaths.size());

        DrawingPathDBHelper.writeLock.lock();
        try {
            getDrawingPathDao().deleteInTx(drawingPartPaths);
        } finally {
            DrawingPathDBHelper.writeLock.unlock();
        }
    }

    /**
     * Does nothing when the session has no StampListInfo DAO; otherwise StampListInfoManager
     * merges the two records.
     */
    public void mergeStampListInfo(StampListInfo srcInfo, StampListInfo dstInfo) {
        if (daoSession.getStampListInfoDao() == null) {
            return;
        }
        StampListInfoManager.mergeInfo(srcInfo, dstInfo);
    }
}
