/*
 * Sets up the greenDAO database for eight entity tables at schema version 19. The helpers create
 * the tables on first open, and the development helper drops and recreates them on upgrade. The
 * master registers one DAO class per table and hands out sessions that share its database and its
 * per-DAO configuration map. The usual path is helper, then writable Database, then DaoMaster,
 * then newSession.
 */
package com.calnefen.rydrawing.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the open helpers and to the superclass; raising it sends an existing database
     * through onUpgrade the next time it is opened.
     */
    public static final int SCHEMA_VERSION = 19;

    public abstract static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 19");
            // ifNotExists is false because this runs either on a brand-new database or right after
            // dropAllTables in DevOpenHelper, so no table can already exist.
            DaoMaster.createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every upgrade discards all stored rows; ifExists is true so a table missing from the
            // older schema does not make the drop fail.
            DaoMaster.dropAllTables(db, true);
            this.onCreate(db);
        }
    }

    public static void createAllTables(Database db, boolean ifNotExists) {
        DrawingPathDao.createTable(db, ifNotExists);
        UserInfoDao.createTable(db, ifNotExists);
        CategoryDao.createTable(db, ifNotExists);
        NoteDao.createTable(db, ifNotExists);
        NotesUpdateDao.createTable(db, ifNotExists);
        RecoResultDao.createTable(db, ifNotExists);
        SearchHistoryItemDao.createTable(db, ifNotExists);
        StampListInfoDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        DrawingPathDao.dropTable(db, ifExists);
        UserInfoDao.dropTable(db, ifExists);
        CategoryDao.dropTable(db, ifExists);
        NoteDao.dropTable(db, ifExists);
        NotesUpdateDao.dropTable(db, ifExists);
        RecoResultDao.dropTable(db, ifExists);
        SearchHistoryItemDao.dropTable(db, ifExists);
        StampListInfoDao.dropTable(db, ifExists);
    }

    public static DaoSession createDevSession(Context context, String name) {
        // Opens the file called name, creating or upgrading it as needed, and returns a session
        // with session-scoped identity caching.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoSession daoSession = new DaoMaster(db).newSession();
        return daoSession;
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    /**
     * Each registerDaoClass adds an entry to daoConfigMap, and DaoSession reads exactly these
     * eight classes back out of it, so every DAO it builds must be registered here.
     */
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        this.registerDaoClass(DrawingPathDao.class);
        this.registerDaoClass(UserInfoDao.class);
        this.registerDaoClass(CategoryDao.class);
        this.registerDaoClass(NoteDao.class);
        this.registerDaoClass(NotesUpdateDao.class);
        this.registerDaoClass(RecoResultDao.class);
        this.registerDaoClass(SearchHistoryItemDao.class);
        this.registerDaoClass(StampListInfoDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Default sessions use IdentityScopeType.Session, so loading the same key twice within one
        // session yields the same object.
        return new DaoSession(this.db, IdentityScopeType.Session, this.daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(this.db, type, this.daoConfigMap);
    }
}
