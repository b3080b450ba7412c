/*
 * Drives the device screen of a connected stub board that holds one page of 40 points. After a
 * one-second wait, it checks the status read from the board: firmware, storage line, battery icon
 * and the name shortened. A rename saves "Kitchen" to the board and the screen. Clearing storage
 * after a confirm leaves no pages and resets the storage line. Re-bind opens the connection screen
 * with is_rebind set, listing the board by its new name.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnefen.drawinglib.data.PointData;
import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The device screen reads status from the board, renames it, clears its pages and offers a re-bind. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class DeviceSettingActivityTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void statusRenameClearAndRebind() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = BoardSession.startApp();
        BoardSession.login("dan@example.com");
        BoardSession.connectNewBoard(gallery);
        // One Point is reused 40 times: nCopies holds 40 references to the same (500, 600) point.
        PointData.Point p = new PointData.Point();
        p.x = 500;
        p.y = 600;
        // This page is the content the storage line below counts, and the one the clear step
        // removes.
        board.addPage(Collections.nCopies(40, p));

        // Me tab, device row.
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(3).performClick();
        gallery.findViewById(R.id.device_layout).performClick();
        DeviceSettingActivity settings = BoardSession.follow(gallery, DeviceSettingActivity.class);
        // One second passes so the status values read from the board reach the screen before they
        // are checked.
        BoardSession.pass(1000);
        TestNotes.screenshot(settings, "device_settings.png");
        assertEquals("v1.1.2", text(settings, R.id.dfu_tv));
        // Used storage before the slash, total after it.
        assertEquals("0.4K/16.0M", text(settings, R.id.clear_page_tv));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.battery_iv).getVisibility());
        // The full board name is shown cut to its first 10 characters, followed by two dots.
        assertEquals(board.getName().substring(0, 10) + "..", text(settings, R.id.custom_dev_name));

        // Rename: the board keeps the new name and the screen shows it.
        settings.findViewById(R.id.rename_layout).performClick();
        ChangeDevNameActivity rename = BoardSession.follow(settings, ChangeDevNameActivity.class);
        ((EditText) rename.findViewById(R.id.rename_edit)).setText("Kitchen");
        rename.findViewById(R.id.save_btn).performClick();
        // 500 ms passes so the rename reaches the board before the nickname is read.
        BoardSession.pass(500);
        BoardSession.back(rename, settings);
        assertEquals("Kitchen", board.getNickname());
        assertEquals("Kitchen", text(settings, R.id.custom_dev_name));

        // Clear storage, after a confirm: the board's pages are gone.
        settings.findViewById(R.id.clear_layout).performClick();
        // The latest dialog is the confirm opened by the clear row; storage is cleared only after
        // its positive button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        BoardSession.pass(1000);
        assertEquals(0, board.getPageCount());
        assertEquals(settings.getString(R.string.board_settings_clear_success), BoardSession.toast());
        // Only the used part is checked with startsWith("0"), because the total after the slash is
        // still shown.
        assertTrue(text(settings, R.id.clear_page_tv).startsWith("0"));

        // Re-bind opens the connection screen, which lists the connected board by its new name.
        settings.findViewById(R.id.rebind_layout).performClick();
        ConnectionActivity connection = BoardSession.follow(settings, ConnectionActivity.class);
        // The default is false, so only an Intent with is_rebind set to true passes.
        assertTrue(connection.getIntent().getBooleanExtra("is_rebind", false));
        List<String> shown = TestNotes.texts(connection.getWindow().getDecorView());
        // The list of shown texts is the failure message, so a miss shows what the screen did
        // list.
        assertTrue(shown.toString(), shown.contains("Kitchen"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
