/*
 * ViewModel-backed presenter that holds its view weakly and gives subclasses a proxy of the view
 * interface. attachView finds V among the generic superclass's type arguments and wraps the view
 * in a dynamic proxy that forwards calls only while the view is attached. It then emits BIND, and
 * detachView emits UNBIND. When the ViewModel is cleared, the presenter disposes its
 * subscriptions, removes pending handler posts and emits CLEAR. Each stage is reported to
 * PresenterLifecycleDispatcher and to a BehaviorSubject, which bindToLifecycle uses to end Rx
 * streams at a chosen event.
 */
package com.calnefen.mvp.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

/**
 * Presenter 基类，V 为关联的 view 接口
 */
public abstract class BasePresenter2<T extends BasePresenter, V extends BaseView> extends AndroidViewModel implements BasePresenter<V> {

    private static final String TAG = "BasePresenter";
    /**
     * Weak, so a presenter kept alive by its ViewModel store does not hold on to a destroyed
     * activity or fragment.
     */
    private WeakReference<V> viewRef;
    /**
     * Holds the proxy built in attachView, not the view itself. It stays set after detachView, but
     * from then on it forwards nothing.
     */
    protected V view;
    /**
     * Main-thread handler used by runOnMainThread. clearPresenter removes all of its pending
     * posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * A BehaviorSubject replays its latest event to each new subscriber.
     */
    private final io.reactivex.subjects.BehaviorSubject<LifecycleEvent> lifecycleSubject = io.reactivex.subjects.BehaviorSubject.create();

    public BasePresenter2(@NonNull Application application) {
        super(application);
        // onPresenterInit runs here, inside the base constructor. A subclass override therefore
        // sees the subclass's own fields still unassigned, while this class's fields are already
        // set.
        initPresenter();
    }

    private void notifyLifecycle(LifecycleEvent lifecycleEvent) {
        lifecycleSubject.onNext(lifecycleEvent);
    }

    private void bindPresenter() {
        PresenterLifecycleDispatcher.getInstance().onPresenterBound(this);
        notifyLifecycle(LifecycleEvent.BIND);
        onViewAttached();
    }

    /**
     * Drops the view, disposes subscriptions and removes pending posts before emitting CLEAR.
     * Listeners see CLEAR only after all of these are gone.
     */
    private void clearPresenter() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        clearDisposables();
        handler.removeCallbacksAndMessages(null);
        notifyLifecycle(LifecycleEvent.CLEAR);
        PresenterLifecycleDispatcher.getInstance().onPresenterClear(this);
    }

    private void initPresenter() {
        PresenterLifecycleDispatcher.getInstance().onPresenterInit(this);
        notifyLifecycle(LifecycleEvent.INIT);
        onPresenterInit();
    }

    private void unbindPresenter() {
        PresenterLifecycleDispatcher.getInstance().onPresenterUnbound(this);
        notifyLifecycle(LifecycleEvent.UNBIND);
        onViewDetached();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        clearPresenter();
    }

    /**
     * clear() disposes the added subscriptions but leaves the container usable, so later
     * addDisposable calls still work.
     */
    public void clearDisposables() {
        disposables.clear();
    }

    /**
     * view是否已经关联
     *
     * @return
     */
    public boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }

    /**
     * Whether this view is the one attached now. A later attachView replaces it.
     */
    public boolean isViewAttached(V view) {
        // Compares references with ==, not equals().
        return viewRef != null && viewRef.get() == view;
    }

    /**
     * 解除关联
     */
    public void detachView() {
        // UNBIND is emitted even when no view is attached, for example on a second call.
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
        unbindPresenter();
    }

    /**
     * 和view关联
     *
     * @param view
     */
    public T attachView(V view) {
        // V is looked up from the class hierarchy on every attach. A presenter class with no
        // BaseView type argument throws here.
        Class<?> viewClazz = getViewInterface(getClass());
        if (viewClazz == null) {
            throw new RuntimeException("can not find subclass of IView, have you implemented interface com.calnefen.mvp.base.IView?");
        }
        viewRef = new WeakReference<>(view);
        // Each proxy call checks isViewAttached at call time. Once the view is detached or
        // collected, calls return null instead of reaching it.
        this.view = (V) Proxy.newProxyInstance(
                view.getClass().getClassLoader(),
                new Class[]{viewClazz},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (isViewAttached()) {
                            // Method.invoke wraps any exception thrown by the view in an
                            // InvocationTargetException.
                            return method.invoke(viewRef.get(), args);
                        }
                        return null;
                    }
                });
        // BIND comes only after viewRef and the proxy are set, so onViewAttached can already use
        // view.
        bindPresenter();
        return (T) this;
    }

    protected void onViewAttached() {
    }

    protected void onViewDetached() {
    }

    protected void onPresenterInit() {
    }

    /**
     * 运行在主线程
     *
     * @param runnable
     */
    public final void runOnMainThread(Runnable runnable) {
        runOnMainThread(runnable, 0L);
    }

    /**
     * 运行在主线程
     *
     * @param runnable
     * @param delayInMills
     */
    public final void runOnMainThread(Runnable runnable, long delayInMills) {
        // A positive delay always posts. Zero or a negative delay runs the runnable at once on the
        // main thread, and posts it from any other thread. Example: runOnMainThread(r, 0) called
        // on the main thread runs r before it returns.
        if (delayInMills > 0) {
            handler.postDelayed(runnable, delayInMills);
        } else {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * 查找类声明的泛型参数，并对其检测V的子类
     *
     * @param clazz
     */
    private Class<?> getViewInterface(Class<?> clazz) {
        // Returns the first type argument that is a Class implementing BaseView. For
        // BasePresenter2<MyPresenter, MyView>, MyPresenter fails asSubclass, is logged and
        // skipped, and MyView is returned. Returns null once the walk reaches Object.
        Class superclazz = clazz.getSuperclass();
        Type superType = clazz.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) superType;
            Type[] actualType = parameterizedType.getActualTypeArguments();
            for (int index = 0; index < actualType.length; index++) {
                Type childType = actualType[index];
                if (childType instanceof Class) {
                    try {
                        Class checkClzz = ((Class) childType);
                        checkClzz.asSubclass(BaseView.class);    //检测V的子类
                        return checkClzz;
                    } catch (ClassCastException e) {
                        Log.e(TAG, "findViewInterface: error = " + e.getMessage());
                    }
                }
            }
            return getViewInterface(superclazz);
        } else {
            if (!superclazz.equals(Object.class)) {
                return getViewInterface(superclazz);
            }
        }
        return null;
    }


    /**
     * 添加一个订阅，在clearDisposables()时一并清理
     *
     * @param subscription the disposable to add
     */
    @Deprecated
    protected void addDisposable(io.reactivex.disposables.Disposable subscription) {
        // Subscriptions added here are disposed by clearDisposables, which clearPresenter also
        // calls.
        disposables.add(subscription);
    }

    protected final <T> com.trello.rxlifecycle2.LifecycleTransformer<T> bindToLifecycle(@NonNull LifecycleEvent lifecycle) {
        // The stream ends when lifecycleSubject emits the given event. Because the subject replays
        // its latest event, binding to the event emitted last (BIND while a view is attached, for
        // example) ends the stream right away.
        return com.trello.rxlifecycle2.RxLifecycle.bindUntilEvent(lifecycleSubject, lifecycle);
    }
}
