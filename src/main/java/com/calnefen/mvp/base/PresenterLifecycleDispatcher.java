/*
 * Single process-wide instance that passes presenter lifecycle calls on to registered listeners.
 * BasePresenter2 reports each stage here, and the instance forwards it to every listener in the
 * order they were added. Adding and removing a listener lock the list. Each dispatch iterates a
 * copy taken under that lock, so a listener can add or remove listeners during a callback; the
 * change takes effect from the next dispatch.
 */
package com.calnefen.mvp.base;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PresenterLifecycleDispatcher implements PresenterLifecycleListener {
    private static final String TAG = "PresenterLifecycle";
    private static PresenterLifecycleDispatcher INSTANCE = new PresenterLifecycleDispatcher();
    /**
     * Duplicates are allowed. A listener added twice gets every call twice, and removeListener
     * removes only one of its entries.
     */
    private List<PresenterLifecycleListener> listeners = new LinkedList<>();

    private PresenterLifecycleDispatcher() {
    }

    public static PresenterLifecycleDispatcher getInstance() {
        return INSTANCE;
    }

    private List<PresenterLifecycleListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public void removeListener(PresenterLifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onPresenterClear(BasePresenter2 p) {
        for (PresenterLifecycleListener listener : snapshot()) {
            listener.onPresenterClear(p);
        }
    }

    @Override
    public void onPresenterInit(BasePresenter2 p) {
        for (PresenterLifecycleListener listener : snapshot()) {
            listener.onPresenterInit(p);
        }
    }

    public void addListener(PresenterLifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void onPresenterUnbound(BasePresenter2 p) {
        for (PresenterLifecycleListener listener : snapshot()) {
            listener.onPresenterUnbound(p);
        }
    }

    @Override
    public void onPresenterBound(BasePresenter2 p) {
        for (PresenterLifecycleListener listener : snapshot()) {
            listener.onPresenterBound(p);
        }
    }
}
