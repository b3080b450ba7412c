package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.widget.ListView;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.ble.BleManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A new user connects the board from the connection screen; a board he owns connects straight away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class ConnectionActivityTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void newUserConnectsBindsAndReconnectsHisBoard() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = BoardSession.startApp();
        BoardSession.login("ann@example.com");

        // No board bound yet: the start opened the connection screen, whose scan lists the board (name cut to 13).
        ConnectionActivity connection = BoardSession.follow(gallery, ConnectionActivity.class);
        ListView list = connection.findViewById(R.id.dev_list);
        assertEquals(1, list.getAdapter().getCount());
        TestNotes.screenshot(connection, "connection.png");
        assertTrue(TestNotes.texts(connection.getWindow().getDecorView()).contains(board.getName().substring(0, 13)));
        BoardSession.connectFrom(connection);

        // A board nobody owns goes to binding with the default code (last 6 of its name), then to the gallery.
        DeviceBindActivity bind = BoardSession.follow(connection, DeviceBindActivity.class);
        BoardSession.pass(1000);
        TestNotes.screenshot(bind, "device_bind.png");
        assertEquals(board.getName(), board.getNickname());
        bind.findViewById(R.id.btn_confirm).performClick();
        BoardSession.pass(500);
        assertSame(gallery, BoardSession.follow(bind, GalleryActivity.class));
        assertTrue(BleManager.requireInstance().isConnected());

        // Next time the board knows its owner: connect goes straight to the gallery.
        BleManager.requireInstance().setAutoReconnect(false);
        BleManager.requireInstance().disconnect(true);
        BoardSession.settle();
        ConnectionActivity again = BoardSession.open(gallery, ConnectionActivity.class);
        BoardSession.connectFrom(again);
        BoardSession.follow(again, GalleryActivity.class);
        assertTrue(board.isConnected());
    }
}
