/*
 * Walks a firmware update across the app, the board from BoardModel and a local HTTP server. The
 * server is given a 1.2.0 entry that points at a zip built by firmwareZip; the user logs in,
 * connects a board, and clicks through the device screen, the update screen and its confirm
 * dialogs. Progress is checked with TestNotes.waitFor polls, each round advancing BoardSession by
 * 100 ms: DFU mode, the downloaded file's size and the started DfuService intent. That intent is
 * then run as a Robolectric service, and the main screen is followed until the board reconnects
 * and shows the new version.
 */
package com.calnefen.rydrawing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnefen.drawinglib.update.DfuService;
import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import boardstub.BoardModel;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A newer firmware on the server is flagged on the device screen, downloaded on request,
 * the board reboots into its DFU bootloader, the Nordic DFU service (run as Android runs a started
 * service) sends the image to it, and the board, found again, reports the new version.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class UpdateActivityTest {

    /**
     * JUnit runs this after the test even when it fails, so the board session started by startApp
     * is stopped every time.
     */
    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void newerFirmwareIsDownloadedAndSentToTheBoard() throws Exception {
        BoardModel board = BoardModel.get();
        Activity gallery = BoardSession.startApp();
        byte[] firmware = firmwareZip();
        // packageSize is the zip's real length, which the downloaded file is compared against
        // later; downloadUrl is whatever address putFile gives the stored bytes.
        LocalServer.admin("firmware", "{\"versionName\":\"1.2.0\",\"versionCode\":120,\"packageSize\":" + firmware.length
                + ",\"packageInfo\":\"Smoother strokes\",\"downloadUrl\":\"" + LocalServer.putFile("fw120.zip", firmware) + "\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BoardSession.login("gus@example.com");
        BoardSession.connectNewBoard(gallery);

        // The device screen asks the server about the board's version (1.1.2) and shows the red dot.
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(3).performClick();
        gallery.findViewById(R.id.device_layout).performClick();
        DeviceSettingActivity settings = BoardSession.follow(gallery, DeviceSettingActivity.class);
        // Each round moves the session on by 100 ms before it looks at the red dot again.
        TestNotes.waitFor("update found", () -> {
            BoardSession.pass(100);
            return settings.findViewById(R.id.dfu_red_point).getVisibility() == View.VISIBLE;
        });

        settings.findViewById(R.id.dfu_layout).performClick();
        UpdateActivity update = BoardSession.follow(settings, UpdateActivity.class);
        // The tips text only has to contain the server's versionName, while update_info must equal
        // packageInfo exactly.
        assertTrue(((TextView) update.findViewById(R.id.update_tips)).getText().toString().contains("1.2.0"));
        assertEquals("Smoother strokes", ((TextView) update.findViewById(R.id.update_info)).getText().toString());
        TestNotes.screenshot(update, "firmware_update.png");

        // Update, then the confirm(s): not on Wi-Fi asks first, then the DFU warning.
        update.findViewById(R.id.update_btn).performClick();
        // Two rounds, each clicking the positive button only if the latest dialog is showing, so
        // the flow passes with either one or two confirmations.
        for (int i = 0; i < 2; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.findViewById(R.id.positiveButton).performClick();
                BoardSession.settle();
            }
        }
        // This is where the download is expected to land; its length is checked only once the
        // board has reached DFU mode.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "framework_update.zip");
        TestNotes.waitFor("board in DFU mode", () -> {
            BoardSession.pass(100);
            return board.isDfuMode();
        });
        // The file must hold every byte of the served zip.
        assertEquals(firmware.length, zip.length());

        // The bootloader is found by its scan and handed to the Nordic DFU service.
        TestNotes.waitFor("DFU service started", () -> {
            BoardSession.pass(100);
            // peek leaves the intent queued, so the getNextStartedService call below takes this
            // same intent.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            return started != null && DfuService.class.getName().equals(started.getComponent().getClassName());
        });
        Intent dfu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The extras are read under the DFU library's key names: the scanned bootloader's address
        // and the absolute path of the downloaded zip.
        assertEquals("C4:7F:51:3A:6E:B3", dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertEquals(zip.getAbsolutePath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));

        // Robolectric does not run a started service by itself, so the intent is run here with
        // flags 0 and start id 1.
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        // The service's own thread waits on the link, so only the main looper is run meanwhile.
        TestNotes.waitFor("firmware installed and update done", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Done means the board reports 1.2.0 and the update screen has started its next
            // activity; that intent is only peeked so that follow below can still take it.
            return "1.2.0".equals(board.getFirmware()) && shadowOf(update).peekNextStartedActivity() != null;
        });
        assertEquals(update.getString(R.string.board_settings_dfu_view_update_success),
                ((TextView) update.findViewById(R.id.update_tips)).getText().toString());

        // Back on the main screen the board is scanned for and connected again; its screen shows 1.2.0.
        Activity back = BoardSession.follow(update, GalleryActivity.class);
        TestNotes.waitFor("board back", () -> {
            BoardSession.pass(100);
            return board.isConnected();
        });
        back.findViewById(R.id.device_layout).performClick();
        DeviceSettingActivity after = BoardSession.follow(back, DeviceSettingActivity.class);
        // The device screen prefixes the version with v, so the text must read v1.2.0 exactly.
        TestNotes.waitFor("new version shown", () -> {
            BoardSession.pass(100);
            return "v1.2.0".equals(((TextView) after.findViewById(R.id.dfu_tv)).getText().toString());
        });
    }

    /** A DFU package as the Nordic tools make it: manifest, init packet (version 120, 4096-byte app) and image. */
    private static byte[] firmwareZip() throws Exception {
        // Builds the init command as a protobuf message with four unsigned fields, field 7 holding
        // 4096 to match the zero-filled app.bin written below.
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        CodedOutputStream initCommand = CodedOutputStream.newInstance(init);
        initCommand.writeUInt32(1, 120);
        initCommand.writeUInt32(2, 52);
        initCommand.writeUInt32(4, 0);
        initCommand.writeUInt32(7, 4096);
        initCommand.flush();
        // The init bytes become field 2 of a command message whose field 1 is 1, and that command
        // becomes field 1 of the outer packet, each layer length-delimited.
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        CodedOutputStream commandOut = CodedOutputStream.newInstance(command);
        commandOut.writeUInt32(1, 1);
        commandOut.writeByteArray(2, init.toByteArray());
        commandOut.flush();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        CodedOutputStream packetOut = CodedOutputStream.newInstance(packet);
        packetOut.writeByteArray(1, command.toByteArray());
        packetOut.flush();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip holds three entries: a manifest naming app.bin and app.dat, the packet as
        // app.dat, and 4096 zero bytes as app.bin. Closing the stream finishes the archive before
        // its bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("app.dat"));
            zip.write(packet.toByteArray());
            zip.putNextEntry(new ZipEntry("app.bin"));
            zip.write(new byte[4096]);
        }
        return bytes.toByteArray();
    }
}
