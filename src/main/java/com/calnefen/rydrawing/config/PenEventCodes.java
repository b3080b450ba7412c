/*
 * Numbers the pen select, color and width codes in three decimal bands: requests 1001–1003,
 * results 2001–2003 and events 3001–3003. The thousands digit of a code shows its kind.
 */
package com.calnefen.rydrawing.config;

public interface PenEventCodes {

    /**
     * request codes
     */

    int requestPenSelect = 0b1111101001;

    int requestPenColor = 0b1111101010;

    int requestPenWidth = 0b1111101011;

    /**
     * result codes
     */

    int resultPenSelect = 0b11111010001;

    int resultPenColor = 0b11111010010;

    int resultPenWidth = 0b11111010011;

    /**
     * event codes
     */

    int eventPenSelect = 0b101110111001;

    int eventPenColor = 0b101110111010;

    int eventPenWidth = 0b101110111011;

    int eventPenDefault = 0b101110111001;
}
