/*
 * Makes a four-stroke note named Diary, opens it with NoteMenuTest's helpers and chooses split
 * from the viewer's menu. It sets the cut seek bar to 50 and confirms the split preview dialog. It
 * then checks that the original note is gone and that two notes remain, each with two strokes and
 * an existing image file, one of them named Diary-2.
 */
package com.calnefen.rydrawing.activity;

import android.app.Dialog;
import android.widget.SeekBar;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.dialog.SplitPreviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Split: the viewer's split mode cuts a note in two at the chosen stroke. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitNoteTest {

    @Test
    public void splitsANoteInTwoAtTheCutPoint() throws Exception {
        TestNotes.openDatabase();
        Note note = TestNotes.note("Diary", null, System.currentTimeMillis(), false,
                new int[]{1000, 1000, 8000, 1000}, new int[]{1000, 3000, 8000, 3000},
                new int[]{1000, 5000, 8000, 5000}, new int[]{1000, 7000, 8000, 7000});
        TestNotes.startApp();
        SalonActivity salon = NoteMenuTest.openViewer(note);
        NoteMenuTest.tap(salon, R.id.salon_menu);
        NoteMenuTest.popupView(R.id.iv_split).performClick();
        TestNotes.waitFor("split mode", () -> salon.findViewById(R.id.split_progress).isShown());
        // Every dialog still showing after split mode opens is dismissed before the split controls
        // are used.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }

        // Drag the cut point to the middle: two strokes on each side.
        SeekBar cut = salon.findViewById(R.id.split_progress);
        cut.setProgress(50);
        // setProgress does not call the stop-tracking callback, so the listener's
        // onStopTrackingTouch is called by hand, as a finger lifting off the bar would.
        shadowOf(cut).getOnSeekBarChangeListener().onStopTrackingTouch(cut);
        TestNotes.idle();
        NoteMenuTest.tap(salon, R.id.split_ok);
        TestNotes.waitFor("split preview", () -> ShadowDialog.getLatestDialog() instanceof SplitPreviewDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        TestNotes.waitFor("split done", () -> !salon.findViewById(R.id.rl_title_split).isShown());
        assertNull(NoteDbHelper.getNote(note.getUuid()));

        // Notes are detached first, so getNotes returns objects loaded after the split.
        NoteDbHelper.detachAllNotes();
        List<Note> parts = NoteDbHelper.getNotes(null);
        assertEquals(2, parts.size());
        for (Note part : parts) {
            assertEquals(part.getNoteName(), 2, part.getOperationArray().size());
            assertTrue(new File(MediaFiles.getRoWritePath(part.getImageFileName())).exists());
        }
        // Either note may be Diary-2, because the order getNotes returns them in is not relied on.
        assertTrue(parts.get(0).getNoteName().equals("Diary-2") || parts.get(1).getNoteName().equals("Diary-2"));
    }
}
