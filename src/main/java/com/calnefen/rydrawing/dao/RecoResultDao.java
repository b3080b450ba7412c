/*
 * Maps RecoResult objects to rows of the RECO_RESULT table for greenDAO's AbstractDao: createTable
 * and dropTable manage the schema, the bindValues overloads copy an entity's fields into statement
 * parameters, and the readEntity methods copy a cursor row back. One column order, fixed by the
 * Properties ordinals, is shared by the CREATE TABLE SQL, the bind indices (ordinal plus one) and
 * the cursor offsets. The id starts null, SQLite assigns it on insert, and updateKeyAfterInsert
 * writes it back, after which hasKey and getKey see it.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.RecoResult;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "RECO_RESULT".
 */
public class RecoResultDao extends AbstractDao<RecoResult, Long> {

    public static final String TABLENAME = "RECO_RESULT";

    /**
     * Properties of entity RecoResult.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, shared with the CREATE TABLE order and the
         * readEntity offsets; true marks this as the primary key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property NoteUuid = new Property(1, String.class, "noteUuid", false, "NOTE_UUID");
        /**
         * A primitive int, so the column is NOT NULL and the value is bound and read with no null
         * check.
         */
        public final static Property RecoNum = new Property(2, int.class, "recoNum", false, "RECO_NUM");
        public final static Property RecoText = new Property(3, String.class, "recoText", false, "RECO_TEXT");
        public final static Property Language = new Property(4, String.class, "language", false, "LANGUAGE");
    }


    public RecoResultDao(DaoConfig config) {
        super(config);
    }

    public RecoResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "RECO_RESULT"
        // (...), so a second call on the same database does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RECO_RESULT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NOTE_UUID\" TEXT ," + // 1: noteUuid
                "\"RECO_NUM\" INTEGER NOT NULL ," + // 2: recoNum
                "\"RECO_TEXT\" TEXT ," + // 3: recoText
                "\"LANGUAGE\" TEXT);"); // 4: language
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECO_RESULT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecoResult entity) {
        // A reused statement keeps earlier bindings until cleared; without this, a null note uuid,
        // text or language skipped below would be written with the previous entity's value instead
        // of NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so NULL is inserted and SQLite assigns the next
        // AUTOINCREMENT row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }
        stmt.bindLong(3, entity.getRecoNum());

        String recoText = entity.getRecoText();
        if (recoText != null) {
            stmt.bindString(4, recoText);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(5, language);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecoResult entity) {
        // Must bind the same indices as the DatabaseStatement overload, because which of the two
        // runs depends on the statement type.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(2, noteUuid);
        }
        stmt.bindLong(3, entity.getRecoNum());

        String recoText = entity.getRecoText();
        if (recoText != null) {
            stmt.bindString(4, recoText);
        }

        String language = entity.getLanguage();
        if (language != null) {
            stmt.bindString(5, language);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public RecoResult readEntity(Cursor cursor, int offset) {
        // Column reads start at offset rather than 0, so the entity can be read from a cursor
        // whose row holds other columns first.
        RecoResult entity = new RecoResult( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // noteUuid
            cursor.getInt(offset + 2), // recoNum
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // recoText
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // language
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, RecoResult entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNoteUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRecoNum(cursor.getInt(offset + 2));
        entity.setRecoText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLanguage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(RecoResult entity, long rowId) {
        // rowId is the id SQLite assigned: an entity inserted with a null id that gets row 7 ends
        // with getId() == 7, so hasKey turns true and later updates or deletes by key target that
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecoResult entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecoResult entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets the base class run updates for this entity.
        return true;
    }

}
