/*
 * Checks the start-up ad flow against a local server. A PNG poster is stored, an ad entry whose
 * time window surrounds now is posted through LocalServer.admin, and the app is started to see the
 * pop-up, follow its image to BrowserActivity and close it. A second entry is then posted and the
 * Notebooks tab opened, and a fresh start is checked for the absence of the pop-up.
 */
package com.calnefen.rydrawing.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.TestServer;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A pop-up ad on the server shows over the notes tab at start, once per version, and its image opens the ad's page; a floating ad shows on the Notebooks tab; with none, nothing shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopAdTest {

    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    @After
    public void stop() {
        TestServer.stop();
    }

    @Test
    public void popAdOnTheServerShowsAtStartAndOpensItsPage() throws Exception {
        Bitmap poster = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        poster.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        poster.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = LocalServer.putFile("poster.png", png.toByteArray());
        // Seconds, not milliseconds: the entry starts 60 s before now and ends 3600 s after, so
        // the run falls inside its window.
        long now = System.currentTimeMillis() / 1000;
        LocalServer.admin("ad", "{\"advertiseFlag\":0,\"version\":3,\"country\":\"US\",\"urlImgNet\":\"" + image
                + "\",\"urlJump\":\"http://127.0.0.1/offer\",\"title\":\"Offer\",\"startTime\":" + (now - 60)
                + ",\"endTime\":" + (now + 3600) + "}");

        Activity gallery = TestNotes.startApp();
        TestNotes.waitFor("pop-up ad", AdManager::isShowAd);
        TestNotes.screenshot(gallery, "pop-ad.png");
        gallery.findViewById(R.id.ad_img_content).performClick();
        // Read from the application's shadow; the started intent must name BrowserActivity and
        // carry urlJump under URL_KEY.
        Intent page = shadowOf(gallery.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer", page.getStringExtra(BrowserActivity.URL_KEY));

        gallery.findViewById(R.id.ad_img_close).performClick();
        assertFalse(AdManager.isShowAd());
        // After closing, the flag is false and the content view is gone from the hierarchy, so
        // findViewById returns null.
        assertNull(gallery.findViewById(R.id.ad_img_content));

        // The floating ball shows on the Notebooks tab, from its first visit.
        LocalServer.admin("ad", "{\"advertiseFlag\":1,\"version\":1,\"country\":\"US\",\"urlImgNet\":\"" + image
                + "\",\"urlJump\":\"http://127.0.0.1/ball\",\"title\":\"Ball\",\"startTime\":" + (now - 60)
                + ",\"endTime\":" + (now + 3600) + "}");
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(1).performClick();
        TestNotes.waitFor("floating ad", () -> gallery.findViewById(R.id.floatAdLayout).isShown());

        // The version once shown is not shown again at the next start.
        Activity again = TestNotes.startApp();
        settle();
        assertFalse(AdManager.isShowAd());
        assertNull(again.findViewById(R.id.ad_img_content));
    }

    @Test
    public void withoutAnAdNothingShows() throws Exception {
        // No ad is posted in this test, so after settling the flag stays false and the tab bar is
        // visible.
        Activity gallery = TestNotes.startApp();
        settle();
        assertFalse(AdManager.isShowAd());
        assertNull(gallery.findViewById(R.id.ad_img_content));
        assertTrue(gallery.findViewById(R.id.tab_view).isShown());
    }

    /** Gives the ad query and image load time to answer. */
    private static void settle() throws InterruptedException {
        // A fixed 1500 ms of idling in 50 ms steps, about thirty rounds, rather than a condition,
        // because a check that expects nothing to appear has no event to wait for.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            TestNotes.idle();
            Thread.sleep(50);
        }
    }
}
