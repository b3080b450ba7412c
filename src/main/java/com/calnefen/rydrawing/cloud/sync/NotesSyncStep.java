/*
 * Processes pending note changes recorded as NotesUpdate rows in three phases, run in order and
 * stopped at the first non-OK result. The first phase handles type 0 records with no parent uuid,
 * the second each type 1 folder record with its children, and the third type 0 records whose
 * parent uuid names no type 1 record. Each phase looks up local Note or Category rows inside one
 * DAO transaction, then turns them into NoteTask or NoteSyncTask work. That work runs on a
 * TaskExecutor kept in the shared executor field, so cancel can stop the current one. An executor
 * failure becomes the step's error code and STATUS_ERROR.
 */
package com.calnefen.rydrawing.cloud.sync;

import com.calnefen.rydrawing.cloud.task.NoteSyncTask;
import com.calnefen.rydrawing.cloud.task.NoteTask;
import com.calnefen.rydrawing.cloud.task.BaseTask;
import com.calnefen.rydrawing.cloud.task.TaskExecutor;
import com.calnefen.rydrawing.cloud.task.TaskState;
import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.NotesUpdateDao;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NotesUpdate;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class NotesSyncStep extends BaseCloudStep {

    /**
     * Passed to every TaskExecutor this step creates.
     */
    private static final int BATCH_SIZE = 3;

    /**
     * Replaced by each phase and read by cancel, so it always refers to the executor created last.
     */
    private TaskExecutor executor;

    public NotesSyncStep(CloudAutoMachine machine) {
        super(machine);
    }

    /**
     * Each type 1 record is matched to a local Category by uuid. Matches go to
     * categoriesWithNotes; unmatched records go to the local orphans list, which here means folder
     * records without a Category row, not the notes handled by syncOrphans. Every record also gets
     * an entry in categoryMap (children that have a local Note, sorted by defaultNoteComparator)
     * and in unfinishedMap (children with no Note row), keyed by its uuid.
     */
    private int syncCategories(CloudDbManager dbManager) {
        QueryBuilder<NotesUpdate> builder = dbManager.getNotesUpdateDao().queryBuilder();
        Query<NotesUpdate> query = builder.where(NotesUpdateDao.Properties.Type
                .eq(1)).build();
        List<NotesUpdate> notesUpdates = query.list();
        ArrayList<Category> categoriesWithNotes = new ArrayList<>(notesUpdates.size());
        HashMap<String, List<Note>> categoryMap = new HashMap<>();
        HashMap<String, List<NotesUpdate>> unfinishedMap = new HashMap<>();
        ArrayList<NotesUpdate> orphans = new ArrayList<>();

        NoteDao noteDao = dbManager.getNoteDao();
        CategoryDao categoryDao = dbManager.getCategoryDao();
        NotesUpdateDao notesUpdateDao = dbManager.getNotesUpdateDao();

        // Get categories, notes and other info
        dbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                // runInTx completes before the sorting below, so the lists and maps are fully
                // filled inside one transaction before any task is built.
                for (NotesUpdate update : notesUpdates) {
                    Category category = categoryDao.queryBuilder().where(CategoryDao.Properties.Uuid.eq
                            (update.getUuid())).build().unique();
                    if (category != null) {
                        categoriesWithNotes.add(category);
                    } else {
                        orphans.add(update);
                    }

                    Query<NotesUpdate> others = notesUpdateDao.queryBuilder().where(NotesUpdateDao
                            .Properties.ParentUuid.eq(update.getUuid())).build();
                    List<NotesUpdate> otherNotesUpdate = others.list();
                    ArrayList<Note> notesUnderFolder = new ArrayList<>(otherNotesUpdate.size());
                    ArrayList<NotesUpdate> unfinished = new ArrayList<>();

                    for (NotesUpdate notesUpdate : otherNotesUpdate) {
                        Note note = noteDao.queryBuilder().where(NoteDao.Properties.Uuid.eq(notesUpdate
                                .getUuid()))
                                .build()
                                .unique();
                        if (note != null) {
                            notesUnderFolder.add(note);
                        } else {
                            unfinished.add(notesUpdate);
                        }

                    }

                    Collections.sort(notesUnderFolder, NoteUtils.defaultNoteComparator);
                    categoryMap.put(update.getUuid(), notesUnderFolder);
                    unfinishedMap.put(update.getUuid(), unfinished);
                }

            }
        });

        // Category's natural ordering decides which folder is synced first.
        Collections.sort(categoriesWithNotes);
        // One executor serves every folder and is reloaded through reset; the check after both
        // loops shuts it down only when isShutdownOnFinish is false.
        executor = new TaskExecutor(BATCH_SIZE, false);

        for (Category category : categoriesWithNotes) {
            // Cancel is checked between folders only; a folder already running is stopped by
            // cancel shutting the executor down. The status returned has been set to
            // STATUS_CANCELED by cancel.
            if (canceled) {
                return status;
            }
            List<Note> notes = categoryMap.get(category.getUuid());
            // Each folder gets one NoteTask per local child note, then one per child record
            // without a Note row, with its NoteSyncTask passed separately to reset. For example, a
            // folder with two children, only one of them present locally, gets two NoteTasks plus
            // its NoteSyncTask.
            List<BaseTask<Object>> tasks = new ArrayList<>(notes.size());
            // Add note tasks
            if (notes != null && notes.size() > 0) {
                for (Note note : notes) {
                    tasks.add(new NoteTask(executor, note, dbManager));
                }
            }

            // Add unfinished tasks
            List<NotesUpdate> unfinished = unfinishedMap.get(category.getUuid());
            if (unfinished != null && unfinished.size() > 0) {
                for (NotesUpdate update : unfinished) {
                    tasks.add(new NoteTask(executor, update, dbManager));
                }
            }

            // Add category task
            NoteSyncTask noteSyncTask = new NoteSyncTask(executor, category, dbManager);
            executor.reset(tasks, noteSyncTask);
            int result = executor.runAll();
            // The executor's result becomes the error code, so after handleCode sees STATUS_ERROR,
            // BaseCloudStep.run passes that code to onError.
            if (result != Status.STATUS_OK) {
                executor.shutdown();
                setErrorCode(result);
                return Status.STATUS_ERROR;
            }
        }

        // Folder records with no local Category are processed the same way, except that
        // NoteSyncTask is built from the NotesUpdate itself.
        for (NotesUpdate orphan : orphans) {
            if (canceled) {
                return status;
            }
            List<Note> notes = categoryMap.get(orphan.getUuid());
            List<BaseTask<Object>> tasks = new ArrayList<>(notes.size());
            // Add note tasks
            if (notes != null && notes.size() > 0) {
                for (Note note : notes) {
                    tasks.add(new NoteTask(executor, note, dbManager));
                }
            }

            // Add unfinished tasks
            List<NotesUpdate> unfinished = unfinishedMap.get(orphan.getUuid());
            if (unfinished != null && unfinished.size() > 0) {
                for (NotesUpdate update : unfinished) {
                    tasks.add(new NoteTask(executor, update, dbManager));
                }
            }

            // Add category task
            NoteSyncTask noteSyncTask = new NoteSyncTask<>(executor, orphan, dbManager);
            executor.reset(tasks, noteSyncTask);
            int result = executor.runAll();
            if (result != Status.STATUS_OK) {
                executor.shutdown();
                setErrorCode(result);
                return Status.STATUS_ERROR;
            }
        }
        if (!executor.isShutdownOnFinish()) {
            executor.shutdown();
        }
        if (canceled) {
            return status;
        }
        return Status.STATUS_OK;

    }

    /**
     * Each phase returns early with its non-OK result. The final return gives the status field,
     * which reads STATUS_CANCELED if cancel ran after the last phase.
     */
    private int syncNotes() {
        // The database comes from the machine given to the constructor.
        CloudDbManager dbManager = getLock().getDbManager();
        // Sync notes that have no parent folder
        int result = syncUnfinished(dbManager);
        if (result != Status.STATUS_OK) {
            return result;
        }
        Logger.debug("task", "-----------------------------------------------------");
        result = syncCategories(dbManager);
        if (result != Status.STATUS_OK) {
            return result;
        }
        Logger.debug("task", "has pUUID, not in list---------------------------");
        result = syncOrphans(dbManager);
        if (result != Status.STATUS_OK) {
            return result;
        }
        return status;
    }

    /**
     * Finds type 0 records with a non-empty parent uuid that matches no type 1 record, comparing
     * each one against every folder record, so the cost grows with the product of both counts. A
     * parent folder that exists locally but has no pending record still counts as missing here.
     */
    private int syncOrphans(CloudDbManager dbManager) {
        QueryBuilder<NotesUpdate> otherBuilder = dbManager.getNotesUpdateDao().queryBuilder();
        Query<NotesUpdate> query = otherBuilder.where(NotesUpdateDao.Properties.Type
                .eq(0), NotesUpdateDao.Properties.ParentUuid
                .notEq(""), NotesUpdateDao.Properties.ParentUuid.isNotNull()).build();

        final List<NotesUpdate> notesUpdates = dbManager.getNotesUpdateDao().queryBuilder().where
                (NotesUpdateDao.Properties.Type.eq(1)).build().list();
        final List<NotesUpdate> otherNotesUpdate = query.list();
        final ArrayList<NotesUpdate> orphans = new ArrayList<>();
        Logger.debug(TAG, "updateData: otherNotesUpdate" + otherNotesUpdate.size());
        for (NotesUpdate notesUpdate : otherNotesUpdate) {
            boolean has = false;
            for (NotesUpdate update : notesUpdates) {
                if (update.getUuid().equals(notesUpdate.getParentUuid())) {
                    has = true;
                    break;
                }
            }
            if (!has) {
                orphans.add(notesUpdate);
            }
        }

        if (orphans.size() > 0) {
            Logger.debug(TAG, "updateData: otherList" + orphans.size());
            final ArrayList<Note> notes = new ArrayList<>(otherNotesUpdate.size());
            final ArrayList<NotesUpdate> missingUpdates = new ArrayList<>();
            final NoteDao noteDao = dbManager.getNoteDao();
            dbManager.getDaoSession().runInTx(new Runnable() {
                @Override
                public void run() {
                    for (NotesUpdate notesUpdate : orphans) {
                        Note note = noteDao.queryBuilder().where(NoteDao.Properties.Uuid.eq(notesUpdate
                                .getUuid()))
                                .build()
                                .unique();
                        if (note != null) {
                            notes.add(note);
                        } else {
                            missingUpdates.add(notesUpdate);
                        }
                    }

                }
            });
            Collections.sort(notes, NoteUtils.defaultNoteComparator);
            if (notes.size() > 0 || missingUpdates.size() > 0) {
                List<BaseTask<Object>> tasks = new ArrayList<>();
                // The executor is created before the tasks because each NoteTask takes it as a
                // constructor argument; the list is filled afterwards.
                executor = new TaskExecutor(tasks, BATCH_SIZE, true);
                for (Note note : notes) {
                    NoteTask task = new NoteTask(executor, note, dbManager);
                    // Unlike in syncUnfinished, these tasks get setClearInvalidParent(true),
                    // because their parent uuid points at no folder record in this sync.
                    task.setClearInvalidParent(true);
                    tasks.add(task);
                }

                for (NotesUpdate update : missingUpdates) {
                    NoteTask task = new NoteTask(executor, update, dbManager);
                    task.setClearInvalidParent(true);
                    tasks.add(task);
                }
                // If cancel arrived while the tasks were being built, runAll is skipped entirely.
                if (canceled) {
                    return status;
                }
                int result = executor.runAll();
                if (result != Status.STATUS_OK) {
                    setErrorCode(result);
                    return Status.STATUS_ERROR;
                }
            }
        }
        return Status.STATUS_OK;
    }

    @Override
    public void cancel() {
        // After the flag and status are set, the current executor, if there is one, is marked
        // STATE_DONE and shut down, and the running phase sees canceled at its next check.
        super.cancel();
        if (executor != null) {
            executor.setState(TaskState.STATE_DONE);
            executor.shutdown();
        }
    }


    @Override
    public int doWork() {
        // The inherited call only turns a pending cancel into STATUS_CANCELED; its return value is
        // ignored and the flag is tested directly.
        super.doWork();
        if (canceled) {
            return status;
        }
        return syncNotes();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles type 0 records whose parent uuid is null or empty. Notes found through
     * dbManager.getNote become NoteTasks sorted by defaultNoteComparator, and records with no
     * local Note still get a NoteTask built from the record. If there are no such records, no
     * executor is created and the result is STATUS_OK unless the step was canceled.
     */
    private int syncUnfinished(CloudDbManager dbManager) {
        final List<NotesUpdate> notesUpdates;
        QueryBuilder<NotesUpdate> otherBuilder = dbManager.getNotesUpdateDao().queryBuilder();
        notesUpdates = otherBuilder.whereOr(NotesUpdateDao.Properties.ParentUuid
                .isNull(), NotesUpdateDao.Properties.ParentUuid.eq("")).where(NotesUpdateDao.Properties.Type.eq
                (0)).build().list();

        Logger.debug(TAG, "updateData: notesUpdates" + notesUpdates.size());
        final ArrayList<Note> notes = new ArrayList<>(notesUpdates.size());
        final ArrayList<NotesUpdate> missingUpdates = new ArrayList<>();
        dbManager.getDaoSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (NotesUpdate notesUpdate : notesUpdates) {
                    Note note = dbManager.getNote(notesUpdate.getUuid());
                    if (note != null) {
                        notes.add(note);
                    } else {
                        missingUpdates.add(notesUpdate);
                    }
                }

            }
        });
        Collections.sort(notes, NoteUtils.defaultNoteComparator);
        if (notes.size() > 0 || missingUpdates.size() > 0) {
            List<BaseTask<Object>> tasks = new ArrayList<>();
            executor = new TaskExecutor(tasks, BATCH_SIZE, true);
            for (Note note : notes) {
                tasks.add(new NoteTask(executor, note, dbManager));
            }

            for (NotesUpdate update : missingUpdates) {
                tasks.add(new NoteTask(executor, update, dbManager));
            }
            if (canceled) {
                return status;
            }
            int result = executor.runAll();
            if (result != Status.STATUS_OK) {
                setErrorCode(result);
                return Status.STATUS_ERROR;
            }

        }
        if (canceled) {
            return status;
        }
        return Status.STATUS_OK;
    }
}
