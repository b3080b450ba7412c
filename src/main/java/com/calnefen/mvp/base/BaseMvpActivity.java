/*
 * Activity base that creates its presenter from its own generic type argument. onCreate walks up
 * the class hierarchy to the first type argument that is a Class. It gets that presenter from this
 * activity's ViewModel store and attaches the activity as the presenter's view. onDestroy detaches
 * the view again. Subclasses hook in through onPresenterBound and onPresenterReleased.
 */
package com.calnefen.mvp.base;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base activity
 */
public class BaseMvpActivity<T extends BasePresenter2> extends AppCompatActivity implements BaseView {

    private static final String TAG = "BaseMvpActivity";
    /**
     * Null until onCreate finds a Class type argument, and it stays null when the walk reaches
     * Object without finding one.
     */
    protected T presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findAndBindPresenter(this.getClass());
    }

    @Override
    protected void onDestroy() {
        // Detaches before super.onDestroy(). After this, the presenter's view proxy forwards no
        // more calls to this activity.
        releasePresenter();
        super.onDestroy();
    }

    protected void onPresenterBound() {

    }

    protected void onPresenterReleased() {

    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.detachView();
            onPresenterReleased();
        }
    }

    private void bindPresenter(Class presenterClazz) {
        presenter = (T) createPresenter(presenterClazz);
        onPresenterBound();
    }

    /**
     * 查找类声明的泛型参数，并以其创建presenter
     *
     * @param clazz
     */
    private void findAndBindPresenter(Class<?> clazz) {
        // Binds the first type argument that is a Class. For a class declared as extending
        // BaseMvpActivity<MyPresenter>, that is MyPresenter. If the generic superclass has only
        // type variables, such as T, the search moves up to the next superclass. A non-generic
        // superclass is also passed over, until Object ends the search.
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
                        checkClzz.getClass();
                        bindPresenter(checkClzz);
                        return;
                    } catch (ClassCastException e) {
                        Log.e(TAG, "findAndBindPresenter: error = " + e.getMessage());
                    }
                }
            }
            findAndBindPresenter(superclazz);
        } else {
            if (!superclazz.equals(Object.class)) {
                findAndBindPresenter(superclazz);
            }
        }
    }

    protected <P extends BasePresenter2> P createPresenter(Class<P> pClass) {
        // ViewModelProviders.of(this) ties the presenter to this activity's ViewModel store. An
        // activity recreated after a configuration change therefore gets the same instance and
        // attaches itself as the new view.
        return (P) ViewModelProviders.of(this).get(pClass).attachView(this);
    }
}
