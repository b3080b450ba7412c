package com.calnefen.videokit.listener;

/**
 * Progress of a video export, counted in frames.
 */
public interface ExportProgressListener {

    void onProgressChange(int max, int progress);

    void onError();
}
