/*
 * Turns RGB frames from a blocking queue into an MP4 on its own thread. Each frame is converted to
 * YUV 4:2:0 and fed to a MediaCodec H.264 encoder, and the raw stream is written to a temp file in
 * the cache directory. When the end-of-stream frame arrives, FFmpeg copies that stream into an MP4
 * container, which is then written to the content URI. run owns the whole sequence; encodeFrame
 * relies on the codec, stream, endOfStream and frameCount that run sets up. The volatile flags
 * cancelled and failed are shared with other threads and decide which cleanup path the finally
 * block takes.
 */
package com.calnefen.videokit;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.calnefen.rydrawing.util.FileUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.videokit.frame.EncodedFrame;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Runs once via start(). The producer ends the stream by queuing a frame whose isEndOfStream is
 * true, or calls cancel.
 */
public class VideoEncoder extends Thread {

    private static final String TAG = "VideoCapture";

    private Context context;
    /**
     * Parsed with Uri.parse only on the success path, in saveToUri.
     */
    private String outputUri;
    /**
     * Read with take, so the thread blocks until the producer supplies the next frame.
     */
    private BlockingQueue<EncodedFrame> frameQueue;

    private String cacheDir;
    private int width;
    private int height;
    /**
     * Stays null if openOutputStream could not open the file.
     */
    private BufferedOutputStream outputStream;

    /**
     * Picks rgb2yuv420sp instead of rgb2yuv420p; it stays false when no color format was found.
     */
    private boolean semiPlanar;

    private MediaCodec codec;

    // The timeout value to avoid infinite waiting.
    private static final int TIMEOUT_US = 12000;

    /**
     * Used for the codec frame rate, the presentation timestamps and the FFmpeg input rate, so all
     * three agree.
     */
    private final int frameRate = 15;

    /**
     * Config data of H.264.
     */
    private byte[] configData;

    /**
     * Set by cancel from another thread and checked only between frames.
     */
    private volatile boolean cancelled;

    /**
     * Whether the frame being encoded is the last one.
     */
    private boolean endOfStream;
    /**
     * Set by run, convertToMp4 or saveToUri; callers can read it once the thread has finished.
     */
    public volatile boolean failed;

    /**
     * frame count.
     */
    private long frameCount;

    /**
     * Keeps the application context for reporting and URI writes; cacheDir comes from the context
     * passed in.
     */
    public VideoEncoder(Context context, int width, int height, BlockingQueue<EncodedFrame> queue, String uri) {
        this.context = context.getApplicationContext();
        cacheDir = context.getCacheDir().getAbsolutePath();
        this.width = width;
        this.height = height;
        outputUri = uri;
        frameQueue = queue;
    }

    private File getH264File() {
        return new File(getH264Path());
    }

    /**
     * Fixed name under the cache directory; openOutputStream removes any leftover file before
     * writing.
     */
    private String getH264Path() {
        return cacheDir + File.separator + "temp.h264";
    }

    private File getMp4File() {
        return new File(getMp4Path());
    }

    private String getMp4Path() {
        return cacheDir + File.separator + "temp.mp4";
    }

