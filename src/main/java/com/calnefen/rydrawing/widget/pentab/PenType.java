/*
 * Integer pen type codes that the pen tab classes compare and that pick icons.
 */
package com.calnefen.rydrawing.widget.pentab;

public interface PenType {
    int PEN = 0;
    int PENCIL = 1;
    int GEL_PEN = 2;
    int BRUSH = 3;
    int ERASER = 4;
}
