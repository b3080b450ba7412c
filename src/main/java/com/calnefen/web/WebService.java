/*
 * Router service contract keyed by SERVICE_PATH. It opens in-app browser pages and the store,
 * guide, tutorial, purchase and policy pages, and registers a receiver whose state is read through
 * isReceiverEnabled and hasUnreadSupportMessage; destroy comes from Destroyable.
 */
package com.calnefen.web;

import android.app.Activity;
import android.content.Context;

import common.framework.base.Destroyable;

/**
 * Router service "/web/service": web pages of the app (store, tutorial, policies) and the
 * support message receiver.
 */
public interface WebService extends Destroyable {

    String SERVICE_PATH = "/web/service";

    void registerReceiver(Context context);

    void unregisterReceiver(Context context);

    void register(Context context);

    void unregister(Context context);

    boolean isReceiverEnabled();

    boolean hasUnreadSupportMessage();

    boolean isBrowserActivity(Activity activity);

    void openBrowser(String url, String title);

    void openWebPage(String url, String title);

    void openStore(String url, String title);

    void openLearnMore();

    void openPurchasePage();

    void openBindDevicePage();

    void openRowriteGuide();

    void openTutorial();

    void openPrivacyPolicy();

    void openUserAgreement();
}
