// Stand-in for the Douyin open SDK DouYinOpenApi: hands a share request to the Douyin app.
package com.bytedance.sdk.open.douyin.api;

import com.bytedance.sdk.open.aweme.share.Share;

public interface DouYinOpenApi {

    boolean share(Share.Request request);
}
