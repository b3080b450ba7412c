/*
 * Keeps the Category table in step with the notes that belong to categories, through static
 * greenDAO calls on the session from DatabaseHelper. Reads run under the class's shared read lock
 * and writes under its write lock. Note rows are touched under NoteDbHelper's locks, which are
 * always taken and released before this class's write lock. Category changes are not saved with a
 * plain update but go through markModified, which stamps a status and modified date. Only a row
 * whose serviceId is empty is ever deleted outright; a category that has been synced is only
 * flagged with Status.DELETE. Most queries leave out rows with that status. Default and favorite
 * categories are kept consistent by demoteDefaultCategories, which runs before a new default is
 * written, and by trimFavorites, which runs after.
 */
package com.calnefen.rydrawing.store;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.query.QueryBuilder;

public class CategoryDBHelper {
    private static final String TAG = "CategoryDBHelper";

    /**
     * The most favorite or default categories that trimFavorites leaves untouched, counted in
     * SortTimeStamp order from newest.
     */
    public static final int FAVORITE_LIMIT = 3;

    /**
     * A single lock pair shared by every method here. ReentrantReadWriteLock lets the thread that
     * holds the write lock also take the read lock and take the write lock again. The insert,
     * markDeleted and saveCategoryChanges paths rely on this.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Public so that code outside this class can take the same locks around category access.
     */
    public static final ReentrantReadWriteLock.ReadLock readLock = rwLock.readLock();
    public static final ReentrantReadWriteLock.WriteLock writeLock = rwLock.writeLock();

    private CategoryDBHelper() {
    }