    /**
     * Runs the Runnable directly on the encoder thread, so it finishes before run continues.
     * "-vcodec copy" rewraps the stream without re-encoding, and "-r" before "-i" gives the raw
     * stream a frame rate. A non-success return code sets failed, and the H.264 file is deleted
     * either way.
     */
    private void convertToMp4() {
        final String h264Path = getH264Path();
        final String mp4Path = getMp4Path();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteFile(getMp4File());
                String[] ffmpegArgs = new String[]{"-r", String.valueOf(frameRate), "-i", h264Path, "-vcodec", "copy", "-f", "mp4", mp4Path};
                if (FFmpeg.execute(ffmpegArgs) != FFmpeg.RETURN_CODE_SUCCESS) {
                    failed = true;
                }
                FileUtils.deleteFile(getH264File());
            }
        };
        task.run();
    }

    /**
     * Exceptions are caught so that a null, unstarted or already released codec does not interrupt
     * the cleanup that follows.
     */
    private void releaseCodec() {
        try {
            codec.stop();
            codec.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only raises the flag; the loop in run notices it after the current frame is handled.
     */
    public void cancel() {
        this.cancelled = true;
    }


    @Override
    public void run() {
        boolean eosReceived = false;
        // Start time, used only for the total_time log on the non-failure paths.
        long elapsedTime = System.currentTimeMillis();
        try {
            codec = MediaCodec.createEncoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setFeatureEnabled("frame-rate", true);

            int colorFormat = selectColorFormat(codec.getCodecInfo());
            if (colorFormat == 0) {
                MobclickAgent.reportError(context, "VideoCapture colorFormat = 0");
            } else {
                semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                        || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
            }
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Bit rate scales with frame area, e.g. 640x480 gives 640*480*4 = 1,228,800 bits per
            // second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // KEY_I_FRAME_INTERVAL is in seconds, so this asks for 600 seconds between key frames.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30 * 20);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            codec.start();

            openOutputStream();

            frameCount = 0;

            // YUV 4:2:0 uses 1.5 bytes per pixel, e.g. 640*480*3/2 = 460,800 bytes; the buffer is
            // reused for every frame.
            int dataSize = width * height * 3 / 2;
            byte[] yuvData = new byte[dataSize];
            while (!eosReceived && !cancelled) {
                EncodedFrame frame = frameQueue.take();
                if (semiPlanar) {
                    TransYUV.rgb2yuv420sp(yuvData, frame.getData(), width, height);
                } else {
                    TransYUV.rgb2yuv420p(yuvData, frame.getData(), width, height);
                }
                // The end-of-stream frame is encoded too, and the codec is drained before it is
                // released.
                endOfStream = frame.isEndOfStream();
                encodeFrame(yuvData);
                if (frame.isEndOfStream()) {
                    eosReceived = true;
                    releaseCodec();
                    // Closing here ensures the whole H.264 file is on disk before the finally
                    // block hands it to FFmpeg.
                    outputStream.flush();
                    outputStream.close();
                }
            }
        } catch (Exception e) {
            failed = true;
            MobclickAgent.reportError(context, "VideoCapture  MediaCodec -> " + e.toString());
            Logger.error("aaa", e.toString());
        } finally {
            // failed is checked before cancelled, so a failure after cancel still takes the
            // failure path. The return skips the timing log.
            if (failed) {
                // 一直take队列解除视频采集线程，避免死锁
                try {
                    // Removes at most one frame without waiting, so a producer blocked on a full
                    // queue is freed once.
                    frameQueue.poll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeOutputStream();
                deleteTempFile();
                releaseCodec();
                return;
            } else if (cancelled) {
                closeOutputStream();
                deleteTempFile();
                releaseCodec();
            } else {
                // On success, convertToMp4 has already deleted the H.264 file, and the MP4 is
                // deleted after it has been copied to the URI.
                convertToMp4();
                if (!failed) {
                    saveToUri(getMp4File(), outputUri);
                }
                FileUtils.deleteFile(getMp4File());
            }
            Logger.error(VideoEncoder.class.getName(), "total_time=" + (System.currentTimeMillis() - elapsedTime));

        }
    }

    /**
     * An IOException marks the whole run as failed.
     */
    private void saveToUri(File file, String uri) {
        try {
            FileUtils.writeFileToUri(context, file, Uri.parse(uri));
        } catch (IOException e) {
            failed = true;
            Logger.error(TAG, "error = " + e.getMessage());
        }
    }

    private void closeOutputStream() {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the codec's listed color formats.
     */
    private boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities capabilities, int format) {
        for (int supportedFormat : capabilities.colorFormats) {
            if (supportedFormat == format) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used on failure and cancel, where no MP4 is produced.
     */
    private void deleteTempFile() {
        File h264File = getH264File();
        if (h264File.exists()) {
            h264File.delete();
        }
    }


    /**
     * Fetch the best color format of video encoder.
     *
     * @param codecInfo The codec capabilities info
     * @return The best color format.
     */
    public int selectColorFormat(MediaCodecInfo codecInfo) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
        int colorFormat = 0;
        // The loop stops at the first acceptable format, except that semi-planar returns at once.
        // Any other accepted format except planar is then mapped to semi-planar if the codec lists
        // it. The result is 0 if none match.
        for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++) {
            int format = capabilities.colorFormats[i];
            // For example, a list of PackedPlanar then SemiPlanar stops after PackedPlanar. The
            // check below then replaces it with SemiPlanar because the codec lists that format.
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    colorFormat = format;
                    break;
                //default format. Good compatibility.
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    colorFormat = format;
                    return colorFormat;
                default:
                    break;
            }
        }

        // Every supported format other than planar is mapped to semi-planar when the codec lists it.
        if (colorFormat != 0 && colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                && supportsColorFormat(capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        Logger.error("aaa", "color format " + colorFormat);
        return colorFormat;
    }

    /**
     * encode one frame.
     *
     * @param yuvData yuv data
     */
    private void encodeFrame(byte[] yuvData) {
        // Guards the entry point; run always passes its preallocated buffer.
        if (null == yuvData) {
            return;
        }
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            // A timeout of -1 waits with no limit for a free input buffer.
            int inputBufferIndex = codec.dequeueInputBuffer(-1);
            if (inputBufferIndex >= 0) {
                long timeUs = computePresentationTimeUs(frameCount);
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(yuvData);
                codec.queueInputBuffer(inputBufferIndex, 0, yuvData.length, timeUs,
                        endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                frameCount++;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            // Normally the loop ends when dequeue times out with a negative index. At end of
            // stream it keeps polling until the buffer carrying the end-of-stream flag comes out.
            while (outputBufferIndex >= 0 || endOfStream) {
                if (outputBufferIndex < 0) {
                    // At end of stream, keep waiting until the codec returns its last buffer.
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
                    continue;
                }
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);
                // The flags are compared with ==, so a buffer with more than one flag set falls
                // through to the plain write branch.
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    configData = new byte[bufferInfo.size];
                    // Kept so it can be written in front of each later key frame.
                    configData = outData;
                } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                    // prepend the config data to every key frame
                    byte[] keyframe = new byte[bufferInfo.size + configData.length];
                    System.arraycopy(configData, 0, keyframe, 0, configData.length);
                    System.arraycopy(outData, 0, keyframe, configData.length, outData.length);

                    outputStream.write(keyframe, 0, keyframe.length);
                } else {
                    outputStream.write(outData, 0, outData.length);
                }

                // Returns the buffer to the codec; without this it would run out of output
                // buffers.
                codec.releaseOutputBuffer(outputBufferIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Rethrown so that run's catch block sets failed and takes the failure cleanup path.
            throw new RuntimeException(t);
        }
    }

    /**
     * set encode timestamp.
     *
     * @param frameIndex frame index
     * @return return set timestamp.
     */
    private long computePresentationTimeUs(long frameIndex) {
        // Converts a frame index to microseconds at the fixed rate, e.g. frame 15 at 15 fps gives
        // 15*1000000/15 + 132 = 1,000,132.
        return frameIndex * 1000000 / frameRate + 132;
    }


    /**
     * open h264 file stream.
     */
    private void openOutputStream() {
        // Deletes any earlier temp file first so the new stream does not follow old data. If
        // opening fails, the error is only printed and outputStream stays null.
        File h264 = getH264File();
        if (h264.exists()) {
            h264.delete();
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(h264));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
