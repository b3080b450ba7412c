/*
 * Holds the thumbnail URL for a shared note.
 */
package com.calnefen.rydrawing.cloud.model;

public class ShareNoteThumbnail {
    public String thumbUrl;

}
