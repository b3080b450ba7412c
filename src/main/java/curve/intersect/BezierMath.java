/*
 * Evaluates Bezier segments one coordinate at a time and finds where two segments meet. Line-line
 * hits are solved in closed form. Quadratics are first elevated to equal cubics, so every other
 * case works on 8-element arrays x0,y0..x3,y3. Line-curve hits come from root finding on the
 * cubic's signed distance to the line. Curve-curve hits come from recursive halving of both cubics
 * while their control-point boxes overlap. The curve routines stop adding hits once params is
 * full.
 */
package curve.intersect;

/**
 * Evaluation of line, quadratic and cubic Bezier segments, and their pairwise intersections.
 * Each intersect method takes the first segment's control points, then the second's, as flat
 * x,y pairs, writes each hit's parameter on the first segment and on the second into params
 * (params[2i], params[2i + 1]), and returns the number of hits, at most params.length / 2.
 */
public final class BezierMath {

    /**
     * Slack used three ways: near-zero determinants and near-zero-length lines give no hit, and
     * parameters this far outside 0..1 are still accepted.
     */
    private static final double EPSILON = 1e-9;
    /**
     * Size at which two subdivided parts count as one point, and slack in the box-overlap test.
     */
    private static final double TOLERANCE = 1e-7;
    /**
     * Roots are found only where the distance changes sign between neighbouring samples t = i /
     * 64, or where it is exactly zero at a sample.
     */
    private static final int ROOT_SAMPLES = 64;
    /**
     * Recursion cap: a pair still larger than TOLERANCE at this depth is recorded as a hit anyway.
     */
    private static final int MAX_DEPTH = 40;

    private BezierMath() {
    }

    public static double evalLinear(double t, double p0, double p1) {
        return p0 + t * (p1 - p0);
    }

    /**
     * Bernstein form; at t = 0.5 it gives (p0 + 2p1 + p2) / 4.
     */
    public static double evalQuadratic(double t, double p0, double p1, double p2) {
        double u = 1 - t;
        return u * u * p0 + 2 * u * t * p1 + t * t * p2;
    }

    public static double evalCubic(double t, double p0, double p1, double p2, double p3) {
        double u = 1 - t;
        // At t = 0.5 it gives (p0 + 3p1 + 3p2 + p3) / 8.
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }

    public static int intersectLineLine(double ax0, double ay0, double ax1, double ay1,
                                        double bx0, double by0, double bx1, double by1, double[] params) {
        double dax = ax1 - ax0, day = ay1 - ay0;
        double dbx = bx1 - bx0, dby = by1 - by0;
        // Cross product of the two directions; it is zero for parallel or collinear lines, which
        // report no hit even when they overlap.
        double den = dax * dby - day * dbx;
        if (Math.abs(den) < EPSILON) {
            return 0;
        }
        // Cramer's rule for a0 + s*da = b0 + t*db. For example, a (0,0)-(2,2) and b (0,2)-(2,0)
        // give den = -8, s = -4 / -8 = 0.5 and t = 0.5.
        double s = ((bx0 - ax0) * dby - (by0 - ay0) * dbx) / den;
        double t = ((bx0 - ax0) * day - (by0 - ay0) * dax) / den;
        if (!inUnit(s) || !inUnit(t)) {
            return 0;
        }
        // Parameters up to EPSILON outside the range are clamped to exactly 0 or 1.
        params[0] = clampUnit(s);
        params[1] = clampUnit(t);
        return 1;
    }

    public static int intersectLineQuad(double lx0, double ly0, double lx1, double ly1,
                                        double x0, double y0, double x1, double y1, double x2, double y2,
                                        double[] params) {
        return intersectLineCurve(lx0, ly0, lx1, ly1, elevate(x0, y0, x1, y1, x2, y2), params);
    }

    public static int intersectLineCubic(double lx0, double ly0, double lx1, double ly1,
                                         double x0, double y0, double x1, double y1,
                                         double x2, double y2, double x3, double y3, double[] params) {
        return intersectLineCurve(lx0, ly0, lx1, ly1, new double[]{x0, y0, x1, y1, x2, y2, x3, y3}, params);
    }

    public static int intersectQuadQuad(double ax0, double ay0, double ax1, double ay1, double ax2, double ay2,
                                        double bx0, double by0, double bx1, double by1, double bx2, double by2,
                                        double[] params) {
        return intersectCurves(elevate(ax0, ay0, ax1, ay1, ax2, ay2), elevate(bx0, by0, bx1, by1, bx2, by2), params);
    }

