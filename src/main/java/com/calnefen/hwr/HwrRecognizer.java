package com.calnefen.hwr;

import android.content.Context;

import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

/**
 * Paths are added through addPath or addPaths, then startRecognition runs. Results reach the
 * listener set by registerOnResultListener.
 */
public interface HwrRecognizer {
    void loadModel(Context context, byte[] model, String type);
    void addPath(DrawingPath path);
    void addPaths(List<DrawingPath> paths);

    void startRecognition();

    void cancel();

    void clear();

    void commitInput();

    void commitInput(String textContext);

    void registerOnResultListener(HwrResultListener listener);

    void release();
}
