/*
 * Builds a web-link share for a list of gallery items. On subscribe it composes a title from the
 * signed-in user's nickname and the page count, maps the numeric code to a SHARE_MEDIA platform
 * and asks CloudShareTask for a link and thumbnail. It then either hands the link to the share SDK
 * with a ShareCallback or, for code 11, sends it in a create-note intent. ShareUtils.shareItems
 * runs it on the io scheduler and dismisses its listener on the main thread. Failures inside
 * report through the listener directly and end without emitting.
 */
package com.calnefen.rydrawing.util;

import android.app.Activity;
import android.content.Intent;

import app.login.LoginService;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.cloud.CloudShareTask;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.annotations.NonNull;

class ShareSubscriber implements ObservableOnSubscribe<String> {
    /**
     * These fields are package-private so ShareCallback can reach the activity and listener of the
     * share it reports on.
     */
    final Activity activity;
    /**
     * Raw list, but the subject step casts its first element to GalleryItem. It must therefore
     * hold GalleryItem objects and at least one element whenever a link is shared.
     */
    final List list;
    /**
     * Platform code read in subscribe; coming from shareItems, this is the platform argument given
     * to shareToPlatform.
     */
    final int code;
    final ShareFragment.ShareListener listener;
    /**
     * File type given to ShareUtils.isShareSaved, which selects the per-user saved-share setting
     * passed to the cloud task.
     */
    final int type;

    ShareSubscriber(Activity activity, List list, int code, ShareFragment.ShareListener listener, int type) {
        this.activity = activity;
        this.list = list;
        this.code = code;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
        // A missing login service or user leaves the nickname part of the title empty.
        LoginService service = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        UserInfo info = null;
        if (service != null) {
            info = service.getUserInfo();
        }
        String title = String.format(activity.getResources().getString(R.string.H5_share_content1_android), info != null ? info.getNickname() : "");
        // Example: 3 items append the pages string formatted with "3", while a single item appends
        // the single-page string.
        if (list.size() > 1) {
            title += String.format(activity.getResources().getString(R.string.H5_share_content1_pages_android), String.valueOf(list.size()));
        } else {
            title += activity.getResources().getString(R.string.H5_share_content1_page_temp);
        }
        SHARE_MEDIA tempShareMedia = null;
        // Only code 0 appends the separator and extra text to the title. Codes 10 and 11 map to
        // the same constant, but 11 is diverted to an intent further down. Code 6 and anything
        // outside 0–11 leave the platform null.
        switch (code) {
            case 0: {
                tempShareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                title += " | " + activity.getResources().getString(R.string.H5_share_content2);
                break;
            }
            case 1: {
                tempShareMedia = SHARE_MEDIA.WEIXIN;
                break;
            }
            case 2:
                tempShareMedia = SHARE_MEDIA.FACEBOOK;
                break;
            case 3:
                tempShareMedia = SHARE_MEDIA.FACEBOOK_MESSAGER;
                break;
            case 4:
                tempShareMedia = SHARE_MEDIA.TWITTER;
                break;
            case 5:
                tempShareMedia = SHARE_MEDIA.INSTAGRAM;
                break;
            case 7:
                tempShareMedia = SHARE_MEDIA.QQ;
                break;
            case 8:
                tempShareMedia = SHARE_MEDIA.SINA;
                break;
            case 9:
                tempShareMedia = SHARE_MEDIA.WHATSAPP;
                break;
            case 10:
            case 11:
                tempShareMedia = SHARE_MEDIA.EVERNOTE;
                break;
            default:
                break;
        }
        // With no platform, the listener is dismissed and the method returns without emitting,
        // before any cloud request is made.
        if (tempShareMedia == null) {
            if (ShareSubscriber.this.listener != null) {
                ShareSubscriber.this.listener.onDismiss();
            }
            return;
        }
        CloudShareTask cloudShareTask = new CloudShareTask(ShareSubscriber.this.activity, ShareSubscriber.this.list, ShareUtils.isShareSaved(ShareSubscriber.this.type));
        CloudShareTask.ShareResult shareResult = cloudShareTask.share2();
        // A null or empty url ends the share. Result code 401 skips the network-error message
        // (copyShareLink pairs 401 with the login-required text), and any other code reports
        // failure. Either way the listener is dismissed.
        if (shareResult.url == null || shareResult.url.isEmpty()) {
            if (shareResult.resultCode != 401) {
                if (listener != null) {
                    listener.onResult(false, activity.getResources().getString(R.string.system_msg_networking_error));
                }
            }
            if (listener != null) {
                listener.onDismiss();
            }
            return;
        }
        // 分享到指定平台 传递内容  标题 内容 图片路径 跳转地址
        if (ShareSubscriber.this.code == 11) {
            if (ShareSubscriber.this.listener != null) {
                ShareSubscriber.this.listener.onDismiss();
            }
            // Code 11 sends the link as text in a create-note intent together with the title,
            // instead of through the share SDK. The listener is dismissed before launch, and the
            // emitter completes normally.
            Intent intent = new Intent("com.yinxiang.action.CREATE_NEW_NOTE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, shareResult.url);
            intent.putExtra("SOURCE_APP", "RoWrite");
            intent.putExtra("EXTRA_QUICK_SEND", true);
            ShareSubscriber.this.activity.startActivity(intent);
            emitter.onNext("");
            emitter.onComplete();
            return;
        }
        //使用URL
        UMWeb web = new UMWeb(shareResult.url);
        // The web card carries the composed title, a fixed description string and the cloud
        // thumbnail. Its subject is the first item's note name.
        web.setTitle(title);
        web.setDescription(ShareSubscriber.this.activity.getResources().getString(R.string.H5_share_content3));
        UMImage image = new UMImage(ShareSubscriber.this.activity, shareResult.thumbnail);
        web.setThumb(image);
        new ShareAction(ShareSubscriber.this.activity)
                .setPlatform(tempShareMedia)
                .withMedia(web)
                .withSubject(((GalleryItem) ShareSubscriber.this.list.get(0)).getNote().getNoteName())
                .setCallback(new ShareCallback(ShareSubscriber.this))
                .share();
        // Emitting right after share() lets shareItems dismiss its progress UI. The share's own
        // outcome is reported separately through ShareCallback.
        emitter.onNext("");
        emitter.onComplete();
    }
}
