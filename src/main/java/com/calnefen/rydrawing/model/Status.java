package com.calnefen.rydrawing.model;

/**
 * 标记状态信息：默认, 新增, 同步, 修改, 删除
 */
public interface Status {

    /**
     * Stored and compared as plain ints, so existing values must keep their numbers.
     */
    int DEFAULT = 0;
    int ADD = 1;
    int SYNC = 2;
    int MODIFIED = 3;
    int DELETE = 4;

}
