/*
 * Shared contract for color pickers: get or set a color with its mode, toggle an indicator, and
 * register a listener.
 */
package com.calnefen.rydrawing.widget.colorpanel;

public interface ColorPanel {

    void setIndicatorVisible(boolean visible);

    int getColor();

    void setColor(int color, int panelMode);

    void setColorChangeListener(ColorChangeListener listener);
}