    public static int intersectQuadCubic(double ax0, double ay0, double ax1, double ay1, double ax2, double ay2,
                                         double bx0, double by0, double bx1, double by1,
                                         double bx2, double by2, double bx3, double by3, double[] params) {
        return intersectCurves(elevate(ax0, ay0, ax1, ay1, ax2, ay2),
                new double[]{bx0, by0, bx1, by1, bx2, by2, bx3, by3}, params);
    }

    public static int intersectCubicCubic(double ax0, double ay0, double ax1, double ay1,
                                          double ax2, double ay2, double ax3, double ay3,
                                          double bx0, double by0, double bx1, double by1,
                                          double bx2, double by2, double bx3, double by3, double[] params) {
        return intersectCurves(new double[]{ax0, ay0, ax1, ay1, ax2, ay2, ax3, ay3},
                new double[]{bx0, by0, bx1, by1, bx2, by2, bx3, by3}, params);
    }

    /** A quadratic written as the cubic with the same curve. */
    private static double[] elevate(double x0, double y0, double x1, double y1, double x2, double y2) {
        // Elevation keeps the endpoints and moves each inner point two thirds of the way toward
        // the middle control point; for example, x 0, 3, 6 becomes 0, 2, 4, 6.
        return new double[]{x0, y0,
                x0 + 2.0 / 3.0 * (x1 - x0), y0 + 2.0 / 3.0 * (y1 - y0),
                x2 + 2.0 / 3.0 * (x1 - x2), y2 + 2.0 / 3.0 * (y1 - y2),
                x2, y2};
    }

    /**
     * Roots of the signed distance of the cubic c from the line, found by sampling for sign
     * changes and bisecting each one.
     */
    private static int intersectLineCurve(double lx0, double ly0, double lx1, double ly1, double[] c, double[] params) {
        // Unnormalised normal of the line, its direction turned by 90 degrees; distance() only
        // needs its sign and zeros, and len2 also scales the projection below.
        double nx = ly0 - ly1, ny = lx1 - lx0;
        double len2 = nx * nx + ny * ny;
        // A line of near-zero length has no usable normal, so it gives no hits.
        if (len2 < EPSILON) {
            return 0;
        }
        int count = 0;
        int max = params.length / 2;
        double prevT = 0;
        double prevF = distance(c, 0, lx0, ly0, nx, ny);
        for (int i = 1; i <= ROOT_SAMPLES && count < max; i++) {
            double t = (double) i / ROOT_SAMPLES;
            double f = distance(c, t, lx0, ly0, nx, ny);
            double root = Double.NaN;
            // An exact zero at the previous sample is itself a root. The last sample, t = 1, never
            // becomes prevF, hence the separate i == ROOT_SAMPLES case.
            if (prevF == 0) {
                root = prevT;
            } else if (prevF * f < 0) {
                double lo = prevT, hi = t, flo = prevF;
                // Sixty halvings shrink the 1/64 bracket by a factor of 2^60.
                for (int k = 0; k < 60; k++) {
                    double mid = (lo + hi) / 2;
                    double fm = distance(c, mid, lx0, ly0, nx, ny);
                    // A sign change or zero between lo and mid keeps the lower half; otherwise
                    // mid, with its value, becomes the new lo.
                    if (flo * fm <= 0) {
                        hi = mid;
                    } else {
                        lo = mid;
                        flo = fm;
                    }
                }
                root = (lo + hi) / 2;
            } else if (i == ROOT_SAMPLES && f == 0) {
                root = t;
            }
            if (!Double.isNaN(root)) {
                double px = evalCubic(root, c[0], c[2], c[4], c[6]);
                double py = evalCubic(root, c[1], c[3], c[5], c[7]);
                // Projects the hit point onto the line to get the line parameter, so crossings
                // beyond the line's ends are dropped; for example, (5,0) on (0,0)-(10,0) gives 50
                // / 100 = 0.5.
                double s = ((px - lx0) * (lx1 - lx0) + (py - ly0) * (ly1 - ly0)) / len2;
                if (inUnit(s)) {
                    params[count * 2] = clampUnit(s);
                    params[count * 2 + 1] = root;
                    count++;
                }
            }
            prevT = t;
            prevF = f;
        }
        return count;
    }

    private static double distance(double[] c, double t, double lx0, double ly0, double nx, double ny) {
        double px = evalCubic(t, c[0], c[2], c[4], c[6]);
        double py = evalCubic(t, c[1], c[3], c[5], c[7]);
        return (px - lx0) * nx + (py - ly0) * ny;
    }

