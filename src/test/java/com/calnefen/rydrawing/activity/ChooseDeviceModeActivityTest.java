/*
 * Walks the device settings for a connected stub board through a code change and two mode
 * switches. Each screen is reached with BoardSession.follow from the one whose click opened it,
 * and BoardSession.back returns along the same chain. The order matters: after the code changes,
 * the old code must be refused when going public and the new one accepted. Going private again
 * then sets a fresh code. enter() types a code, presses next and lets 500 ms pass, so each step
 * sees the board's reply before the next assertion.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The owner changes the board's code (old code first), then turns the board public, which
 * needs the new code; turned private again it takes a code he sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class ChooseDeviceModeActivityTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void changeCodeThenPublicThenPrivate() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = BoardSession.startApp();
        BoardSession.login("eve@example.com");
        BoardSession.connectNewBoard(gallery);
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(3).performClick();
        gallery.findViewById(R.id.device_layout).performClick();
        DeviceSettingActivity settings = BoardSession.follow(gallery, DeviceSettingActivity.class);
        // Right after connecting, the board is in private mode.
        assertEquals(settings.getString(R.string.app_settings_private_mode_title), text(settings, R.id.connect_mode));

        // Change the code: the current one (the default) first, then the new one.
        settings.findViewById(R.id.reset_pwd_layout).performClick();
        VerifyDevPwdActivity verify = BoardSession.follow(settings, VerifyDevPwdActivity.class);
        // The verify screen must accept the current code before the new-code screen opens.
        enter(verify, "3A6EB2");
        DevPwdActivity newCode = BoardSession.follow(verify, DevPwdActivity.class);
        enter(newCode, "445566");
        // The toast confirms the reset; the next step relies on "445566" now being the board's
        // code.
        assertEquals(settings.getString(R.string.server_user_info_invalid_pwd_reset), BoardSession.toast());
        BoardSession.back(newCode, settings);

        // Public mode needs the code: the old one is refused, the new one unbinds the board.
        settings.findViewById(R.id.switch_mode_layout).performClick();
        ChooseDeviceModeActivity mode = BoardSession.follow(settings, ChooseDeviceModeActivity.class);
        mode.findViewById(R.id.rl_public).performClick();
        mode.findViewById(R.id.btn_next).performClick();
        VerifyDevPwdActivity unbind = BoardSession.follow(mode, VerifyDevPwdActivity.class);
        // The code from before the change is now refused: the screen stays open and asks for a
        // retry.
        enter(unbind, "3A6EB2");
        assertFalse(unbind.isFinishing());
        assertEquals(settings.getString(R.string.server_user_info_invalid_pwd_retry), BoardSession.toast());
        enter(unbind, "445566");
        // The screens close in reverse order, the verify screen first and then the mode screen,
        // returning to settings.
        BoardSession.back(unbind, mode);
        BoardSession.back(mode, settings);
        assertEquals(settings.getString(R.string.app_settings_public_mode_title), text(settings, R.id.connect_mode));

        // Private again with a code of his own; the board now asks the uid (state 0) again.
        settings.findViewById(R.id.switch_mode_layout).performClick();
        mode = BoardSession.follow(settings, ChooseDeviceModeActivity.class);
        mode.findViewById(R.id.rl_private).performClick();
        mode.findViewById(R.id.btn_next).performClick();
        DevPwdActivity setCode = BoardSession.follow(mode, DevPwdActivity.class);
        // Going private does not ask for the old code; this screen sets a new one directly.
        enter(setCode, "778899");
        assertEquals(settings.getString(R.string.app_settings_private_mode_start), BoardSession.toast());
        BoardSession.back(setCode, mode);
        BoardSession.back(mode, settings);
        assertEquals(settings.getString(R.string.app_settings_private_mode_title), text(settings, R.id.connect_mode));
    }

    private static void enter(Activity screen, String code) {
        ((PasswordInputView) screen.findViewById(R.id.piv_password)).setText(code);
        screen.findViewById(R.id.btn_next).performClick();
        // Every code entry waits the same 500 ms, so callers assert right after enter() returns.
        BoardSession.pass(500);
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
