package com.calnefen.videokit.frame;

/**
 * One video frame handed from the frame producer to VideoEncoder: the ARGB pixels of the frame,
 * and whether it is the last frame of the stream.
 */
public class EncodedFrame {

    private final int[] data;
    private final boolean endOfStream;

    public EncodedFrame(int[] data, boolean endOfStream) {
        this.data = data;
        this.endOfStream = endOfStream;
    }

    public int[] getData() {
        return data;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }
}
