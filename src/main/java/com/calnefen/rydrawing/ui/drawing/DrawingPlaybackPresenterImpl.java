/*
 * Drives stroke playback for a drawing panel: startPlayback copies the strokes of the
 * DrawingPresenter2 passed to setDrawingPresenter and hands them to the view to render. A request
 * made before the strokes are loaded is remembered in playPending and retried through
 * playIfPending. isPlaying only blocks a second start, and stopPlayback clears it. pause and
 * resume just log an analytics event and swap the view's button.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.app.Application;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.base.BaseViewModel;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.DeviceUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DrawingPlaybackPresenterImpl extends BaseViewModel<DrawingPanelContract.Presenter, DrawingPanelContract.View2> implements DrawingPanelContract.Presenter {
    private List<DrawingPath> paths = new ArrayList<>();
    private boolean isPlaying;
    private boolean playPending;

    private DrawingPresenter2 source;

    public DrawingPlaybackPresenterImpl(@NonNull Application application) {
        super(application);
    }

    @Override
    public void startPlayback() {
        // playback is not supported on devices with a small heap
        int memoryClass = DeviceUtils.getLargeMemoryClass(getContext());
        // A value of 180 or less ends playback here with a toast, before source is touched.
        if (memoryClass <= 180) {
            mView.showToast(R.string.drawboard_unsupport_playback, Toast.LENGTH_SHORT);
            return;
        }

        if (isPlaying) {
            return;
        }

        // source must have been set through setDrawingPresenter by now, or this dereference
        // throws.
        if (!source.areStrokesLoaded()) {
            mView.showTip(R.string.drawboard_loading_note_android);
            playPending = true;
            return;
        }

        // Cleared first so that strokes from an earlier run are not appended a second time.
        paths.clear();
        paths.addAll(source.getStrokes());
        if (ListUtils.isListEmpty(paths)) {
            mView.showToast(R.string.drawboard_tip_no_write, Toast.LENGTH_SHORT);
            return;
        }

        isPlaying = true;
        mView.renderStrokes(paths);
    }

    @Override
    public void setDrawingPresenter(DrawingPresenter2 drawingPresenter) {
        this.source = drawingPresenter;
    }

    @Override
    public void playIfPending() {
        if (playPending) {
            // startPlayback runs before the flag is cleared, so a pending flag it sets again is
            // reset here as well.
            startPlayback();
            playPending = false;
        }
    }

    @Override
    public void stopPlayback() {
        isPlaying = false;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void pause() {
        MobclickAgent.onEvent(getContext(), "tap_pause");
        mView.showPlayButton();
    }

    @Override
    public void resume() {
        MobclickAgent.onEvent(getContext(), "tap_play");
        mView.showStopButton();
    }
}
