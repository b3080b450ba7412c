/*
 * Checks how the app reacts when the server invalidates the current session, either because the
 * same account logged in from another device or because the session was logged out on the server.
 * Each test logs in, ends the session with a direct HTTP call, then opens the profile so its
 * requests carry the dead token. kickDialogMessage waits for the resulting dialog, requires it to
 * be non-cancelable and the only one showing, and returns its message. confirmKick presses OK and
 * expects the login entry screen and a logged-out state.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.activity.UserInfoActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.code;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server ends the session (logged in elsewhere, or expired); the app says so and logs out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForcedLogoutTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void loginOnAnotherPhoneLogsThisOneOut() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        String email = "twophones@example.com";
        AccountTestKit.loginAs(email);
        // Requesting and using a fresh code from a second client logs the same account in
        // elsewhere; the last argument is a device description of the form system;model, and the
        // model part is what the dialog must quote.
        http("GET", "/auth/email/code/obtain?email=" + email, null, null);
        http("POST", "/auth/code/login", "{\"username\":\"" + email + "\",\"code\":\"" + code(email) + "\"}", null, "Android 14;Pixel 8");

        // Opening the profile is what makes the app call the server with the token that is no
        // longer valid.
        click(gallery, R.id.account_layout);
        UserInfoActivity profile = follow(UserInfoActivity.class);
        String message = kickDialogMessage();
        // The expected message is the other-device text, a line break, then the model followed by
        // a space and further text.
        assertTrue(message, message.startsWith(profile.getString(R.string.login_view_alert_other_device) + "\nPixel 8 "));
        confirmKick(profile);
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        AccountTestKit.loginAs("expired@example.com");
        http("POST", "/user/logout", "", LoginHelper.getToken()); // the server forgets the session

        click(gallery, R.id.account_layout);
        UserInfoActivity profile = follow(UserInfoActivity.class);
        // For a session ended on the server, the message is the expiry text alone, with nothing
        // appended.
        assertEquals(profile.getString(R.string.login_view_alert_login_expire), kickDialogMessage());
        confirmKick(profile);
    }

    private static String kickDialogMessage() throws InterruptedException {
        // Polls until a dialog is showing and its views hold text, since the kick arrives from a
        // server reply after the profile opens.
        TestNotes.waitFor("kick dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !TestNotes.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A non-cancelable dialog cannot be dismissed by back or an outside touch, so the user has
        // to go through its button.
        assertFalse(isCancelable(dialog));
        int showing = 0;
        // Only dialogs still showing are counted, because getShownDialogs also keeps dialogs shown
        // earlier and since dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) showing += d.isShowing() ? 1 : 0;
        assertEquals("kick dialogs showing", 1, showing); // two replies (profile and bindings) both report the kick
        // Returns the second text found in the dialog's views, which the callers compare against
        // the message strings.
        return TestNotes.texts(dialog.getWindow().getDecorView()).get(1);
    }

    private static boolean isCancelable(Dialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).isCancelable();
    }

    /**
     * OK is the only way out of the non-cancelable dialog, and it must start the login entry
     * screen, finish the profile and clear the login.
     */
    private static void confirmKick(Activity profile) {
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AccountTestKit.clickText(decor, profile.getString(R.string.common_ok));
        follow(LoginEntryActivity.class);
        assertTrue(profile.isFinishing());
        assertFalse(LoginHelper.isLogin());
    }
}
