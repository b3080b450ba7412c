/*
 * Drives the legacy Camera API. startCamera opens the camera and a decode HandlerThread. The
 * preview starts only once both the camera and the surface exist, whichever comes second. A
 * preview frame goes to the decode thread only while scanning is on and no other frame is being
 * decoded, so frames arriving meanwhile are dropped. Results and brightness changes come back
 * through mainHandler, and a hit turns scanning off.
 */
package com.calnefen.rydrawing.scan.core;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Camera preview that looks for a code in its frames. A subclass decodes one preview frame; the
 * text found goes to the delegate on the main thread, and scanning pauses until resumeScan.
 */
public abstract class AbstractQRCodeView extends FrameLayout implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Average preview brightness below which the surroundings count as dark.
     */
    private static final int DARK_THRESHOLD = 60;

    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler decodeHandler;
    private HandlerThread decodeThread;
    private Camera camera;
    private QRCodeDelegate delegate;
    private boolean surfaceReady;
    private boolean scanning;
    /**
     * Set when a frame is handed to the decode thread and cleared on the main thread once its
     * result is back; while it is true, new frames are skipped.
     */
    private boolean decoding;
    private boolean dark;

    public AbstractQRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(QRCodeDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Opens the back camera and starts scanning; a camera that cannot be opened is reported to
     * the delegate.
     */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws when it cannot connect and returns null when there is no back
            // camera; both cases end in onCameraOpenError.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            if (delegate != null) {
                delegate.onCameraOpenError();
            }
            return;
        }
        // The decode thread outlives stopCamera and is reused by the next startCamera; only
        // destroy quits it.
        if (decodeThread == null) {
            decodeThread = new HandlerThread("QRCodeDecode");
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        }
        scanning = true;
        startPreview();
    }

    public void stopCamera() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void resumeScan() {
        // Turns scanning back on only while a camera is open, so a resume after stopCamera stays
        // off.
        scanning = camera != null;
    }

    public void destroy() {
        stopCamera();
        if (decodeThread != null) {
            decodeThread.quit();
            decodeThread = null;
            decodeHandler = null;
        }
        delegate = null;
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onCameraOpenError();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open, and the next surfaceCreated restarts the preview.
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!scanning || decoding || decodeHandler == null || data == null) {
            return;
        }
        // The preview size is read here and captured, so the decode thread works from the byte
        // array and these two numbers alone.
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                checkAmbientBrightness(data, width, height);
                final String result = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when nothing was found, so the next frame can be decoded;
                        // the scanning check drops a hit that arrives after stopCamera or after an
                        // earlier hit.
                        decoding = false;
                        if (result != null && scanning && delegate != null) {
                            scanning = false;
                            delegate.onScanResult(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the luminance plane of the frame and tells the delegate when the surroundings turn
     * dark or light again.
     */
    private void checkAmbientBrightness(byte[] data, int width, int height) {
        long sum = 0;
        int count = 0;
        int pixels = width * height;
        // Samples every tenth byte of the Y plane, the first width*height bytes of an NV21 frame;
        // for example, a 640x480 frame gives 30720 samples.
        for (int i = 0; i < pixels && i < data.length; i += 10) {
            sum += data[i] & 0xff;
            count++;
        }
        // Integer average against the threshold; for example, a sum of 1,500,000 over 30720
        // samples averages 48, which is below 60, so the frame counts as dark.
        final boolean isDark = count > 0 && sum / count < DARK_THRESHOLD;
        // Only a change is reported; dark starts false, so a light first frame reports nothing.
        if (isDark != dark) {
            dark = isDark;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onAmbientDarkChanged(isDark);
                    }
                }
            });
        }
    }

    /**
     * Decodes one NV21 preview frame; null when no code was found.
     */
    protected abstract String decode(byte[] data, int width, int height);

    public interface QRCodeDelegate {
        void onScanResult(String result);

        void onAmbientDarkChanged(boolean isDark);

        void onCameraOpenError();
    }
}
