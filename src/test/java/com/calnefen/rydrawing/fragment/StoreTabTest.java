/*
 * Opens the tab at index 2 of tab_view, finds the store fragment by its tag, and checks that its
 * WebView is shown and has loaded the URL LanguageUtils.buildStoreUrl builds. It then hands a
 * product link straight to the page's WebViewClient instead of clicking inside the page. The
 * client must keep the link from the WebView and start BrowserActivity with the link as URL and
 * the store's name as title.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Store tab loads the shop page in its WebView; a link in it opens the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreTabTest {

    @Test
    public void storeTabLoadsTheShopAndOpensLinksInTheBrowser() throws Exception {
        Activity gallery = TestNotes.startApp();
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(2).performClick();
        TestNotes.idle();
        ShoppingFragment store = (ShoppingFragment) ((androidx.fragment.app.FragmentActivity) gallery)
                .getSupportFragmentManager().findFragmentByTag("tab_store");
        WebView page = store.getView().findViewById(R.id.web_view);
        assertTrue(page.isShown());
        assertEquals(LanguageUtils.buildStoreUrl(), shadowOf(page).getLastLoadedUrl());
        TestNotes.screenshot(gallery, "store-tab.png");

        String product = "https://store.example/h5-store/product.html?id=7";
        // A true result from shouldOverrideUrlLoading means the WebView does not load the link
        // itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, product));
        // Idles the main looper for 200 ms so that a start posted by the client has run before it
        // is read.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The intent is looked up on the application's shadow, where the client's start is
        // recorded.
        Intent browser = shadowOf(gallery.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(product, browser.getStringExtra(BrowserActivity.URL_KEY));
        assertEquals(gallery.getString(R.string.notelist_home_store_name), browser.getStringExtra(BrowserActivity.TITLE_KEY));
    }
}
