/*
 * Converts a packed ARGB int array into a planar or semi-planar 4:2:0 byte frame using fixed-point
 * BT.601 coefficients, ignoring alpha. Both methods write one luma byte per pixel and one chroma
 * pair per 2x2 block, taken from the block's top-left pixel only. For even width and height the
 * output fills width * height * 3 / 2 bytes.
 */
package com.calnefen.videokit;

/**
 * Converts ARGB pixels to the YUV 4:2:0 layouts the H.264 encoder takes (BT.601, video range).
 */
public final class TransYUV {

    private TransYUV() {
    }

    /**
     * Planar I420: the Y plane, then the U plane, then the V plane.
     */
    public static void rgb2yuv420p(byte[] yuv, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uIndex = frameSize;
        // V starts after a quarter-size U plane; for a 4x2 frame, Y fills bytes 0-7, U fills 8-9
        // and V fills 10-11.
        int vIndex = frameSize + frameSize / 4;
        int yIndex = 0;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index++];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                // Rounded fixed-point luma: white gives (220 * 255 + 128) >> 8 = 219, plus 16 =
                // 235; black gives 16.
                yuv[yIndex++] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    yuv[uIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[vIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Semi-planar NV12: the Y plane, then U and V interleaved.
     */
    public static void rgb2yuv420sp(byte[] yuv, int[] argb, int width, int height) {
        int frameSize = width * height;
        int uvIndex = frameSize;
        int yIndex = 0;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[index++];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                yuv[yIndex++] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (j % 2 == 0 && i % 2 == 0) {
                    // Each pair is stored U first, then V.
                    yuv[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Keeps each value in 0 to 255 before the byte cast.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
