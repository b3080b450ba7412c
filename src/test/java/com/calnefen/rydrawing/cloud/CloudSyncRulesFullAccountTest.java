/*
 * Checks that a pull-to-refresh sync, for an account whose server quota has been set to 10 bytes,
 * ends in the cloud-space dialog and leaves the note off the server. Before each test the local
 * server is started, and after each test the singletons are dropped. The test signs in through
 * CloudSyncTest.signedInGallery, sets the quota through the server's admin endpoint, and creates a
 * note. It then starts the refresh and polls the main looper until the dialog shows the expected
 * text. Finally it checks the server's entries and the note's local status.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** An account whose cloud space is used up refuses the upload; the user is told and the note stays unsynced. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncRulesFullAccountTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void fullAccountRefusesTheUploadAndSaysSo() throws Exception {
        Activity gallery = CloudSyncTest.signedInGallery("full@example.com");
        // The quota call needs the uid, which LoginHelper only has after sign-in, and it must come
        // before the refresh so that the upload meets the limit.
        AccountTestKit.http("POST", "/admin/quota?userId=" + LoginHelper.getUid() + "&bytes=10", null, null);
        Note note = TestNotes.note("Too big", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 5000, 3000});

        ((TwinklingRefreshLayout) gallery.findViewById(R.id.cloud_refresh)).startRefresh();
        String full = gallery.getString(R.string.cloud_storage_sync_content5);
        // Each poll advances the main looper by 100 ms so posted work runs. It then accepts only
        // the latest dialog, and only while it is showing and some view in it has exactly the
        // resource string as its text.
        TestNotes.waitFor("the cloud-space dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && CloudSyncTest.showsText(d.getWindow().getDecorView(), full);
        });
        // serverEntry returns null only when no entry with this uuid is in the account's list, so
        // the note never reached the server.
        assertNull(CloudSyncTest.serverEntry(LoginHelper.getToken(), LoginHelper.getUid(), note.getUuid()));
        // The assertion message treats status 2 as synced, so any other value means the note is
        // left for the next sync.
        assertNotEquals("the note waits for the next sync", 2, NoteDbHelper.getNote(note.getUuid()).getStatus());
    }
}
