/*
 * Walks one logged-in user through the profile screen in a single test: the cloud-space line, a
 * nickname change, a sex choice, a server-side update pulled in by a user-info refresh, the
 * cancellation screen and logout. Changes made in the app are checked against the server's user
 * info, and the change made on the server is checked on the open profile. The token is read once
 * after login and reused for the direct server calls. Logout is checked through the cleared login
 * flag and the empty user info.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.activity.AccountCancellationActivity;
import com.calnefen.rydrawing.account.activity.ChangeNameActivity;
import com.calnefen.rydrawing.account.activity.UserInfoActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;

import app.login.LoginService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.http;
import static com.calnefen.rydrawing.account.AccountTestKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile screen (nickname, sex, cloud space), account cancellation and logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void userRenamesSetsSexSeesCloudSpaceAndLogsOut() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        AccountTestKit.loginAs("ada@example.com");
        String token = LoginHelper.getToken();
        click(gallery, R.id.account_layout);
        UserInfoActivity profile = follow(UserInfoActivity.class);
        // The cloud-space row must mention 500 for a fresh account; only the presence of that
        // number is checked.
        String space = ((TextView) profile.findViewById(R.id.cloud_storage_sync_content13)).getText().toString();
        assertTrue(space, space.contains("500"));

        click(profile, R.id.nick_layout);
        ChangeNameActivity rename = follow(ChangeNameActivity.class);
        type(rename, R.id.rename_edit, "Ada L");
        click(rename, R.id.save_btn);
        // Saving finishes the rename screen asynchronously, and back() then brings the profile to
        // the front before its nickname is read.
        TestNotes.waitFor("rename saved", rename::isFinishing);
        AccountTestKit.back();
        assertEquals("Ada L", ((TextView) profile.findViewById(R.id.nick_tv)).getText().toString());

        click(profile, R.id.sex_layout);
        // The sex choice is made in a dialog; clicking the female label picks it, and the profile
        // shows it once the update returns.
        AccountTestKit.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), profile.getString(R.string.user_info_female));
        TestNotes.waitFor("sex shown", () -> profile.getString(R.string.user_info_female)
                .equals(((TextView) profile.findViewById(R.id.sex_tv)).getText().toString()));
        String info = http("GET", "/user/info", null, token);
        // The female choice must reach the server as the sex value 2, alongside the new nickname.
        assertTrue(info, info.contains("\"nickname\":\"Ada L\"") && info.contains("\"sex\":\"2\""));
        // info loaded while the profile is open shows on it
        http("PUT", "/user/info/update", "{\"nickName\":\"Countess\"}", token);
        ((LoginService) ARouter.getInstance().build(LoginService.SERVICE_PATH).navigation()).refreshUserInfo();
        // The profile is still open when the refresh lands, so its nickname view must switch to
        // the server's value without being reopened.
        TestNotes.waitFor("loaded name shown", () -> "Countess".equals(((TextView) profile.findViewById(R.id.nick_tv)).getText().toString()));
        TestNotes.screenshot(profile, "profile.png");

        click(profile, R.id.account_cancellation_layout);
        // The cancellation screen is only opened and closed at once, so nothing is cancelled and
        // the later logout still applies to a live account.
        follow(AccountCancellationActivity.class).finish();
        AccountTestKit.back();

        // Logout returns to the login entry screen and clears both the login flag and the cached
        // user info.
        click(profile, R.id.logout_layout);
        follow(LoginEntryActivity.class);
        assertFalse(LoginHelper.isLogin());
        assertEquals(null, AccountManager.getInstance().getUserInfo());
    }
}
