package app.image.pixel;

import java.util.Arrays;

/**
 * A set of pixels kept as a list of rectangles. rects[0] is the used length of the array; each
 * rectangle follows as left, top, right, bottom, all inclusive. An unbounded region holds every
 * pixel and no rectangles.
 */
public class Region {

    public int[] rects;
    private final boolean unbounded;

    public Region(boolean unbounded) {
        this.unbounded = unbounded;
        rects = new int[]{1};
    }

    public Region(int left, int top, int right, int bottom) {
        this(false);
        addRect(left, top, right, bottom);
    }

    public boolean isUnbounded() {
        return unbounded;
    }

    public void addRect(int left, int top, int right, int bottom) {
        int used = rects[0];
        if (used + 4 > rects.length) {
            rects = Arrays.copyOf(rects, Math.max(used + 4, rects.length * 2));
        }
        rects[used] = Math.min(left, right);
        rects[used + 1] = Math.min(top, bottom);
        rects[used + 2] = Math.max(left, right);
        rects[used + 3] = Math.max(top, bottom);
        rects[0] = used + 4;
    }

    public boolean contains(int x, int y) {
        if (unbounded) {
            return true;
        }
        for (int off = 1; off < rects[0]; off += 4) {
            if (x >= rects[off] && x <= rects[off + 2] && y >= rects[off + 1] && y <= rects[off + 3]) {
                return true;
            }
        }
        return false;
    }
}
