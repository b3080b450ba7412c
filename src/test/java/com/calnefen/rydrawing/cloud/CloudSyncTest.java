/*
 * Tests a two-device cloud sync against the local server. The phone signs in, makes a notebook, a
 * note with a custom background and a pen colour, and syncs them by pull-to-refresh. A second
 * login as the tablet then pushes a new note and a deletion of the phone's note over raw HTTP with
 * protobuf bodies. The phone must then sign in again, because that login ends its session, and the
 * next sync brings both changes down; a local delete then goes back up. The static helpers are
 * reused by other tests in this package.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Activity;
import android.view.ViewGroup;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.model.Note;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.NoteHelper;
import com.calnefen.rydrawing.model.Pen;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.cloud.model.UserConfig;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.UserColor;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import org.robolectric.shadows.ShadowToast;

import com.calnefen.rydrawing.util.MediaFiles;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import localserver.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud sync of notes, notebooks and pen colours against the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    /** What the server holds for this session's account: note and notebook entries. */
    static SimpleRespProto.ClusterResp serverEntries(String token, String uid) throws Exception {
        // globalSyncDate=0 asks for the full list, and the list still holds entries flagged as
        // deleted, as the last assertion of the test relies on.
        return SimpleRespProto.ClusterResp.parseFrom(call("GET", "/storage/cate/note/ids?globalSyncDate=0", null, token, uid));
    }

    static byte[] call(String method, String path, byte[] body, String token, String uid) throws Exception {
        // The path loses its leading slash before being appended, so callers pass paths beginning
        // with "/", and url() is expected to end with one.
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url() + path.substring(1)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", token);
        c.setRequestProperty("userId", uid);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-protobuf");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Codes of 400 and above are read from the error stream, so a refused request still
        // returns its body instead of failing in getInputStream.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the body in 8 KB chunks until read signals the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Another device signed in to the same account; its login signs the phone's session out, as the server does. */
    static String tabletLogin(String email) throws Exception {
        // A code is requested for the email first; AccountTestKit.code then gives back that code,
        // so the tablet can send it in the login body.
        AccountTestKit.http("GET", "/auth/email/code/obtain?email=" + email, null, null);
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url() + "auth/code/login").openConnection();
        c.setRequestMethod("POST");
        // This devIdentity differs from the phone's, which is what makes it count as another
        // device.
        c.setRequestProperty("devIdentity", "tablet");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + email + "\",\"code\":\"" + AccountTestKit.code(email) + "\"}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        // The new session's token comes back in a response header. Callers pair it with the
        // phone's uid, since both devices use the same account.
        return c.getHeaderField("token");
    }

    /** A one-stroke note written on the tablet, pushed as the app pushes notes (draws carry the encoded strokes). */
    static NoteProto.Note tabletNote(String name) {
        NoteProto.Note.Builder note = NoteProto.Note.newBuilder().setUuid(UUID.randomUUID().toString()).setName(name)
                .setImportant(2).setCreateDate(System.currentTimeMillis()).setModifyDate(System.currentTimeMillis());
        NoteHelper helper = new NoteHelper(note.getUuid(), DefaultPenUtils.getDefaultPen());
        // Feeds 21 points at pressure 500 along a line from (2000,2000) to (4000,3000), with times
        // from 1000 to 1200. A final point at pressure 0, time 1300, then ends the single stroke.
        for (int i = 0; i <= 20; i++) helper.onBoardDrawing(2000 + i * 100, 2000 + i * 50, 500, 1000 + i * 10);
        helper.onBoardDrawing(4000, 3000, 0, 1300);
        // Each recorded path becomes one Draw. Its paint settings are copied into a Pen, which is
        // stored as JSON, and its points are stored as the path's encoded bytes.
        for (DrawingPath path : helper.getPaths()) {
            Pen pen = new Pen();
            pen.setAlpha(path.getPaintAlpha());
            pen.setLineColor(path.getPaintColor());
            pen.setLineWidth(path.getPaintWidth());
            pen.setType(path.getPaintType());
            note.addDraws(NoteProto.Draw.newBuilder().setNumber(path.getNumber()).setType(path.getOperationType())
                    .setPen(new Gson().toJson(pen)).setPointsData(ByteString.copyFrom(path.getEncodedBytes())));
        }
        return note.setCurOprNo(helper.getPaths().size()).setSize(100).build();
    }

    static NoteProto.NoteResp push(NoteProto.Note note, String token, String uid) throws Exception {
        return NoteProto.NoteResp.parseFrom(call("POST", "/storage/note/draw", note.toByteArray(), token, uid));
    }

    static SimpleRespProto.Cluster serverEntry(String token, String uid, String uuid) throws Exception {
        // Scans the entries for the uuid. A null result means no entry at all, which is not the
        // same as an entry whose delFlag is set.
        for (SimpleRespProto.Cluster c : serverEntries(token, uid).getClusterList()) {
            if (c.getUuid().equals(uuid)) return c;
        }
        return null;
    }

    /** Pull-to-refresh on the notes list, then the "sync finished" toast. */
    static void pullToRefresh(Activity gallery) throws InterruptedException {
        // Clearing the toasts first ensures that the toast matched below comes from this refresh
        // and not from an earlier sync.
        ShadowToast.reset();
        ((TwinklingRefreshLayout) gallery.findViewById(R.id.cloud_refresh)).startRefresh();
        String done = gallery.getString(R.string.cloud_storage_sync_content12);
        TestNotes.waitFor("sync finished", () -> {
            // the toast and the header close are posted with a delay
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Toast t = ShadowToast.getLatestToast();
            // The message is read from the toast's custom view, so a toast without a view, or
            // without cloud_sync_message in it, does not count.
            TextView text = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.cloud_sync_message);
            return text != null && done.contentEquals(text.getText());
        });
    }

    /** The app from its start, signed in, back on the Notes tab. */
    static Activity signedInGallery(String email) throws Exception {
        // Login is done from the Me tab; afterwards child 0 of tab_view is clicked to return to
        // the Notes tab.
        Activity gallery = AccountTestKit.openMeTab();
        AccountTestKit.loginAs(email);
        ((ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(0).performClick();
        TestNotes.idle();
        return gallery;
    }

    /** The phone signs in again after another device took the session over, and waits until the account's data is open again. */
    static void signInAgain(String email) throws Exception {
        // The old token is kept so that the wait below can tell the new session apart from the one
        // that was ended.
        String kicked = LoginHelper.getToken();
        AccountTestKit.loginAs(email);
        // The app gives the account its new token last, once the account's database and cloud
        // state are open again (while they reopen, the account shows an empty user).
        TestNotes.waitFor("the new session", () -> {
            String token = LoginHelper.getToken();
            UserInfo user = AccountManager.getInstance().getUserInfo();
            // All three must hold: a token exists, it differs from the ended one, and the
            // account's user info carries the same token, which the app sets last.
            return token != null && !token.equals(kicked) && user != null && token.equals(user.getToken());
        });
    }

    @Test
    public void notesMadeOnEitherDeviceAndTheirDeletionsSyncOnPullToRefresh() throws Exception {
        String email = "sync@example.com";
        Activity gallery = signedInGallery(email);
        // The uid is read once and reused for the tablet's requests and after the later sign-in,
        // because both logins are to the same account.
        String uid = LoginHelper.getUid();
        Category notebook = TestNotes.notebook("Phone notebook", System.currentTimeMillis());
        Note phoneNote = TestNotes.note("Made on the phone", notebook, System.currentTimeMillis(), false, new int[]{1000, 1000, 5000, 3000});
        // The colour is added through UserConfig so that the sync uploads it; the check below
        // compares the server's colours string with getUserColorContent.
        UserConfig.getInstance().getUserColors().addColor(new UserColor(0xFF3366CC, System.currentTimeMillis()));
        // with a photo as its background, which goes to object storage
        String background = UUID.randomUUID() + ".png";
        // The bytes are written to the media file named by the background before the note takes it
        // as its background and is marked modified, so the sync has a file to upload.
        Files.write(MediaFiles.getRoWriteFile(background).toPath(), new byte[]{1, 2, 3, 4});
        phoneNote.updateCustomBackground(background);
        NoteDbHelper.markModified(phoneNote);

        pullToRefresh(gallery);
        SimpleRespProto.Cluster up = serverEntry(LoginHelper.getToken(), uid, phoneNote.getUuid());
        assertNotNull("the phone's note reached the server", up);
        assertFalse(up.getDelFlag());
        assertEquals("the notebook went up", 1, serverEntry(LoginHelper.getToken(), uid, notebook.getUuid()).getType());
        JsonObject colours = new JsonParser().parse(AccountTestKit.http("GET", "/user/personality/color?updateTime=0", null, LoginHelper.getToken())).getAsJsonObject();
        assertEquals("the pen colours went up", UserConfig.getInstance().getUserColors().getUserColorContent(),
                colours.getAsJsonObject("data").get("colors").getAsString());
        // The background is downloaded into the app's cache dir under the same name and then
        // compared byte for byte with what was written.
        File fetched = new File(RuntimeEnvironment.getApplication().getCacheDir(), background);
        NoteCosManager cos = NoteCosManager.getInstance();
        assertTrue("the background is in object storage", cos.downloadFile(cos.getBackgroundPath(background), fetched.getParent()));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(fetched.toPath()));

        // on the tablet: a new note, and the phone's note deleted
        String tablet = tabletLogin(email);
        NoteProto.Note tabletNote = tabletNote("From the tablet");
        assertEquals(0, push(tabletNote, tablet, uid).getErrorCode());
        // The tablet fetches the phone's note by the server id from the cluster entry, then pushes
        // it back with delFlag set, which is how a deletion is sent here.
        NoteProto.NoteResp phoneCopy = NoteProto.NoteResp.parseFrom(call("GET", "/storage/note/draw?serverOprNo=0&noteId=" + up.getId(), null, tablet, uid));
        assertEquals(0, push(phoneCopy.getNote().toBuilder().setDelFlag(true).build(), tablet, uid).getErrorCode());

        // back on the phone, signed in again
        signInAgain(email);
        pullToRefresh(gallery);
        Note pulled = NoteDbHelper.getNote(tabletNote.getUuid());
        assertNotNull("the tablet's note came down", pulled);
        assertEquals("From the tablet", pulled.getNoteName());
        // After the pull, visible returns null both when the note is gone and when it is stored
        // with status 4.
        assertNull("the note deleted on the tablet is gone from the phone", visible(phoneNote.getUuid()));
        TestNotes.screenshot(gallery, "cloud_sync_gallery.png");
        assertTrue("shown in the gallery", showsText(gallery.getWindow().getDecorView(), "From the tablet"));
        assertFalse(showsText(gallery.getWindow().getDecorView(), "Made on the phone"));

        // the phone deletes the tablet's note; the deletion goes up
        NoteDbHelper.deleteNoteAsync(pulled, ok -> { });
        TestNotes.waitFor("local delete", () -> visible(tabletNote.getUuid()) == null);
        pullToRefresh(gallery);
        // The deleted note stays in the server's list, with delFlag set to true.
        assertTrue("deleted on the server", serverEntry(LoginHelper.getToken(), uid, tabletNote.getUuid()).getDelFlag());
    }

    /**
     * Searches the view tree depth first for a TextView whose text exactly equals the given
     * string; it returns false when nothing matches.
     */
    static boolean showsText(android.view.View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static Note visible(String uuid) {
        Note note = NoteDbHelper.getNote(uuid);
        // Status 4 is treated the same as a missing note, so a note deleted locally but still
        // stored counts as not shown.
        return note == null || note.getStatus() == 4 ? null : note;
    }
}
