/*
 * Upgrades greenDAO tables without losing rows, in three passes over the given DAO classes. First
 * every existing table is renamed to its name plus "_TEMP". Then each DAO's static createTable
 * builds the new schema. Finally, for each renamed table, the columns found in both the new and
 * the old table are copied across and the old table is dropped. Columns only in the new schema
 * take their SQL defaults, and columns only in the old one are lost. The order matters:
 * createTable is asked for IF NOT EXISTS, so it would skip a table still present under its old
 * name.
 */
package com.calnefen.base.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema upgrade for greenDAO tables that keeps the rows: each table is renamed aside, created
 * again from its DAO, and the columns both versions share are copied back.
 */
public final class MigrationHelper {

    private static final String TEMP_SUFFIX = "_TEMP";
    private static final MigrationHelper INSTANCE = new MigrationHelper();

    private MigrationHelper() {
    }

    public static MigrationHelper getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<String> tables = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            String table = new DaoConfig(db, daoClass).tablename;
            tables.add(table);
            // A _TEMP table left over from an earlier run is dropped first, so the rename below
            // cannot collide with it.
            db.execSQL("DROP TABLE IF EXISTS \"" + table + TEMP_SUFFIX + "\"");
            // A table that does not exist yet is only created in pass two; pass three then finds
            // no _TEMP table and skips it.
            if (tableExists(db, table)) {
                db.execSQL("ALTER TABLE \"" + table + "\" RENAME TO \"" + table + TEMP_SUFFIX + "\"");
            }
        }
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            // Any reflection failure becomes an IllegalStateException, leaving the tables renamed
            // so far under their _TEMP names.
            invokeStatic(daoClass, "createTable", db, true);
        }
        for (String table : tables) {
            String temp = table + TEMP_SUFFIX;
            if (!tableExists(db, temp)) {
                continue;
            }
            List<String> columns = columns(db, table);
            // The new table's column order is kept, limited to names the old table also has: new
            // (_id, NAME, AGE) and old (_id, NAME, NICK) give _id, NAME.
            columns.retainAll(columns(db, temp));
            // With no shared columns, no rows are copied, but the old table is still dropped.
            if (!columns.isEmpty()) {
                StringBuilder names = new StringBuilder();
                for (String column : columns) {
                    if (names.length() > 0) {
                        names.append(',');
                    }
                    names.append('"').append(column).append('"');
                }
                db.execSQL("INSERT INTO \"" + table + "\" (" + names + ") SELECT " + names
                        + " FROM \"" + temp + "\"");
            }
            db.execSQL("DROP TABLE \"" + temp + "\"");
        }
    }

    private static boolean tableExists(Database db, String table) {
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{table});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> columns = new ArrayList<>();
        // LIMIT 0 returns no rows, but the cursor still reports the table's column names.
        Cursor cursor = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT 0", null);
        try {
            for (String name : cursor.getColumnNames()) {
                columns.add(name);
            }
        } finally {
            cursor.close();
        }
        return columns;
    }

    /**
     * Looks up a method taking (Database, boolean) and calls it with a null receiver, since the
     * method is static.
     */
    private static void invokeStatic(Class<?> daoClass, String name, Database db, boolean ifNotExists) {
        try {
            Method method = daoClass.getDeclaredMethod(name, Database.class, boolean.class);
            method.invoke(null, db, ifNotExists);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot " + name + " for " + daoClass.getSimpleName(), e);
        }
    }
}
