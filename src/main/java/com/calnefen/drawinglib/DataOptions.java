package com.calnefen.drawinglib;

/**
 * Data options shared by the connection code.
 */
public class DataOptions {

    /**
     * When true, page data from the board arrives in the compact form and is expanded with
     * BigDataPacket.createFullData before it is handed on.
     */
    public static boolean dataOpted = false;
}
