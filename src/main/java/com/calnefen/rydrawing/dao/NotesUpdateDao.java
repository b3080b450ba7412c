/*
 * Maps NotesUpdate objects to rows of the table NOTES_UPDATE with the same greenDAO pattern as
 * NoteDao. The ordinal of each of the six Properties fixes its column in createTable, its bind
 * index (ordinal plus one) in bindValues and its cursor position in readEntity. Unlike NoteDao,
 * syncDate is a nullable Long, so its column allows NULL and is read with an isNull check. No
 * session is kept, and entities get none attached.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.NotesUpdate;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "NOTES_UPDATE".
 */
public class NotesUpdateDao extends AbstractDao<NotesUpdate, Long> {

    public static final String TABLENAME = "NOTES_UPDATE";

    /**
     * Properties of entity NotesUpdate.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SyncDate = new Property(1, Long.class, "syncDate", false, "SYNC_DATE");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property ServerId = new Property(3, String.class, "serverId", false, "SERVER_ID");
        public final static Property Uuid = new Property(4, String.class, "uuid", false, "UUID");
        public final static Property ParentUuid = new Property(5, String.class, "parentUuid", false, "PARENT_UUID");
    }


    public NotesUpdateDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; nothing here stores it or attaches it to entities.
     */
    public NotesUpdateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of causing an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SYNC_DATE has no NOT NULL because syncDate is a Long object; TYPE, an int, is the only
        // column that must hold a value besides the key.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTES_UPDATE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SYNC_DATE\" INTEGER," + // 1: syncDate
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"SERVER_ID\" TEXT," + // 3: serverId
                "\"UUID\" TEXT," + // 4: uuid
                "\"PARENT_UUID\" TEXT);"); // 5: parentUuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTES_UPDATE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NotesUpdate entity) {
        // The statement may be reused, so old bindings are cleared; any field skipped below is
        // then written as NULL rather than as the previous row's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so SQLite assigns the next id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Unlike the primitive dates in NoteDao, this Long may be null and is then stored as NULL.
        Long syncDate = entity.getSyncDate();
        if (syncDate != null) {
            stmt.bindLong(2, syncDate);
        }
        // type is a primitive int, so it is always bound and fills the NOT NULL TYPE column.
        stmt.bindLong(3, entity.getType());
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(4, serverId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(6, parentUuid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NotesUpdate entity) {
        // Same bindings and indexes as the DatabaseStatement overload, for a plain Android
        // SQLiteStatement; both must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long syncDate = entity.getSyncDate();
        if (syncDate != null) {
            stmt.bindLong(2, syncDate);
        }
        stmt.bindLong(3, entity.getType());
 
        String serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindString(4, serverId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(5, uuid);
        }
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(6, parentUuid);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id from the first column of this entity's part of the row, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public boolean hasKey(NotesUpdate entity) {
        // A null id means the row has not been inserted yet.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    public NotesUpdate readEntity(Cursor cursor, int offset) {
        // Builds a NotesUpdate from the row in Properties order; only type is read without an
        // isNull check, since it is the only NOT NULL column besides the key.
        NotesUpdate entity = new NotesUpdate( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // syncDate
            cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // serverId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // uuid
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // parentUuid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NotesUpdate entity, int offset) {
        // Refreshes an existing instance from the row, overwriting all six fields, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSyncDate(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setServerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setParentUuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(NotesUpdate entity, long rowId) {
        // Since _id is INTEGER PRIMARY KEY it equals SQLite's rowid, so the value returned by the
        // insert becomes the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(NotesUpdate entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // True declares that instances can be changed after construction, as the setters used by
        // the in-place readEntity and updateKeyAfterInsert require.
        return true;
    }
    
}
