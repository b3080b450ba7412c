/*
 * Maps StampListInfo objects to STAMP_LIST_INFO rows for greenDAO's AbstractDao, with the schema
 * SQL, statement binding and cursor reading all following the Properties ordinal order. The
 * nullable Long id is left to SQLite on insert and written back by updateKeyAfterInsert. The stamp
 * infos are one TEXT value that this class stores and returns unchanged, while the background
 * update time is a primitive long kept in a NOT NULL column and bound on every write.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.StampListInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "STAMP_LIST_INFO".
 */
public class StampListInfoDao extends AbstractDao<StampListInfo, Long> {

    public static final String TABLENAME = "STAMP_LIST_INFO";

    /**
     * Properties of entity StampListInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteUuid = new Property(1, String.class, "noteUuid", false, "NOTE_UUID");
        /**
         * A single string column; the DAO neither parses nor checks its content.
         */
        public final static Property StampInfos = new Property(2, String.class, "stampInfos", false, "STAMP_INFOS");
        public final static Property BgUpdateTime = new Property(3, long.class, "bgUpdateTime", false, "BG_UPDATE_TIME");
    }


    public StampListInfoDao(DaoConfig config) {
        super(config);
    }

    public StampListInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "STAMP_LIST_INFO"
        // (...), so repeating it on a database that has the table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"STAMP_LIST_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_UUID\" TEXT ," + // 1: noteUuid
                "\"STAMP_INFOS\" TEXT ," + // 2: stampInfos
                "\"BG_UPDATE_TIME\" INTEGER NOT NULL);"); // 3: bgUpdateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STAMP_LIST_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, StampListInfo entity) {
        // Clears values left from the previous entity on this reused statement, so a null note
        // uuid or stamp infos skipped below is stored as NULL rather than as stale text.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, letting SQLite assign the AUTOINCREMENT row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String stampInfos = entity.getStampInfos();
        if (stampInfos != null) {
            stmt.bindString(3, stampInfos);
        }
        // Index 4 matches ordinal 3; the value is bound unconditionally, so inserts from this DAO
        // always satisfy the NOT NULL constraint.
        stmt.bindLong(4, entity.getBgUpdateTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, StampListInfo entity) {
        // Binds the same indices as the DatabaseStatement overload; the two must be kept in step.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }

        String stampInfos = entity.getStampInfos();
        if (stampInfos != null) {
            stmt.bindString(3, stampInfos);
        }
        stmt.bindLong(4, entity.getBgUpdateTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StampListInfo readEntity(Cursor cursor, int offset) {
        // Reads from offset onward, so the row's columns need not begin at index 0 of the cursor.
        StampListInfo entity = new StampListInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // noteUuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stampInfos
            cursor.getLong(offset + 3) // bgUpdateTime
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, StampListInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStampInfos(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBgUpdateTime(cursor.getLong(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(StampListInfo entity, long rowId) {
        // Writes the assigned row id back, turning a null id into a real one so hasKey becomes
        // true.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(StampListInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(StampListInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
