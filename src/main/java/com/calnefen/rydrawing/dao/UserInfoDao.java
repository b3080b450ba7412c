/*
 * Maps UserInfo objects to USER_INFO rows for greenDAO's AbstractDao, with the schema SQL,
 * statement binding and cursor reading all following the fifteen Properties ordinals: bind indices
 * 1 to 15 and cursor offsets 0 to 14. Unlike the tables with an auto-increment _id, the key
 * USER_ID is a primitive long taken from the entity and bound on every write, so the caller, not
 * SQLite, chooses it. Twelve text columns may be NULL; the key and the two storage counts are NOT
 * NULL.
 */
package com.calnefen.rydrawing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.calnefen.rydrawing.account.model.UserInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO". The key is the server's userId, so saving the same user again
 * replaces its row.
 */
public class UserInfoDao extends AbstractDao<UserInfo, Long> {

    public static final String TABLENAME = "USER_INFO";

    /**
     * Properties of entity UserInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key is a primitive long in a USER_ID column rather than "_id"; since it
         * cannot be null, no value in the entity marks it as unsaved.
         */
        public final static Property UserId = new Property(0, long.class, "userId", true, "USER_ID");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property Token = new Property(3, String.class, "token", false, "TOKEN");
        public final static Property Nickname = new Property(4, String.class, "nickname", false, "NICKNAME");
        public final static Property Sex = new Property(5, String.class, "sex", false, "SEX");
        public final static Property Phone = new Property(6, String.class, "phone", false, "PHONE");
        public final static Property FullMobilePhone = new Property(7, String.class, "fullMobilePhone", false, "FULL_MOBILE_PHONE");
        public final static Property Email = new Property(8, String.class, "email", false, "EMAIL");
        public final static Property Activated = new Property(9, String.class, "activated", false, "ACTIVATED");
        public final static Property PortraitMin = new Property(10, String.class, "portraitMin", false, "PORTRAIT_MIN");
        public final static Property PortraitMax = new Property(11, String.class, "portraitMax", false, "PORTRAIT_MAX");
        public final static Property HeadUrl = new Property(12, String.class, "headUrl", false, "HEAD_URL");
        /**
         * This and UsedStorage are primitive longs in NOT NULL columns, bound and read without
         * null checks.
         */
        public final static Property TotalStorage = new Property(13, long.class, "totalStorage", false, "TOTAL_STORAGE");
        public final static Property UsedStorage = new Property(14, long.class, "usedStorage", false, "USED_STORAGE");
    }


    public UserInfoDao(DaoConfig config) {
        super(config);
    }

    public UserInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "USER_INFO" (...),
        // so calling it again on an existing table does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USER_ID is INTEGER PRIMARY KEY without AUTOINCREMENT, which in SQLite makes it an alias
        // of the rowid: the value bound at index 1 becomes the row id, and two rows cannot share a
        // userId.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFO\" (" + //
                "\"USER_ID\" INTEGER PRIMARY KEY NOT NULL," + // 0: userId
                "\"USERNAME\" TEXT," + // 1: username
                "\"PASSWORD\" TEXT," + // 2: password
                "\"TOKEN\" TEXT," + // 3: token
                "\"NICKNAME\" TEXT," + // 4: nickname
                "\"SEX\" TEXT," + // 5: sex
                "\"PHONE\" TEXT," + // 6: phone
                "\"FULL_MOBILE_PHONE\" TEXT," + // 7: fullMobilePhone
                "\"EMAIL\" TEXT," + // 8: email
                "\"ACTIVATED\" TEXT," + // 9: activated
                "\"PORTRAIT_MIN\" TEXT," + // 10: portraitMin
                "\"PORTRAIT_MAX\" TEXT," + // 11: portraitMax
                "\"HEAD_URL\" TEXT," + // 12: headUrl
                "\"TOTAL_STORAGE\" INTEGER NOT NULL," + // 13: totalStorage
                "\"USED_STORAGE\" INTEGER NOT NULL);"); // 14: usedStorage
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UserInfo entity) {
        // The statement is reused across entities; clearing drops the previous user's values so
        // that any of the twelve optional strings left null below is stored as NULL, not as stale
        // text.
        stmt.clearBindings();
        // Bound even when 0, so the key always comes from the entity: a userId of 0 is stored as
        // key 0, because SQLite picks a row id only when the key is NULL.
        stmt.bindLong(1, entity.getUserId());

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(4, token);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(6, sex);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(7, phone);
        }

        String fullMobilePhone = entity.getFullMobilePhone();
        if (fullMobilePhone != null) {
            stmt.bindString(8, fullMobilePhone);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(9, email);
        }

        String activated = entity.getActivated();
        if (activated != null) {
            stmt.bindString(10, activated);
        }

        String portraitMin = entity.getPortraitMin();
        if (portraitMin != null) {
            stmt.bindString(11, portraitMin);
        }

        String portraitMax = entity.getPortraitMax();
        if (portraitMax != null) {
            stmt.bindString(12, portraitMax);
        }

        String headUrl = entity.getHeadUrl();
        if (headUrl != null) {
            stmt.bindString(13, headUrl);
        }
        // Indices 14 and 15 carry ordinals 13 and 14; both are always bound, so the NOT NULL
        // storage columns are always satisfied.
        stmt.bindLong(14, entity.getTotalStorage());
        stmt.bindLong(15, entity.getUsedStorage());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, UserInfo entity) {
        // Index-for-index copy of the DatabaseStatement overload; which one runs depends on the
        // statement type, so an added column goes into both.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUserId());

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(4, token);
        }

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(6, sex);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(7, phone);
        }

        String fullMobilePhone = entity.getFullMobilePhone();
        if (fullMobilePhone != null) {
            stmt.bindString(8, fullMobilePhone);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(9, email);
        }

        String activated = entity.getActivated();
        if (activated != null) {
            stmt.bindString(10, activated);
        }

        String portraitMin = entity.getPortraitMin();
        if (portraitMin != null) {
            stmt.bindString(11, portraitMin);
        }

        String portraitMax = entity.getPortraitMax();
        if (portraitMax != null) {
            stmt.bindString(12, portraitMax);
        }

        String headUrl = entity.getHeadUrl();
        if (headUrl != null) {
            stmt.bindString(13, headUrl);
        }
        stmt.bindLong(14, entity.getTotalStorage());
        stmt.bindLong(15, entity.getUsedStorage());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // No isNull check, unlike the auto-increment DAOs: the column is NOT NULL, so the key is
        // read directly and boxed.
        return cursor.getLong(offset + 0);
    }

    @Override
    public UserInfo readEntity(Cursor cursor, int offset) {
        // Arguments must follow ordinal order; since twelve of them are Strings, swapping two
        // offsets here would still compile and silently put one field's text in another, e.g. the
        // email read into phone.
        UserInfo entity = new UserInfo( //
            cursor.getLong(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nickname
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // sex
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phone
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fullMobilePhone
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // email
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // activated
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // portraitMin
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // portraitMax
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // headUrl
            cursor.getLong(offset + 13), // totalStorage
            cursor.getLong(offset + 14) // usedStorage
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, UserInfo entity, int offset) {
        // Refills an existing instance in place, using the same offsets and null handling as the
        // constructor path.
        entity.setUserId(cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setNickname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSex(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhone(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFullMobilePhone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setEmail(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setActivated(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPortraitMin(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPortraitMax(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setHeadUrl(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTotalStorage(cursor.getLong(offset + 13));
        entity.setUsedStorage(cursor.getLong(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(UserInfo entity, long rowId) {
        // Because USER_ID aliases the rowid, rowId equals the userId that was bound: inserting
        // userId 1024 returns 1024, so this write leaves the value unchanged and returns it as the
        // key.
        entity.setUserId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserInfo entity) {
        if(entity != null) {
            // For a non-null entity this is the boxed userId, never null.
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UserInfo entity) {
        // Throws on every call; code that needs the key of a UserInfo goes through getKey instead.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the base class to run updates keyed on USER_ID.
        return true;
    }

}
