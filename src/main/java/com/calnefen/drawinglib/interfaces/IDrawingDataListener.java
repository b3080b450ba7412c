package com.calnefen.drawinglib.interfaces;

/**
 * Real-time pen data from the board: one call per point as it is written.
 */
public interface IDrawingDataListener {

    /**
     * @param x x coordinate on the board
     * @param y y coordinate on the board
     * @param p pressure; 0 when the pen is lifted
     * @param t timestamp of the point
     */
    void onDrawingDataChange(int x, int y, int p, long t);
}
