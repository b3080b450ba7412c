package com.calnefen.rydrawing.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * weixin callback activity
 *
 * @see WXCallbackActivity
 */
public class WXEntryActivity extends WXCallbackActivity {
}
