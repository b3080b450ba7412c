// Stand-in for the Douyin open SDK MediaContent: wraps the media object of a share.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public IMediaObject mMediaObject;
}
