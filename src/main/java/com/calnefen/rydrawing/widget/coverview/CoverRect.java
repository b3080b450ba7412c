/*
 * Holds a rectangle as four int edges plus a separate pair of float start and end points; the two
 * sets are stored independently and no method keeps them in step.
 */
package com.calnefen.rydrawing.widget.coverview;

import androidx.annotation.NonNull;

public class CoverRect {
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Float start and end coordinates, set only through their setters and left at 0 by both
     * constructors; width, height and toString ignore them.
     */
    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public CoverRect() {
    }

    public CoverRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public float getStartX() {
        return startX;
    }

    public float getEndX() {
        return endX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndY() {
        return endY;
    }

    /**
     * Nothing orders the edges, so the result is negative when right is less than left, e.g. left
     * 30 and right 10 give -20; getHeight behaves the same way with top and bottom.
     */
    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setEndX(float endX) {
        this.endX = endX;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public void setEndY(float endY) {
        this.endY = endY;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + left + ", " + top + ", " + right + ", " + bottom + "]";
    }
}
