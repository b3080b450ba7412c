// Stand-in for the Kwai open SDK MultiMediaClip: share several media files to the Kwai editor.
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class MultiMediaClip {
    public static class Req extends BaseReq {
        public PostShareMediaInfo mediaInfo;
    }
}
