/*
 * Drives the split position while the user drags a SeekBar. Touching starts a 100 ms ticker,
 * ProgressTickConsumer, that streams positions to the display view; releasing stops it, sends the
 * final position and shows the OK button only for positions away from either end. scaleProgress
 * turns SeekBar values into split indices, and tickCount and lastValue are shared with the ticker.
 */
package com.calnefen.rydrawing.activity;

import android.view.View;
import android.widget.SeekBar;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class SplitDragSeekListener implements SeekBar.OnSeekBarChangeListener {
    final SplitProgressConsumer progressConsumer;
    final Integer maxProgress;

    long tickCount;
    int lastValue;
    private Disposable tickSubscription;

    SplitDragSeekListener(SplitProgressConsumer progressConsumer, Integer maxProgress) {
        this.progressConsumer = progressConsumer;
        this.maxProgress = maxProgress;
        // maxProgress - 1 is the index that full progress maps to in scaleProgress.
        lastValue = this.maxProgress - 1;
    }

    /**
     * Left empty because updates come from the ticker and the stop handler, not from each change.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        lastValue = scaleProgress(seekBar.getMax(), seekBar.getProgress());
        // Ticks start at once, are observed on the main thread where the SeekBar is read, and are
        // dropped rather than queued when the main thread lags.
        tickSubscription = Flowable.interval(0L, 100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.trampoline())
                .onBackpressureDrop()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ProgressTickConsumer(this, seekBar));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int position = scaleProgress(seekBar.getMax(), seekBar.getProgress());
        // -1 and maxProgress - 1 are the two ends of the range; at either end the OK button is
        // hidden.
        if (-1 == position || maxProgress - 1 == position) {
            progressConsumer.activity.splitOkButton.setVisibility(View.INVISIBLE);
        } else {
            progressConsumer.activity.splitOkButton.setVisibility(View.VISIBLE);
        }
        if (tickSubscription != null && !tickSubscription.isDisposed()) {
            tickSubscription.dispose();
        }
        // Sends the final position even if the last tick skipped it, so the display matches where
        // the drag stopped.
        progressConsumer.activity.displayView.updateSplit(lastValue, position);
        lastValue = position;
    }

    /**
     * With max at most 100, progress is treated as a percentage: with maxProgress 10, progress 55
     * gives 10*55/100-1 = 4, progress 0 gives -1 and progress 100 gives 9. A larger max is used as
     * a direct step count less one.
     */
    final int scaleProgress(int max, int progress) {
        if (max > 100) {
            return progress - 1;
        }
        return (maxProgress * progress / 100) - 1;
    }
}
