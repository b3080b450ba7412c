/*
 * Callbacks that the pen tab's host receives for pen selection, color changes, pen type changes
 * and tab visibility.
 */
package com.calnefen.rydrawing.widget.pentab;

public interface PenTabListener {

    void onPenSelected(int pen);

    void onColorChanged(int color, int category);

    void onPenTypeChanged(int type);

    void onTabVisibilityChanged(boolean visible);
}
