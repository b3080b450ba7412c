/*
 * Keeps Note rows in a greenDAO NoteDao and answers queries over them, with each query or write of
 * this class's DAO run under one shared ReentrantReadWriteLock, reads on its read side and writes
 * on its write side. Root notes are those whose ParentUuid is null or empty, and nearly every
 * query drops rows whose Status is DELETE. Deletion either flags a synced note as DELETE or
 * removes a local note along with its drawing paths and files. The Observable methods move notes
 * between categories on the IO scheduler by chaining markModified with CategoryDBHelper refresh
 * and markModified calls.
 */
package com.calnefen.rydrawing.store;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.Status;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.util.NoteUtils;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Static-only helper; the private constructor below blocks instances, so all state is the lock
 * pair and the session looked up on each call.
 */
public class NoteDbHelper {

    private static final String TAG = "NoteDbHelper";

    /**
     * Read side of rwLock, public so code outside this class can take the same lock; many threads
     * may hold it at once, but none while any thread holds writeLock.
     */
    public static final ReentrantReadWriteLock.ReadLock readLock;
    /**
     * Write side of rwLock; a ReentrantReadWriteLock cannot upgrade a held read lock to the write
     * lock, so a thread must release readLock before locking this or it blocks forever.
     */
    public static final ReentrantReadWriteLock.WriteLock writeLock;
    /**
     * Static initialisers run in textual order, so this field is set before the static block
     * below; moving that block above this line would leave rwLock null when it runs.
     */
    private static final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    static {
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
    }

    private NoteDbHelper() {
    }

    @Nullable
    private static NoteDao getDao() {
        DaoSession session = DatabaseHelper.getInstance().getSession();
        if (session != null) {
            return session.getNoteDao();
        }
        return null;
    }

    @Nullable
    public static Note getLastNote(String parentUuid) {
        Logger.debug(TAG, "getLastNote: " + parentUuid);
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return null;
        }

        // (parentUuid == null || parentUuid == "") && status != 4 的最新一条
        if (TextUtils.isEmpty(parentUuid)) {
            // The where and whereOr conditions are ANDed, giving Status != DELETE AND (ParentUuid
            // IS NULL OR ParentUuid = ''); limit(1) matters because greenDAO's unique() throws
            // when more than one row comes back.
            QueryBuilder<Note> queryBuilder = noteDao
                    .queryBuilder()
                    .where(NoteDao.Properties.Status.notEq(Status.DELETE))
                    .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                             NoteDao.Properties.ParentUuid.eq(""))
                    .orderDesc(NoteDao.Properties.CreateDate)
                    .limit(1);

