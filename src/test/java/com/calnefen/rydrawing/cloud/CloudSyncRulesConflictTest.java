/*
 * Builds a sync conflict by hand. A note is synced, then a second session acting as a tablet
 * pushes a stroke on top of the server's current operation number, and the phone, signed in again,
 * stores its own stroke claiming the same number. Two pull-to-refresh syncs follow. Afterwards the
 * local note must carry the server id and operation number of the tablet's version, and the server
 * must list a second live note of type 0 holding the phone's edit.
 */
package com.calnefen.rydrawing.cloud;

import android.app.Activity;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.cloud.proto.NoteProto;
import com.calnefen.rydrawing.cloud.proto.SimpleRespProto;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NoteHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A note changed on two devices since the last sync keeps both versions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudSyncRulesConflictTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void noteEditedOnBothDevicesKeepsTheTabletVersionAndTheLocalEditAsANewNote() throws Exception {
        String email = "conflict@example.com";
        Activity gallery = CloudSyncTest.signedInGallery(email);
        String uid = LoginHelper.getUid();
        Note note = TestNotes.note("Shared page", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 5000, 3000});
        // The first refresh uploads the new note, so the server has assigned the id read next.
        CloudSyncTest.pullToRefresh(gallery);
        String noteId = CloudSyncTest.serverEntry(LoginHelper.getToken(), uid, note.getUuid()).getId();

        // the tablet adds a stroke to the synced note
        String tablet = CloudSyncTest.tabletLogin(email);
        NoteProto.Note onServer = NoteProto.NoteResp.parseFrom(CloudSyncTest.call("GET",
                "/storage/note/draw?serverOprNo=0&noteId=" + noteId, null, tablet, uid)).getNote();
        // cur is the server's latest operation number, and both sides then claim cur + 1; with cur
        // 7, the tablet and the phone each number their stroke 8.
        int cur = onServer.getCurOprNo();
        NoteProto.Draw stroke = CloudSyncTest.tabletNote("stroke").getDraws(0).toBuilder().setNumber(cur + 1).build();
        // The push names cur as its base and cur + 1 as its new number; error code 0 means the
        // server accepted it.
        assertEquals(0, CloudSyncTest.push(onServer.toBuilder().clearDraws().addDraws(stroke)
                .setServerOprNo(cur).setCurOprNo(cur + 1).build(), tablet, uid).getErrorCode());

        // meanwhile the phone adds its own stroke to the same note
        CloudSyncTest.signInAgain(email);
        NoteHelper helper = new NoteHelper(note.getUuid(), DefaultPenUtils.getDefaultPen());
        // Twenty-one calls with a non-zero third argument, then one with 0, give the helper a
        // finished stroke to read back through getPaths.
        for (int i = 0; i <= 20; i++) helper.onBoardDrawing(1000, 3000 + i * 100, 500, 5000 + i * 10);
        helper.onBoardDrawing(1000, 5000, 0, 5300);
        List<DrawingPath> added = new ArrayList<>(helper.getPaths());
        // Numbering the phone's first path cur + 1 clashes with the tablet's stroke already on the
        // server.
        added.get(0).setNumber(cur + 1);
        DrawingPathDBHelper.insertAll(added);
        Note edited = NoteDbHelper.getNote(note.getUuid());
        edited.setCurOprNo(cur + 1);
        // Marking the note modified with the same cur + 1 leaves it as a pending local change for
        // the next sync.
        NoteDbHelper.markModified(edited);

        // the first sync meets the conflict and splits the note; the split-off edit goes up with the next one
        CloudSyncTest.pullToRefresh(gallery);
        CloudSyncTest.pullToRefresh(gallery);

        Note kept = NoteDbHelper.getNote(note.getUuid());
        assertEquals("the tablet's version under the note's own identity", noteId, kept.getServiceId());
        assertEquals(cur + 1, kept.getCurOprNo());
        Note copy = null;
        // A live type-0 entry whose uuid differs from the original note's is taken as the
        // split-off copy; if several match, the last one wins.
        for (SimpleRespProto.Cluster c : CloudSyncTest.serverEntries(LoginHelper.getToken(), uid).getClusterList()) {
            if (c.getType() == 0 && !c.getUuid().equals(note.getUuid()) && !c.getDelFlag()) copy = NoteDbHelper.getNote(c.getUuid());
        }
        assertNotNull("the phone's edit went up as a note of its own", copy);
        assertEquals(cur + 1, copy.getCurOprNo());
    }
}
