/*
 * Keeps a process-wide, thread-safe record of items being synced, stored as string pairs keyed by
 * their first element.
 */
package com.calnefen.rydrawing.cloud;

import android.util.Pair;

import com.calnefen.rydrawing.util.Logger;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class SyncingTracker {

    /**
     * Keyed by pair.first, so adding a pair with the same first element replaces the old one.
     */
    private static ConcurrentHashMap<String, Pair<String, String>> syncingMap = new ConcurrentHashMap<>();

    public static void addSyncing(Pair<String, String> data) {
        if (data == null) return;
        syncingMap.put(data.first, data);
        Logger.debug("CloudUtils", "syncingMap size:" + syncingMap.size() + " ,putData :" + data);
    }

    /**
     * Removal works by first element only; a second-element id cannot remove an entry.
     */
    public static void removeSyncing(String key) {
        if (key == null) return;
        syncingMap.remove(key);
        Logger.debug("CloudUtils", "removeData syncingMap size:" + syncingMap.size());
    }

    public static void clearSyncing() {
        syncingMap.clear();
    }

    /**
     * Matches either element of any pair, so it scans all entries. An empty id is never syncing,
     * and a null id throws NullPointerException.
     */
    public static boolean isSyncing(String serviceId) {
        if (serviceId.isEmpty()) {
            return false;
        }
        Collection<Pair<String, String>> collection = syncingMap.values();
        for (Pair<String, String> pair : collection) {
            if (serviceId.equals(pair.first) || serviceId.equals(pair.second)) {
                return true;
            }
        }
        return false;
    }

}
