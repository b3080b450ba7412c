package com.calnefen.videokit.export;

import com.calnefen.rydrawing.model.PathUri;

/**
 * Receives the file of a finished video export.
 */
public interface ExportResultListener {

    void onExportResult(PathUri pathUri);
}
