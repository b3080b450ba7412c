package com.calnefen.rydrawing.update.download;

/**
 * @Description: 下载进度更新接口
 */

public interface DownloadProgressListener {
    /**
     * 下载更新
     *
     * @param bytesRead     已下载大小
     * @param contentLength 总大小
     * @param done          是否完成
     */
    void update(long bytesRead, long contentLength, boolean done);
}
