/*
 * Maps Note objects to rows of the SQLite table NOTE through greenDAO's AbstractDao, keyed by a
 * Long id that SQLite assigns on insert. Each of the 29 Properties has an ordinal that must agree
 * with three other places: the column order in createTable, the 1-based bind index in both
 * bindValues overloads (ordinal plus one), and the 0-based cursor position in readEntity (offset
 * plus ordinal). Changing any one of these alone shifts every later column. On insert the base
 * class binds values, copies the new row id back through updateKeyAfterInsert and hands the
 * session to the entity in attachEntity. findByParentUuid builds its query once and shares it.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.Note;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "NOTE".
 */
public class NoteDao extends AbstractDao<Note, Long> {

    /**
     * Same name that createTable and dropTable quote in their SQL.
     */
    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key; it is stored in column "_id", not "id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServiceId = new Property(1, String.class, "serviceId", false, "SERVICE_ID");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property NoteName = new Property(3, String.class, "noteName", false, "NOTE_NAME");
        public final static Property ParentUuid = new Property(4, String.class, "parentUuid", false, "PARENT_UUID");
        public final static Property VersionCode = new Property(5, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property CreateDate = new Property(6, long.class, "createDate", false, "CREATE_DATE");
        public final static Property ModifiedDate = new Property(7, long.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property BgUpdateTime = new Property(8, long.class, "bgUpdateTime", false, "BG_UPDATE_TIME");
        public final static Property TopDate = new Property(9, long.class, "topDate", false, "TOP_DATE");
        public final static Property SyncDate = new Property(10, long.class, "syncDate", false, "SYNC_DATE");
        public final static Property Status = new Property(11, int.class, "status", false, "STATUS");
        /**
         * Width, Height and BgImgType are stored under the column names "W", "H" and "bgType", not
         * derived from the field names, so raw SQL must use each property's column name.
         */
        public final static Property Width = new Property(12, int.class, "width", false, "W");
        public final static Property Height = new Property(13, int.class, "height", false, "H");
        public final static Property BgImgType = new Property(14, int.class, "bgImgType", false, "bgType");
        public final static Property ImageFileName = new Property(15, String.class, "imageFileName", false, "IMAGE_FILE_NAME");
        public final static Property ThumbnailFileName = new Property(16, String.class, "thumbnailFileName", false, "THUMBNAIL_FILE_NAME");
        /**
         * The field bgFileName is stored in column BG_IMG_PATH.
         */
        public final static Property BgFileName = new Property(17, String.class, "bgFileName", false, "BG_IMG_PATH");
        public final static Property LastBgFileName = new Property(18, String.class, "lastBgFileName", false, "LAST_BG_FILE_NAME");
        public final static Property IsBgModified = new Property(19, boolean.class, "isBgModified", false, "IS_BG_MODIFIED");
        public final static Property PenArray = new Property(20, String.class, "penArray", false, "PEN_ARRAY");
        public final static Property CurrentPenType = new Property(21, int.class, "currentPenType", false, "CURRENT_PEN_TYPE");
        public final static Property CurOprNo = new Property(22, int.class, "curOprNo", false, "CUR_OPR_NO");
        public final static Property ServerOprNo = new Property(23, int.class, "serverOprNo", false, "SERVER_OPR_NO");
        public final static Property Size = new Property(24, long.class, "size", false, "SIZE");
        public final static Property ImportanceType = new Property(25, int.class, "importanceType", false, "IMPORTANCE_TYPE");
        public final static Property Memo = new Property(26, String.class, "memo", false, "MEMO");
        public final static Property SortTimestamp = new Property(27, long.class, "sortTimestamp", false, "SORT_TIMESTAMP");
        public final static Property StampListInfo = new Property(28, String.class, "stampListInfo", false, "STAMP_LIST_INFO");
    }


    /**
     * With this constructor daoSession stays null, so attachEntity hands null to every entity it
     * attaches.
     */
    public NoteDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept so that attachEntity can give it to each Note loaded or inserted through
     * this DAO.
     */
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Primitive fields get NOT NULL columns, while the Long id and the String fields are
        // nullable, which is why readEntity checks isNull only for the latter.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVICE_ID\" TEXT," + // 1: serviceId
                "\"UUID\" TEXT," + // 2: uuid
                "\"NOTE_NAME\" TEXT," + // 3: noteName
                "\"PARENT_UUID\" TEXT," + // 4: parentUuid
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 5: versionCode
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 6: createDate
                "\"MODIFIED_DATE\" INTEGER NOT NULL ," + // 7: modifiedDate
                "\"BG_UPDATE_TIME\" INTEGER NOT NULL ," + // 8: bgUpdateTime
                "\"TOP_DATE\" INTEGER NOT NULL ," + // 9: topDate
                "\"SYNC_DATE\" INTEGER NOT NULL ," + // 10: syncDate
                "\"STATUS\" INTEGER NOT NULL ," + // 11: status
                "\"W\" INTEGER NOT NULL ," + // 12: width
                "\"H\" INTEGER NOT NULL ," + // 13: height
                "\"bgType\" INTEGER NOT NULL ," + // 14: bgImgType
                "\"IMAGE_FILE_NAME\" TEXT," + // 15: imageFileName
                "\"THUMBNAIL_FILE_NAME\" TEXT," + // 16: thumbnailFileName
                "\"BG_IMG_PATH\" TEXT," + // 17: bgFileName
                "\"LAST_BG_FILE_NAME\" TEXT," + // 18: lastBgFileName
                "\"IS_BG_MODIFIED\" INTEGER NOT NULL ," + // 19: isBgModified
                "\"PEN_ARRAY\" TEXT," + // 20: penArray
                "\"CURRENT_PEN_TYPE\" INTEGER NOT NULL ," + // 21: currentPenType
                "\"CUR_OPR_NO\" INTEGER NOT NULL ," + // 22: curOprNo
                "\"SERVER_OPR_NO\" INTEGER NOT NULL ," + // 23: serverOprNo
                "\"SIZE\" INTEGER NOT NULL ," + // 24: size
                "\"IMPORTANCE_TYPE\" INTEGER NOT NULL ," + // 25: importanceType
                "\"MEMO\" TEXT," + // 26: memo
                "\"SORT_TIMESTAMP\" INTEGER NOT NULL ," + // 27: sortTimestamp
                "\"STAMP_LIST_INFO\" TEXT);"); // 28: stampListInfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there fails with an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTE\"";
        db.execSQL(sql);
    }

    @Override
    public boolean hasKey(Note entity) {
        // A null id means the note has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Note entity) {
        // The statement may be reused for several entities, so old values are cleared first;
        // otherwise a null field skipped below would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A new note with null id leaves slot 1 NULL, so AUTOINCREMENT picks the next id, which
        // updateKeyAfterInsert then stores in the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(2, serviceId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }
 
        String noteName = entity.getNoteName();
        if (noteName != null) {
            stmt.bindString(4, noteName);
        }
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(5, parentUuid);
        }
        // Primitive fields are always bound, int values widened to long, which keeps the NOT NULL
        // columns satisfied.
        stmt.bindLong(6, entity.getVersionCode());
        stmt.bindLong(7, entity.getCreateDate());
        stmt.bindLong(8, entity.getModifiedDate());
        stmt.bindLong(9, entity.getBgUpdateTime());
        stmt.bindLong(10, entity.getTopDate());
        stmt.bindLong(11, entity.getSyncDate());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getWidth());
        stmt.bindLong(14, entity.getHeight());
        stmt.bindLong(15, entity.getBgImgType());
 
        String imageFileName = entity.getImageFileName();
        if (imageFileName != null) {
            stmt.bindString(16, imageFileName);
        }
 
        String thumbnailFileName = entity.getThumbnailFileName();
        if (thumbnailFileName != null) {
            stmt.bindString(17, thumbnailFileName);
        }
 
        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(18, bgFileName);
        }
 
        String lastBgFileName = entity.getLastBgFileName();
        if (lastBgFileName != null) {
            stmt.bindString(19, lastBgFileName);
        }
        // The boolean is stored as 1 or 0, and readEntity turns it back with getShort != 0.
        stmt.bindLong(20, entity.getIsBgModified() ? 1L: 0L);
 
        String penArray = entity.getPenArray();
        if (penArray != null) {
            stmt.bindString(21, penArray);
        }
        stmt.bindLong(22, entity.getCurrentPenType());
        stmt.bindLong(23, entity.getCurOprNo());
        stmt.bindLong(24, entity.getServerOprNo());
        stmt.bindLong(25, entity.getSize());
        stmt.bindLong(26, entity.getImportanceType());
 
        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(27, memo);
        }
        stmt.bindLong(28, entity.getSortTimestamp());
 
        String stampListInfo = entity.getStampListInfo();
        if (stampListInfo != null) {
            stmt.bindString(29, stampListInfo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Note entity) {
        // Binds the same values at the same indexes as the DatabaseStatement overload, for a plain
        // Android SQLiteStatement; a column change must be made in both.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String serviceId = entity.getServiceId();
        if (serviceId != null) {
            stmt.bindString(2, serviceId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(3, uuid);
        }
 
        String noteName = entity.getNoteName();
        if (noteName != null) {
            stmt.bindString(4, noteName);
        }
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(5, parentUuid);
        }
        stmt.bindLong(6, entity.getVersionCode());
        stmt.bindLong(7, entity.getCreateDate());
        stmt.bindLong(8, entity.getModifiedDate());
        stmt.bindLong(9, entity.getBgUpdateTime());
        stmt.bindLong(10, entity.getTopDate());
        stmt.bindLong(11, entity.getSyncDate());
        stmt.bindLong(12, entity.getStatus());
        stmt.bindLong(13, entity.getWidth());
        stmt.bindLong(14, entity.getHeight());
        stmt.bindLong(15, entity.getBgImgType());
 
        String imageFileName = entity.getImageFileName();
        if (imageFileName != null) {
            stmt.bindString(16, imageFileName);
        }
 
        String thumbnailFileName = entity.getThumbnailFileName();
        if (thumbnailFileName != null) {
            stmt.bindString(17, thumbnailFileName);
        }
 
        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(18, bgFileName);
        }
 
        String lastBgFileName = entity.getLastBgFileName();
        if (lastBgFileName != null) {
            stmt.bindString(19, lastBgFileName);
        }
        stmt.bindLong(20, entity.getIsBgModified() ? 1L: 0L);
 
        String penArray = entity.getPenArray();
        if (penArray != null) {
            stmt.bindString(21, penArray);
        }
        stmt.bindLong(22, entity.getCurrentPenType());
        stmt.bindLong(23, entity.getCurOprNo());
        stmt.bindLong(24, entity.getServerOprNo());
        stmt.bindLong(25, entity.getSize());
        stmt.bindLong(26, entity.getImportanceType());
 
        String memo = entity.getMemo();
        if (memo != null) {
            stmt.bindString(27, memo);
        }
        stmt.bindLong(28, entity.getSortTimestamp());
 
        String stampListInfo = entity.getStampListInfo();
        if (stampListInfo != null) {
            stmt.bindString(29, stampListInfo);
        }
    }

    @Override
    protected final void attachEntity(Note entity) {
        super.attachEntity(entity);
        // Gives the entity the session stored by the two-argument constructor; it is null if the
        // one-argument constructor was used.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row (0 for a plain query), and
        // the id is always its first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // Builds a new Note from the row in Properties order; for example, with offset 0 memo is
        // read from column 26 and stampListInfo from column 28. Nullable columns become null,
        // while NOT NULL columns are read directly, and isBgModified is true for any stored value
        // other than 0.
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // noteName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // parentUuid
            cursor.getInt(offset + 5), // versionCode
            cursor.getLong(offset + 6), // createDate
            cursor.getLong(offset + 7), // modifiedDate
            cursor.getLong(offset + 8), // bgUpdateTime
            cursor.getLong(offset + 9), // topDate
            cursor.getLong(offset + 10), // syncDate
            cursor.getInt(offset + 11), // status
            cursor.getInt(offset + 12), // width
            cursor.getInt(offset + 13), // height
            cursor.getInt(offset + 14), // bgImgType
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // imageFileName
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // thumbnailFileName
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // bgFileName
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // lastBgFileName
            cursor.getShort(offset + 19) != 0, // isBgModified
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // penArray
            cursor.getInt(offset + 21), // currentPenType
            cursor.getInt(offset + 22), // curOprNo
            cursor.getInt(offset + 23), // serverOprNo
            cursor.getLong(offset + 24), // size
            cursor.getInt(offset + 25), // importanceType
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // memo
            cursor.getLong(offset + 27), // sortTimestamp
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28) // stampListInfo
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Overwrites every field of an existing instance from the row, null included, using the
        // same column positions as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServiceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNoteName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setParentUuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVersionCode(cursor.getInt(offset + 5));
        entity.setCreateDate(cursor.getLong(offset + 6));
        entity.setModifiedDate(cursor.getLong(offset + 7));
        entity.setBgUpdateTime(cursor.getLong(offset + 8));
        entity.setTopDate(cursor.getLong(offset + 9));
        entity.setSyncDate(cursor.getLong(offset + 10));
        entity.setStatus(cursor.getInt(offset + 11));
        entity.setWidth(cursor.getInt(offset + 12));
        entity.setHeight(cursor.getInt(offset + 13));
        entity.setBgImgType(cursor.getInt(offset + 14));
        entity.setImageFileName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setThumbnailFileName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setBgFileName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLastBgFileName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setIsBgModified(cursor.getShort(offset + 19) != 0);
        entity.setPenArray(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setCurrentPenType(cursor.getInt(offset + 21));
        entity.setCurOprNo(cursor.getInt(offset + 22));
        entity.setServerOprNo(cursor.getInt(offset + 23));
        entity.setSize(cursor.getLong(offset + 24));
        entity.setImportanceType(cursor.getInt(offset + 25));
        entity.setMemo(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setSortTimestamp(cursor.getLong(offset + 27));
        entity.setStampListInfo(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Note entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, SQLite's rowid is the id itself, so the value
        // returned by the insert becomes the note's key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Note entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // True declares that a Note can be changed after construction, as the setters used by the
        // in-place readEntity and updateKeyAfterInsert require.
        return true;
    }
    
    /** Returns the notes whose parent UUID equals the given one; the query is built once and cached. */
    public List<Note> findByParentUuid(String parentUuid) {
        // The lock keeps two threads calling this for the first time from each building a query;
        // it is held only around the check and the build.
        synchronized (this) {
            if (parentUuidQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                // The null is only a placeholder for parameter 0, which each call replaces with
                // its own argument.
                queryBuilder.where(Properties.ParentUuid.eq(null));
                parentUuidQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy of the shared query, so setting the
        // parameter on one thread does not change another thread's copy.
        Query<Note> query = parentUuidQuery.forCurrentThread();
        query.setParameter(0, parentUuid);
        return query.list();
    }

    /**
     * Set only by the two-argument constructor and read in attachEntity.
     */
    private DaoSession daoSession;
    /**
     * Built lazily by findByParentUuid and then reused for the life of the DAO.
     */
    private Query<Note> parentUuidQuery;

}
