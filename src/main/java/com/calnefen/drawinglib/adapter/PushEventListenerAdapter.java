package com.calnefen.drawinglib.adapter;

import com.calnefen.drawinglib.interfaces.INoteInfoPushEventListener;
import com.calnefen.drawinglib.interfaces.ISecurityPushEventListener;

/**
 * Empty implementation of every push callback, so a receiver overrides only the events it needs.
 * Also receives onTimeOutDisconnected and the note info push.
 */
public abstract class PushEventListenerAdapter implements ISecurityPushEventListener, INoteInfoPushEventListener {

    @Override
    public void onButtonAClick() {
    }

    @Override
    public void onButtonBClick() {
    }

    @Override
    public void onCreateNewPageEvent(int result, int pageID) {
    }

    @Override
    public void onSavePageEvent(int pageID, int currentSize) {
    }

    @Override
    public void onStorageFullEvent() {
    }

    @Override
    public void onStorageLowEvent(int totalSize, int freeSize, int threshold) {
    }

    @Override
    public void onClearPageEvent(int pageID) {
    }

    @Override
    public void onLowPowerEvent(int level) {
    }

    @Override
    public void onFormatFlashDone() {
    }

    @Override
    public void onTimeOutDisconnected() {
    }

    @Override
    public void onNoteInfoPushEvent(int eventID, int pageID, Object param) {
    }
}
