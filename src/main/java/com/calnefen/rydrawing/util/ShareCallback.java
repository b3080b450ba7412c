/*
 * Receives the share SDK's callbacks for one link share started by ShareSubscriber and logs each
 * stage. Only a successful result reaches the caller's listener, carrying a success message, and
 * it also records a share-success analytics event.
 */
package com.calnefen.rydrawing.util;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

class ShareCallback implements UMShareListener {
    final ShareSubscriber subscriber;

    ShareCallback(ShareSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // The listener and activity come from the subscriber that built this callback. A null
        // listener only skips the message; logging and tracking still run.
        if (subscriber.listener != null) {
            subscriber.listener.onResult(true, subscriber.activity.getResources().getString(R.string.H5_share_content7));
        }
        Logger.logInfo(ShareUtils.TAG, "onResult");
        AnalyticsTracker.requireInstance().trackShareSuccess();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        Logger.logInfo(ShareUtils.TAG, "onCancel");
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        Logger.logInfo(ShareUtils.TAG, "onError");
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        Logger.logInfo(ShareUtils.TAG, "onStart");
    }
}
