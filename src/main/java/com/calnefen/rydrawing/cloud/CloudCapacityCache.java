/*
 * Keeps the signed-in user's cloud capacity in memory and mirrors it to SettingsManager under keys
 * prefixed with the uid. The first getCapacity call rebuilds the object from the two stored longs,
 * and setCapacity replaces it and writes both values back.
 */
package com.calnefen.rydrawing.cloud;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.util.SettingsManager;

public class CloudCapacityCache {
    private UserCloudCapacity capacity;
    private static final String USED_KEY = "K_C_U_C";
    private static final String TOTAL_KEY = "K_C_T_C";

    public CloudCapacityCache() {
    }

    public UserCloudCapacity getCapacity() {
        // Loaded only once per cache instance; later calls return the same object even if the
        // logged-in uid has changed since.
        if (capacity == null) {
            capacity = new UserCloudCapacity();
            capacity.setTotalSpace(
                    SettingsManager.getDefault().getLong(userKey(TOTAL_KEY)));
            capacity.setUsedSpace(
                    SettingsManager.getDefault().getLong(userKey(USED_KEY)));
        }

        return capacity;
    }

    /**
     * 更新云容量
     */
    public void setCapacity(UserCloudCapacity capacity) {
        this.capacity = capacity;
        // Null clears the memory copy but leaves the stored values, so the next getCapacity
        // reloads them from settings.
        if (capacity == null) {
            return;
        }

        SettingsManager.getDefault().putLong2(userKey(TOTAL_KEY), this.capacity.getTotalSpace());
        SettingsManager.getDefault().putLong2(userKey(USED_KEY), this.capacity.getUsedSpace());
    }

    private String userKey(String key) {
        // Plain concatenation: uid "42" with TOTAL_KEY gives "42K_C_T_C", which keeps each user's
        // values apart.
        return LoginHelper.getUid() + key;
    }

}
