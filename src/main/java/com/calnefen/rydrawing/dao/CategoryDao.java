/*
 * Maps Category objects to rows of the CATEGORY table for greenDAO's AbstractDao, which calls the
 * overrides here to insert, load, refresh and update rows. createTable and dropTable issue the
 * DDL. bindValues copies the nineteen fields into the 1-based parameters of a prepared statement,
 * and the readEntity methods copy them back from a cursor starting at a column offset. The
 * Properties indices, the CREATE TABLE column order, the bind positions and the cursor offsets all
 * share one column order, so any change must be made in all four. After an insert the generated
 * row id is written back into the entity, and attachEntity hands entities the DaoSession given to
 * the constructor.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.model.Category;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CATEGORY".
*/
public class CategoryDao extends AbstractDao<Category, Long> {

    /**
     * Table name as used in the quoted identifiers of createTable and dropTable; that SQL spells
     * the name out rather than reading this constant, so a rename must touch both.
     */
    public static final String TABLENAME = "CATEGORY";

    /**
     * Properties of entity Category.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position: it equals the cursor offset read in
         * readEntity and is one less than the parameter index used in bindValues. The last
         * argument is the database column name, and only this id column is marked as the primary
         * key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServiceId = new Property(1, String.class, "serviceId", false, "SERVICE_ID");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property ParentUuid = new Property(3, String.class, "parentUuid", false, "PARENT_UUID");
        public final static Property CoverImageFileName = new Property(4, String.class, "coverImageFileName", false, "COVER_IMAGE_FILE_NAME");
        /**
         * Column names are not always derived from the field name: bgImgType is stored in bgType,
         * status in status2 and sortType in sort, so raw SQL must use these spellings.
         */
        public final static Property BgImgType = new Property(5, int.class, "bgImgType", false, "bgType");
        public final static Property BgFileName = new Property(6, String.class, "bgFileName", false, "BG_FILE_NAME");
        public final static Property Count = new Property(7, int.class, "count", false, "COUNT");
        public final static Property Name = new Property(8, String.class, "name", false, "NAME");
        public final static Property CreateDate = new Property(9, long.class, "createDate", false, "CREATE_DATE");
        public final static Property ModifiedDate = new Property(10, long.class, "modifiedDate", false, "MODIFIED_DATE");
        public final static Property VersionCode = new Property(11, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property Status = new Property(12, int.class, "status", false, "status2");
        public final static Property TopDate = new Property(13, long.class, "topDate", false, "TOP_DATE");
        public final static Property SyncDate = new Property(14, long.class, "syncDate", false, "SYNC_DATE");
        public final static Property SortType = new Property(15, int.class, "sortType", false, "sort");
        public final static Property CategoryType = new Property(16, int.class, "categoryType", false, "CATEGORY_TYPE");
        public final static Property CoverId = new Property(17, int.class, "coverId", false, "COVER_ID");
        public final static Property SortTimeStamp = new Property(18, long.class, "sortTimeStamp", false, "SORT_TIME_STAMP");
    }

    /**
     * Session passed in by the two-argument constructor and handed to entities in attachEntity; it
     * stays null when the one-argument constructor is used.
     */
    private DaoSession daoSession;


