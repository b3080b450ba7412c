package com.calnefen.rydrawing.widget.guideview;

/**
 * Callbacks of the one-time guide overlays (GuideView).
 */
public final class Guide {

    private Guide() {
    }

    /**
     * onShow runs once the overlay is on screen, onDismiss once it has been removed.
     */
    public interface GuideListener {
        void onShow();

        void onDismiss();
    }
}
