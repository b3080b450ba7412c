/*
 * Seeds two loose notes, selects both in the Notes tab's batch mode and confirms the merge preview
 * dialog, then checks that the first note took in the second. The long press selects Shopping list
 * first and the checkbox adds Sketch second, and the assertions expect Shopping list to remain.
 * The waits first poll storage for the second note's removal, then poll the list for its refresh,
 * and only then is the merged note read back.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.dialog.MergePreviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Merge: two notes selected in the Notes tab merge into the first one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MergeNotesTest {

    @Test
    public void mergesTwoSelectedNotesInTheNotesTab() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Note first = TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000});
        Note second = TestNotes.note("Sketch", null, now - DAY, false, new int[]{1000, 3000, 8000, 3000}, new int[]{1000, 5000, 8000, 5000});
        Activity activity = TestNotes.startApp();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestNotes.waitFor("notes listed", () -> TestNotes.texts(list).contains("Sketch"));

        // A long press enters batch mode with this row already selected, so only the second note
        // needs its checkbox.
        GalleryFragmentTest.rowWithText(list, "Shopping list").performLongClick();
        TestNotes.idle();
        GalleryFragmentTest.rowWithText(list, "Sketch").findViewById(R.id.item_cb).performClick();
        TestNotes.idle();
        activity.findViewById(R.id.tv_batch_merge_btn).performClick();
        // The preview is a dialog, so the wait checks that Robolectric's latest dialog is a
        // MergePreviewDialog before its positive button is used.
        TestNotes.waitFor("merge preview", () -> ShadowDialog.getLatestDialog() instanceof MergePreviewDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        TestNotes.waitFor("notes merged", () -> NoteDbHelper.getNote(second.getUuid()) == null);
        // The merge removes the second note before it stores the first; the list is refreshed once
        // it has finished.
        TestNotes.waitFor("list shows the merged note only", () -> !TestNotes.texts(list).contains("Sketch"));

        NoteDbHelper.detachAllNotes();
        Note merged = NoteDbHelper.getNote(first.getUuid());
        // 3 equals the number of int arrays the two notes were seeded with: one for Shopping list
        // and two for Sketch.
        assertEquals(3, merged.getCurOprNo());
        assertEquals(3, merged.getOperationArray().size());
        // The merged note's image file must exist at its write path, not just its database row.
        assertTrue(new File(MediaFiles.getRoWritePath(merged.getImageFileName())).exists());
        assertTrue(TestNotes.texts(list).contains("Shopping list"));
    }

}
