/*
 * Drives the account-binding screen through Robolectric against the local server, reaching it from
 * the Me tab through the profile's binding row. One test binds an e-mail to a phone-login user by
 * typing the code the server mailed. It then checks that the toast, the stored bind status, the
 * in-memory user info and the server's own record all agree. The other test seeds a binding on the
 * server with a direct HTTP call, lets the screen load it, and removes it through the confirmation
 * dialog.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.activity.NewBindActivity;
import com.calnefen.rydrawing.account.activity.ThirdPartBindActivity;
import com.calnefen.rydrawing.account.activity.UserInfoActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.calnefen.rydrawing.account.AccountTestKit.await;
import static com.calnefen.rydrawing.account.AccountTestKit.awaitToast;
import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.code;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account bindings, from the profile's "account binding" row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BindingTest {

    /**
     * Every test needs the local server running before any screen opens, because the screens and
     * the direct HTTP checks both talk to it.
     */
    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    /**
     * Runs after each test, whether it passed or failed, so singleton state set by one test is
     * dropped before the next test starts.
     */
    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void phoneUserBindsAnEmailWithTheMailedCode() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        // Logging in after opening the Me tab means the gallery is already on screen when the
        // account row is clicked.
        AccountTestKit.loginAs("13800138000");
        click(gallery, R.id.account_layout);
        UserInfoActivity profile = follow(UserInfoActivity.class);
        click(profile, R.id.account_bind_layout);
        ThirdPartBindActivity bindings = follow(ThirdPartBindActivity.class);
        // Waiting for the e-mail row to show the unbound label shows that the binding screen has
        // finished loading before any button is pressed.
        AccountTestKit.waitForText(bindings, R.id.email_login_name, bindings.getString(R.string.user_info_unbind));

        // No WeChat package is registered in this test, so the WeChat button only raises the
        // download toast and no bind starts.
        click(bindings, R.id.wechat_bind_button);
        assertEquals(bindings.getString(R.string.user_info_account_download_wechat), AccountTestKit.toast());

        String email = "ada.bind@example.com";
        // The same verify-code route used for login serves the bind: the new address goes on the
        // bind screen, and its mailed code goes on the verify screen.
        click(bindings, R.id.email_bind_button);
        NewBindActivity newBind = follow(NewBindActivity.class);
        type(newBind, R.id.new_phone_et, email);
        click(newBind, R.id.change_bind_btn);
        Activity verify = await(VerifyActivity.class);
        // code(email) reads the code the local server sent for this address, so the field is
        // filled as a user reading that mail would fill it.
        type(verify, R.id.verify_edit, code(email));
        click(verify, R.id.next_btn);
        ThirdPartBindActivity after = await(ThirdPartBindActivity.class);
        assertEquals(after.getString(R.string.user_info_bind_email_success), AccountTestKit.toast());
        // After a successful bind, the stored mail-bind status must read 2.
        assertEquals(2, SettingsManager.getDefault().getInt("status_of_bind_mail"));
        assertEquals(email, AccountManager.getInstance().getUserInfo().getEmail());
        // The server is asked directly with the app's token, so the check covers what was saved
        // remotely and not only the local copy; the phone keeps its +86-prefixed form beside the
        // new e-mail.
        String info = AccountTestKit.http("GET", "/user/info", null, LoginHelper.getToken());
        assertTrue(info, info.contains("\"email\":\"" + email + "\"") && info.contains("\"phone\":\"+8613800138000\""));
        TestNotes.screenshot(after, "bindings.png");
        // Once bound, the e-mail row must show something other than the unbound label.
        String shown = ((TextView) after.findViewById(R.id.email_login_name)).getText().toString();
        assertTrue(shown, !shown.equals(after.getString(R.string.user_info_unbind)));
    }

    @Test
    public void wechatBindingMadeElsewhereIsShownAndUnbound() throws Exception {
        // Registering this package name makes the app see WeChat as installed, so the WeChat
        // button leads to a confirmation dialog instead of the download toast.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        Activity gallery = AccountTestKit.openMeTab();
        AccountTestKit.loginAs("wx.user@example.com");
        // The binding is created on the server, not through the app, so the test shows the screen
        // reads bindings made elsewhere; the nickname sent here is what the WeChat row must show.
        AccountTestKit.http("POST", "/user/third/binding",
                "{\"source\":1,\"uid\":\"wx-42\",\"nickname\":\"Ada WX\"}", LoginHelper.getToken());

        click(gallery, R.id.account_layout);
        follow(UserInfoActivity.class);
        // top() supplies the profile activity, because the result of follow above is not kept.
        click(AccountTestKit.top(), R.id.account_bind_layout);
        ThirdPartBindActivity bindings = follow(ThirdPartBindActivity.class);
        AccountTestKit.waitForText(bindings, R.id.wechat_login_name, "Ada WX");

        // With a binding present, the WeChat button opens a confirmation dialog, and pressing its
        // OK text starts the unbind.
        click(bindings, R.id.wechat_bind_button);
        AccountTestKit.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), bindings.getString(R.string.common_ok));
        // The unbind completes asynchronously, so the stored WeChat bind status is polled until it
        // reads 1 before the view is checked.
        TestNotes.waitFor("WeChat row unbound", () -> SettingsManager.getDefault().getInt("status_of_bind_wechat") == 1);
        assertTrue(bindings.findViewById(R.id.not_bind_wechat_account).getVisibility() == View.VISIBLE);
        // An empty userInfos array from the server confirms the binding was removed remotely as
        // well as on screen.
        String list = AccountTestKit.http("GET", "/user/third/bindingList", null, LoginHelper.getToken());
        assertTrue(list, list.contains("\"userInfos\":[]"));
    }
}
