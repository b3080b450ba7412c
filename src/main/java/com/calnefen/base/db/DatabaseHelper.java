/*
 * Holds one process-wide greenDAO DaoSession, bound to one named SQLite database at a time.
 * initialize2 must run before getInstance, which throws otherwise. openDatabase closes any earlier
 * session's database and builds a new session through UpgradeOpenHelper. It also remembers the
 * name, so getSession can reopen that database later with the stored application context.
 * getDbFileName turns a user id into a hashed file name, databaseExists checks the context's
 * database list, onUpgrade migrates DAO tables chosen by the old schema version, and reportDbError
 * sends database failures as a Umeng analytics event.
 */
package com.calnefen.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calnefen.rydrawing.dao.CategoryDao;
import com.calnefen.rydrawing.dao.DaoMaster;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.DrawingPathDao;
import com.calnefen.rydrawing.dao.NoteDao;
import com.calnefen.rydrawing.dao.RecoResultDao;
import com.calnefen.rydrawing.dao.SearchHistoryItemDao;
import com.calnefen.rydrawing.dao.StampListInfoDao;
import com.calnefen.rydrawing.dao.UserInfoDao;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.Md5Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import javax.annotation.Nullable;

import org.greenrobot.greendao.database.Database;

/**
 * <p> 一句话描述:Db的帮助类</p>
 *
 */
public final class DatabaseHelper {

    public static final String DATABASE_NAME = "note-db";

    private static final String TAG = "DbHelper";

    /**
     * volatile lets the double-checked locking in initialize2 publish a fully built instance to
     * other threads.
     */
    private static volatile DatabaseHelper INSTANCE;

    private DaoSession daoSession;

    /**
     * Remembered by openDatabase so getSession can reopen the same database when no session is
     * held.
     */
    private String currentDbName;

    /**
     * The application context, not the caller's, is kept because the singleton lives for the whole
     * process; getSession and reportDbError use it.
     */
    private Context appContext;

    private DatabaseHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A null or empty id is returned as is, with no ".db" suffix. Otherwise the id's hashCode, as
     * a string, is prefixed to the id before hashing: for "42" the hashCode is 52*31+50 = 1662, so
     * the result is md5("166242") + ".db".
     */
    public static String getDbFileName(String useId) {
        if (TextUtils.isEmpty(useId)) {
            return useId;
        }
        String name = String.valueOf(useId.hashCode());
        return Md5Utils.md5(name + useId) + ".db";
    }

    public static DatabaseHelper getInstance() {
        if (INSTANCE == null) {
            // Thrown on every call until initialize2 has stored the instance.
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return INSTANCE;
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the
     * existing instance.
     */
    public static DatabaseHelper initialize2(Context appContext) {
        if (INSTANCE == null) {
            synchronized (DatabaseHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DatabaseHelper(appContext);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A match must be exact and case-sensitive against Context.databaseList; a null context or an
     * empty name gives false without a lookup.
     */
    public static boolean databaseExists(Context context, String dbName) {
        if (context == null || TextUtils.isEmpty(dbName)) {
            return false;
        }
        String[] dbList = context.databaseList();
        if (dbList == null) {
            return false;
        }
        for (String currentName : dbList) {
            if (currentName.equals(dbName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty name throws before anything changes, so the current session stays open. Otherwise
     * the old session's database is closed first, so DaoSessions handed out earlier must not be
     * used afterwards.
     */
    public DaoSession openDatabase(Context context, String newDbName) {
        if (TextUtils.isEmpty(newDbName)) {
            Logger.debug(TAG, "initDatabase throw new RuntimeException");
            throw new RuntimeException("currentDb is null!!! Can not be!! OMG!");
        }
        if (daoSession != null) {
            daoSession.getDatabase().close();
        }
        currentDbName = newDbName;
        daoSession = createSession(context, newDbName);
        return daoSession;
    }

    /**
     * Returns null only when no session exists and no database name has been remembered; otherwise
     * a missing session is reopened through openDatabase.
     */
    @Nullable
    public DaoSession getSession() {
        if (daoSession == null) {
            if (!TextUtils.isEmpty(currentDbName)) {
                return openDatabase(appContext, currentDbName);
            }
        }
        return daoSession;
    }

    /**
     * getWritableDatabase creates the file or runs onUpgrade before the session is built. Each
     * call makes a new helper and connection and does not touch the stored session.
     */
    public DaoSession createSession(Context context, String dbName) {
        UpgradeOpenHelper upgradeOpenHelper = new UpgradeOpenHelper(context, dbName);
        SQLiteDatabase database = upgradeOpenHelper.getWritableDatabase();
        return new DaoMaster(database).newSession();
    }

    public static class UpgradeOpenHelper extends DaoMaster.OpenHelper {

        public UpgradeOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Logger.debug(TAG, "onUpgrade oldVersion -> " + oldVersion + " newVersion" + newVersion);
            // Equal versions need no migration.
            if (oldVersion == newVersion) {
                return;
            }

            // The old version alone picks the DAO list passed to MigrationHelper, and the list
            // only grows with the version: from 1 it holds Note and DrawingPath, from 4 it adds
            // Category, and from 13 it holds all seven DAOs. Each upgrade makes one migrate call
            // however many versions it spans, and old versions outside 1 to 18 migrate nothing.
            switch (oldVersion) {
                case 1:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class);
                    break;
                case 2:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class);
                    break;
                case 3:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class);
                    break;
                case 4:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class, CategoryDao.class);
                    break;
                case 5:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class, CategoryDao.class);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class, CategoryDao.class, RecoResultDao.class);
                    break;
                case 11:
                case 12:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class, CategoryDao.class, RecoResultDao.class, SearchHistoryItemDao.class);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    MigrationHelper.getInstance().migrate(db, NoteDao.class, DrawingPathDao.class,
                            UserInfoDao.class, CategoryDao.class, RecoResultDao.class, SearchHistoryItemDao.class,
                            StampListInfoDao.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sent as the "db_error" event with type and msg as attributes; a capacity of 4 holds the two
     * entries without resizing.
     */
    public void reportDbError(String type, String msg) {
        HashMap<String, String> eventValues = new HashMap<>(4);
        eventValues.put("type", type);
        eventValues.put("msg", msg);
        MobclickAgent.onEvent(appContext, "db_error", eventValues);
    }
}
