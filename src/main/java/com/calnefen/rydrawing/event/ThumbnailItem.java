/*
 * Titled bitmap with an optional thumbnail; the two-argument constructor delegates with a null
 * thumbnail. All fields are public and mutable.
 */
package com.calnefen.rydrawing.event;

import android.graphics.Bitmap;

public class ThumbnailItem {

  public String title;
  public Bitmap bitmap;
  public Bitmap thumbnail;

  public ThumbnailItem(String title, Bitmap bitmap) {
    this(title, bitmap, null);
  }

  public ThumbnailItem(String title, Bitmap bitmap, Bitmap thumbnail) {
    this.title = title;
    this.bitmap = bitmap;
    this.thumbnail = thumbnail;
  }

}