    /**
     * Deletes the row itself with no status change, whether or not it was synced; an unknown key
     * does nothing. The lookup and the delete run under separate locks, one after the other.
     */
    public static void deleteByKey(long key) {
        Logger.debug(TAG, "deleteFromDbByKey: " + key);
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        Category category;
        readLock.lock();
        try {
            // unique() returns null when no row has this id.
            category = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(key))
                    .build()
                    .unique();
        } finally {
            readLock.unlock();
        }
        if (category != null) {
            delete(category);
        }
    }

    /**
     * Returns an empty list, not null, when either DAO is unavailable. The keyword goes inside a
     * SQL LIKE pattern, so % and _ in it act as wildcards and a null keyword becomes the text
     * null. Results are newest CreateDate first.
     */
    public static List<Category> searchCategories(String keyword) {
        List<Category> categories = new ArrayList<Category>();
        NoteDao noteDao = getNoteDao();
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null || noteDao == null) {
            return categories;
        }
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(Status.DELETE),
                            CategoryDao.Properties.Name.like("%" + keyword + "%"))
                    .orderDesc(CategoryDao.Properties.CreateDate)
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
        return categories;
    }

    /**
     * Returns null when DatabaseHelper has no open session; callers return early on null.
     */
    @Nullable
    private static CategoryDao getCategoryDao() {
        DaoSession session = getDaoSession();
        return session != null ? session.getCategoryDao() : null;
    }

    /**
     * Every category except those with Status.DELETE, in no stated order; an empty list if a DAO
     * is missing.
     */
    public static List<Category> getAll() {
        List<Category> categories = new ArrayList<Category>();
        NoteDao noteDao = getNoteDao();
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null || noteDao == null) {
            return categories;
        }
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(Status.DELETE))
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
        return categories;
    }

    /**
     * Reloads the entity's fields from its row, so changes not yet saved on the object are lost.
     */
    public static void refresh(Category category) {
        Logger.debug(TAG, "refresh: " + category);
        if (category == null) {
            return;
        }
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        readLock.lock();
        try {
            // Takes only the read lock, so markDeleted can call this while holding the write lock.
            categoryDao.refresh(category);
        } finally {
            readLock.unlock();
        }
    }

    private static @Nullable
    DaoSession getDaoSession() {
        return DatabaseHelper.getInstance().getSession();
    }

    /**
     * Removes the notes of a non-default category and marks the category deleted.
     * A category that was never synced is deleted from the database directly.
     */
    public static void markDeleted(Category category) {
        Logger.debug(TAG, "setDeleteStatus: " + category);
        if (category == null) {
            return;
        }
        // The session is needed as well as the DAOs so that runInTx can put every note and
        // category change in one transaction.
        final CategoryDao categoryDao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        AbstractDaoSession daoSession = getDaoSession();
        if (categoryDao == null || noteDao == null || daoSession == null) {
            return;
        }
        // A default category is never deleted by this method; it returns without touching any
        // note.
        if (category.isDefault()) {
            return;
        }
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                List<Note> notes;
                // Note rows are read under NoteDbHelper's own lock, not this class's.
                NoteDbHelper.readLock.lock();
                try {
                    notes = noteDao.queryBuilder()
                            .where(
                                    NoteDao.Properties.ParentUuid.eq(category.getUuid())
                            )
                            .build()
                            .list();
                } finally {
                    NoteDbHelper.readLock.unlock();
                }
                if (!ListUtils.isListEmpty(notes)) {
                    for (Note note : notes) {
                        // A note that exists only locally has its custom background removed and
                        // its row deleted. Any other note is passed to NoteDbHelper.removeNote.
                        if (NoteDbHelper.isLocalOnly(note)) {
                            NoteUtils.deleteCustomBackground(note);
                            NoteDbHelper.writeLock.lock();
                            try {
                                noteDao.delete(note);
                            } finally {
                                NoteDbHelper.writeLock.unlock();
                            }
                        } else {
                            NoteDbHelper.removeNote(note);
                        }
                    }
                }

                // The write lock is taken only after every note lock has been released.
                writeLock.lock();
                try {
                    // Reloads the category before deciding, so that the serviceId checked next and
                    // the fields written back come from its stored row.
                    refresh(category);
                    if (isUnsynced(category)) {
                        categoryDao.delete(category);
                    } else {
                        category.setStatus(Status.DELETE);
                        category.setModifiedDate(System.currentTimeMillis());
                        categoryDao.update(category);
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    /**
     * Writes every field of the passed entity with update, keyed by its id. A caller already
     * holding the write lock can call this, since the lock is reentrant.
     */
    public static void markModified(Category category) {
        Logger.debug(TAG, "setModifyStatus: " + category);
        if (category == null) {
            return;
        }
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        // An unsynced category is flagged as created, any other as modified
        if (isUnsynced(category)) {
            category.setStatus(Status.ADD);
        } else {
            category.setStatus(Status.MODIFIED);
        }
        // The timestamp is set before the lock is taken, so it marks the call time rather than the
        // write time.
        category.setModifiedDate(System.currentTimeMillis());
        writeLock.lock();
        try {
            categoryDao.update(category);
        } finally {
            writeLock.unlock();
        }
    }

    private static @Nullable
    NoteDao getNoteDao() {
        DaoSession session = getDaoSession();
        return session != null ? session.getNoteDao() : null;
    }

    /**
     * Returns true as soon as the work is scheduled. markModified runs later on an RxJava io
     * thread, so the row may not have changed yet when this returns.
     */
    public static boolean updateCategory(@NonNull final Category category) {
        Logger.debug(TAG, "updateCategory: " + category);
        if (category == null) {
            return false;
        }
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return false;
        }
        // The emitter is never used; the Observable exists only to run markModified on
        // Schedulers.io().
        Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Note> emitter) throws Exception {
                markModified(category);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
        return true;
    }

    /**
     * Uses greenDAO save, which updates the row when the entity has a key and inserts it
     * otherwise. No status or timestamp is set.
     */
    public static void saveCategory(@NonNull Category category) {
        Log.d(TAG, "save: " + category);
        writeLock.lock();
        try {
            getCategoryDao().save(category);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Looks the category up by row id, then runs the same steps as markDeleted; an id with no row
     * does nothing.
     */
    public static void markDeletedByKey(long id) {
        Logger.debug(TAG, "setDeleteStatusByKey: " + id);
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        Category category;
        readLock.lock();
        try {
            category = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(id))
                    .build()
                    .unique();
        } finally {
            readLock.unlock();
        }
        if (category != null) {
            markDeleted(category);
        }
    }

    /**
     * Writes an edited category back, in one database transaction. Returns false without changes
     * when the category has no row, already has status 4, or has stored type 1 while the passed
     * category is not default.
     */
    public static boolean saveCategoryChanges(final Category category) {
        final CategoryDao categoryDao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        AbstractDaoSession session = getDaoSession();
        if (categoryDao == null || session == null || null == session.getDatabase()
                || category == null || noteDao == null) {
            return false;
        }
        // An explicit SQLite transaction. The early returns below skip setTransactionSuccessful,
        // so endTransaction rolls back. The runInTx calls made further down nest inside this
        // transaction.
        session.getDatabase().beginTransaction();
        try {
            // Detaching removes the passed object from greenDAO's identity scope. getCategoryById
            // then builds a fresh object from the stored row instead of returning this same
            // instance, so its type and status show what is saved, not the edit.
            categoryDao.detach(category);
            Category categoryFromDb = getCategoryById(category.getId());
            if (categoryFromDb == null || categoryFromDb.getStatus() == Status.DELETE) {
                return false;
            }

            int type = categoryFromDb.getCategoryType();
            if (Category.TYPE_DEFAULT == type && !category.isDefault()) {
                return false;
            }

            // For a default category whose stored type is not 1, the old defaults are demoted,
            // root notes first moving to the newest of them. Then this category's notes without
            // status 4 lose their parent.
            if (Category.TYPE_DEFAULT != type && category.isDefault()) {
                // Runs while the stored type is still not default, so this category is not among
                // those demoted. It is demoted only later, if the call comes again after this
                // save.
                demoteDefaultCategories(true);
                final List<Note> notes = noteDao.queryBuilder()
                        .where(
                                NoteDao.Properties.ParentUuid.eq(category.getUuid()),
                                NoteDao.Properties.Status.notEq(Status.DELETE)
                        )
                        .list();
                if (!ListUtils.isListEmpty(notes)) {
                    try {
                        NoteDbHelper.writeLock.lock();
                        noteDao.getSession().runInTx(new Runnable() {
                            @Override
                            public void run() {
                                for (Note note : notes) {
                                    note.setParentUuid("");
                                    if (note.getStatus() != Status.ADD) {
                                        note.setStatus(Status.MODIFIED);
                                    }
                                    note.setModifiedDate(System.currentTimeMillis());
                                    noteDao.update(note);
                                }
                            }
                        });
                    } finally {
                        NoteDbHelper.writeLock.unlock();
                    }
                }
            }
            // Reentrant for markModified, which takes the same write lock again.
            writeLock.lock();
            try {
                markModified(category);
            } finally {
                writeLock.unlock();
            }
            // Runs after the save so that the updated category competes for the favorite slots.
            trimFavorites();
            session.getDatabase().setTransactionSuccessful();
        } finally {
            session.getDatabase().endTransaction();
        }
        return true;
    }

    /**
     * Keeps the first FAVORITE_LIMIT entries of getFavoriteCategories, which is sorted newest
     * SortTimeStamp first, and calls setFavorite(false) plus markModified on the rest. With 5
     * entries, indices 3 and 4 are changed and 0 to 2 are left as they are.
     */
    public static void trimFavorites() {
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        List<Category> categories = getFavoriteCategories();
        if (ListUtils.sizeOf(categories) > FAVORITE_LIMIT) {
            for (int i = FAVORITE_LIMIT; i < ListUtils.sizeOf(categories); i++) {
                Category category = categories.get(i);
                category.setFavorite(false);
                markModified(category);
            }
        }
    }


    /**
     * Counts every row, including those with Status.DELETE, and returns 0 when no DAO exists.
     * getCategoryCount leaves deleted rows out and returns -1 in that case.
     */
    public static long getCount() {
        Logger.debug(TAG, "getCount: ");
        long count = 0;
        CategoryDao categoryDao = getCategoryDao();
        readLock.lock();
        try {
            if (categoryDao != null) {
                count = categoryDao.queryBuilder().count();
            }
        } finally {
            readLock.unlock();
        }
        return count;
    }


    /**
     * Returns the newest default category (type 1) by create date and clears the favorite flag on
     * any other. With 3 matches, index 0 is returned and indices 1 and 2 are unflagged and saved.
     */
    public static @Nullable
    Category getDefaultCategory() {
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return null;
        }
        List<Category> categories;
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder().where(
                    CategoryDao.Properties.CategoryType.eq(Category.TYPE_DEFAULT),
                    CategoryDao.Properties.Status.notEq(Status.DELETE)
            ).orderDesc(
                    CategoryDao.Properties.CreateDate
            ).list();
        } finally {
            readLock.unlock();
        }
        Category result = null;
        if (1 == ListUtils.sizeOf(categories)) {
            result = categories.get(0);
        } else if (1 < ListUtils.sizeOf(categories)) {
            result = categories.get(0);
            // Walks indices 1 to size minus 1, so the newest match at index 0 is the only one left
            // unchanged. markModified takes the write lock after the read lock has been released.
            for (int i = 0; i < ListUtils.sizeOf(categories) - 1; i++) {
                Category category = categories.get(1 + i);
                category.setFavorite(false);
                markModified(category);
            }
        }
        return result;
    }

    /**
     * A hard delete under the write lock; no status is set and nothing is done to the category's
     * notes.
     */
    public static void delete(Category category) {
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return;
        }
        writeLock.lock();
        try {
            categoryDao.delete(category);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike getByUuid, this also matches rows with Status.DELETE.
     */
    public static @Nullable
    Category getCategoryByUuid(@NonNull String categoryUuid) {
        Logger.debug(TAG, "getCategoryByUuid: " + categoryUuid);
        if (categoryUuid == null) {
            return null;
        }
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return null;
        }
        Category category = null;
        readLock.lock();
        try {
            // unique() returns null with no match and throws if several rows share the uuid.
            category = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Uuid.eq(categoryUuid))
                    .unique();
        } finally {
            readLock.unlock();
        }
        return category;
    }

    /**
     * Returns null, not an empty list, when no DAO exists. Default and favorite types are both
     * included, newest SortTimeStamp first.
     */
    public static List<Category> getFavoriteCategories() {
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return null;
        }
        List<Category> categories = null;
        readLock.lock();
        try {
            QueryBuilder<Category> builder = categoryDao.queryBuilder();
            categories = builder
                    .where(
                            builder.or(
                                    CategoryDao.Properties.CategoryType.eq(Category.TYPE_DEFAULT),
                                    CategoryDao.Properties.CategoryType.eq(Category.TYPE_FAVORITE)
                            ),
                            CategoryDao.Properties.Status.notEq(Status.DELETE)
                    )
                    .orderDesc(
                            CategoryDao.Properties.SortTimeStamp
                    )
                    .list();
        } finally {
            readLock.unlock();
        }
        return categories;
    }

    /**
     * Always moves root notes when the category being inserted is a default.
     */
    public static long insertCategory(@NonNull Category category) {
        return insert(category, true);
    }

    /**
     * Returns null for a null uuid or a missing DAO. Rows with Status.DELETE are left out.
     */
    public static List<Category> getCategoriesExceptUuid(@NonNull String uuid) {
        Logger.debug(TAG, "getCategoriesExceptUuid: " + uuid);
        if (uuid == null) {
            return null;
        }
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return null;
        }
        List<Category> categories;
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder()
                    .where(
                            CategoryDao.Properties.Uuid.notEq(uuid),
                            CategoryDao.Properties.Status.notEq(Status.DELETE)
                    )
                    .list();
        } finally {
            readLock.unlock();
        }
        if (!ListUtils.isListEmpty(categories)) {
            // Sorts by Category's own compareTo, which decides the order of the result.
            Collections.sort(categories);
        }
        return categories;
    }

    /**
     * Returns the new row id, or -1 when the DAO or session is missing. The status is forced to
     * Status.ADD before the insert, whatever the caller set.
     */
    public static long insert(@NonNull Category category, boolean moveRootNotes) {
        CategoryDao categoryDao = getCategoryDao();
        AbstractDaoSession daoSession = getDaoSession();
        if (categoryDao == null || daoSession == null) {
            return -1;
        }
        category.setStatus(Status.ADD);

        // Runs before the insert, so the new category is not among the defaults demoted.
        if (category.isDefault()) {
            demoteDefaultCategories(moveRootNotes);
        }

        long id;
        writeLock.lock();
        try {
            id = categoryDao.insert(category);
            // Runs inside the write lock. The read lock that getFavoriteCategories takes is
            // allowed because this thread already holds the write lock.
            trimFavorites();
        } finally {
            writeLock.unlock();
        }
        return id;
    }

    /**
     * Every category must already have an id. For a list of A with id 5 and then B with a null id,
     * A is written, the method returns false at B, and the transaction rolls A back. A's status
     * and date fields still stay changed in memory.
     */
    public static boolean updateCategories(Collection<Category> categories) {
        CategoryDao categoryDao = getCategoryDao();
        AbstractDaoSession daoSession = getDaoSession();
        if (categoryDao == null || daoSession == null
                || daoSession.getDatabase() == null
                || categories == null || categories.isEmpty()) {
            return false;
        }
        daoSession.getDatabase().beginTransaction();
        try {
            for (Category category : categories) {
                if (category.getId() == null) {
                    return false;
                }
                markModified(category);
            }
            // Reached only when every category had an id and no exception was thrown.
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }
        return true;
    }


    /**
     * Clears greenDAO's cached category objects, so later queries build new objects from the rows.
     * No row is changed.
     */
    public static void detachAll() {
        CategoryDao categoryDao;
        writeLock.lock();
        try {
            if ((categoryDao = getCategoryDao()) != null) {
                categoryDao.detachAll();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Turns the default categories (type 1) into favorites (type 2). If moveRootNotes is set,
     * notes without a parent category are first moved into the newest of them.
     *
     * @param moveRootNotes whether notes without a parent category are moved
     */
    public static void demoteDefaultCategories(boolean moveRootNotes) {
        CategoryDao categoryDao = getCategoryDao();
        NoteDao noteDao = getNoteDao();
        if (categoryDao == null || noteDao == null) {
            return;
        }
        List<Category> categories;
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder().where(
                    CategoryDao.Properties.CategoryType.eq(Category.TYPE_DEFAULT),
                    CategoryDao.Properties.Status.notEq(Status.DELETE)
            ).orderDesc(
                    CategoryDao.Properties.CreateDate
            ).list();
        } finally {
            readLock.unlock();
        }
        // With no default category, nothing is moved even when moveRootNotes is true.
        if (ListUtils.isListEmpty(categories)) {
            return;
        }
        // The newest default is the first one in CreateDate descending order. Notes with a null or
        // empty parent and without Status.DELETE get its uuid.
        if (moveRootNotes) {
            final String parentUuid = categories.get(0).getUuid();
            // whereOr forms one OR group, and the where that follows is ANDed with it.
            final List<Note> notes = noteDao.queryBuilder()
                    .whereOr(
                            NoteDao.Properties.ParentUuid.isNull(),
                            NoteDao.Properties.ParentUuid.eq("")
                    )
                    .where(NoteDao.Properties.Status.notEq(Status.DELETE))
                    .list();
            if (!ListUtils.isListEmpty(notes)) {
                try {
                    NoteDbHelper.writeLock.lock();
                    noteDao.getSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            for (Note note : notes) {
                                note.setParentUuid(parentUuid);
                                // A note not yet uploaded keeps Status.ADD; any other becomes
                                // Status.MODIFIED.
                                if (note.getStatus() != Status.ADD) {
                                    note.setStatus(Status.MODIFIED);
                                }
                                note.setModifiedDate(System.currentTimeMillis());
                                noteDao.update(note);
                            }
                        }
                    });
                } finally {
                    NoteDbHelper.writeLock.unlock();
                }
            }
        }
        // Every default found, including the one that just received the root notes, gets
        // setFavorite(true) and a markModified.
        writeLock.lock();
        try {
            for (Category category : categories) {
                category.setFavorite(true);
                markModified(category);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Recomputes the category's cover and note count from its notes on an RxJava io thread, and
     * returns before that work runs.
     */
    public static void refreshCoverAndCount(@NonNull final String uuid) {
        Logger.debug(TAG, "updateCategoryCreateDate: " + uuid);
        if (uuid == null) {
            return;
        }
        final CategoryDao categoryDao = getCategoryDao();
        final NoteDao noteDao = getNoteDao();
        if (categoryDao == null || noteDao == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<Note>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Note> emitter) throws Exception {
                Category category;
                readLock.lock();
                try {
                    // Matches the uuid whatever the category's status.
                    category = categoryDao.queryBuilder()
                            .where(CategoryDao.Properties.Uuid.eq(uuid))
                            .unique();
                } finally {
                    readLock.unlock();
                }
                NoteDbHelper.readLock.lock();
                long noteCount;
                Note latestNote;
                try {
                    List<Note> notes = noteDao.queryBuilder()
                            .where(
                                    NoteDao.Properties.ParentUuid.eq(uuid),
                                    NoteDao.Properties.Status.notEq(Status.DELETE)
                            )
                            .list();
                    noteCount = notes.size();
                    if (!ListUtils.isListEmpty(notes)) {
                        // The note that NoteUtils.defaultNoteComparator puts first supplies the
                        // cover image and background fields.
                        Collections.sort(notes, NoteUtils.defaultNoteComparator);
                        latestNote = notes.get(0);
                    } else {
                        latestNote = null;
                    }
                } finally {
                    NoteDbHelper.readLock.unlock();
                }

                // With a missing category or no remaining notes, nothing is written, so the old
                // cover and count stay.
                if (category == null || latestNote == null) {
                    return;
                }
                category.setCoverImageFileName(latestNote.getImageFileName());
                category.setBgImgType(latestNote.getBgImgType());
                category.setBgFileName(latestNote.getBgFileName());
                category.setCount((int) noteCount);
                // Schedules a second io task through updateCategory, which flags the category with
                // markModified.
                updateCategory(category);
            }
        }).subscribeOn(Schedulers.io()).subscribe();
    }


    /**
     * Matches any status, including Status.DELETE, and returns null when the DAO is missing or no
     * row has the id.
     */
    public static @Nullable
    Category getCategoryById(long id) {
        Logger.debug(TAG, "getCategoryById: " + id);
        Category result = null;
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return result;
        }
        readLock.lock();
        try {
            result = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Id.eq(id))
                    .unique();
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Returns null for a deleted category, which getCategoryByUuid would still return.
     */
    public static Category getByUuid(String uuid) {
        Logger.debug(TAG, "getByUuid: " + uuid);
        if (uuid == null) {
            return null;
        }
        Category result = null;
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return result;
        }
        readLock.lock();
        try {
            result = categoryDao.queryBuilder()
                    .where(
                            CategoryDao.Properties.Uuid.eq(uuid),
                            CategoryDao.Properties.Status.notEq(Status.DELETE)
                    )
                    .unique();
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * @return true if a category has never been synced with the server, otherwise false.
     */
    public static boolean isUnsynced(Category category) {
        // A null category counts as unsynced. A category is synced only when its serviceId is
        // non-empty.
        if (category == null) {
            return true;
        }
        return TextUtils.isEmpty(category.getServiceId());
    }

    public static long getCategoryCount() {
        Logger.debug(TAG, "getCategoryCount: ");
        long count = -1;
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null) {
            return count;
        }
        readLock.lock();
        try {
            count = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(Status.DELETE))
                    .count();
        } finally {
            readLock.unlock();
        }
        return count;
    }

    /**
     * SQL BETWEEN includes both ends. When startDate is greater than endDate, no row matches and
     * the list is empty.
     */
    public static List<Category> getCategoriesBetween(long startDate, long endDate) {
        List<Category> categories = new ArrayList<Category>();
        NoteDao noteDao = getNoteDao();
        CategoryDao categoryDao = getCategoryDao();
        if (categoryDao == null || noteDao == null) {
            return categories;
        }
        readLock.lock();
        try {
            categories = categoryDao.queryBuilder()
                    .where(CategoryDao.Properties.Status.notEq(Status.DELETE),
                            CategoryDao.Properties.CreateDate.between(startDate, endDate))
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }
        return categories;
    }

    /**
     * Counts notes without status 4. The default category uses NoteDbHelper.count instead of a
     * parent uuid match. A count above Integer.MAX_VALUE wraps when cast to int.
     */
    public static int getNotesCountByCategory(Category category) {
        Logger.debug(TAG, "getNotesCountByCategory: " + category);
        long count = 0;
        if (category == null) {
            return (int) count;
        }
        NoteDao noteDao = getNoteDao();
        if (noteDao == null) {
            return (int) count;
        }
        // The default category's count comes from NoteDbHelper.count, which takes its own locks.
        if (category.isDefault()) {
            count = NoteDbHelper.count();
        } else {
            NoteDbHelper.readLock.lock();
            try {
                count = noteDao.queryBuilder()
                        .where(NoteDao.Properties.ParentUuid.eq(category.getUuid()),
                                NoteDao.Properties.Status.notEq(Status.DELETE))
                        .count();
            } finally {
                NoteDbHelper.readLock.unlock();
            }
        }
        return (int) count;
    }
}
