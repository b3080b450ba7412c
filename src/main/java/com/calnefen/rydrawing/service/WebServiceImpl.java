/*
 * ARouter service at "/web/service" that opens the in-app browser and manages the support-message
 * receiver. init stores the context and creates the receiver, which register and unregister hand
 * to SupportUtils, so init must run before those calls. Each fixed page pairs a URL from UrlUtils
 * with a title from resources and starts BrowserActivity. Before reading the title, these pages
 * replace the stored context with a locale-applied one, so the replacement persists for later
 * calls. Several interface methods are plain aliases of others.
 */
package com.calnefen.rydrawing.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.support.SupportBroadcastReceiver;
import com.calnefen.rydrawing.support.SupportBrowser;
import com.calnefen.rydrawing.support.SupportUtils;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.web.BrowserActivity;
import com.calnefen.rydrawing.web.R;
import com.calnefen.web.WebService;
import com.umeng.analytics.MobclickAgent;

@Route(path = "/web/service",
        name = "Web\u670d\u52a1")
public class WebServiceImpl implements WebService {
    /**
     * Created once in init and shared by register and unregister.
     */
    private BroadcastReceiver receiver;
    /**
     * Set in init and replaced by the locale-applied context each time a fixed page is opened.
     */
    private Context context;

    @Override
    public void init(Context context) {
        this.context = context;
        receiver = new SupportBroadcastReceiver();
    }

    /**
     * Does nothing. The receiver is removed only through unregisterReceiver or unregister.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void registerReceiver(Context context) {
        SupportUtils.registerSupportReceiver(context, receiver);
    }

    @Override
    public void unregisterReceiver(Context context) {
        SupportUtils.unregisterSupportReceiver(context, receiver);
    }

    /**
     * Returns SupportBroadcastReceiver.hasSupportMsg(), not the registration state.
     * hasUnreadSupportMessage forwards here.
     */
    @Override
    public boolean isReceiverEnabled() {
        return SupportBroadcastReceiver.hasSupportMsg();
    }

    /**
     * True for either of the two browser activity types.
     */
    @Override
    public boolean isBrowserActivity(Activity activity) {
        return activity instanceof SupportBrowser ||
                activity instanceof BrowserActivity;
    }

    @Override
    public void openBrowser(String url, String title) {
        BrowserActivity.start(context, url, title);
    }

    /**
     * Logs an analytics event, then opens the product URL. The URL builder is given
     * AppConfig.isCrashReportEnabled().
     */
    @Override
    public void openLearnMore() {
        MobclickAgent.onEvent(context, "tap_learn_more_rowrite");
        String url = UrlUtils.productUrl(AppConfig.isCrashReportEnabled());
        // The title is read from the locale-applied context, so it follows the app's chosen
        // language.
        String title = (context = LocaleUtils.applyLocaleToContext(context)).getResources().getString(R.string.notelist_home_store_name);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void openRowriteGuide() {
        // This URL builder is given AppConfig.isUploadEnabled(), while the other pages pass
        // isCrashReportEnabled().
        String url = UrlUtils.newsUrl(AppConfig.isUploadEnabled());
        String title = (context = LocaleUtils.applyLocaleToContext(context)).getResources().getString(R.string.settings_rowrite_guide);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void openPrivacyPolicy() {
        String url = UrlUtils.privacyUrl(AppConfig.isCrashReportEnabled());
        String title = (context = LocaleUtils.applyLocaleToContext(context)).getResources().getString(R.string.app_settings_privacy_policy);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void openUserAgreement() {
        String url = UrlUtils.agreementUrl(AppConfig.isCrashReportEnabled());
        String title = (context = LocaleUtils.applyLocaleToContext(context)).getResources().getString(R.string.app_settings_user_agreement);
        BrowserActivity.start(context, url, title);
    }

    @Override
    public void register(Context context) {
        registerReceiver(context);
    }

    @Override
    public void unregister(Context context) {
        unregisterReceiver(context);
    }

    @Override
    public boolean hasUnreadSupportMessage() {
        return isReceiverEnabled();
    }

    @Override
    public void openWebPage(String url, String title) {
        openBrowser(url, title);
    }

    @Override
    public void openStore(String url, String title) {
        openBrowser(url, title);
    }

    /**
     * Both openPurchasePage and openBindDevicePage open the same learn-more page.
     */
    @Override
    public void openPurchasePage() {
        openLearnMore();
    }

    @Override
    public void openBindDevicePage() {
        openLearnMore();
    }

    @Override
    public void openTutorial() {
        openRowriteGuide();
    }
}
