/*
 * Maps DrawingPath objects to rows of the DRAWING_PATH table for greenDAO's AbstractDao, which
 * calls these overrides to insert, load and update rows. The Properties indices, the CREATE TABLE
 * order, the 1-based bind positions and the cursor offsets share one column order and must change
 * together. Point data is kept in two nullable columns: a text column filled from getEncodedString
 * and a blob filled from getEncodedBytes, each read back through its matching setter.
 * queryByNoteUuid builds one parameterized query lazily and reuses it, giving each calling thread
 * its own copy with the uuid filled in.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "DRAWING_PATH".
*/
public class DrawingPathDao extends AbstractDao<DrawingPath, Long> {

    public static final String TABLENAME = "DRAWING_PATH";

    /**
     * Properties of entity DrawingPath.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The twelve columns take positions 0 to 11; position N is cursor offset N and bind
         * parameter N+1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Number = new Property(1, int.class, "number", false, "NUMBER");
        public final static Property NoteUuid = new Property(2, String.class, "noteUuid", false, "NOTE_UUID");
        public final static Property PaintAlpha = new Property(3, int.class, "paintAlpha", false, "PAINT_ALPHA");
        public final static Property PaintColor = new Property(4, int.class, "paintColor", false, "PAINT_COLOR");
        /**
         * The float paintWidth lives in a REAL column. It is widened to double by bindDouble and
         * narrowed back by getFloat, so the value returns unchanged.
         */
        public final static Property PaintWidth = new Property(5, float.class, "paintWidth", false, "PAINT_WIDTH");
        public final static Property PaintType = new Property(6, int.class, "paintType", false, "PAINT_TYPE");
        public final static Property OperationType = new Property(7, int.class, "operationType", false, "OPERATION_TYPE");
        public final static Property ImgPath = new Property(8, String.class, "imgPath", false, "IMG_PATH");
        public final static Property Transform = new Property(9, String.class, "transform", false, "TRANSFORM");
        /**
         * pointsData and pointBytes name the columns, but the entity is written and refreshed
         * through getEncodedString, getEncodedBytes and their setters, not through accessors of
         * these names.
         */
        public final static Property PointsData = new Property(10, String.class, "pointsData", false, "POINTS_DATA");
        public final static Property PointBytes = new Property(11, byte[].class, "pointBytes", false, "POINT_BYTES");
    }

    /**
     * Built on first use by queryByNoteUuid and reused afterwards; its creation is guarded by this
     * DAO's monitor.
     */
    private Query<DrawingPath> noteUuidQuery;


    /**
     * This class overrides no attachEntity, so it keeps no session and entities are not given one
     * here.
     */
    public DrawingPathDao(DaoConfig config) {
        super(config);
    }
    
    public DrawingPathDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IF NOT EXISTS is added when ifNotExists is true. Numeric columns are NOT NULL, while
        // NOTE_UUID, IMG_PATH, TRANSFORM and both point columns allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"DRAWING_PATH\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NUMBER\" INTEGER NOT NULL ," + // 1: number
                "\"NOTE_UUID\" TEXT," + // 2: noteUuid
                "\"PAINT_ALPHA\" INTEGER NOT NULL ," + // 3: paintAlpha
                "\"PAINT_COLOR\" INTEGER NOT NULL ," + // 4: paintColor
                "\"PAINT_WIDTH\" REAL NOT NULL ," + // 5: paintWidth
                "\"PAINT_TYPE\" INTEGER NOT NULL ," + // 6: paintType
                "\"OPERATION_TYPE\" INTEGER NOT NULL ," + // 7: operationType
                "\"IMG_PATH\" TEXT," + // 8: imgPath
                "\"TRANSFORM\" TEXT," + // 9: transform
                "\"POINTS_DATA\" TEXT," + // 10: pointsData
                "\"POINT_BYTES\" BLOB);"); // 11: pointBytes
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without ifExists, dropping a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DRAWING_PATH\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DrawingPath entity) {
        // Clearing first makes any null field left unbound read as NULL instead of a value from
        // the previous entity on this reused statement. An unbound id lets AUTOINCREMENT assign
        // the key.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNumber());
 
        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(3, noteUuid);
        }
        stmt.bindLong(4, entity.getPaintAlpha());
        stmt.bindLong(5, entity.getPaintColor());
        stmt.bindDouble(6, entity.getPaintWidth());
        stmt.bindLong(7, entity.getPaintType());
        stmt.bindLong(8, entity.getOperationType());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(9, imgPath);
        }
 
        String transform = entity.getTransform();
        if (transform != null) {
            stmt.bindString(10, transform);
        }
 
        // The text form of the points goes to parameter 11 (POINTS_DATA) and the byte form to
        // parameter 12 (POINT_BYTES); either may be null and is then stored as NULL.
        String pointsData = entity.getEncodedString();
        if (pointsData != null) {
            stmt.bindString(11, pointsData);
        }
 
        byte[] pointBytes = entity.getEncodedBytes();
        if (pointBytes != null) {
            stmt.bindBlob(12, pointBytes);
        }
    }

    /**
     * Mirror of the DatabaseStatement overload for Android's SQLiteStatement; edit both together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DrawingPath entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getNumber());
 
        String noteUuid = entity.getNoteUuid();
        if (noteUuid != null) {
            stmt.bindString(3, noteUuid);
        }
        stmt.bindLong(4, entity.getPaintAlpha());
        stmt.bindLong(5, entity.getPaintColor());
        stmt.bindDouble(6, entity.getPaintWidth());
        stmt.bindLong(7, entity.getPaintType());
        stmt.bindLong(8, entity.getOperationType());
 
        String imgPath = entity.getImgPath();
        if (imgPath != null) {
            stmt.bindString(9, imgPath);
        }
 
        String transform = entity.getTransform();
        if (transform != null) {
            stmt.bindString(10, transform);
        }
 
        String pointsData = entity.getEncodedString();
        if (pointsData != null) {
            stmt.bindString(11, pointsData);
        }
 
        byte[] pointBytes = entity.getEncodedBytes();
        if (pointBytes != null) {
            stmt.bindBlob(12, pointBytes);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL key column gives a null key instead of 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DrawingPath readEntity(Cursor cursor, int offset) {
        // Arguments follow Properties order from offset. With offset 0, noteUuid is column 2 and
        // pointBytes is column 11, and NULL in a nullable column becomes null.
        DrawingPath entity = new DrawingPath(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // noteUuid
            cursor.getInt(offset + 3), // paintAlpha
            cursor.getInt(offset + 4), // paintColor
            cursor.getFloat(offset + 5), // paintWidth
            cursor.getInt(offset + 6), // paintType
            cursor.getInt(offset + 7), // operationType
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // transform
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // pointsData
            cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11) // pointBytes
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DrawingPath entity, int offset) {
        // Overwrites every field of an existing instance, including both encoded point forms,
        // using the same offsets as the constructing overload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNumber(cursor.getInt(offset + 1));
        entity.setNoteUuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPaintAlpha(cursor.getInt(offset + 3));
        entity.setPaintColor(cursor.getInt(offset + 4));
        entity.setPaintWidth(cursor.getFloat(offset + 5));
        entity.setPaintType(cursor.getInt(offset + 6));
        entity.setOperationType(cursor.getInt(offset + 7));
        entity.setImgPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTransform(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEncodedString(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setEncodedBytes(cursor.isNull(offset + 11) ? null : cursor.getBlob(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DrawingPath entity, long rowId) {
        // Stores the row id assigned on insert, so hasKey becomes true and later updates hit the
        // same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DrawingPath entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * The entity must be non-null here, unlike in getKey, which returns null for a null entity.
     */
    @Override
    public boolean hasKey(DrawingPath entity) {
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Returns the paths whose note uuid equals the given one. */
    public List<DrawingPath> queryByNoteUuid(String noteUuid) {
        // Only the lazy creation is synchronized, so threads arriving together still build the
        // query once. The null in eq(null) is a placeholder for parameter 0.
        synchronized (this) {
            if (noteUuidQuery == null) {
                QueryBuilder<DrawingPath> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.NoteUuid.eq(null));
                noteUuidQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by the calling thread, so setParameter cannot
        // change the uuid another thread is querying with.
        Query<DrawingPath> query = noteUuidQuery.forCurrentThread();
        query.setParameter(0, noteUuid);
        // list() runs the query and loads all matching rows; an empty list means no path has that
        // note uuid.
        return query.list();
    }

}
