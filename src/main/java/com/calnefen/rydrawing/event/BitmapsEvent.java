package com.calnefen.rydrawing.event;

import android.graphics.Bitmap;

/**
 * The layers of the page being shown, handed to the next screen as a sticky RxBus event: the
 * paper background, the drawing and the stamp / custom background overlay. Any may be null.
 */
public class BitmapsEvent {

    public Bitmap background;
    public Bitmap image;
    public Bitmap overlay;

    public BitmapsEvent(Bitmap background, Bitmap image, Bitmap overlay) {
        this.background = background;
        this.image = image;
        this.overlay = overlay;
    }
}
