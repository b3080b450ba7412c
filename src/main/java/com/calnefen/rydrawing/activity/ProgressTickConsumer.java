/*
 * Runs on each 100 ms drag tick started by SplitDragSeekListener and pushes the SeekBar's split
 * index to the activity's display view, skipping small moves except on every third tick.
 */
package com.calnefen.rydrawing.activity;

import android.widget.SeekBar;

import io.reactivex.functions.Consumer;

class ProgressTickConsumer implements Consumer<Long> {
    final SplitDragSeekListener dragListener;
    final SeekBar seekBar;

    ProgressTickConsumer(SplitDragSeekListener dragListener, SeekBar seekBar) {
        this.dragListener = dragListener;
        this.seekBar = seekBar;
    }

    @Override
    public void accept(Long tick) {
        dragListener.tickCount = (dragListener.tickCount + 1) % 3;
        int progress = dragListener.scaleProgress(seekBar.getMax(), seekBar.getProgress());
        // Example: with lastValue 4, a new index of 8 differs by 4 and updates at once, while 5
        // updates only on a tick where tickCount is 1.
        if (Math.abs(progress - dragListener.lastValue) > 2 || dragListener.tickCount == 1) {
            dragListener.progressConsumer.activity.displayView.updateSplit(dragListener.lastValue, progress);
            dragListener.lastValue = progress;
        }
    }
}