    public CategoryDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "CATEGORY", so
        // running it against an existing schema does nothing instead of failing. Primitive-backed
        // columns are NOT NULL, while String-backed ones may hold NULL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"CATEGORY\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SERVICE_ID\" TEXT," + // 1: serviceId
                "\"UUID\" TEXT," + // 2: uuid
                "\"PARENT_UUID\" TEXT," + // 3: parentUuid
                "\"COVER_IMAGE_FILE_NAME\" TEXT," + // 4: coverImageFileName
                "\"bgType\" INTEGER NOT NULL ," + // 5: bgImgType
                "\"BG_FILE_NAME\" TEXT," + // 6: bgFileName
                "\"COUNT\" INTEGER NOT NULL ," + // 7: count
                "\"NAME\" TEXT," + // 8: name
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 9: createDate
                "\"MODIFIED_DATE\" INTEGER NOT NULL ," + // 10: modifiedDate
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 11: versionCode
                "\"status2\" INTEGER NOT NULL ," + // 12: status
                "\"TOP_DATE\" INTEGER NOT NULL ," + // 13: topDate
                "\"SYNC_DATE\" INTEGER NOT NULL ," + // 14: syncDate
                "\"sort\" INTEGER NOT NULL ," + // 15: sortType
                "\"CATEGORY_TYPE\" INTEGER NOT NULL ," + // 16: categoryType
                "\"COVER_ID\" INTEGER NOT NULL ," + // 17: coverId
                "\"SORT_TIME_STAMP\" INTEGER NOT NULL );"); // 18: sortTimeStamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail, so pass true
        // when the table's presence is unknown.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CATEGORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Category entity) {
        // Statements are reused across entities, so bindings are cleared first. A null field is
        // then simply left unbound and its parameter reads as NULL rather than keeping the
        // previous entity's value. A null id left unbound lets AUTOINCREMENT pick the key.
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
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(4, parentUuid);
        }
 
        String coverImageFileName = entity.getCoverImageFileName();
        if (coverImageFileName != null) {
            stmt.bindString(5, coverImageFileName);
        }
        // Primitive fields are bound unconditionally, matching their NOT NULL columns. Parameter N
        // holds property index N-1; for example, bgImgType (index 5) goes to parameter 6.
        stmt.bindLong(6, entity.getBgImgType());
 
        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(7, bgFileName);
        }
        stmt.bindLong(8, entity.getCount());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }
        // Dates are bound as raw long values, the same numbers readEntity returns.
        stmt.bindLong(10, entity.getCreateDate());
        stmt.bindLong(11, entity.getModifiedDate());
        stmt.bindLong(12, entity.getVersionCode());
        stmt.bindLong(13, entity.getStatus());
        stmt.bindLong(14, entity.getTopDate());
        stmt.bindLong(15, entity.getSyncDate());
        stmt.bindLong(16, entity.getSortType());
        stmt.bindLong(17, entity.getCategoryType());
        stmt.bindLong(18, entity.getCoverId());
        stmt.bindLong(19, entity.getSortTimeStamp());
    }

    /**
     * Same binding as the DatabaseStatement overload, used on the Android SQLiteStatement path;
     * any column change must be mirrored in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Category entity) {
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
 
        String parentUuid = entity.getParentUuid();
        if (parentUuid != null) {
            stmt.bindString(4, parentUuid);
        }
 
        String coverImageFileName = entity.getCoverImageFileName();
        if (coverImageFileName != null) {
            stmt.bindString(5, coverImageFileName);
        }
        stmt.bindLong(6, entity.getBgImgType());
 
        String bgFileName = entity.getBgFileName();
        if (bgFileName != null) {
            stmt.bindString(7, bgFileName);
        }
        stmt.bindLong(8, entity.getCount());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(9, name);
        }
        stmt.bindLong(10, entity.getCreateDate());
        stmt.bindLong(11, entity.getModifiedDate());
        stmt.bindLong(12, entity.getVersionCode());
        stmt.bindLong(13, entity.getStatus());
        stmt.bindLong(14, entity.getTopDate());
        stmt.bindLong(15, entity.getSyncDate());
        stmt.bindLong(16, entity.getSortType());
        stmt.bindLong(17, entity.getCategoryType());
        stmt.bindLong(18, entity.getCoverId());
        stmt.bindLong(19, entity.getSortTimeStamp());
    }

    @Override
    protected final void attachEntity(Category entity) {
        // The base class does its own bookkeeping first, then the entity receives this DAO's
        // session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at column offset+0, and a NULL there yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Fields are passed positionally in Properties order, so with offset 0 id comes from
        // column 0 and sortTimeStamp from column 18. A nonzero offset shifts every column, for
        // when this entity's columns start partway through a cursor row. Nullable text and id
        // columns become null, while NOT NULL integer columns are read directly.
        Category entity = new Category(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serviceId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uuid
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // parentUuid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // coverImageFileName
            cursor.getInt(offset + 5), // bgImgType
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // bgFileName
            cursor.getInt(offset + 7), // count
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // name
            cursor.getLong(offset + 9), // createDate
            cursor.getLong(offset + 10), // modifiedDate
            cursor.getInt(offset + 11), // versionCode
            cursor.getInt(offset + 12), // status
            cursor.getLong(offset + 13), // topDate
            cursor.getLong(offset + 14), // syncDate
            cursor.getInt(offset + 15), // sortType
            cursor.getInt(offset + 16), // categoryType
            cursor.getInt(offset + 17), // coverId
            cursor.getLong(offset + 18) // sortTimeStamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        // Refreshes an existing instance in place, using the same column mapping as the
        // constructing overload and overwriting every field, including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServiceId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setParentUuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCoverImageFileName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBgImgType(cursor.getInt(offset + 5));
        entity.setBgFileName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCount(cursor.getInt(offset + 7));
        entity.setName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCreateDate(cursor.getLong(offset + 9));
        entity.setModifiedDate(cursor.getLong(offset + 10));
        entity.setVersionCode(cursor.getInt(offset + 11));
        entity.setStatus(cursor.getInt(offset + 12));
        entity.setTopDate(cursor.getLong(offset + 13));
        entity.setSyncDate(cursor.getLong(offset + 14));
        entity.setSortType(cursor.getInt(offset + 15));
        entity.setCategoryType(cursor.getInt(offset + 16));
        entity.setCoverId(cursor.getInt(offset + 17));
        entity.setSortTimeStamp(cursor.getLong(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Category entity, long rowId) {
        // The row id from the insert becomes the entity's id, so hasKey turns true and later
        // updates target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Category entity) {
        // Unlike hasKey, this accepts a null entity and returns a null key for it.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write into existing Category instances, such as the
        // id set in updateKeyAfterInsert.
        return true;
    }
 
    @Override
    public boolean hasKey(Category entity) {
        // A null id means the entity has no row key yet. The entity itself must not be null here.
        return entity.getId() != null;
    }

}
