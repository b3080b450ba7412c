/*
 * Bundles a bitmap with an optional thumbnail and preview, which stay null until their setters
 * run.
 */
package com.calnefen.rydrawing.event;

import android.graphics.Bitmap;

public class BitmapHolder {
  public Bitmap bitmap;
  public Bitmap thumbnail;
  public Bitmap preview;

  public BitmapHolder(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setThumbnail(Bitmap thumbnail) {
    this.thumbnail = thumbnail;
  }

  public void setPreview(Bitmap preview) {
    this.preview = preview;
  }
}
