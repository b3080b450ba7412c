package com.calnefen.rydrawing.cloud.model;

/**
 * Reply data of a share request: the public URL of the shared notes.
 */
public class ShareUrlData {

    public String url;
}
