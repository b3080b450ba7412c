package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.hardware.Camera;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.scan.zxing.ZXingView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The camera reads the board's QR code; the named board is connected and, being new, bound; another code is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class ScanActivityTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void qrCodeOfTheBoardConnectsAndBindsIt() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = BoardSession.startApp();
        BoardSession.login("cat@example.com");
        ConnectionActivity connection = BoardSession.follow(gallery, ConnectionActivity.class);
        connection.findViewById(R.id.scan_btn).performClick();
        ScanActivity scan = BoardSession.follow(connection, ScanActivity.class);

        // A code that is not a board's: no board answers to it, and the scan says so.
        ZXingView view = scan.findViewById(R.id.zxing_view);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        view.onPreviewFrame(frame("Shopping list", size.width, size.height), camera);
        TestNotes.waitFor("not a board", () -> {
            BoardSession.pass(100);
            return scan.getString(R.string.board_settings_scan_device_scan_error).equals(BoardSession.toast());
        });
        BoardSession.pass(4000);

        // One preview frame showing the code printed on the board.
        view.onPreviewFrame(frame(board.getName(), size.width, size.height), camera);
        TestNotes.waitFor("board connected and asked", () -> {
            BoardSession.pass(100);
            return scan.isFinishing();
        });
        assertTrue(BleManager.requireInstance().isConnected());
        assertEquals(ConnectionActivity.DEV_TYPE_BIND, org.robolectric.Shadows.shadowOf(scan).getResultIntent()
                .getIntExtra(ConnectionActivity.EXTRA_DEV_TYPE, -1));

        // Back on the connection screen the new board goes to binding.
        BoardSession.back(scan, connection);
        DeviceBindActivity bind = BoardSession.follow(connection, DeviceBindActivity.class);
        BoardSession.pass(1000);
        assertEquals(board.getName(), board.getNickname());
        bind.findViewById(R.id.btn_confirm).performClick();
        BoardSession.pass(500);
        BoardSession.follow(bind, GalleryActivity.class);
        assertTrue(board.isConnected());
    }

    /** An NV21 preview frame whose luminance shows the QR code of text, centred on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 0x80);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
