package com.calnefen.rydrawing.model;

/**
 * A pen as stored in the older compact penArray layout: a alpha, b color, c line width, d type.
 */
public class PenFix {

    private int a;

    private long b;

    private int c;

    private int d;

    public int getA() {
        return a;
    }

    public long getB() {
        return b;
    }

    public int getC() {
        return c;
    }

    public int getD() {
        return d;
    }
}
