/*
 * Ties the keep-screen-on window flag to this helper's lifetime. The constructor sets the flag and
 * release clears it, so release has to be called when the scan screen closes. The tone generator
 * is made on the first audible beep, reused after that, and freed by release.
 */
package com.calnefen.rydrawing.helper.camera;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.WindowManager;

import com.calnefen.rydrawing.activity.ScanActivity;

/**
 * Keeps the scan screen awake while it is open and beeps once for each code read.
 */
public class ScanCameraHelper {

    private static final int BEEP_VOLUME = 80;
    private static final int BEEP_DURATION_MS = 150;

    private final ScanActivity activity;
    private ToneGenerator toneGenerator;

    public ScanCameraHelper(ScanActivity activity) {
        this.activity = activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onScanned() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(ScanActivity.AUDIO_SERVICE);
        // Silent and vibrate modes get no beep.
        if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        // Made on first use and kept for later beeps; release sets it back to null, so a later
        // onScanned makes a fresh one.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
    }

    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
