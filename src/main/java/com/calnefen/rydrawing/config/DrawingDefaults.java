/*
 * Supplies default numbers for pens, erasers, strokes, pressure, tilt, zoom and canvas size, plus
 * preset colors read from app resources. As interface fields they are all implicitly public,
 * static and final, and any class implementing the interface can use them unqualified. Primitive
 * and String fields with constant initializers are inlined at compile time wherever they are used.
 * The resource-backed colors, the boxed Float and the arrays are different: they are set only when
 * the interface is first initialized at run time.
 */
package com.calnefen.rydrawing.config;

import com.calnefen.base.R;
import com.calnefen.rydrawing.base.AppHolder;

public interface DrawingDefaults {

    float penScaleDefault = 1.00f;

    float penSizeMax = 10.00f;

    float penSizeMin = 5.0f;
    float penSizeStep = 5.0f;

    float eraserSizeDefault = 40f;

    float strokeWidthMax = 125f;
    float strokeAlphaDefault = 100f;
    float strokeAlphaMax = 100f;
    float strokeAlphaMin = 100f;
    int colorChannelMax = 128;

    float highlighterWidth = 3.0f;

    float pressureMinScale = 1.00f;

    float pressureMaxScale = 1.50f;

    float pressureCurveFactor = 0.4f;

    float tiltFactor = 0.3f;

    Float scaleFactorHalf = 0.5f;

    float smoothingFactor = 2.0f;

    float lineSpacing = 15f;

    float minDistance = 0.0005f;

    float maxDistance = 0.0085f;

    float zoomStep = 1.6f;

    float zoomDefault = 1.0f;

    float panFactor = 0.2f;

    float epsilon = 0.01f;

    String defaultPenName = "DefaultPen";

    int penTypeDefault = 0;
    boolean penEnabledDefault = false;

    int penTypeSecondary = 1;

    int longPressDelay = 60000;

    int smallCanvasWidth = 1400;
    int mediumCanvasWidth = 1500;
    int largeCanvasWidth = 1300;

    float gammaValue = 0.11953514f;

    int canvasWidthDefault = 1080;
    int canvasHeightDefault = 1512;

    int typeNone = 0;
    int typeOne = 1;
    int typeTwo = 2;
    int typeThree = 3;
    int typeFour = 4;
    int typeFive = 5;


    int colorMax = 255;

    /**
     * This value is read through AppHolder.getAppContext() while the interface initializes, and
     * the same step also fills defaultHighlightColor and markerColors. The app context must
     * therefore be available before any of these non-inlined fields is first touched.
     */
    int defaultPenColor = AppHolder.getAppContext()
            .getResources()
            .getColor(R.color.color_preset6);

    int alphaMax = 255;

    int defaultHighlightColor = AppHolder.getAppContext()
            .getResources()
            .getColor(R.color.color_preset2);

    float penSizeSmall = 5.0f;
    float penSizeMedium = 5.0f;
    float penSizeLarge = 70.0f;
    float eraserStep = 10.0f;
    float lassoSize = 60.0f;
    float selectionPadding = 15.0f;
    float scaleDefault = 1.0f;


    /**
     * final fixes only the array reference. The elements stay writable and are shared by every
     * reader.
     */
    float[] penSizePresets = new float[]{15.0f,
            55.0f,
            95.0f};

    /**
     * Each int color returned by getColor is widened to long when it is stored here.
     */
    long[] markerColors = new long[]{AppHolder.getAppContext()
            .getResources()
            .getColor(R.color.marker_red),
            AppHolder.getAppContext()
                    .getResources()
                    .getColor(R.color.marker_yellow),
            AppHolder.getAppContext()
                    .getResources()
                    .getColor(R.color.marker_green)};

}
