/*
 * Adds a callback for a connection timeout to the device push callbacks.
 */
package com.calnefen.drawinglib.interfaces;

public interface ISecurityPushEventListener extends IPushEventListener{


    /**
     * 超时断开连接
     */
    void onTimeOutDisconnected();
}