    /**
     * Intersections of two cubics by recursive subdivision of the parts whose bounding boxes
     * overlap, down to TOLERANCE.
     */
    private static int intersectCurves(double[] a, double[] b, double[] params) {
        int[] count = new int[1];
        subdivide(a, 0, 1, b, 0, 1, 0, params, count);
        return count[0];
    }

    private static void subdivide(double[] a, double ta0, double ta1, double[] b, double tb0, double tb1,
                                  int depth, double[] params, int[] count) {
        // The curve lies inside the box of its control points, so a pair whose boxes do not touch
        // cannot cross.
        if (count[0] >= params.length / 2 || !boxesOverlap(a, b)) {
            return;
        }
        // The larger box side of the two parts decides when they are small enough to count as one
        // point.
        double size = Math.max(extent(a), extent(b));
        if (size < TOLERANCE || depth >= MAX_DEPTH) {
            // Each hit takes the midpoints of the current parameter ranges; for example, the range
            // 0.5-0.75 gives 0.625.
            double ta = (ta0 + ta1) / 2, tb = (tb0 + tb1) / 2;
            // Neighbouring sub-pairs around one crossing can each reach this point, so a hit
            // within 1e-4 of a stored one in both parameters is skipped.
            for (int i = 0; i < count[0]; i++) {
                if (Math.abs(params[i * 2] - ta) < 1e-4 && Math.abs(params[i * 2 + 1] - tb) < 1e-4) {
                    return;
                }
            }
            params[count[0] * 2] = ta;
            params[count[0] * 2 + 1] = tb;
            count[0]++;
            return;
        }
        // Both curves are halved together, and the parameter ranges passed down are halved to
        // match; the four child pairs cover every combination.
        double[][] as = split(a);
        double[][] bs = split(b);
        double tam = (ta0 + ta1) / 2, tbm = (tb0 + tb1) / 2;
        subdivide(as[0], ta0, tam, bs[0], tb0, tbm, depth + 1, params, count);
        subdivide(as[0], ta0, tam, bs[1], tbm, tb1, depth + 1, params, count);
        subdivide(as[1], tam, ta1, bs[0], tb0, tbm, depth + 1, params, count);
        subdivide(as[1], tam, ta1, bs[1], tbm, tb1, depth + 1, params, count);
    }

    /** Splits a cubic at t = 0.5 (de Casteljau). */
    private static double[][] split(double[] c) {
        double[] left = new double[8];
        double[] right = new double[8];
        for (int k = 0; k < 2; k++) {
            // x and y are split independently: k = 0 handles x and k = 1 handles y.
            double p0 = c[k], p1 = c[2 + k], p2 = c[4 + k], p3 = c[6 + k];
            double p01 = (p0 + p1) / 2, p12 = (p1 + p2) / 2, p23 = (p2 + p3) / 2;
            double p012 = (p01 + p12) / 2, p123 = (p12 + p23) / 2;
            // mid is the curve point at t = 0.5; for example, x 0, 2, 4, 6 gives 1, 3, 5, then 2,
            // 4, then 3.
            double mid = (p012 + p123) / 2;
            left[k] = p0;
            left[2 + k] = p01;
            left[4 + k] = p012;
            left[6 + k] = mid;
            right[k] = mid;
            right[2 + k] = p123;
            right[4 + k] = p23;
            right[6 + k] = p3;
        }
        return new double[][]{left, right};
    }

    private static boolean boxesOverlap(double[] a, double[] b) {
        // The boxes must overlap on both axes, with TOLERANCE slack so that touching curves still
        // count.
        return min(a, 0) <= max(b, 0) + TOLERANCE && min(b, 0) <= max(a, 0) + TOLERANCE
                && min(a, 1) <= max(b, 1) + TOLERANCE && min(b, 1) <= max(a, 1) + TOLERANCE;
    }

    private static double extent(double[] c) {
        // Larger of the box's width and height.
        return Math.max(max(c, 0) - min(c, 0), max(c, 1) - min(c, 1));
    }

    private static double min(double[] c, int k) {
        return Math.min(Math.min(c[k], c[2 + k]), Math.min(c[4 + k], c[6 + k]));
    }

    private static double max(double[] c, int k) {
        return Math.max(Math.max(c[k], c[2 + k]), Math.max(c[4 + k], c[6 + k]));
    }

    private static boolean inUnit(double t) {
        // Accepts t in [-EPSILON, 1 + EPSILON], so hits at the segment ends survive rounding.
        return t >= -EPSILON && t <= 1 + EPSILON;
    }

    private static double clampUnit(double t) {
        return t < 0 ? 0 : (t > 1 ? 1 : t);
    }
}
