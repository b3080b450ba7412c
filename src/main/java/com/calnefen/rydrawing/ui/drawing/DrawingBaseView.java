package com.calnefen.rydrawing.ui.drawing;

import app.tip.TipCallback;
import app.tip.TipView;
import com.calnefen.mvp.base.BaseView;

/**
 * The <code>DrawingBaseView</code> defines the basic functions for drawing module of UI.
 */
public interface DrawingBaseView extends TipView, TipCallback, BaseView {

}
