// Stand-in for the Kwai open SDK SingleVideoClip: share one video to the Kwai editor.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class SingleVideoClip {
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
    }
}
