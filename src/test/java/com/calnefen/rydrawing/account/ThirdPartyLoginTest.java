/*
 * Checks what the sign-in icons on the login entry screen do when no third-party sign-in succeeds.
 * Only the WeChat and Gmail package names are registered, so QQ counts as missing. The icons are
 * addressed by their position in the row, which ties the test to that layout order. Each attempt
 * must end with a toast, no login, and the entry screen still open.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WeChat, QQ, Facebook and Google sign-in from the login screen; the sign-in stand-ins cannot sign anyone in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdPartyLoginTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void signInIconsReportMissingAppsAndFailedSignIns() throws Exception {
        // Registering these package names with Robolectric's package manager is what the app's
        // installed-app checks see.
        for (String pkg : new String[]{"com.tencent.mm", "com.google.android.gm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        Activity gallery = AccountTestKit.openMeTab();
        click(gallery, R.id.account_layout);
        LoginEntryActivity entry = follow(LoginEntryActivity.class);
        ViewGroup icons = entry.findViewById(R.id.view_3rd_part_log_item);

        icons.getChildAt(1).performClick(); // QQ is not installed
        // toast() is read at once, so the missing-app message must be raised synchronously by the
        // click.
        assertEquals(entry.getString(R.string.user_info_account_download_qq), toast());

        icons.getChildAt(0).performClick(); // WeChat: the SDK stand-in answers "not available"
        // The WeChat attempt fails asynchronously, so the network-error toast is awaited rather
        // than read at once.
        AccountTestKit.awaitToast(entry.getString(R.string.system_msg_networking_error));
        // The latest dialog, left over from the WeChat attempt, must no longer be showing after
        // the failure.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        icons.getChildAt(3).performClick(); // Google: the sign-in screen is cancelled
        // The Google icon starts an activity for a result; sending back RESULT_CANCELED with no
        // data acts as the user backing out.
        ShadowActivity.IntentForResult signIn = shadowOf(entry).getNextStartedActivityForResult();
        assertTrue(signIn != null);
        shadowOf(entry).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AccountTestKit.awaitToast(entry.getString(R.string.system_msg_networking_error));
        // None of the attempts logs the user in, and the entry screen stays open for another try.
        assertFalse(LoginHelper.isLogin());
        assertFalse(entry.isFinishing());
    }
}
