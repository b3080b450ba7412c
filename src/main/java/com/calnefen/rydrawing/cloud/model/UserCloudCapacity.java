package com.calnefen.rydrawing.cloud.model;

/**
 * The user's cloud storage: total quota and space used, in bytes.
 */
public class UserCloudCapacity {

    private long totalSpace;

    private long usedSpace;

    public long getTotalSpace() {
        return totalSpace;
    }

    public void setTotalSpace(long totalSpace) {
        this.totalSpace = totalSpace;
    }

    public long getUsedSpace() {
        return usedSpace;
    }

    public void setUsedSpace(long usedSpace) {
        this.usedSpace = usedSpace;
    }
}
