/*
 * Taps two rows on the "Me" tab and checks the in-app browser they open. Each tap goes through
 * MeTab.tap, which returns the intent the tap started. That intent is replayed into a
 * BrowserActivity, whose WebView shadow reports the last loaded URL. The expected URLs come from
 * UrlUtils, so the test follows whatever those methods return instead of fixed strings.
 */
package com.calnefen.rydrawing.service;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.fragment.MeTab;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The "Me" tab's tutorial row and purchase banner open the in-app browser on the pages UrlUtils names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {

    @Test
    public void tutorialAndPurchaseOpenTheirPagesInTheBrowser() throws Exception {
        Activity gallery = MeTab.open();
        TestNotes.screenshot(gallery, "me-tab.png");

        // Returns the intent recorded by the tap; Robolectric does not launch it.
        Intent tutorial = MeTab.tap(gallery, R.id.helper_layout);
        assertEquals(BrowserActivity.class.getName(), tutorial.getComponent().getClassName());
        Activity browser = Robolectric.buildActivity(BrowserActivity.class, tutorial).setup().get();
        WebView page = browser.findViewById(R.id.web_view);
        // The expected URL depends on AppConfig.isUploadEnabled(), the same flag the test reads,
        // so it holds under either setting.
        assertEquals(UrlUtils.newsUrl(AppConfig.isUploadEnabled()), shadowOf(page).getLastLoadedUrl());
        assertEquals(browser.getString(R.string.settings_rowrite_guide),
                ((TextView) browser.findViewById(R.id.title)).getText().toString());
        TestNotes.screenshot(browser, "browser-tutorial.png");

        // Without banner cards the default purchase banner shows.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.setting_banner_default_ll).getVisibility());
        // The same gallery activity is reused; it is still alive after the first tap because the
        // browser was built separately.
        Intent purchase = MeTab.tap(gallery, R.id.setting_banner_default_ll);
        Activity shop = Robolectric.buildActivity(BrowserActivity.class, purchase).setup().get();
        // The default banner opens the page given by productUrl(false), not the tutorial URL.
        assertEquals(UrlUtils.productUrl(false), shadowOf((WebView) shop.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
