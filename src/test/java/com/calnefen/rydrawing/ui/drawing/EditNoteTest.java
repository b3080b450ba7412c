/*
 * Checks that editing a stored note from the viewer adds to its strokes. The note is seeded with
 * one stroke, a service id and status 2, and SalonActivity is opened on its UUID. Pressing edit
 * records a DrawingMvpActivity intent, which the test polls for and replays. One more stroke and a
 * back press save the note. Read back, the note has two operations, status 3 and a new, non-empty
 * image file.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.content.Intent;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit: "edit" in the viewer opens the note on the drawing board; new strokes are added to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditNoteTest {

    @Test
    public void addsStrokesToAStoredNote() throws Exception {
        TestNotes.openDatabase();
        // One coordinate array gives the stored note one operation, which the added stroke raises
        // to two.
        Note note = TestNotes.note("Museum", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 1000});
        note.setServiceId("cloud-museum");
        note.setStatus(2);
        NoteDbHelper.saveNote(note);
        // Kept to prove that saving writes a new image file instead of reusing the old name.
        String oldImage = note.getImageFileName();
        TestNotes.startApp();
        Intent view = new Intent(RuntimeEnvironment.getApplication(), SalonActivity.class)
                .putExtra("KEY_NOTE_UUID", note.getUuid()).putExtra("KEY_IS_FROM_GALLERY", 0);
        SalonActivity salon = Robolectric.buildActivity(SalonActivity.class, view).setup().get();
        TestNotes.idle();
        // Real-time wait before the edit tap.
        Thread.sleep(850);
        salon.findViewById(R.id.salon_edit).performClick();
        Intent[] next = new Intent[1];
        TestNotes.waitFor("drawing board", () -> {
            // Each try advances the main looper by 100 ms until the viewer has recorded the next
            // activity.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (next[0] = shadowOf(salon).getNextStartedActivity()) != null;
        });
        assertEquals(DrawingMvpActivity.class.getName(), next[0].getComponent().getClassName());

        DrawingMvpActivity board = Robolectric.buildActivity(DrawingMvpActivity.class, next[0]).setup().get();
        TestNotes.idle();
        // The board shows the note's name somewhere in its view tree.
        assertTrue(TestNotes.texts(board.getWindow().getDecorView()).contains("Museum"));
        DrawingView canvas = board.findViewById(R.id.drawing_view);
        DrawingBoardTest.stroke(canvas, 50, 200, 250, 250);
        board.onBackPressed();
        TestNotes.waitFor("board closed after saving", board::isFinishing);
        assertEquals(400, shadowOf(board).getResultCode());

        NoteDbHelper.detachAllNotes();
        Note edited = NoteDbHelper.getNote(note.getUuid());
        assertEquals(2, edited.getCurOprNo());
        assertEquals(2, edited.getOperationArray().size());
        assertEquals(3, edited.getStatus());
        // A different file name shows the edited drawing was written out afresh.
        assertNotEquals(oldImage, edited.getImageFileName());
        assertTrue(new File(MediaFiles.getRoWritePath(edited.getImageFileName())).length() > 0);
    }
}
