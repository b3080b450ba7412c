// Stand-in for the Douyin open SDK IMediaObject: the media of a share.
package com.bytedance.sdk.open.aweme.base;

public interface IMediaObject {
}
