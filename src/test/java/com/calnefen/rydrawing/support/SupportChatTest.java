/*
 * Covers the customer-service row of the "Me" tab against a local test server started before each
 * test and stopped after it. The row can only start the chat once the help URL has been fetched,
 * so the test taps until the recorded intent names SupportBrowser. It then builds that browser
 * with its controller kept, checks the URL and title, and sends a new-message broadcast to raise
 * the red dot. Pausing the chat through the controller clears the dot again.
 */
package com.calnefen.rydrawing.support;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.TestServer;
import com.calnefen.rydrawing.fragment.MeTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** "customer service" opens the chat page the server names; a new-message broadcast shows the red dot, leaving the chat clears it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportChatTest {
    /**
     * Base address from TestServer.start(); the expected help URL is this value with
     * "support/help" appended directly.
     */
    private String server;

    @Before
    public void server() throws Exception {
        server = TestServer.start();
    }

    @After
    public void stop() {
        TestServer.stop();
    }

    @Test
    public void customerServiceOpensTheChatPageAndTracksUnreadMessages() throws Exception {
        Activity gallery = MeTab.open();
        View redDot = gallery.findViewById(R.id.support_red_point);
        assertEquals(View.GONE, redDot.getVisibility());

        // The help URL is fetched when the page shows; a tap before it arrives only asks to retry.
        Intent[] chat = new Intent[1];
        // The one-element array lets the lambda keep the last tapped intent; a null intent ends
        // the check before getComponent(), so an early tap just causes another try.
        TestNotes.waitFor("help url", () -> (chat[0] = MeTab.tap(gallery, R.id.app_support_layout)) != null
                && SupportBrowser.class.getName().equals(chat[0].getComponent().getClassName()));
        assertEquals(server + "support/help", chat[0].getStringExtra("URL"));
        // The controller is kept so the chat can later be paused like a user leaving it.
        ActivityController<SupportBrowser> controller = Robolectric.buildActivity(SupportBrowser.class, chat[0]).setup();
        SupportBrowser browser = controller.get();
        WebView page = browser.findViewById(R.id.web_view);
        assertEquals(server + "support/help", shadowOf(page).getLastLoadedUrl());
        assertEquals(browser.getString(R.string.settings_customer_service),
                ((TextView) browser.findViewById(R.id.title_tv)).getText().toString());
        TestNotes.screenshot(browser, "support-chat.png");

        // The broadcast goes out through the gallery context that owns the red dot; idling
        // delivers it before the check.
        SupportUtils.sendNewMessageBroadcast(gallery);
        TestNotes.idle();
        assertEquals(View.VISIBLE, redDot.getVisibility());

        // Pausing the chat is what clears the dot; finishing it is not needed for the check.
        controller.pause();
        TestNotes.idle();
        assertEquals(View.GONE, redDot.getVisibility());
    }
}
