package com.calnefen.hwr;

import android.content.Context;

import com.calnefen.recokit.aidl.DrawingPath;

import java.util.List;

/**
 * Paths are added through addPath or addPaths, then convert runs. Results reach the listener set
 * by registerOnResultListener.
 */
public interface HwrRecognizer {
    void initialize(Context context, byte[] certificate, String language);
    void addPath(DrawingPath path);
    void addPaths(List<DrawingPath> paths);

    void convert();

    void cancel();

    void clear();

    void convertWaitForIdle();

    void setLanguage(String language);

    void registerOnResultListener(HwrResultListener listener);

    void release();
}
