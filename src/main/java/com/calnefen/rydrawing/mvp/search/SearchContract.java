/*
 * MVP contract whose view can show a date filter; the presenter adds nothing to BasePresenter.
 */
package com.calnefen.rydrawing.mvp.search;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.mvp.base.BaseView;

public interface SearchContract {

  interface View2 extends BaseView {

    void showDateFilter();
  }

  interface Presenter extends BasePresenter<View2> {

  }
}
