/*
 * Wraps named SharedPreferences files in cached SettingsManager objects, one per file name,
 * created on demand and kept in a static map for the life of the process. Each put, remove and
 * clear has a variant with a sync flag: true writes with commit(), which blocks until the data is
 * on disk, while false uses apply(), which updates memory at once and writes in the background.
 * The overloads without the flag use apply(). getDefaultPrefs hands out the raw default file that
 * AppConfig uses.
 */
package com.calnefen.rydrawing.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.base.AppHolder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Cached wrappers around named SharedPreferences files.
 *
 */
@SuppressLint("ApplySharedPref")
public final class SettingsManager {

    /**
     * Keyed by file name after blank names are replaced with the default; guarded by the class
     * lock.
     */
    private static final androidx.collection.SimpleArrayMap<String, SettingsManager> INSTANCES = new androidx.collection.SimpleArrayMap<>();

    private static final String DEFAULT_PREF_NAME = "ry_pref";

    private SharedPreferences mPrefs;


    /**
     * Relies on AppHolder.getApplication() returning a Context at first use; the preferences
     * object is fetched once and kept in mPrefs.
     */
    private SettingsManager(String name) {
        Context appContext = AppHolder.getApplication();
        mPrefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SettingsManager getDefault() {
        return getInstance(DEFAULT_PREF_NAME);
    }

    /**
     * Bypasses the instance cache and returns the platform object for the same default file, so
     * writes made here and through getDefault() land in one file.
     */
    public static SharedPreferences getDefaultPrefs() {
        Context appContext = AppHolder.getApplication();
        return appContext.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SettingsManager getInstance() {
        return getDefault();
    }

    public static SharedPreferences getSharedPreferences() {
        return getDefaultPrefs();
    }

    public static SettingsManager getInstance(String prefName) {

        // A null, empty or whitespace-only name such as "  " falls back to the default file rather
        // than creating a file with that name.
        if (isBlank(prefName)) {
            prefName = DEFAULT_PREF_NAME;
        }

        // Lookup and creation share one lock, so two threads cannot each create and store an
        // instance for the same name.
        synchronized (SettingsManager.class) {
            SettingsManager pref = INSTANCES.get(prefName);
            if (pref == null) {
                pref = new SettingsManager(prefName);
                INSTANCES.put(prefName, pref);
            }
            return pref;
        }
    }

    /**
     * 此方法用来判断指定字符串是否由空格/空行/null/长度为0等造成空白
     *
     * @param cs 指定的字符串
     * @return 由空格/空行/null/长度为0等造成空白时返回true，其他情况返回false
     */
    private static boolean isBlank(String cs) {
        if (cs == null) {
            return true;
        }

        int strLen = cs.length();

        // Character.isWhitespace decides what counts as blank, so tabs and line breaks are treated
        // like spaces.
        for (int i = 0; i < strLen; ++i) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }

        return true;
    }


    public void putString(@NonNull String key, @NonNull String value, boolean sync) {
        // The result of commit() is ignored, so a failed synchronous write is not reported to the
        // caller.
        if (sync) {
            mPrefs.edit().putString(key, value).commit();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }

    public void putString(@NonNull String key, @NonNull String value) {
        putString(key, value, false);
    }

    /**
     * A missing key reads as -1 here and in the int and float getters, which cannot be told apart
     * from a stored -1; call contains first when that matters.
     */
    public long getLong(@NonNull String key) {
        return getLong(key, -1L);
    }

    public String getString(@NonNull String key) {
        return getString(key, "");
    }

    public Set<String> getStringSet(@NonNull String key) {
        // A missing key yields Collections.emptySet(), which throws if the caller tries to modify
        // it.
        return getStringSet(key, Collections.<String>emptySet());
    }

    public void remove(@NonNull String key) {
        remove(key, false);
    }

    public void putInt(@NonNull String key, int value) {
        putInt(key, value, false);
    }

    public float getFloat(@NonNull String key) {
        return getFloat(key, -1.0f);
    }

    public int getInt(@NonNull String key) {
        return getInt(key, -1);
    }


    public String getString(@NonNull String key, @NonNull String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public void putLong(@NonNull String key, long value) {
        putLong(key, value, false);
    }

    public void remove(@NonNull String key, boolean sync) {
        if (sync) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().remove(key).apply();
        }
    }

    public void putInt(@NonNull String key, int value, boolean sync) {
        if (sync) {
            mPrefs.edit().putInt(key, value).commit();
        } else {
            mPrefs.edit().putInt(key, value).apply();
        }
    }

    public void putFloat(@NonNull String key, float value) {
        putFloat(key, value, false);
    }

    /**
     * Writes with apply(), so the value may not be on disk yet when this returns; use the overload
     * with sync set to true where the write must be on disk before continuing.
     */
    public void putBoolean(@NonNull String key, boolean value) {
        putBoolean(key, value, false);
    }

    public int getInt(@NonNull String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }


    public boolean getBoolean(@NonNull String key) {
        return getBoolean(key, false);
    }

    public void putLong(@NonNull String key, long value, boolean sync) {
        if (sync) {
            mPrefs.edit().putLong(key, value).commit();
        } else {
            mPrefs.edit().putLong(key, value).apply();
        }
    }

    public void putStringSet(@NonNull String key, @NonNull Set<String> values) {
        putStringSet(key, values, false);
    }

    public Map<String, ?> getAll() {
        return mPrefs.getAll();
    }

    public long getLong(@NonNull String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public void putFloat(@NonNull String key, float value, boolean sync) {
        if (sync) {
            mPrefs.edit().putFloat(key, value).commit();
        } else {
            mPrefs.edit().putFloat(key, value).apply();
        }
    }

    public float getFloat(@NonNull String key, float defValue) {
        return mPrefs.getFloat(key, defValue);
    }

    public void putBoolean(@NonNull String key, boolean value, boolean sync) {
        if (sync) {
            mPrefs.edit().putBoolean(key, value).commit();
        } else {
            mPrefs.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public void putStringSet(@NonNull String key, @NonNull Set<String> values, boolean sync) {
        if (sync) {
            mPrefs.edit().putStringSet(key, values).commit();
        } else {
            mPrefs.edit().putStringSet(key, values).apply();
        }
    }

    /**
     * The caller's own set is returned as it is when the key is missing.
     */
    public Set<String> getStringSet(@NonNull String key, @NonNull Set<String> values) {
        return mPrefs.getStringSet(key, values);
    }

    public boolean contains(@NonNull String key) {
        return mPrefs.contains(key);
    }

    public void clear() {
        clear(false);
    }

    /**
     * With sync set to false, the in-memory contents are emptied right away and the file is
     * rewritten later.
     */
    public void clear(boolean sync) {
        if (sync) {
            mPrefs.edit().clear().commit();
        } else {
            mPrefs.edit().clear().apply();
        }
    }


    /**
     * putBoolean2 through saveString only forward to the apply-based setters above, so they never
     * write synchronously.
     */
    public void putBoolean2(@NonNull String key, boolean value) {
        putBoolean(key, value);
    }

    public void putInt2(@NonNull String key, int value) {
        putInt(key, value);
    }

    public void putLong2(@NonNull String key, long value) {
        putLong(key, value);
    }

    public void putString2(@NonNull String key, String value) {
        putString(key, value);
    }

    public void saveInt(@NonNull String key, int value) {
        putInt(key, value);
    }

    public void saveString(@NonNull String key, String value) {
        putString(key, value);
    }
}
