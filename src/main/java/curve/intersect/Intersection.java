package curve.intersect;

/**
 * A crossing of two curves, with for each curve the segment it lies on, that segment's type, its
 * parameter on the segment, and its neighbours along the curve. A neighbour is a segment index, or
 * -(index + 1) of another intersection on the same span.
 */
public class Intersection {
    private int prev0;
    private int next0;
    private final int type0;
    private final int segment0;
    private int prev1;
    private int next1;
    private final int type1;
    private final int segment1;
    private final double x;
    private final double y;
    private final double param0;
    private final double param1;

    public Intersection(int prev0, int next0, int type0, int segment0,
                        int prev1, int next1, int type1, int segment1,
                        double x, double y, double param0, double param1) {
        this.prev0 = prev0;
        this.next0 = next0;
        this.type0 = type0;
        this.segment0 = segment0;
        this.prev1 = prev1;
        this.next1 = next1;
        this.type1 = type1;
        this.segment1 = segment1;
        this.x = x;
        this.y = y;
        this.param0 = param0;
        this.param1 = param1;
    }

    /**
     * @param first true for curve 0, false for curve 1
     */
    public int getPrev(boolean first) {
        return first ? prev0 : prev1;
    }

    public int getNext(boolean first) {
        return first ? next0 : next1;
    }

    public double getParam(boolean first) {
        return first ? param0 : param1;
    }

    public int getType(boolean first) {
        return first ? type0 : type1;
    }

    public int getSegment(boolean first) {
        return first ? segment0 : segment1;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setFirstPrev(int prev) {
        this.prev0 = prev;
    }

    public void setFirstNext(int next) {
        this.next0 = next;
    }

    public void setSecondPrev(int prev) {
        this.prev1 = prev;
    }

    public void setSecondNext(int next) {
        this.next1 = next;
    }
}
