/*
 * Presenter base kept in an AndroidViewModel. The constructor finds the view interface V in the
 * subclass's generic superclass and builds a java.lang.reflect.Proxy for it. The proxy forwards
 * each call to the view held through a weak reference. attachView stores that reference, emits
 * BIND, then runs initData and onAttachView; detachView clears it, emits UNBIND, then runs
 * onUnbind and onDetach. BaseActivity and BaseDeviceFragment use presenterClass and attachScreen
 * to create the presenter from their generic argument and attach themselves to it.
 */
package com.calnefen.rydrawing.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.calnefen.mvp.base.LifecycleEvent;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import io.reactivex.subjects.BehaviorSubject;

/**
 * ViewModel-backed presenter, P its presenter contract and V its view contract. As in
 * BasePresenter2, view is a stand-in that forwards to the attached view and does nothing while
 * no view is attached, so results arriving after the screen is gone are dropped.
 */
public abstract class BaseViewModel<P, V> extends AndroidViewModel {

    /**
     * view and mView always hold the same reference. It is the proxy when V is an interface,
     * otherwise the first view attached.
     */
    protected V view;
    protected V mView;
    protected TaskManager taskManager = TaskManager.getInstance();

    /**
     * Weak, so a ViewModel that outlives its screen does not keep that screen reachable.
     */
    private WeakReference<V> viewRef;
    /**
     * onCleared removes every callback queued on this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    public BaseViewModel(@NonNull Application application) {
        super(application);
        Class<?> viewClass = findViewInterface(getClass());
        if (viewClass != null) {
            view = createViewProxy(viewClass);
            mView = view;
        }
        // INIT is emitted during construction, before any view is attached.
        lifecycleSubject.onNext(LifecycleEvent.INIT);
    }

    public void attachView(V view) {
        viewRef = new WeakReference<>(view);
        // Only when no proxy could be built does view point at the attached object itself.
        if (this.view == null) {
            this.view = view;
            mView = view;
        }
        lifecycleSubject.onNext(LifecycleEvent.BIND);
        // BIND is emitted before initData and onAttachView, so streams they bind with
        // bindUntilEvent(UNBIND) end at the next detach.
        initData();
        onAttachView();
    }

    /**
     * The argument is ignored; this detaches whatever view is attached.
     */
    public void detachView(V view) {
        detachView();
    }

    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        // The reference is cleared before UNBIND goes out, so proxy calls already do nothing when
        // streams bound to UNBIND end.
        lifecycleSubject.onNext(LifecycleEvent.UNBIND);
        onUnbind();
        onDetach();
    }

    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops everything queued through runOnMain and runDelayed, including delayed tasks that
        // have not run yet.
        handler.removeCallbacksAndMessages(null);
        lifecycleSubject.onNext(LifecycleEvent.CLEAR);
    }

    /**
     * Runs after a view is attached, before onAttachView.
     */
    protected void initData() {
    }

    protected void onAttachView() {
    }

    protected void onUnbind() {
    }

    protected void onDetach() {
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public Context getContext() {
        return getApplication();
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public final void runOnMain(Runnable runnable) {
        // Compares the current thread's looper with the main looper. Off the main thread the task
        // is queued rather than run inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    public final void runDelayed(Runnable runnable, long delayMillis) {
        // Always queued, even on the main thread, and dropped if onCleared runs first.
        handler.postDelayed(runnable, delayMillis);
    }

    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull LifecycleEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    public final <T> LifecycleTransformer<T> bindLifecycle(@NonNull LifecycleEvent event) {
        return bindUntilEvent(event);
    }

    @SuppressWarnings("unchecked")
    private V createViewProxy(Class<?> viewClass) {
        return (V) Proxy.newProxyInstance(viewClass.getClassLoader(), new Class[]{viewClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Methods declared on Object, such as equals, hashCode and toString, never
                        // reach the view.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        // The weak reference can also be cleared by garbage collection without
                        // detachView; calls then fall through to defaultValue.
                        V target = viewRef == null ? null : viewRef.get();
                        if (target != null) {
                            try {
                                // View contracts may be package-private interfaces.
                                method.setAccessible(true);
                                return method.invoke(target, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so the caller sees the exception
                                // the view itself threw.
                                throw e.getCause();
                            }
                        }
                        // With no view attached, a boolean method yields false, an int method 0,
                        // and any object or void method null.
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * A primitive return type needs a non-null boxed value, since returning null for it from the
     * proxy throws NullPointerException.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return (char) 0;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        } else if (type == int.class) {
            return 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        }
        return null;
    }

    /**
     * The V argument where the class hierarchy extends BaseViewModel, if it is an interface.
     */
    private static Class<?> findViewInterface(Class<?> clazz) {
        while (clazz != null && clazz != Object.class) {
            Type superType = clazz.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == BaseViewModel.class) {
                // Index 1 is V in BaseViewModel<P, V>.
                Type viewType = ((ParameterizedType) superType).getActualTypeArguments()[1];
                if (viewType instanceof Class && ((Class<?>) viewType).isInterface()) {
                    return (Class<?>) viewType;
                }
                // The search stops at the first direct BaseViewModel parameterization. If V there
                // is a type variable or a class, no proxy is built.
                return null;
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * The presenter class a screen names as a type argument of its base class (searched from the screen's class
     * up to {@code base}), or null when it names none.
     */
    @SuppressWarnings("unchecked")
    static Class<AndroidViewModel> presenterClass(Class<?> screen, Class<?> base) {
        // Walks from the screen class upward and stops before base, so base's own type parameter
        // is never inspected.
        for (Class<?> clazz = screen; clazz != null && clazz != base; clazz = clazz.getSuperclass()) {
            java.lang.reflect.Type superType = clazz.getGenericSuperclass();
            if (superType instanceof java.lang.reflect.ParameterizedType) {
                for (java.lang.reflect.Type arg : ((java.lang.reflect.ParameterizedType) superType).getActualTypeArguments()) {
                    // The first argument in declaration order that is a concrete AndroidViewModel
                    // subclass wins. Type variables are not Class instances and are skipped.
                    if (arg instanceof Class && AndroidViewModel.class.isAssignableFrom((Class<?>) arg)) {
                        return (Class<AndroidViewModel>) arg;
                    }
                }
            }
        }
        return null;
    }

    /** Attaches a screen to the presenter made for it. */
    @SuppressWarnings("unchecked")
    static void attachScreen(AndroidViewModel presenter, Object screen) {
        // A BasePresenter2 is attached only when the screen implements BaseView; otherwise nothing
        // is attached.
        if (presenter instanceof BaseViewModel) {
            ((BaseViewModel) presenter).attachView(screen);
        } else if (presenter instanceof com.calnefen.mvp.base.BasePresenter2 && screen instanceof com.calnefen.mvp.base.BaseView) {
            ((com.calnefen.mvp.base.BasePresenter2) presenter).attachView((com.calnefen.mvp.base.BaseView) screen);
        }
    }
}
