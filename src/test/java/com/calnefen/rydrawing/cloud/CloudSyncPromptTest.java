/*
 * Starts a signed-in gallery, creates a note locally and feeds it to the notes fragment as if the
 * drawing board had returned it. The test then waits for a CloudDialog, presses its right button,
 * and checks that auto sync is on in CloudManager's settings and that the page reaches the server.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.fragment.GalleryFragment;
import com.calnefen.rydrawing.model.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** With auto sync off, a new page brings the sync tip; "auto sync" turns it on and syncs at once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncPromptTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void syncTipAfterANewPageTurnsOnAutoSync() throws Exception {
        Activity gallery = CloudSyncTest.signedInGallery("tip@example.com");
        Note page = TestNotes.note("New page", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 5000, 3000});
        GalleryFragment notes = null;
        // Scans the support fragments and keeps the last GalleryFragment found.
        for (Fragment f : ((AppCompatActivity) gallery).getSupportFragmentManager().getFragments()) {
            if (f instanceof GalleryFragment) notes = (GalleryFragment) f;
        }
        // the drawing board hands the new page back
        notes.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("uuidType", 1).putExtra("KEY_NOTE_ID", page.getId()));

        // Both checks are needed: the latest dialog must be a CloudDialog and must still be
        // showing.
        TestNotes.waitFor("the sync tip", () -> ShadowDialog.getLatestDialog() instanceof CloudDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.cloud_btn_right).performClick();
        TestNotes.idle();

        assertTrue(CloudManager.getInstance().getSettings().autoSync);
        // serverEntry throws checked exceptions, which the lambda rethrows as AssertionError; the
        // wait ends once the server lists the page's uuid.
        TestNotes.waitFor("the page on the server", () -> {
            try {
                return CloudSyncTest.serverEntry(LoginHelper.getToken(), LoginHelper.getUid(), page.getUuid()) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