            // Only the query run is locked; building the QueryBuilder touches no data.
            readLock.lock();
            try {
                return queryBuilder.unique();
            } finally {
                readLock.unlock();
            }
        }

        // parentUuid equals && status != 4 的最新一条
        QueryBuilder<Note> queryBuilder = noteDao
                .queryBuilder()
                .where(NoteDao.Properties.ParentUuid.eq(parentUuid),
                       NoteDao.Properties.Status.notEq(Status.DELETE))
                .orderDesc(NoteDao.Properties.CreateDate)
                .limit(1);

        readLock.lock();
        try {
            return queryBuilder.unique();
        } finally {
            readLock.unlock();
        }
    }

    @Nullable
    public static Note getNote(@NonNull String uuid) {
        Logger.debug(TAG, "getNote: " + uuid);
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        NoteDao noteDao = getDao();

        if (noteDao == null) {
            return null;
        }

        List<Note> list;
        readLock.lock();
        try {
            list = noteDao
                    .queryBuilder()
                    .where(NoteDao.Properties.Uuid.eq(uuid))
                    .orderDesc(NoteDao.Properties.ModifiedDate)
                    .list();
        } finally {
            // The read lock is released here, before writeLock is taken below; taking the write
            // lock while still holding the read lock would deadlock this thread.
            readLock.unlock();
        }

        if (list.size() == 0) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else {
            // remove(0) takes the newest row out of the list, so deleteInTx receives only the
            // older copies.
            Note note = list.remove(0);
            writeLock.lock();
            try {
                noteDao.deleteInTx(list);
            } finally {
                writeLock.unlock();
            }
            return note;
        }
    }

    /**
     * Lists non-deleted children of a parent, with null or empty meaning root; the query has no
     * ORDER BY, so order comes only from the in-memory sort with defaultNoteComparator.
     */
    public static List<Note> getNotes(String parentUuid) {
        Logger.debug(TAG, "getNotes: " + parentUuid);
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();

        readLock.lock();
        try {
            // root: null || empty
            if (TextUtils.isEmpty(parentUuid)) {
                list = queryBuilder
                        .where(NoteDao.Properties.Status.notEq(Status.DELETE))
                        .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                                 NoteDao.Properties.ParentUuid.eq(""))
                        .build()
                        .list();
            } else {
                list = queryBuilder
                        .where(NoteDao.Properties.ParentUuid.eq(parentUuid),
                               NoteDao.Properties.Status.notEq(Status.DELETE))
                        .build()
                        .list();
            }
        } finally {
            readLock.unlock();
        }

        // Sorting runs after the lock is released because it only touches the returned list.
        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    /**
     * Counts non-deleted root notes with a SQL COUNT rather than loading them; returns 0 when
     * there is no DAO, the same as for an empty database.
     */
    public static long count() {
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return 0;
        }

        readLock.lock();
        try {
            return buildRootQuery(noteDao).count();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Same rows as the root branch of getNotes, built through buildRootQuery and sorted the same
     * way.
     */
    public static List<Note> getRootNotes() {
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        readLock.lock();
        try {
            list = buildRootQuery(noteDao).build().list();
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    /**
     * Returns every row, including ones with Status.DELETE, in database order with no sorting or
     * filtering.
     */
    public static List<Note> listAll() {
        Logger.debug(TAG, "getNotes: ");
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();
        Query<Note> query = queryBuilder.build();

        readLock.lock();
        try {
            list = query.list();
        } finally {
            readLock.unlock();
        }

        return list;
    }

    /**
     * 插入或替换 note，并更新修改时间和状态。
     */
    public static void markAddOrModified(Note note) {
        Logger.debug(TAG, "setAddOrModifyStatus: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        // The timestamp is set on the caller's object, so the caller sees it even before the write
        // completes; when there is no DAO nothing is changed.
        note.setModifiedDate(System.currentTimeMillis());
        // 如果已存在并且状态不是 0 或 1，就标记为 3
        if (note.getId() != null) {
            int status = note.getStatus();
            if (status != Status.DEFAULT && status != Status.ADD) {
                note.setStatus(Status.MODIFIED);
            }
        }

        writeLock.lock();
        try {
            // With a null id greenDAO inserts a new row and sets the generated key on the note;
            // with an id it replaces that row.
            noteDao.insertOrReplace(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 删除 note :
     *     1. note 的 serviceId == null 的，本地直接删除。
     *     2. note 的 serviceId != null 的，本地标记为删除，并修改时间戳。
     */
    public static void removeNote(Note note) {
        // A note with no id has no row, so there is nothing to remove. The serviceId branch only
        // flags the row and leaves drawing paths and files in place; the other branch removes
        // drawing paths found by NoteUuid, the image file and custom background, then the row.
        Logger.debug(TAG, "setDeleteStatus: " + note);

        if (note.getId() == null) {
            return;
        }

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        // Only null counts as unsynced here, so a note with an empty serviceId is flagged, whereas
        // isLocalOnly treats empty as local.
        if (note.getServiceId() != null) {
            note.setModifiedDate(System.currentTimeMillis());
            note.setStatus(Status.DELETE);

            writeLock.lock();
            try {
                noteDao.update(note);
            } finally {
                writeLock.unlock();
            }
        } else {
            // Raw types follow from getDrawingPathDao returning AbstractDao; if that DAO is null
            // the list stays empty and deleteAll is skipped.
            List drawingPathList = new ArrayList<>();
            // The drawing-path lookup takes DrawingPathDBHelper's read lock, not this class's, and
            // releases it before deleteAll is called.
            DrawingPathDBHelper.readLock.lock();
            try {
                AbstractDao drawingPathDao = DrawingPathDBHelper.getDrawingPathDao();
                if (drawingPathDao != null) {
                    QueryBuilder queryBuilder = drawingPathDao.
                            queryBuilder().where(DrawingPathDao.Properties.NoteUuid
                                    .eq(note.getUuid()));
                    drawingPathList = queryBuilder.list();
                }
            } finally {
                DrawingPathDBHelper.readLock.unlock();
            }
            if (drawingPathList != null && drawingPathList.size() > 0) {
                DrawingPathDBHelper.deleteAll(drawingPathList);
            }
            // Files and background are removed before the row; if either call throws, the note row
            // remains.
            FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getImageFileName()));
            NoteUtils.deleteCustomBackground(note);
            writeLock.lock();
            try {
                noteDao.delete(note);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Like markAddOrModified but uses update, so the row must already exist, and the status
     * rewrite applies whatever the id. Example: a DELETE note becomes MODIFIED and shows up again
     * in every query that filters out DELETE.
     */
    public static void markModified(Note note) {
        Logger.debug(TAG, "setModifyStatus: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        note.setModifiedDate(System.currentTimeMillis());
        // 状态不是 0 或 1 的，都标记为 3
        if (note.getStatus() != Status.DEFAULT && note.getStatus() != Status.ADD) {
            note.setStatus(Status.MODIFIED);
        }

        writeLock.lock();
        try {
            noteDao.update(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Writes the note exactly as given, with no timestamp or status change, unlike markModified.
     */
    public static void updateNote(@NonNull Note note) {
        Logger.debug(TAG, "update: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.update(note);
        } finally {
            writeLock.unlock();
        }
    }

    @Deprecated
    public static long updateNoteAsync(Note note) {
        Observable
                .create(new ObservableOnSubscribe<Note>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Note> emitter)
                            throws Exception {
                        markModified(note);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
        return 1;
    }

    /**
     * Reloads the note's fields from its row, discarding unsaved in-memory changes; a null note is
     * ignored and no lock is taken.
     */
    public static void refreshNote(Note note) {
        Logger.debug(TAG, "refresh: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        if (note == null) {
            return;
        }

        noteDao.refresh(note);
    }

    public static List<Note> getNotesByName(String name) {
        // Substring match on NoteName via LIKE '%name%', so % or _ inside name act as wildcards
        // and a null name searches for the text "null". SQL orders by CreateDate descending and
        // Collections.sort is stable, so notes the comparator ranks equal stay newest-created
        // first.
        Logger.debug(TAG, "getNotes: query name " + name);
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();

        readLock.lock();
        try {
            list = queryBuilder
                    .where(NoteDao.Properties.Status.notEq(Status.DELETE),
                           NoteDao.Properties.NoteName.like("%" + name + "%"))
                    .orderDesc(NoteDao.Properties.CreateDate)
                    .build()
                    .list();
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    /**
     * Returns only starred (NOTE_IMPORTANCE_STAR) non-deleted notes whose ParentUuid equals
     * parentUuid exactly; there is no root handling for null or empty and no sort.
     */
    public static List<Note> getNotesByParentUuid(String parentUuid) {
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        readLock.lock();
        try {
            list = noteDao.queryBuilder().where(NoteDao.Properties.ParentUuid.eq(parentUuid),
                    NoteDao.Properties.ImportanceType.eq(Note.NOTE_IMPORTANCE_STAR),
                    NoteDao.Properties.Status.notEq(Status.DELETE)).list();
        } finally {
            readLock.unlock();
        }
        return list;
    }

    /**
     * 如果主键值不存在就插入，否则更新
     */
    public static void saveNote(@NonNull Note note) {
        // greenDAO save inserts when the key is null and updates otherwise.
        Logger.debug(TAG, "save: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.save(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 事务批量插入
     */
    public static void insertNotes(@NonNull List<Note> list) {
        // Inserts the whole list in one transaction, so an exception from any row rolls back the
        // batch.
        Logger.debug(TAG, "insertInTx: ");

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.insertInTx(list);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * True for a null note and for a null or empty serviceId.
     */
    public static boolean isLocalOnly(Note note) {
        if (note == null) {
            return true;
        }

        return TextUtils.isEmpty(note.getServiceId());
    }

    /**
     * 插入一个 note 到数据库
     */
    public static long insertNote(@NonNull Note note) {
        // Returns the new row id from insert, or -1 when there is no DAO.
        Logger.debug(TAG, "insert: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return -1;
        }

        writeLock.lock();
        try {
            return noteDao.insert(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 批量保存 note
     */
    public static void saveNotes(@NonNull List<Note> list) {
        // Logs through android.util.Log directly instead of Logger.
        Log.d(TAG, "saveInTx: ");

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.saveInTx(list);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Looks up each id in one session transaction, skipping ids that are missing or marked DELETE.
     * Results follow the order of ids, and a repeated id yields the same note twice.
     */
    public static List<Note> getNotesByIds(final long[] ids) {
        Logger.debug(TAG, "getNotes: ");
        final List<Note> notes = new ArrayList<>();
        if (ids == null || ids.length == 0) {
            return notes;
        }

        AbstractDaoSession daoSession = DatabaseHelper.getInstance().getSession();
        final NoteDao noteDao = getDao();
        if (daoSession == null || noteDao == null) {
            return notes;
        }

        // 锁的范围可以再小一些的
        readLock.lock();
        try {
            daoSession.runInTx(new Runnable() {
                @Override
                public void run() {
                    String uuid = "";
                    Query<Note> query = noteDao
                            .queryBuilder()
                            .where(NoteDao.Properties.Id.eq(uuid),
                                    NoteDao.Properties.Status.notEq(Status.DELETE))
                            .build();

                    for (long id : ids) {
                        // Parameter 0 is the Id condition, so one built query serves every id by
                        // rebinding it before each unique() call.
                        query.setParameter(0, id);
                        Note note = query.unique();

                        if (note != null) {
                            notes.add(note);
                        }
                    }
                }
            });
        } finally {
            readLock.unlock();
        }

        return notes;
    }

    /**
     * Runs removeNote on the IO scheduler with no callback, so the caller learns nothing about
     * completion or failure.
     */
    public static void deleteNoteInBackground(final Note note) {
        Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                        removeNote(note);
                    }
                })
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * 事务批量更新
     */
    private static void updateNotes(@NonNull List<Note> list) {
        // Updates the list in one transaction; private, and not called in this class.
        Logger.debug(TAG, "updateInTx: ");

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.updateInTx(list);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Same rows as getRootNotes, but in database order without the comparator sort.
     */
    public static List<Note> getRootNotesUnsorted() {
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        readLock.lock();
        try {
            list = buildRootQuery(noteDao).list();
        } finally {
            readLock.unlock();
        }

        return list;
    }

    /**
     * Removes this instance from the DAO's identity scope so the next load builds a new object;
     * the row is untouched.
     */
    public static void detachNote(Note note) {
        Logger.debug(TAG, "detach: " + note);

        NoteDao dao = getDao();
        if (dao == null) {
            return;
        }

        writeLock.lock();
        try {
            dao.detach(note);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns non-deleted notes whose ParentUuid is the category's uuid; for the default category
     * root notes are appended too. Example: default category X with 2 notes parented to X and 3
     * root notes returns 5.
     */
    public static List<Note> getNotesInCategory(Category category) {
        String cUuid = category.getUuid();
        List<Note> list = new ArrayList<>();
        NoteDao dao = getDao();
        if (dao == null || category == null) {
            return list;
        }

        readLock.lock();
        try {
            list = dao.queryBuilder().where(NoteDao.Properties.ParentUuid.eq(cUuid),
                    NoteDao.Properties.Status.notEq(Status.DELETE)).build().list();

            if (category.isDefault()) {
                list.addAll(
                        dao.queryBuilder().where(
                                NoteDao.Properties.Status.notEq(Status.DELETE))
                                .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                                        NoteDao.Properties.ParentUuid.eq(""))
                                .build().list());
            }
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);
        return list;
    }

    /**
     * Starred, non-deleted notes from every parent, in database order.
     */
    public static List<Note> getFlaggedNotes() {
        List<Note> list = new ArrayList<>();
        NoteDao dao = getDao();
        if (dao == null) {
            return list;
        }
        readLock.lock();
        try {
            list = dao.queryBuilder().where(NoteDao.Properties.ImportanceType.eq(Note.NOTE_IMPORTANCE_STAR),
                    NoteDao.Properties.Status.notEq(Status.DELETE)).list();
        } finally {
            readLock.unlock();
        }

        return list;
    }

    /**
     * 根目录的 query builder
     */
    public static QueryBuilder<Note> buildRootQuery(NoteDao dao) {
        QueryBuilder<Note> queryBuilder = dao.queryBuilder()
                .where(NoteDao.Properties.Status.notEq(Status.DELETE))
                .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                        NoteDao.Properties.ParentUuid.eq(""));
        return queryBuilder;
    }

    /**
     * Same as getNotesInCategory with CreateDate BETWEEN start AND end, inclusive at both ends.
     * Example: start 1000 and end 2000 include notes created at 1000 and at 2000.
     */
    public static List<Note> getCategoryNotesBetween(Category category, long start, long end) {
        String cUuid = category.getUuid();
        List<Note> list = new ArrayList<>();
        NoteDao dao = getDao();
        if (dao == null || category == null) {
            return list;
        }

        readLock.lock();
        try {
            list = dao.queryBuilder().where(NoteDao.Properties.ParentUuid.eq(cUuid),
                    NoteDao.Properties.CreateDate.between(start, end),
                    NoteDao.Properties.Status.notEq(Status.DELETE)).build().list();

            if (category.isDefault()) {
                list.addAll(
                        dao.queryBuilder().where(
                                NoteDao.Properties.Status.notEq(Status.DELETE),
                                NoteDao.Properties.CreateDate.between(start, end))
                                .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                                        NoteDao.Properties.ParentUuid.eq(""))
                                .build().list());
            }
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);
        return list;
    }

    /**
     * getNotes with an added inclusive CreateDate window.
     */
    public static List<Note> getNotesBetween(String parentUuid, long start, long end) {
        Logger.debug(TAG, "getNotes: " + parentUuid);
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();


        readLock.lock();
        try {
            // root: null || empty
            if (TextUtils.isEmpty(parentUuid)) {
                list = queryBuilder.where(NoteDao.Properties.Status.notEq(Status.DELETE),
                                NoteDao.Properties.CreateDate.between(start, end))
                        .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                                NoteDao.Properties.ParentUuid.eq(""))
                        .build().list();
            } else {
                list = queryBuilder
                        .where(NoteDao.Properties.ParentUuid.eq(parentUuid),
                                NoteDao.Properties.Status.notEq(Status.DELETE),
                                NoteDao.Properties.CreateDate.between(start, end)).build().list();
            }
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    /**
     * Non-deleted notes from every parent created within the inclusive window, sorted by the
     * comparator.
     */
    public static List<Note> getNotesBetween(long start, long end) {
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();

        readLock.lock();
        try {

            list = queryBuilder
                    .where(NoteDao.Properties.Status.notEq(Status.DELETE),
                            NoteDao.Properties.CreateDate.between(start, end)).build().list();
        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    public static List<Note> getNotesByNameAndParent(String name, String parentUuid) {
        // Name search limited to one parent, with null or empty parentUuid meaning root; the same
        // LIKE wildcard and stable-sort notes as getNotesByName apply.
        Logger.debug(TAG, "getNotes: query name " + name);
        List<Note> list = new ArrayList<>();
        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return list;
        }

        QueryBuilder<Note> queryBuilder = noteDao.queryBuilder();

        readLock.lock();
        try {
            if (TextUtils.isEmpty(parentUuid)) {
                list = queryBuilder
                        .where(NoteDao.Properties.Status.notEq(Status.DELETE),
                                NoteDao.Properties.NoteName.like("%" + name + "%"))
                        .whereOr(NoteDao.Properties.ParentUuid.isNull(),
                                NoteDao.Properties.ParentUuid.eq(""))
                        .orderDesc(NoteDao.Properties.CreateDate)
                        .build()
                        .list();
            } else {
                list = queryBuilder
                        .where(NoteDao.Properties.Status.notEq(Status.DELETE),
                                NoteDao.Properties.NoteName.like("%" + name + "%"),
                                NoteDao.Properties.ParentUuid.eq(parentUuid))
                        .orderDesc(NoteDao.Properties.CreateDate)
                        .build().list();
            }

        } finally {
            readLock.unlock();
        }

        Collections.sort(list, NoteUtils.defaultNoteComparator);

        return list;
    }

    public static void deleteNote(@NonNull Note note) {
        // Always deletes the row regardless of serviceId, and removes drawing paths from the
        // note's operation array rather than querying them by NoteUuid as removeNote does.
        Logger.debug(TAG, "delete: " + note);

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        FileUtils.deleteFile(MediaFiles.getRoWritePath(note.getImageFileName()));
        if (note.getOperationArray() != null) {
            DrawingPathDBHelper.deleteAll(note.getOperationArray());
        }
        NoteUtils.deleteCustomBackground(note);
        writeLock.lock();
        try {
            noteDao.delete(note);
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * 事务批量删除
     */
    public static void deleteNotes(@NonNull List<Note> list) {
        // Deletes rows only; image files, backgrounds and drawing paths are left in place.
        Logger.debug(TAG, "deleteInTx: ");

        NoteDao noteDao = getDao();
        if (noteDao == null) {
            return;
        }

        writeLock.lock();
        try {
            noteDao.deleteInTx(list);
        } finally {
            writeLock.unlock();
        }
    }


    /**
     * 清空已经加载的对象
     */
    public static void detachAllNotes() {
        // Clears the DAO's identity scope, so later loads return new objects rather than the ones
        // already held.
        Logger.debug(TAG, "clearDao: ");

        NoteDao dao = getDao();
        if (dao == null) {
            return;
        }

        writeLock.lock();
        try {
            dao.detachAll();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Runs removeNote on the IO scheduler and then delivers true to observer on the main thread;
     * if removeNote throws, no true is sent and, with only a Consumer given, RxJava routes the
     * error to its global handler.
     */
    public static void deleteNoteAsync(final Note note, Consumer<Boolean> observer) {
        Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                        removeNote(note);
                        emitter.onNext(true);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Deprecated
    public static void deleteGalleryItemsAsync(final List<GalleryItem> items, Consumer<Boolean> observer) {
        Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                        // Without a session nothing is deleted and only onComplete is signalled.
                        AbstractDaoSession session = DatabaseHelper.getInstance().getSession();

                        if (session != null) {
                            // All removals share one session transaction; true is emitted inside
                            // the transaction, before it commits, and onComplete follows.
                            session.runInTx(new Runnable() {
                                @Override
                                public void run() {

                                    for (GalleryItem deleteItem : items) {
                                        removeNote(deleteItem.getNote());
                                    }

                                    emitter.onNext(true);
                                }
                            });
                        }
                        emitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * 将note1 和 note2 合并成一个 category
     *
     * @param category 合并后生成的 category
     * @param n1       原有的note1
     * @param n2       原有的note2
     */
    @Nullable
    public static Observable<Boolean> combineNotes(final Category category,
                                                   final Note n1, final Note n2) {
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }

        final NoteDao noteDao = daoSession.getNoteDao();
        final CategoryDao cDao = daoSession.getCategoryDao();

        if (noteDao == null || cDao == null) {
            return null;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                        category.setCoverImageFileName(n1.getImageFileName());
                        category.setBgImgType(n1.getBgImgType());
                        category.setBgFileName(n1.getBgFileName());
                        category.setCount(2);
                        // 修改时间戳
                        category.setModifiedDate(System.currentTimeMillis());
                        // This category write goes straight through cDao, without this class's
                        // lock or CategoryDBHelper.
                        cDao.insertOrReplace(category);
                        // For the default category the notes keep their current ParentUuid, since
                        // getNotesInCategory already counts root notes as its members.
                        if (!category.isDefault()) {
                            n1.setParentUuid(category.getUuid());
                            n2.setParentUuid(category.getUuid());
                        }
                        // 标记为修改过
                        markModified(n1);
                        markModified(n2);

                        Logger.error(TAG, "数据库更新完毕 发送信号");

                        emitter.onNext(true);

                        // The analytics event is sent after the true signal, so subscribers can
                        // react before it is recorded.
                        MobclickAgent.onEvent(AppHolder.getAppContext(), "combine_note_note");


                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * 将 note 移到 category 中
     *
     * @param note     某个 note
     * @param category 文件夹
     */
    @Nullable
    public static Observable<Boolean> moveNoteToCategory(final Note note,
                                                         final Category category) {
        // Subscribing moves the note, then reloads the category so its count grows from the stored
        // value. Example: stored count 4 becomes 5, and the category's cover and background come
        // from the moved note. Returns null without a session or DAO.
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }

        NoteDao noteDao = daoSession.getNoteDao();
        CategoryDao cDao = daoSession.getCategoryDao();

        if (noteDao == null || cDao == null) {
            return null;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean>
                                                  emitter) throws Exception {
                        if (!category.isDefault()) {
                            note.setParentUuid(category.getUuid());
                        }

                        markModified(note);

                        // Refreshing replaces any unsaved field changes on the category object
                        // with the stored row before the new values are set.
                        CategoryDBHelper.refresh(category);

                        category.setCoverImageFileName(note.getImageFileName());
                        category.setBgImgType(note.getBgImgType());
                        category.setBgFileName(note.getBgFileName());
                        category.setCount(category.getCount() + 1);

                        CategoryDBHelper.markModified(category);

                        Logger.error(TAG, "数据库更新完毕 发送信号");
                        emitter.onNext(true);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * add note to category
     *
     * @param category category
     * @param note     note
     */
    public static Observable<Boolean> addNoteToCategory(final Category category,
                                                        final Note note) {

        // Like moveNoteToCategory but leaves the category's cover unchanged and updates the
        // category before the note.
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }

        NoteDao noteDao = daoSession.getNoteDao();
        CategoryDao cDao = daoSession.getCategoryDao();

        if (noteDao == null || cDao == null) {
            return null;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean>
                                                  emitter) throws Exception {
                        CategoryDBHelper.refresh(category);
                        category.setCount(category.getCount() + 1);
                        CategoryDBHelper.markModified(category);

                        if (!category.isDefault()) {
                            note.setParentUuid(category.getUuid());
                        }
                        markModified(note);

                        Logger.error(TAG, "数据库更新完毕 发送信号");
                        emitter.onNext(true);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * merge categories
     *
     * @param target merge to this category
     * @param other  merge from this category
     */
    public static Observable<Boolean> mergeCategories(final Category target,
                                                      final Category other) {
        // Moves every note of other into target in one session transaction, adds other's in-memory
        // count to target's refreshed count, then marks other deleted. Example: target 3 plus
        // other 4 gives 7.
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }

        NoteDao noteDao = daoSession.getNoteDao();
        CategoryDao cDao = daoSession.getCategoryDao();

        if (noteDao == null || cDao == null) {
            return null;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean>
                                                  emitter) throws Exception {
                        CategoryDBHelper.refresh(target);

                        // A default target stores its notes as root, so the empty string is used
                        // instead of its uuid.
                        final String uuid = target.isDefault() ? "" : target.getUuid();
                        final long currentTimeMillis = System.currentTimeMillis();

                        daoSession.runInTx(new Runnable() {
                            @Override
                            public void run() {
                                // For a default other this list also includes root notes, which
                                // are then moved into target as well.
                                List<Note> notes = getNotesInCategory(other);
                                for (Note note : notes) {
                                    note.setParentUuid(uuid);
                                    markModified(note);
                                }
                            }
                        });
                        // Logs how long the transaction took, measured from currentTimeMillis
                        // taken just before it.
                        Logger.error(TAG, "diff time = " + (System.currentTimeMillis() - currentTimeMillis));

                        target.setCount(target.getCount() + other.getCount());
                        CategoryDBHelper.markModified(target);

                        CategoryDBHelper.markDeleted(other);

                        Logger.error(TAG, "数据库更新完毕 发送信号");
                        emitter.onNext(true);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * @param parentUuid notes' parent uuid
     * @param newParent  the newParent of selected notes, null for root
     */
    @Nullable
    public static Observable<Boolean> assignNotesToCategory(final String parentUuid,
                                                            final List<Note> notes,
                                                            final Category newParent) {
        // parentUuid names the category the notes leave, whose count and cover are fixed
        // afterwards; null skips that step. Returns null without a session or DAO.
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }

        NoteDao noteDao = getDao();
        CategoryDao cDao = daoSession.getCategoryDao();

        if (noteDao == null || cDao == null) {
            return null;
        }

        return Observable
                .create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<Boolean>
                                                  emitter) throws Exception {
                        // Called even when newParent is null, before the null test below.
                        CategoryDBHelper.refresh(newParent);

                        // update notes
                        // if parent is current root
                        if (newParent == null) {
                            daoSession.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    // Each note gets a distinct, increasing sort timestamp in list
                                    // order. Example: three notes at now = 1000 get 1000, 1001 and
                                    // 1002.
                                    long now = System.currentTimeMillis();
                                    for (Note note : notes) {
                                        note.setParentUuid("");
                                        note.setSortTimestamp(now);
                                        markModified(note);
                                        now++;
                                    }
                                }
                            });
                        } else {
                            daoSession.runInTx(new Runnable() {
                                @Override
                                public void run() {
                                    long now = System.currentTimeMillis();
                                    for (Note note : notes) {
                                        note.setParentUuid(
                                                newParent.isDefault()
                                                        ? ""
                                                        : newParent.getUuid());
                                        note.setSortTimestamp(now);
                                        markModified(note);
                                        now++;
                                    }
                                }
                            });

                            // update new parent for cover image
                            List<Note> newParentNotes = getNotesInCategory(newParent);
                            List<Note> list = new ArrayList<Note>(newParentNotes.size() + notes.size());
                            list.addAll(newParentNotes);
                            list.addAll(notes);
                            NoteUtils.sortNotes(list, newParent.getSortType());
                            Note note = list.get(0);
                            newParent.setCoverImageFileName(note.getImageFileName());
                            newParent.setBgImgType(note.getBgImgType());
                            newParent.setBgFileName(note.getBgFileName());

                            // The count grows by the number of notes moved, not by a recount.
                            newParent.setCount(newParent.getCount() + notes.size());
                            CategoryDBHelper.markModified(newParent);
                        }

                        // update category for count and cover image
                        if (parentUuid != null) {
                            // unique() expects at most one category with this uuid.
                            Category parent = cDao
                                    .queryBuilder()
                                    .where(CategoryDao.Properties.Uuid.eq(parentUuid))
                                    .unique();
                            if (parent != null) {
                                List<Note> pNotes = getNotesInCategory(parent);
                                // The cover is recomputed from what remains; if the parent is now
                                // empty the old cover stays.
                                NoteUtils.sortNotes(pNotes, parent.getSortType());
                                if (!ListUtils.isListEmpty(pNotes)) {
                                    Note firstNotes = pNotes.get(0);

                                    parent.setCoverImageFileName(firstNotes.getImageFileName());
                                    parent.setBgImgType(firstNotes.getBgImgType());
                                    parent.setBgFileName(firstNotes.getBgFileName());
                                }
                                // Example: a parent with count 10 losing 3 notes is saved with
                                // count 7.
                                parent.setCount(parent.getCount() - notes.size());
                                CategoryDBHelper.markModified(parent);
                            }
                        }

                        emitter.onNext(true);
                    }
                })
                .subscribeOn(Schedulers.io());
    }

}
