/*
 * Runs the e-mail and phone sign-in flows from the Me tab against the local server: code login for
 * a known address, code check and registration for a new one, password login and reset, the resend
 * limit on codes, and the phone code request. loginEntry and submitEmail build the shared route up
 * to the point where the app branches to the password screen for a registered address or the
 * verify screen for a new one. Outcomes are read from toasts, the login flag, the account manager
 * and the server's own answers, and the outbox size shows whether a mail was sent.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.activity.LoginActivity;
import com.calnefen.rydrawing.account.activity.PasswordActivity;
import com.calnefen.rydrawing.account.activity.RegisterActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import localserver.LocalServer;

import static com.calnefen.rydrawing.account.AccountTestKit.await;
import static com.calnefen.rydrawing.account.AccountTestKit.awaitToast;
import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.code;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.register;
import static com.calnefen.rydrawing.account.AccountTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, verification code and password reset, from the Me tab, against the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    /**
     * Tapping the account row while logged out leads to the login entry screen rather than the
     * profile.
     */
    private static Activity loginEntry() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        click(gallery, R.id.account_layout);
        return follow(LoginEntryActivity.class);
    }

    /** The e-mail login screen with an address typed and Next pressed. */
    private static void submitEmail(String email) throws Exception {
        Activity entry = loginEntry();
        // login_btn_2 moves from the entry screen, which takes a phone number, to the e-mail login
        // screen.
        click(entry, R.id.login_btn_2);
        Activity login = follow(LoginActivity.class);
        type(login, R.id.login_account_mail, email);
        TestNotes.screenshot(login, "login_email.png");
        click(login, R.id.login_btn);
    }

    @Test
    public void registeredEmailUserLogsInWithTheMailedCode() throws Exception {
        String email = "reader@example.com";
        // register creates the account on the server first, so the submitted address is treated as
        // known and the password screen opens.
        register(email);

        submitEmail(email);
        Activity password = await(PasswordActivity.class);
        // Picks code login over password login from the password screen.
        click(password, R.id.code_login_btn);
        Activity verify = await(VerifyActivity.class);

        // Types a code that is certain to differ from the real one: if the mailed code happens to
        // be 000000, 111111 is used instead.
        type(verify, R.id.verify_edit, "000000".equals(code(email)) ? "111111" : "000000");
        click(verify, R.id.next_btn);
        // A wrong code must give the incorrect-code toast and leave the user logged out, and the
        // same verify screen is then reused.
        awaitToast(verify.getString(R.string.server_user_info_verify_code_incorrect));
        assertFalse(LoginHelper.isLogin());

        // The correct code on that same screen then completes the login and returns to the
        // gallery.
        type(verify, R.id.verify_edit, code(email));
        TestNotes.screenshot(verify, "login_code.png");
        click(verify, R.id.next_btn);
        await(GalleryActivity.class);
        assertEquals(verify.getString(R.string.login_view_login_success), AccountTestKit.toast());
        assertTrue(LoginHelper.isLogin());
        assertEquals(email, AccountManager.getInstance().getUserInfo().getEmail());
        // The server is asked with the token the app now holds, confirming that the session
        // belongs to this address.
        assertTrue(AccountTestKit.http("GET", "/user/info", null, LoginHelper.getToken()).contains(email));
    }

    @Test
    public void newEmailUserConfirmsTheCodeButRegistrationStopsAtTheUnreadableKey() throws Exception {
        String email = "new.user@example.com";
        // Without a register call the address is unknown, so Next goes straight to the verify
        // screen instead of the password screen.
        submitEmail(email);
        Activity verify = await(VerifyActivity.class);
        type(verify, R.id.verify_edit, code(email));
        click(verify, R.id.next_btn);
        Activity register = await(RegisterActivity.class);

        type(register, R.id.pwd_edit, "secret123");
        click(register, R.id.iv_check);
        click(register, R.id.next_btn);
        // the app's RSA key does not parse, so no password is sent and the server answers 1311
        awaitToast(register.getString(R.string.server_user_info_can_not_conn_server) + "(1311)");
        assertFalse(LoginHelper.isLogin());
        // The register check is read straight from the server, so this assertion does not depend
        // on app state.
        assertTrue(AccountTestKit.http("GET", "/auth/register/check?username=" + email, null, null).contains("\"errorCode\":1300"));
    }

    @Test
    public void passwordLoginAndResetAreRefusedAsNoPasswordCanBeEncrypted() throws Exception {
        String email = "forgetful@example.com";
        register(email);
        submitEmail(email);
        Activity password = await(PasswordActivity.class);
        type(password, R.id.pwd_edit, "secret123");
        // The password is refused with the invalid-password toast even though the account exists
        // on the server.
        click(password, R.id.next_btn);
        awaitToast(password.getString(R.string.server_user_info_invalid_pwd));

        // reset_pwd starts a reset through a mailed code, reusing the verify screen and then the
        // registration screen for the new password.
        click(password, R.id.reset_pwd);
        Activity verify = await(VerifyActivity.class);
        type(verify, R.id.verify_edit, code(email));
        click(verify, R.id.next_btn);
        Activity reset = await(RegisterActivity.class);
        type(reset, R.id.pwd_edit, "secret123");
        click(reset, R.id.next_btn);
        // The reset ends with the same 1311 server-error toast as registration.
        awaitToast(reset.getString(R.string.server_user_info_can_not_conn_server) + "(1311)");
        assertFalse(LoginHelper.isLogin());
    }

    @Test
    public void aSecondCodeWithinAMinuteIsRefused() throws Exception {
        String email = "impatient@example.com";
        submitEmail(email);
        Activity verify = await(VerifyActivity.class);
        // Records the outbox size after the first code was sent, so the final assertion proves the
        // refused request sent no mail.
        int sent = LocalServer.outbox().size();
        // Going back and pressing Next again asks for a second code straight after the first.
        click(verify, R.id.back_btn);
        Activity login = AccountTestKit.back();
        click(login, R.id.login_btn);
        awaitToast(login.getString(R.string.server_user_info_get_verify_code_too_frequently));
        assertEquals(sent, LocalServer.outbox().size());
    }

    @Test
    public void phoneCodeRequestIsRefusedAsTheNumberCannotBeEncrypted() throws Exception {
        Activity entry = loginEntry();
        TestNotes.screenshot(entry, "login_entry.png");
        // The outbox count and the next-started-activity check together show the request stopped
        // before any mail was sent or any screen changed.
        int sent = LocalServer.outbox().size();
        type(entry, R.id.login_account_phone, "13800138000");
        click(entry, R.id.login_btn);
        // A plain eleven-digit number is still answered with the invalid-mobile toast.
        awaitToast(entry.getString(R.string.login_view_pls_input_valid_mobile));
        assertEquals(sent, LocalServer.outbox().size());
        // No activity may have been started, so the entry screen stays in front.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
