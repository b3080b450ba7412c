/*
 * Publishes a language pack on the local server and walks the recognition-language screen through
 * listing, confirming, downloading and installing it, then checks how the list's rows react to
 * swipes. The server is started before the test and singletons are dropped after it. The screen is
 * reached from the Me tab through the settings screen. After the install the test compares the
 * unzipped file's bytes and the saved version with what was published. It then sends raw touch
 * events to the list.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.Screens;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.fragment.MeTab;

import app.hwr.RecoLanguageManager;

import com.calnefen.rydrawing.update.LangUpdateManager;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recognition language pack put on the server is listed by the language screen,
 * downloaded after the data-use confirmation, unzipped to filesDir/lang and kept as installed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class RecoLanguageTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void packOnTheServerIsListedDownloadedAndInstalled() throws Exception {
        // The pack is built in memory with one entry. Its path is the one later checked under
        // filesDir/lang, and its text carries version 1.0.2, the same version the admin entry
        // announces.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("recognition-assets/conf/de_DE.conf"));
            out.write("Bundle-Version: 1.0.2\n".getBytes(StandardCharsets.UTF_8));
        }
        // putFile returns the URL the zip is served from. The admin entry ties de_DE, version
        // 1.0.2, to that URL for the screen's pack list.
        String url = LocalServer.putFile("de_DE.zip", zip.toByteArray());
        LocalServer.admin("lang", "{\"lang\":\"de_DE\",\"version\":\"1.0.2\",\"url\":\"" + url + "\"}");

        Activity gallery = MeTab.open();
        Intent open = MeTab.tap(gallery, R.id.app_update_layout);
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        // The settings row is hidden in this build; its handler opens the route /hwr/language.
        Screens.tap(settings.findViewById(R.id.default_reco_language));
        RecoLanguageActivity screen = Screens.next(settings, RecoLanguageActivity.class).get();
        ViewGroup list = screen.findViewById(R.id.rv_reco_lang);
        View german = Screens.row(list, "German");
        View download = german.findViewById(R.id.iv_reco_lan_res_status);
        // The pack list arrives asynchronously. Only once it is known is the German row's download
        // icon expected to be shown.
        TestNotes.waitFor("server's pack list", () -> LangUpdateManager.getInstance().getLangUpdateInfo() != null);
        assertTrue("download offered", download.isShown());

        Screens.tap(download);
        // Not on Wi-Fi: the user confirms the data use first.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        File conf = new File(screen.getFilesDir(), "lang/recognition-assets/conf/de_DE.conf");
        // Both conditions are waited for: the unzipped file existing and the manager reporting
        // 1.0.2 as the saved version of de_DE.
        TestNotes.waitFor("pack installed", () -> conf.exists()
                && "1.0.2".equals(RecoLanguageManager.requireInstance().getSavedVersion("de_DE")));
        assertEquals("Bundle-Version: 1.0.2\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
        // Each poll first idles the main looper for 16 ms through frame(), which always returns
        // true. It then looks the row up again by its text instead of reusing the earlier view.
        TestNotes.waitFor("row shows the installed pack", () -> frame(screen) && !Screens.row(list, "German").findViewById(R.id.iv_reco_lan_res_status).isShown());
        TestNotes.screenshot(screen, "reco_language.png");

        // A swipe that starts below the rows moves none of them, not even the one touched last.
        View installed = Screens.row(list, "German");
        // A DOWN and CANCEL on the installed row make it the row touched last, so the following
        // swipe shows whether that touch carries over.
        touch(list, MotionEvent.ACTION_DOWN, 300, installed.getTop() + 5);
        touch(list, MotionEvent.ACTION_CANCEL, 300, installed.getTop() + 5);
        // The bottom of the last laid-out child plus 100 px is a y inside the list but under every
        // row.
        int below = list.getChildAt(list.getChildCount() - 1).getBottom() + 100;
        // The finger goes down at x 600 and moves left to 300, a 300 px swipe.
        touch(list, MotionEvent.ACTION_DOWN, 600, below);
        touch(list, MotionEvent.ACTION_MOVE, 500, below);
        touch(list, MotionEvent.ACTION_MOVE, 300, below);
        touch(list, MotionEvent.ACTION_UP, 300, below);
        assertEquals(0, installed.findViewById(R.id.ll_item_recycler).getScrollX());

        // A swipe on a row moves it by the finger's travel from where it went down, not from where the last gesture ended.
        int row = installed.getTop() + 5;
        // DOWN at x 250, then moves to 210 and 170, give a travel of 250 - 170 = 80, the expected
        // scrollX. Measuring from x 300, where the previous gesture ended, would give 130.
        touch(list, MotionEvent.ACTION_DOWN, 250, row);
        touch(list, MotionEvent.ACTION_MOVE, 210, row);
        touch(list, MotionEvent.ACTION_MOVE, 170, row);
        assertEquals(80, installed.findViewById(R.id.ll_item_recycler).getScrollX());
        // The UP comes after the assertion, so the offset checked is the one during the drag.
        touch(list, MotionEvent.ACTION_UP, 170, row);
    }

    /**
     * Down time, event time and meta state are all 0. The event is recycled right after dispatch
     * and must not be used afterwards.
     */
    private static void touch(View view, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** One frame: the list lays out the rows it was told changed. */
    private static boolean frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        return true;
    }
}
