/*
 * Robolectric tests of the in-app update flow against a local test server. The first test
 * publishes an APK and a release record one versionCode above the running app, lets the settings
 * screen run the version check through UpdateManager, then drives the update screen through the
 * mobile-data warning to the installer intent and compares the downloaded bytes with the served
 * ones. The second checks the up-to-date message when the server offers no release, and the third
 * checks that the forced-update dialog and screen hide their ways out. Every test gets the server
 * started before it and stopped after it.
 */
package com.calnefen.rydrawing.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.TestServer;
import com.calnefen.rydrawing.activity.AppSettingActivity;
import com.calnefen.rydrawing.activity.UpdateActivity;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.fragment.MeTab;
import com.calnefen.rydrawing.update.dialog.ForceUpdateDialog;
import com.calnefen.rydrawing.util.LanguageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import localserver.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newer release on the server is offered, downloaded with progress and handed to the installer; a forced one cannot be dismissed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUpdateTest {

    @Before
    public void server() throws Exception {
        // Every test here needs it: the version check and the APK download both go to this server.
        TestServer.start();
    }

    @After
    public void stop() {
        // @After runs even when a test fails, so a failed test still stops the server before the
        // next one starts it.
        TestServer.stop();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // 200,000 bytes, all 7: the size is what the progress bar's max and progress are checked
        // against, and the non-zero content lets the final byte comparison catch a truncated or
        // zero-filled file.
        byte[] apk = new byte[200_000];
        Arrays.fill(apk, (byte) 7);
        String apkUrl = LocalServer.putFile("rydrawing.apk", apk);
        // versionCode is the running app's plus one, so the check reports hasNew; forceUpdateFlag
        // 0 makes it an optional update, and size equals apk.length.
        LocalServer.admin("app", "{\"packageName\":\"com.calnefen.rydrawing\",\"versionCode\":"
                + (AppHolder.VERSION.getVersionCode() + 1) + ",\"versionName\":\"9.9.9\",\"forceUpdateFlag\":0,\"size\":"
                + apk.length + ",\"apkUrl\":\"" + apkUrl + "\",\"englishUpdate\":\"Faster sync\",\"updateInfo\":\"Faster sync\"}");

        // Opening the app settings runs the version check.
        Activity gallery = MeTab.open();
        // MeTab.tap gives the intent the update row started; setup() runs the activity's
        // lifecycle, which starts the version check.
        Activity settings = Robolectric.buildActivity(AppSettingActivity.class,
                MeTab.tap(gallery, R.id.app_update_layout)).setup().get();
        // The check answers asynchronously, so poll until UpdateManager holds a result before
        // reading hasNew.
        TestNotes.waitFor("version check", () -> UpdateManager.getInstance().getUpdateInfo() != null);
        assertTrue(UpdateManager.getInstance().getUpdateInfo().hasNew);

        // The update screen, as the settings' version row opens it.
        UpdateActivity.start(settings);
        // Under Robolectric, start() only records the intent; the screen is built from that
        // recorded intent.
        Activity update = Robolectric.buildActivity(UpdateActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView tips = update.findViewById(R.id.update_tips);
        assertTrue(tips.getText().toString(), tips.getText().toString().contains("9.9.9"));
        assertEquals("Faster sync", ((TextView) update.findViewById(R.id.update_info)).getText().toString());
        TestNotes.screenshot(update, "app-update.png");

        // Storage permissions are granted before the tap; the download ends up in a file that is
        // read back below.
        shadowOf(update.getApplication()).grantPermissions(LanguageUtils.getStoragePermissions());
        update.findViewById(R.id.update_btn).performClick();
        // The first dialog after the tap is the not-on-Wi-Fi warning; its positive button is what
        // starts the download.
        Dialog mobileData = ShadowDialog.getLatestDialog();
        assertEquals(update.getString(R.string.board_settings_dfu_view_not_wifi_tip_message),
                ((TextView) mobileData.findViewById(R.id.message)).getText().toString());
        mobileData.findViewById(R.id.positiveButton).performClick();
        ProgressBar progress = update.findViewById(R.id.progress_view);
        Intent[] installer = new Intent[1];
        // Each poll takes the next started activity, so anything started before the ACTION_VIEW
        // intent is skipped; the one-element array lets the lambda hand that intent out.
        TestNotes.waitFor("installer", () -> (installer[0] = shadowOf(update.getApplication()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction()));
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // Max and progress both equal the APK size, i.e. 200,000 of 200,000 bytes arrived.
        assertEquals(apk.length, progress.getMax());
        assertEquals(apk.length, progress.getProgress());
        assertArrayEquals(apk, Files.readAllBytes(new File(UpdateManager.getInstance().getDownloadApkPath()).toPath()));
    }

    @Test
    public void withoutANewerReleaseTheAppIsUpToDate() throws Exception {
        Activity gallery = TestNotes.startApp();
        // No release was published on the server in this test, so the check finds nothing newer;
        // the tips view only becomes visible once the result is in.
        Activity update = Robolectric.buildActivity(UpdateActivity.class, new Intent(gallery, UpdateActivity.class)).setup().get();
        TextView tips = update.findViewById(R.id.update_tips);
        TestNotes.waitFor("check result", () -> tips.getVisibility() == View.VISIBLE);
        assertEquals(String.format(update.getString(R.string.app_settings_new_app_version_already_android),
                AppHolder.VERSION.getVersionName()), tips.getText().toString());
        // With nothing to download, the download button is gone, not just disabled.
        assertEquals(View.GONE, update.findViewById(R.id.update_btn).getVisibility());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        Activity gallery = TestNotes.startApp();
        // The click listener does nothing; only whether the dialog can be closed is tested.
        ForceUpdateDialog dialog = new ForceUpdateDialog(gallery, (d, which) -> { });
        dialog.setVersion("9.9.9");
        dialog.showDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.update_close).getVisibility());
        // The first back press leaves the dialog showing; the second finishes the activity behind
        // it.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertTrue("back twice leaves the app", gallery.isFinishing());

        // EXTRA_FORCE_UPDATE puts the update screen in forced mode, which hides back (invisible)
        // and cancel (gone).
        Intent forced = new Intent(gallery, UpdateActivity.class).putExtra(UpdateActivity.EXTRA_FORCE_UPDATE, true);
        Activity update = Robolectric.buildActivity(UpdateActivity.class, forced).setup().get();
        assertEquals(View.INVISIBLE, update.findViewById(R.id.back_btn).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.cancel_btn).getVisibility());
    }
}
