package com.calnefen.rydrawing.widget.connection;

/**
 * Callback invoked when a popup is confirmed or dismissed.
 *
 */
public interface PopupCallback {

    /**
     * Called when the popup is confirmed.
     */
    void onConfirm();

    /**
     * Called when the popup is dismissed.
     */
    void onDismiss();
}
