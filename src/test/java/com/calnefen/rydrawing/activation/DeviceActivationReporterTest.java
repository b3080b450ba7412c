/*
 * Checks that binding a new board records an activation on the local server. The test starts the
 * app, logs in, binds the stub board, then reads the server's admin view of activation records. It
 * expects exactly one record, carrying the board's name, the firmware version, the OS type and the
 * uid returned by login. The board session is stopped after each test, whether it passed or
 * failed.
 */
package com.calnefen.rydrawing.activation;

import android.app.Activity;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.TestNotes;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import boardstub.BoardModel;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;

/** Binding a new board reports the board and the phone to the activation statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class DeviceActivationReporterTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void bindingReportsTheBoard() throws Exception {
        Activity gallery = BoardSession.startApp();
        String uid = BoardSession.login("fay@example.com");
        BoardSession.bindNewBoard(gallery);
        // The record is not read at once; the test waits until the server holds exactly one
        // activation, so a second record would also fail here.
        TestNotes.waitFor("activation record", () -> activations().size() == 1);

        JsonObject record = activations().get(0).getAsJsonObject();
        assertEquals(BoardModel.get().getName(), record.get("padsn").getAsString());
        // The same firmware version that the device screen shows as "v1.1.2".
        assertEquals("1.1.2", record.get("padVersion").getAsString());
        assertEquals("android", record.get("osType").getAsString());
        assertEquals(uid, record.get("userId").getAsString());
    }

    /** What the server keeps (its admin view of the activation statistics). */
    private static JsonArray activations() {
        // LocalServer.url() is joined directly to the path, so it must end in a slash.
        try (InputStream in = new URL(LocalServer.url() + "admin/records/activation").openStream()) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("data");
        } catch (Exception e) {
            // Any I/O or parse failure becomes an AssertionError, so the caller fails the test
            // without declaring checked exceptions.
            throw new AssertionError(e);
        }
    }
}
