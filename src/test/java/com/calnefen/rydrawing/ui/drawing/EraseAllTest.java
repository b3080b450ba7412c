/*
 * Checks the "erase all" path of the eraser on a stored note that has two strokes. The board opens
 * directly on the note's UUID. A first tap on the eraser selects it, and a second tap opens
 * PenSettingDialog, whose erase-all entry is pressed. The test then draws one stroke with the pen
 * at position 1 and saves with back. The old UUID is gone, and the only stored note carries the
 * same name with that single operation.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.content.Intent;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;
import com.calnefen.rydrawing.widget.drawingview.PenSettingDialog;
import com.calnefen.rydrawing.widget.pentab.PenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Eraser: tapping the eraser again offers "erase all", which replaces the note by a new one under the same name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseAllTest {

    @Test
    public void eraseAllStartsTheNoteAfresh() throws Exception {
        TestNotes.openDatabase();
        Note note = TestNotes.note("Museum", null, System.currentTimeMillis(), false,
                new int[]{1000, 1000, 8000, 1000}, new int[]{1000, 3000, 8000, 3000});
        TestNotes.startApp();
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), DrawingMvpActivity.class)
                .putExtra("uuid", note.getUuid()).putExtra("uuidType", 0);
        DrawingMvpActivity board = Robolectric.buildActivity(DrawingMvpActivity.class, edit).setup().get();
        // A second of looper time lets the pen tab slide in, so its rows exist for penView.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DrawingView canvas = board.findViewById(R.id.drawing_view);

        Thread.sleep(400);
        DrawingBoardTest.penView(board, 0).performClick();
        TestNotes.idle();
        assertEquals(PenType.ERASER, canvas.getPaintType());
        Thread.sleep(400);
        // The second tap on the already selected eraser opens its settings; the cast fails if any
        // other dialog is on top.
        DrawingBoardTest.penView(board, 0).performClick();
        TestNotes.idle();
        PenSettingDialog settings = (PenSettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.tv_erase_all).performClick();
        TestNotes.idle();

        Thread.sleep(400);
        // Position 1 is the changeable pen, so the new stroke is drawn, not erased.
        DrawingBoardTest.penView(board, 1).performClick();
        TestNotes.idle();
        DrawingBoardTest.stroke(canvas, 60, 60, 200, 60);
        board.onBackPressed();
        TestNotes.waitFor("board closed after saving", board::isFinishing);

        NoteDbHelper.detachAllNotes();
        // Erasing all replaced the note, so its old UUID finds nothing.
        assertNull(NoteDbHelper.getNote(note.getUuid()));
        List<Note> notes = NoteDbHelper.getNotes(null);
        assertEquals(1, notes.size());
        assertEquals("Museum", notes.get(0).getNoteName());
        // Only the stroke drawn after erasing remains.
        assertEquals(1, notes.get(0).getOperationArray().size());
    }
}
