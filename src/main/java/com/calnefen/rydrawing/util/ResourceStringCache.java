package com.calnefen.rydrawing.util;

import android.util.SparseArray;

import com.calnefen.rydrawing.base.AppHolder;

/**
 * ResourceStringCache which will be used for store string return by Resources.getString()
 */
public final class ResourceStringCache {

    /**
     * Singleton pattern setting
     */
    private static volatile ResourceStringCache instance = null;
    private ResourceStringCache() { }
    /**
     *
     * @return instance which has been created before
     */
    public static ResourceStringCache getInstance() {
        // Throws unless ensureInstance() has already created the instance; this method never
        // creates one.
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     *
     * @return instance whether it has been created before
     */
    public static ResourceStringCache ensureInstance() {
        // Double-checked locking: the volatile field lets other threads see a fully built
        // instance, and the lock makes sure only one is ever created.
        if (instance == null) {
            synchronized (ResourceStringCache.class) {
                if (instance == null) {
                    instance = new ResourceStringCache();
                }
            }
        }
        return instance;
    }

    /**
     * you can save all the String constants ie Resources.getString()'s return value which are
     * dynamiclly dispayed by UI widgets
     */
    private SparseArray<String> cache = new SparseArray<>(64);

    /**
     *
     * @param id R.strings.* (eg. R.strings.app_name)
     * @return the localized string from specific language folder (eg. values-en/strings.xml)
     */
    public String getString2(int id) {
        String string;
        if (cache.indexOfKey(id) > 0) {
            string = cache.get(id);
        } else {
            string = loadString(id);
            cache.put(id, string);
        }
        return string;
    }

    /**
     *
     * @return same as getString2(id)
     */
    @SuppressWarnings("deprecation")
    public String loadString(int id) {
        // Reads from the application context on every call and never touches the cache.
        return AppHolder.getAppContext().getString(id);
    }

    /**
     * Empties the cache so that later getString2 calls load each id again from resources.
     */
    public void clearCache() {
        cache.clear();
    }
}
