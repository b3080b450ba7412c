package com.calnefen.drawinglib.interfaces;

/**
 * Generic page push callback. param is a plain Object, so receivers must check its type before
 * casting.
 */
public interface INoteInfoPushEventListener {

    /**
     * 笔记页信息推送事件回调
     * @param eventID
     * @param pageID
     * @param param
     */
    void onNoteInfoPushEvent(int eventID, int pageID, Object param);
}
