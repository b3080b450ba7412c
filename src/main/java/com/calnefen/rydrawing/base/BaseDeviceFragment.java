package com.calnefen.rydrawing.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.calnefen.mvp.base.BasePresenter2;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;


/**
 * Base of the tab pages of the main screen. The host hands board events to its pages through
 * onDeviceStatusEvent / onResultRecord until one returns true.
 */
public abstract class BaseDeviceFragment<P extends AndroidViewModel> extends BaseFragment {

    protected P presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        createPresenter();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@androidx.annotation.NonNull android.content.Context context) {
        super.onAttach(context);
        onFragmentAttach(context);
    }

    /**
     * After the layout is inflated and initView/initData ran: the page's views, its data with the
     * saved state, then the listeners, which may use that data.
     */
    @Override
    public android.view.View onCreateView(@androidx.annotation.NonNull android.view.LayoutInflater inflater,
            @Nullable android.view.ViewGroup container, @Nullable Bundle savedInstanceState) {
        android.view.View view = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        initData(savedInstanceState);
        bindListeners();
        return view;
    }

    /**
     * Called once the fragment is attached to its host.
     */
    public void onFragmentAttach(android.content.Context context) {
    }

    protected void initViews() {
    }

    protected void bindListeners() {
    }

    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        if (presenter instanceof BaseViewModel) {
            ((BaseViewModel) presenter).detachView();
        } else if (presenter instanceof BasePresenter2) {
            ((BasePresenter2) presenter).detachView();
        }
        super.onDestroy();
    }

    /**
     * True while the fragment is attached to a live host.
     */
    public boolean hasHandledContext() {
        return isAdded() && context != null && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * True while the page is resumed and not hidden behind another tab.
     */
    public boolean isActiveVisible() {
        return isResumed() && !isHidden();
    }

    /**
     * Returns true when the event was handled here.
     */
    public boolean onDeviceStatusEvent(DeviceEvent event) {
        return false;
    }

    public boolean onResultRecord(ResultRecord record) {
        return onDeviceResult(record);
    }

    public boolean onDeviceResult(ResultRecord record) {
        return false;
    }

    /**
     * Returns true when back was consumed by the page.
     */
    public boolean onBackPressed() {
        return false;
    }

    @SuppressWarnings("unchecked")
    private void createPresenter() {
        Class<AndroidViewModel> type = BaseViewModel.presenterClass(getClass(), BaseDeviceFragment.class);
        if (type != null) {
            presenter = (P) ViewModelProviders.of(this).get(type);
            BaseViewModel.attachScreen(presenter, this);
        }
    }
}
