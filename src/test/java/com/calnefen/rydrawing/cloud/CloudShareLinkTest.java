/*
 * Signs a user in on a local server, creates a note and opens it in the viewer, then taps copy
 * link on the share sheet. The clipboard is polled until it holds text, the link is checked to
 * start with the server's share/ path, and the page is fetched over HTTP to confirm it shows the
 * note's title.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.widget.ShareSheet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;

/** "copy link" on the share sheet uploads the note and puts the share page's address on the clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class CloudShareLinkTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void copyLinkPutsTheSharePageOnTheClipboard() throws Exception {
        AccountTestKit.openMeTab();
        AccountTestKit.loginAs("sharer@example.com");
        Note note = TestNotes.note("Holiday plan", null, System.currentTimeMillis(), false, new int[]{1000, 2000, 8000, 6000});
        SalonActivity salon = ShareSheet.openViewer(note);

        Dialog sheet = ShareSheet.open(salon);
        // Option 0 is expected to carry the copy-link label, which tapOption is given as well.
        ShareSheet.tapOption(sheet, 0, salon.getString(R.string.social_share_copy_link));
        ClipboardManager clipboard = (ClipboardManager) salon.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both a primary clip and non-null text are required before the link is read.
        TestNotes.waitFor("link on the clipboard", () -> clipboard.hasPrimaryClip() && clipboard.getText() != null);
        String link = clipboard.getText().toString();
        System.out.println("Copied link: " + link);
        // The link itself is the failure message, so a wrong address shows in the report.
        assertTrue(link, link.startsWith(LocalServer.url() + "share/"));
        // the page behind the link shows the shared note
        try (InputStream in = new URL(link).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            String page = s.next();
            assertTrue(page, page.contains("Holiday plan"));
        }
    }
}
