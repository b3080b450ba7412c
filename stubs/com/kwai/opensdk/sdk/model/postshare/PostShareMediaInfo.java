// Stand-in for the Kwai open SDK PostShareMediaInfo: the files of a post-share request.
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    public String mTag;
    public boolean mDisableFallback;
    public String mExtraInfo;
}
