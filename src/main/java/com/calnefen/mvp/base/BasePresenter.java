/*
 * Marker for presenters, typed by their view; it declares no methods.
 */
package com.calnefen.mvp.base;

public interface BasePresenter<T extends BaseView> {
}
