/*
 * Checks that banner cards served by the local test server replace the default banner on the "Me"
 * tab and open their link. The test registers one card through LocalServer.admin, with a JSON body
 * whose image field holds whatever putFile returns for a one-byte file. It waits for the pager
 * inside setting_banner to fill and checks the default banner is hidden. It then clicks the first
 * card and replays the started intent into a BrowserActivity to read its URL and title.
 */
package com.calnefen.rydrawing.service;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.TestServer;
import com.calnefen.rydrawing.fragment.MeTab;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The banner cards the server lists replace the "Me" tab's default banner; a card opens its page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerCardsTest {

    /**
     * Runs even when the test fails, so the server never stays up into the next test class.
     */
    @After
    public void tearDown() {
        TestServer.stop();
    }

    @Test
    public void bannerCardsFromTheServerOpenTheirPages() throws Exception {
        TestServer.start();
        LocalServer.admin("card", "{\"image\":\"" + LocalServer.putFile("card.png", new byte[]{1}) + "\","
                + "\"link\":\"https://shop.example/pen\",\"title\":\"New pen\"}");
        Activity gallery = MeTab.open();
        // Takes the pager as the first child of the banner container; the card views are its
        // children.
        ViewGroup pager = (ViewGroup) ((ViewGroup) gallery.findViewById(R.id.setting_banner)).getChildAt(0);
        // Cards arrive asynchronously from the server, so the test polls until the pager is on
        // screen and has at least one child.
        TestNotes.waitFor("banner cards", () -> pager.isShown() && pager.getChildCount() > 0);
        assertEquals(View.GONE, gallery.findViewById(R.id.setting_banner_default_ll).getVisibility());

        pager.getChildAt(0).performClick();
        TestNotes.idle();
        // The click only records an intent; building BrowserActivity from it shows what the
        // browser would load.
        Activity page = Robolectric.buildActivity(BrowserActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        assertEquals("https://shop.example/pen", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("New pen", ((TextView) page.findViewById(R.id.title)).getText().toString());
    }
}
