/*
 * Callback that receives a picked color and the panel mode it came from.
 */
package com.calnefen.rydrawing.widget.colorpanel;

public interface ColorChangeListener {
    void onColorChanged(int color, int panelMode);
}
