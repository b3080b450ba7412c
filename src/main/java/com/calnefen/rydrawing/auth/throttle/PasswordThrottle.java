/*
 * Counts wrong device-password entries and locks further tries for 15 minutes once MAX_ATTEMPTS is
 * reached. Each count and the time of its latest failure are stored in SettingsManager, under keys
 * built from the login uid, the bound device address and a level, so each user, device and level
 * has its own counter. recordFailure adds one to the count and stores the time in seconds.
 * getRemainingLockSeconds turns the stored pair into seconds left and clears an expired lock.
 * isLocked reads that number.
 */
package com.calnefen.rydrawing.auth.throttle;

import android.text.TextUtils;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.util.SettingsManager;

/**
 * 设备密码输错次数限制
 */

public class PasswordThrottle {
    /**
     * 连续输错 3 次后锁定 15 分钟
     */
    public static final int MAX_ATTEMPTS = 3;
    /**
     * Lock length in seconds (15 * 60 = 900). It is compared against timestamps that are also
     * stored in seconds.
     */
    private static final int LOCK_DURATION_SECONDS = 15 * 60;

    /**
     * Level values are used only as the last part of the storage keys, so each level keeps its own
     * count and time.
     */
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    /**
     * Key prefixes for the stored failure count and the time of the latest failure. getKeySuffix
     * builds the rest of each key.
     */
    private static final String COUNT_KEY_PREFIX = "dev_pwd_c_";
    private static final String TIME_KEY_PREFIX = "dev_pwd_t_";

    private static volatile PasswordThrottle instance;

    /**
     * Double-checked lazy creation. Because the field is volatile, other threads see the fully
     * built instance.
     */
    public static PasswordThrottle getInstance() {
        if (instance == null) {
            synchronized (PasswordThrottle.class) {
                if (instance == null) {
                    instance = new PasswordThrottle();
                }
            }
        }
        return instance;
    }

    private PasswordThrottle() {
    }

    /**
     * Only the count is zeroed. The stored time stays, but it has no effect while the count is
     * below MAX_ATTEMPTS.
     */
    public void resetFailures(int level) {
        saveCount(level, 0);
    }

    /**
     * Adds one to the stored count and stamps the current time, so the lock window always runs
     * from the latest failure. Returns the new count.
     */
    public int recordFailure(int level) {
        int count = getFailCount(level) + 1;
        saveCount(level, count);

        long currentTimestamp = System.currentTimeMillis() / 1000;
        saveTime(level, currentTimestamp);

        return count;
    }

    /**
     * Returns the seconds left in the lock, or 0 while fewer than MAX_ATTEMPTS failures are
     * stored. Example: the third failure is at 1000 s and the call comes at 1300 s, so the result
     * is 900 - (1300 - 1000) = 600.
     */
    public long getRemainingLockSeconds(int level) {
        long currentTimestamp = System.currentTimeMillis() / 1000;
        int count = getFailCount(level);
        long interval = LOCK_DURATION_SECONDS - (currentTimestamp - getLockTime(level));

        // When the lock has expired, the stored count is cleared. The local count is still at
        // least MAX_ATTEMPTS, so the zero or negative interval is returned (for example -100 at
        // 2000 s), and isLocked reads that as unlocked.
        if (interval <= 0 && count >= MAX_ATTEMPTS) {
            resetFailures(level);
        }

        if (count < MAX_ATTEMPTS) {
            return 0;
        }

        return interval;
    }

    /**
     * Tests a value from getRemainingLockSeconds: 0 and negative values both mean unlocked.
     */
    public static boolean isLocked(long remainingSeconds) {
        return remainingSeconds > 0;
    }

    private int getFailCount(int level) {
        return SettingsManager.getDefault().getInt(getCountKey(level), 0);
    }

    private long getLockTime(int level) {
        return SettingsManager.getDefault().getLong(getTimeKey(level), 0);
    }

    private void saveCount(int level, int count) {
        SettingsManager.getDefault().putInt(getCountKey(level), count);
    }

    private void saveTime(int level, long timestamp) {
        SettingsManager.getDefault().putLong(getTimeKey(level), timestamp);
    }

    private String getCountKey(int level) {
        return COUNT_KEY_PREFIX + getKeySuffix(level);
    }

    private String getTimeKey(int level) {
        return TIME_KEY_PREFIX + getKeySuffix(level);
    }

    /**
     * Joins uid, device id and level with underscores, for example prefix + uid + "_AABBCC_1".
     */
    private String getKeySuffix(int level) {
        return LoginHelper.getUid() + "_" + getDeviceId() + "_" + level;
    }

    /**
     * Removes colons from the bound address and uppercases it, so "aa:bb:cc" becomes "AABBCC".
     * With no bound address the id is empty, and the key then holds two underscores in a row.
     */
    private String getDeviceId() {
        String deviceId = BleManager.requireInstance().getBoundDeviceAddress();
        return !TextUtils.isEmpty(deviceId) ? deviceId.replaceAll(":", "").toUpperCase() : "";
    }
}
