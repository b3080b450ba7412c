/*
 * Optional replay callbacks, invoked when PenTabView's listener also implements this interface.
 */
package com.calnefen.rydrawing.widget.pentab;

public interface PlaybackListener {

    void onPlaybackStart();

    void onReplayShown();

    void onPlaybackStop();
}
