/*
 * Covers the hidden debug screen. A long press on the gallery title queues a DebugActivity Intent,
 * which the test builds by hand. Turning the host switch on changes its label from STATE_OFF to
 * STATE_ON and shows the host field. Pressing back with a host typed finishes the screen, after
 * which upload is enabled and both the HTTP client and the news URL use that host. A second test
 * shows that back with an empty host leaves the screen open.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.Screens;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A long press on the gallery title opens the debug switches; the server host typed there is the one the clients use. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugSwitchTest {

    @Test
    public void galleryTitleLongPressSwitchesTheServerHost() throws Exception {
        Activity gallery = TestNotes.startApp();
        // Screens.shown is given the title view, which receives the long press that opens the
        // debug screen.
        Screens.shown(gallery, R.id.tv_gallery_title_rowrite).performLongClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), open.getComponent().getClassName());
        Activity debug = Robolectric.buildActivity(DebugActivity.class, open).setup().get();

        Button hostSwitch = debug.findViewById(R.id.official_host_url_btn);
        EditText host = debug.findViewById(R.id.official_host_url_et);
        assertEquals(DebugActivity.STATE_OFF, hostSwitch.getText().toString());
        // While the switch is off, the host field is hidden.
        assertEquals(View.GONE, host.getVisibility());
        hostSwitch.performClick();
        assertEquals(DebugActivity.STATE_ON, hostSwitch.getText().toString());
        assertEquals(View.VISIBLE, host.getVisibility());
        // The trailing slash is part of the host the clients are expected to use as their base.
        host.setText("http://127.0.0.1:8099/");
        TestNotes.screenshot(debug, "debug.png");
        // The host is applied when back is pressed, so every check below comes after the screen
        // finishes.
        debug.onBackPressed();
        assertTrue(debug.isFinishing());

        assertTrue(AppConfig.isUploadEnabled());
        assertEquals("http://127.0.0.1:8099/", RyHttpClient.getInstance().getBaseUrl());
        // newsUrl is given the same upload flag, so the news page also points at the typed host.
        assertTrue(UrlUtils.newsUrl(AppConfig.isUploadEnabled()).startsWith("http://127.0.0.1:8099/"));
    }

    @Test
    public void anEmptyHostFieldKeepsTheScreenOpen() {
        // Built without an Intent, since this test does not go through the gallery.
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.official_host_url_btn).performClick();
        ((EditText) debug.findViewById(R.id.official_host_url_et)).setText("");
        debug.onBackPressed();
        // With the switch on and the field empty, back does not finish the screen.
        assertEquals(false, debug.isFinishing());
    }
}
