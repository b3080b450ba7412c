/*
 * Fragment base that finds its presenter class the same way the activity base does: the first
 * Class type argument up its class hierarchy, bound in onCreate. By default the presenter comes
 * from the fragment's own ViewModel store. When isActivityScoped returns true, it comes from the
 * host activity's store instead, so several fragments of one activity share a single instance.
 * onDestroy detaches the fragment only while it is still the presenter's attached view, and then
 * calls onPresenterReleased.
 */
package com.calnefen.mvp.base;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseMvpFragment<T extends BasePresenter2> extends Fragment implements BaseView {

    protected T presenter;

    private static final String TAG = "BaseMvpFragment";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, when the fragment is attached, so getActivity() can supply
        // the store for an activity-scoped presenter.
        findAndBindPresenter(this.getClass());
    }

    @Override
    public void onDestroy() {
        // Detaches this fragment's view only. The presenter lives on in its ViewModel store.
        releasePresenter();
        super.onDestroy();
    }

    protected void onPresenterBound() {

    }

    protected void onPresenterReleased() {

    }

    /**
     * Return true to take the presenter from the host activity's ViewModel store instead of this
     * fragment's.
     */
    protected boolean isActivityScoped() {
        return false;
    }

    private void releasePresenter() {
        if (presenter != null) {
            // An activity-scoped presenter may have been attached to another fragment since, and
            // that fragment's view stays attached.
            if (presenter.isViewAttached(this)) {
                presenter.detachView();
            }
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
        // The first Class type argument of the nearest generic superclass wins. Otherwise the
        // search climbs the class hierarchy and stops at Object with no presenter bound.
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
        return createPresenter(pClass, isActivityScoped());
    }

    /**
     * With isActivityPresenter true, two fragments of the same activity that ask for the same
     * class get one instance. Each attachView call then replaces the view attached before it.
     */
    protected <P extends BasePresenter2> P createPresenter(Class<P> pClass, boolean isActivityPresenter) {
        P presenter = null;
        if (isActivityPresenter) {
            presenter = (P) ViewModelProviders.of(getActivity()).get(pClass).attachView(this);
        } else {
            presenter = (P) ViewModelProviders.of(this).get(pClass).attachView(this);
        }
        return presenter;
    }
}
