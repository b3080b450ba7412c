package com.calnefen.drawinglib.interfaces;

/**
 * Device events that are not replies to a request. Every method is abstract, so a receiver that
 * ignores an event still needs an empty body.
 */
public interface IPushEventListener {

    /**
     * 按钮A按下，单击
     */
    void onButtonAClick();

    /**
     * 按钮B按下，单击
     */
    void onButtonBClick();

    /**
     * 创建新页
     * @param result 成功或失败
     * @param pageID 新增页的id
     */
    void onCreateNewPageEvent(int result, int pageID);

    /**
     * 保存了一页消息
     * @param pageID 页id
     * @param currentSize 该页的当前大小
     */
    void onSavePageEvent(int pageID, int currentSize);

    /**
     * 内部Flash存储空间满
     */
    void onStorageFullEvent();

    /**
     * 内部Flash存储空间少于阈值
     * @param totalSize 存储空间总大小
     * @param freeSize 当前剩余存储空间大小
     * @param threshold 阈值大小
     */
    void onStorageLowEvent(int totalSize, int freeSize, int threshold);

    /**
     * 某一页被清除
     * @param pageID 页的id
     */
    void onClearPageEvent(int pageID);

    /**
     * 电池低电量通知
     * @param level 当前电量等级
     */
    void onLowPowerEvent(int level);

    /**
     * 格式化flash完毕
     */
    void onFormatFlashDone();
}
