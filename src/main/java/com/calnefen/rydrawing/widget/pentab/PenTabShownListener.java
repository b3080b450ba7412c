/*
 * Optional callback that PenTabView.notifyShown invokes after the hide slide ends.
 */
package com.calnefen.rydrawing.widget.pentab;

public interface PenTabShownListener {

    void onShown();
}
