/*
 * Maps SearchHistoryItem objects to SEARCH_HISTORY_ITEM rows for greenDAO's AbstractDao: the
 * schema SQL, bindValues copying fields into statement parameters, and readEntity copying a cursor
 * row back all follow the Properties ordinal order. The id is a primitive long, so hasKey tests it
 * against 0, and updateKeyAfterInsert replaces the 0 with the row id SQLite picked. The date
 * travels as a count of milliseconds in an INTEGER column and is rebuilt into a java.util.Date on
 * read.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.SearchHistoryItem;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SEARCH_HISTORY_ITEM". The entity's id is 0 until the row is stored.
 */
public class SearchHistoryItemDao extends AbstractDao<SearchHistoryItem, Long> {

    public static final String TABLENAME = "SEARCH_HISTORY_ITEM";

    /**
     * Properties of entity SearchHistoryItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * long.class rather than Long.class: the entity's key can never be null, which is why 0
         * stands for a missing key.
         */
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property UserId = new Property(3, String.class, "userId", false, "USER_ID");
    }


    public SearchHistoryItemDao(DaoConfig config) {
        super(config);
    }

    public SearchHistoryItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_HISTORY_ITEM\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT ," + // 1: text
                "\"DATE\" INTEGER ," + // 2: date
                "\"USER_ID\" TEXT);"); // 3: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_HISTORY_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, SearchHistoryItem entity) {
        // The statement is reused, and bindings persist until cleared; without this, a null text,
        // date or user id skipped below would be stored with the previous item's value.
        stmt.clearBindings();

        // 0 marks an item not stored yet; leaving the key unbound lets SQLite assign it.
        long id = entity.getId();
        if (id != 0) {
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            // Example: a Date 1500 ms after the epoch is stored as 1500, and readEntity rebuilds
            // it as new Date(1500), so the value round-trips to the millisecond.
            stmt.bindLong(3, date.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, SearchHistoryItem entity) {
        // Must stay index-for-index identical to the overload above, since which one runs depends
        // on the statement type.
        stmt.clearBindings();

        // 0 marks an item not stored yet; leaving the key unbound lets SQLite assign it.
        long id = entity.getId();
        if (id != 0) {
            stmt.bindLong(1, id);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(4, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public SearchHistoryItem readEntity(Cursor cursor, int offset) {
        // The id is read with a plain getLong and no null branch, because the entity field is a
        // primitive long.
        SearchHistoryItem entity = new SearchHistoryItem( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, SearchHistoryItem entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(SearchHistoryItem entity, long rowId) {
        // Replaces the 0 id with the assigned row id, so hasKey turns true and the next bindValues
        // for this object binds the id explicitly instead of leaving it to SQLite.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(SearchHistoryItem entity) {
        if(entity != null) {
            // The long is boxed, so an unsaved item yields 0 here, not null.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(SearchHistoryItem entity) {
        return entity.getId() != 0;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
