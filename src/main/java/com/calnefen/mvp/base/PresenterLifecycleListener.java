/*
 * Receives each presenter lifecycle stage from PresenterLifecycleDispatcher, together with the
 * presenter.
 */
package com.calnefen.mvp.base;

public interface PresenterLifecycleListener {

    void onPresenterBound(BasePresenter2 p);

    void onPresenterUnbound(BasePresenter2 p);

    void onPresenterClear(BasePresenter2 p);

    void onPresenterInit(BasePresenter2 p);
}
