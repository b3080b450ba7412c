// Stand-in for the Douyin open SDK Share: the share request.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;

import java.util.ArrayList;

public class Share {
    public static class Request {
        public MediaContent mMediaContent;
        public String mState;
        public ArrayList<String> mHashTagList;
    }
}
