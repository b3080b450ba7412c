// Stand-in for Umeng share SDK (com.umeng.socialize) SHARE_MEDIA: the share/sign-in platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, SINA, FACEBOOK, FACEBOOK_MESSAGER, GOOGLEPLUS, TWITTER, INSTAGRAM,
    WHATSAPP, EVERNOTE, MORE
}
