/*
 * Gives fragments an RxLifecycle event stream and a fixed order for building their views. onAttach
 * keeps the context and, when the host is a BaseActivity, a typed reference to it. onCreateView
 * inflates getLayoutId() into rootView and then calls initView, initArguments and initData in that
 * order. Each callback pushes its FragmentEvent: starting events after the super call, ending
 * events before it.
 */
package com.calnefen.rydrawing.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.android.RxLifecycleAndroid;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the app's fragments: RxLifecycle fragment events (as RxFragment), the layout from
 * getLayoutId() inflated into rootView, then initView, initArguments and initData.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Replays the latest event to new subscribers, which bindToLifecycle needs to choose the
     * matching end event.
     */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    protected Context context;
    /**
     * Stays null when the host activity is not a BaseActivity.
     */
    protected BaseActivity activity;
    protected View rootView;

    public final Observable<FragmentEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull FragmentEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    public final <T> LifecycleTransformer<T> bindToLifecycle() {
        // The events are paired ATTACH to DETACH, CREATE to DESTROY, CREATE_VIEW to DESTROY_VIEW,
        // START to STOP and RESUME to PAUSE.
        return RxLifecycleAndroid.bindFragment(lifecycleSubject);
    }

    protected abstract int getLayoutId();

    protected void initArguments(Bundle arguments) {
    }

    protected void initView() {
    }

    protected void initData() {
    }

    /**
     * Whether this fragment defers its data loading; base fragments load eagerly.
     */
    public boolean isLazyLoad() {
        // Nothing in this class reads the flag.
        return false;
    }

    @Override
    @CallSuper
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (getActivity() instanceof BaseActivity) {
            activity = (BaseActivity) getActivity();
        }
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        // initArguments always receives a Bundle, an empty one when no arguments were set. It runs
        // after initView, so the views already exist when arguments are applied.
        initArguments(getArguments() == null ? new Bundle() : getArguments());
        initData();
        return rootView;
    }

    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // CREATE_VIEW is emitted only after onCreateView's init calls. A stream bound with
        // bindToLifecycle inside initView or initData sees CREATE as the latest event and so ends
        // at DESTROY, not DESTROY_VIEW.
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    @CallSuper
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    @CallSuper
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    @CallSuper
    public void onDestroyView() {
        // Emitted before super, so view-bound streams end while rootView is still intact.
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    @CallSuper
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }
}
