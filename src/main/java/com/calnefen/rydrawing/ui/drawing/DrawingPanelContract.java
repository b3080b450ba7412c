/*
 * Declares the contract for the drawing panel: its view renders stroke lists, swaps the play and
 * stop buttons, dismisses the guide and shows toasts and tips, while its presenter starts, stops,
 * pauses and resumes stroke playback.
 */
package com.calnefen.rydrawing.ui.drawing;

import com.calnefen.mvp.base.BasePresenter;
import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

public interface DrawingPanelContract {

    interface View2 extends DrawingBaseView {

        void showPlayButton();

        void showStopButton();

        void dismissGuide();

        void renderStrokes(List<DrawingPath> rawStroke);

        void showToast(int resId, int duration);

        void showTip(int resId);

    }

    interface Presenter extends BasePresenter<View2> {

        void playIfPending();

        void stopPlayback();

        void startPlayback();

        void setDrawingPresenter(DrawingPresenter2 presenter);

        boolean isPlaying();

        void pause();

        void resume();

    }

}
