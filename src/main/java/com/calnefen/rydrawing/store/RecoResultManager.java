/*
 * Static helpers that store and query text-recognition results in the greenDAO database, each
 * linked to a note by its uuid. Every method first fetches the DAO from the shared database
 * session. When no session is open, each returns quietly with nothing, an empty list or null.
 * saveResult removes a note's earlier rows before inserting the new one, and lookups sort by
 * descending id so the most recently inserted row wins.
 */
package com.calnefen.rydrawing.store;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.RecoResultDao;
import com.calnefen.rydrawing.model.RecoResult;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;

public final class RecoResultManager {

    private RecoResultManager() {
    }

    @Nullable
    private static RecoResultDao getDao() {
        DaoSession session = DatabaseHelper.getInstance().getSession();
        if (session != null) {
            return session.getRecoResultDao();
        } else {
            return null;
        }
    }

    public static void saveResult(@NonNull RecoResult recoResult) {
        // The @NonNull annotation is not enforced at runtime, so a null argument still reaches
        // this check and returns early.
        if (recoResult == null) {
            return;
        }

        AbstractDao<RecoResult, Long> dao = getDao();
        if (dao == null) {
            return;
        }

        List<RecoResult> dbResultList = dao
                .queryBuilder()
                .where(RecoResultDao.Properties.NoteUuid.eq(recoResult.getNoteUuid()))
                .list();

        // Deleting the note's old rows first means insertOrReplace leaves the new result as the
        // note's row instead of adding another alongside them.
        if (dbResultList.size() > 0) {
            RecoResultManager.deleteByNoteUuid(recoResult.getNoteUuid());
        }
        dao.insertOrReplace(recoResult);
    }

    public static void updateResult(@NonNull RecoResult recoResult) {
        AbstractDao<RecoResult, Long> dao = getDao();
        if (dao == null) {
            return;
        }
        dao.update(recoResult);
        // Detaching drops the object from the session's identity scope, so a later query builds a
        // fresh object from the database.
        dao.detach(recoResult);
    }

    public static List<RecoResult> searchByText(@NonNull String keyword) {
        List<RecoResult> resultList = new ArrayList<>();

        RecoResultDao dao = getDao();
        if (dao == null) {
            return resultList;
        }

        // Substring match: keyword abc becomes %abc%, so any text containing it matches. A % or _
        // inside the keyword still acts as a LIKE wildcard.
        String compareStr = "%" + keyword + "%";
        resultList = dao
                .queryBuilder()
                .where(RecoResultDao.Properties.RecoText.like(compareStr))
                .orderDesc(RecoResultDao.Properties.Id)
                .build()
                .list();

        return resultList;
    }

    public static RecoResult getLatestByNoteUuid(@NonNull String noteUuid) {
        // TextUtils.isEmpty covers both null and an empty uuid, and either returns null without a
        // query.
        if (TextUtils.isEmpty(noteUuid)) {
            return null;
        }

        AbstractDao<RecoResult, Long> dao = getDao();
        if (dao == null) {
            return null;
        }

        // Descending id with limit(1) keeps only the most recently inserted row, so unique() never
        // sees more than one.
        return dao
                .queryBuilder()
                .where(RecoResultDao.Properties.NoteUuid.eq(noteUuid))
                .orderDesc(RecoResultDao.Properties.Id)
                .limit(1)
                .unique();
    }

    public static void deleteByNoteUuid(@NonNull String uuid) {
        AbstractDao<RecoResult, Long> dao = getDao();
        if (dao == null) {
            return;
        }

        // Deleting without detaching can leave cached RecoResult objects for this note in the
        // identity scope; detachAll clears them.
        dao.queryBuilder()
                .where(RecoResultDao.Properties.NoteUuid.eq(uuid))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
    }

    /**
     * remove all the objects from the session,
     * so that any future loads (queries) will not load objects from the identity scope
     * but from the database.
     */
    public static void detachAll() {

        AbstractDao<RecoResult, Long> dao = getDao();
        if (dao == null) {
            return;
        }
        dao.detachAll();
    }

}
