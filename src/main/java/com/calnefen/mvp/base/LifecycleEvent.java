/*
 * Presenter lifecycle stages; BIND and UNBIND can repeat between INIT and CLEAR.
 */
package com.calnefen.mvp.base;

public enum LifecycleEvent {
    INIT,
    BIND,
    UNBIND,
    CLEAR
}
