package com.calnefen.rydrawing.util;

/**
 * Used to throttle clicks and taps
 *
 */

public class ClickThrottle {

    /**
     * Static state, so every caller in the process shares one throttle window.
     */
    private static long lastThrottleTime = 0;

    private static long lastTapTime = 0;

    /**
     * Checks if the interval between current time and last invoking time is lower than the threshold.
     *
     * @param minInterval minimum interval time
     * @return true if the interval is within minInterval; false otherwise
     */
    public static boolean isWithinInterval(long minInterval) {
        long now = System.currentTimeMillis();

        // If the clock moved backwards, this reset makes now - lastThrottleTime equal minInterval,
        // so the next check is not throttled and records the new time.
        if (lastThrottleTime > now) {
            //If lastThrottleTime > now , it has exceeded the range. There may be problems with time remodification
            lastThrottleTime = now - minInterval;
        }

        if ((now - lastThrottleTime) < minInterval) {
            return true;
        }

        // The time is recorded only for accepted calls. Repeated rejected calls therefore do not
        // extend the window.
        lastThrottleTime = now;
        return false;
    }


    /**
     * Checks if the interval between current time and last invoking time is lower than 300 ms.
     *
     * @return true if the interval is within 300 ms; false otherwise
     */
    public static boolean isRapidClick() {
        return isWithinInterval(300);
    }

    /**
     * Checks if the interval between current time and last invoking time is lower than 500 ms.
     *
     * @return true if the interval is within 500 ms; false otherwise
     */
    public static boolean isDoubleTap() {
        long now = System.currentTimeMillis();

        if (lastTapTime > now) {
            //If lastTapTime > now , it has exceeded the range. There may be problems with time remodification
            lastTapTime = now - 500;
        }

        // The time is recorded on every call. Taps at 0, 400 and 800 ms report true at 400 and
        // again at 800.
        if ((now - lastTapTime) < 500) {
            lastTapTime = now;
            return true;
        }

        lastTapTime = now;
        return false;
    }
}
