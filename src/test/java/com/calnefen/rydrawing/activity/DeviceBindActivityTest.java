/*
 * Sets up a board bound by one user and then connected by another, and checks the code prompt.
 * ownedByAnnThenBobConnects binds the board as Ann with a chosen name and code, disconnects, logs
 * in as Bob and starts a connect. It leaves the connection screen in the static field, which the
 * test reads afterwards. In the popup, the board's default code is refused with a retype toast and
 * the popup stays open. Ann's code closes it and leads to the gallery.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.widget.PopupWindow;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.widget.connection.PasswordInputView;
import com.calnefen.rydrawing.widget.popup.ConnectAnimPopupWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first user binds the board with a name and code of his own choosing; another user
 * connecting it must give that code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class DeviceBindActivityTest {

    /**
     * Set by ownedByAnnThenBobConnects and read by the test afterwards, so the helper must run
     * first; being static, it keeps its value between tests.
     */
    static ConnectionActivity connection;

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void ownerSetsCodeAnotherUserNeedsIt() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = ownedByAnnThenBobConnects("Ann's board", "246810");
        // The name typed on the bind screen is stored on the board as its nickname.
        assertEquals("Ann's board", board.getNickname());

        // The latest popup recorded by the application's shadow is the code prompt opened by Bob's
        // connect.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The board's default code no longer works once Ann has set her own.
        enter(popup, "3A6EB2");
        assertEquals(connection.getString(R.string.server_user_info_invalid_pwd_retype), BoardSession.toast());
        assertTrue(popup.isShowing());
        enter(popup, "246810");
        // Only the correct code closes the popup.
        assertFalse(popup.isShowing());
        BoardSession.follow(connection, GalleryActivity.class);
        assertTrue(board.isConnected());
        // the connected popup's cover can flip open over its base
        assertNotNull(new ConnectAnimPopupWindow(gallery, true).createFlipSlideAnimator());
    }

    /** Ann binds the board (new name and code on the bind screen), then Bob connects it. */
    public static Activity ownedByAnnThenBobConnects(String name, String code) throws Exception {
        Activity gallery = BoardSession.startApp();
        BoardSession.login("ann@example.com");
        DeviceBindActivity bind = BoardSession.bindNewBoard(gallery);
        ((android.widget.EditText) bind.findViewById(R.id.et_dev_name)).setText(name);
        ((PasswordInputView) bind.findViewById(R.id.piv_password)).setText(code);
        bind.findViewById(R.id.btn_confirm).performClick();
        // One second passes so the bind completes before the gallery is followed.
        BoardSession.pass(1000);
        BoardSession.follow(bind, GalleryActivity.class);

        // Auto-reconnect is turned off before the disconnect, so the next connection is the one
        // Bob starts from the connection screen.
        BleManager.requireInstance().setAutoReconnect(false);
        BleManager.requireInstance().disconnect(true);
        // Ann is logged out before Bob logs in, so the connect is made as a user who does not own
        // the board.
        BoardSession.logout();
        BoardSession.login("bob@example.com");
        connection = BoardSession.open(gallery, ConnectionActivity.class);
        BoardSession.connectFrom(connection);
        return gallery;
    }

    /**
     * Types the code into the popup's field, confirms, and waits 300 ms, so callers can check the
     * toast and popup state right away.
     */
    public static void enter(PopupWindow popup, String code) {
        ((PasswordInputView) popup.getContentView().findViewById(R.id.pv_pwd)).setText(code);
        popup.getContentView().findViewById(R.id.confirm).performClick();
        BoardSession.pass(300);
    }
}
