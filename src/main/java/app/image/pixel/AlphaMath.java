package app.image.pixel;

/**
 * 8-bit channel arithmetic for alpha premultiplication. Arguments are read as unsigned bytes.
 */
final class AlphaMath {

    private AlphaMath() {
    }

    /**
     * value * alpha / 255, rounded: premultiplies a colour channel.
     */
    static byte multiply(int alpha, int value) {
        int a = alpha & 0xFF;
        int v = value & 0xFF;
        return (byte) ((a * v + 127) / 255);
    }

    /**
     * value * 255 / scale, rounded and capped at 255: undoes premultiplication, or widens a
     * channel of scale + 1 levels to 8 bits. A zero scale gives 0.
     */
    static byte divide(int scale, int value) {
        int s = scale & 0xFF;
        if (s == 0) {
            return 0;
        }
        int v = value & 0xFF;
        return (byte) Math.min(255, (v * 255 + s / 2) / s);
    }
}
