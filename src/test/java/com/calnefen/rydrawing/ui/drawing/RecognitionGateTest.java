/*
 * Checks the two conditions the recognition button needs on a phone screen. The note is seeded and
 * storage permissions granted, then the note is opened from the notes tab. With no board bound,
 * the button shows a dialog whose positive button starts BrowserActivity. The test then sets
 * has_bind_device through SettingsManager and goes through RecognitionTest.recognize. With no
 * login, no service is started and AccountTestKit sees no toast.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.Screens;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SalonActivityTest;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gate: recognition needs a bound board (else the bind-device dialog and web page) and a login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class RecognitionGateTest {

    @Test
    public void withoutBoundBoardOrLoginRecognitionDoesNotStart() throws Exception {
        TestNotes.openDatabase();
        // Grants the storage permissions the app asks for, so no permission prompt gets in the way
        // of the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LanguageUtils.getStoragePermissions());
        Note note = TestNotes.note("Sketch", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 9000});
        SalonActivity salon = SalonActivityTest.openFromNotesTab(note);
        // No board bound: the bind-device dialog, whose button opens the web page.
        TestNotes.tap(salon.findViewById(R.id.salon_hwr));
        TestNotes.waitFor("bind-device dialog", () -> {
            // Each try advances the main looper by 50 ms until a dialog is showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Identifies the dialog by its button text rather than by its class.
        assertTrue(TestNotes.texts(dialog.getWindow().getDecorView()).contains(salon.getString(R.string.drawboard_recognition_close_window_button)));
        Screens.tap(dialog.findViewById(R.id.positiveButton));
        // The browser start is recorded on the application's shadow, not the activity's.
        Intent page = shadowOf(salon.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());

        // A bound board but no login: the board opens, and the recognition service is not bound.
        SettingsManager.getDefault().putBoolean2("has_bind_device", true);
        DrawingMvpActivity board = RecognitionTest.recognize(salon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No service start was recorded, so recognition did not begin.
        assertNull(shadowOf(board.getApplication()).getNextStartedService());
        // No toast from the account checks either.
        assertNull(AccountTestKit.toast());
    }

}
