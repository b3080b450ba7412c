/*
 * Pairs a color with a timestamp and orders instances so that sorting puts the latest time first.
 */
package com.calnefen.rydrawing.model;

import androidx.annotation.NonNull;

public class UserColor implements Comparable<UserColor> {

    private int color;

    private long time;

    /**
     * time stays 0 here, so this color sorts after any positive time.
     */
    public UserColor(int color) {
        this.color = color;
    }

    public UserColor(int color, long time) {
        this.color = color;
        this.time = time;
    }

    public int getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(@NonNull UserColor userColor) {
        // Explicit comparisons avoid casting a long difference to int. Times 5 and 3 put 5 first,
        // and equal times compare as 0 whatever the colors.
        if (time > userColor.time) {
            return -1;
        } else if (time < userColor.time) {
            return 1;
        } else {
            return 0;
        }
    }
}
