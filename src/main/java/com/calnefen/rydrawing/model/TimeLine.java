/*
 * Pairs a name with a creation time in milliseconds. The three-argument constructor keeps the time
 * as given when dateFlag is 1 and otherwise stores what TimeLineUtils.getDayStartMillis returns
 * for it.
 */
package com.calnefen.rydrawing.model;

import com.calnefen.rydrawing.util.TimeLineUtils;

public class TimeLine {
    private String name;
    private long createDate;

    public TimeLine() {
    }

    public TimeLine(String name, long createDate) {
        this.name = name;
        this.createDate = createDate;
    }

    public TimeLine(String name, long createDate, int dateFlag) {
        this.name = name;
        if (dateFlag == 1) {
            this.createDate = createDate;
        } else {
            this.createDate = TimeLineUtils.getDayStartMillis(Long.valueOf(createDate));
        }
    }

    public long getCreateDate() {
        return createDate;
    }

    public String getName() {
        return name;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setName(String name) {
        this.name = name;
    }

}
