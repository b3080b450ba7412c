package com.calnefen.rydrawing.widget;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share sheet hands the note's image to another app through the system's share chooser; a social platform's SDK is not available here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class ShareToAppsTest {

    @Test
    public void noteImageGoesToTheSystemShareChooser() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A bare PackageInfo with only a package name is enough for the package manager to list it
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        TestNotes.openDatabase();
        Note note = TestNotes.note("Shopping list", null, System.currentTimeMillis(), false, new int[]{1000, 2000, 8000, 2000});
        SalonActivity salon = ShareSheet.openViewer(note);

        Dialog sheet = ShareSheet.open(salon);
        // Tab 3's "more" option goes to the system chooser.
        ShareSheet.tapOption(sheet, 3, salon.getString(R.string.social_share_png_more));
        Intent[] started = new Intent[1];
        // Polls the viewer's started activities until the chooser intent appears; the array hands
        // it out of the lambda.
        TestNotes.waitFor("share chooser", () -> (started[0] = shadowOf(salon).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The read grant lets the receiving app open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The map is keyed by the inserted row's URI, so a URI the provider never issued gives
        // null.
        File file = ShareSheet.MediaStoreStandIn.files.get(stream);
        assertNotNull("not a media store file: " + stream, file);
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        assertNotNull("not an image: " + file, image);
        assertTrue(ExportNoteTest.inkPixels(image) > 100);

        // A social app on the phone adds its icon; its SDK answers "not available", so nothing opens.
        Dialog latest = ShareSheet.open(salon);
        ShareSheet.tapOption(latest, 3, salon.getString(R.string.social_share_friend));
        // Waits a real second and then runs the main looper, so work posted in that time has
        // finished before checking that nothing started.
        Thread.sleep(1000);
        TestNotes.idle();
        assertNull(shadowOf(salon).getNextStartedActivity());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        // The system restores the open sheet after the app's process ended: with its notes gone, it closes.
        ShareSheet.open(salon);
        Bundle state = new Bundle();
        // Saves the viewer's state with the sheet still open, then builds a new viewer from the
        // same intent and that state.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(salon, state);
        SalonActivity restored = Robolectric.buildActivity(SalonActivity.class, salon.getIntent()).setup(state).get();
        TestNotes.idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("single"));
    }
}
