/*
 * Moves a note into a notebook through the batch UI. The test opens the database, creates the
 * notebook "Trip" and a root note "Sketch", and starts the app. It then long-presses the note's
 * row to select it and taps the move button. The intent that starts MoveToActivity is built into a
 * real activity listing notebook names, and clicking "Trip" should finish it with RESULT_MOVED.
 * Last, the note's parent uuid is read from the database.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.MoveToActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Move, batch: notes selected in the Notes tab move to the notebook picked in MoveToActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchMoveTest {

    @Test
    public void movesSelectedNotesIntoANotebook() throws Exception {
        long now = System.currentTimeMillis();
        // The database is opened before the notebook and note are created, so both exist before
        // the app starts and lists them.
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        Note sketch = TestNotes.note("Sketch", null, now, false, new int[]{1000, 1000, 8000, 1000});
        Activity activity = TestNotes.startApp();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestNotes.waitFor("note listed", () -> TestNotes.texts(list).contains("Sketch"));
        // The long click puts the row into selection, so the move button acts on this note.
        GalleryFragmentTest.rowWithText(list, "Sketch").performLongClick();
        TestNotes.idle();
        activity.findViewById(R.id.tv_move_btn).performClick();
        // The move button only starts the picker; the shadow records the intent so that the test
        // can build MoveToActivity from it.
        Intent move = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoveToActivity.class.getName(), move.getComponent().getClassName());

        MoveToActivity picker = Robolectric.buildActivity(MoveToActivity.class, move).setup().get();
        ListView notebooks = picker.findViewById(R.id.lv_categories);
        TestNotes.waitFor("notebooks listed", () -> notebooks.getCount() > 0);
        // The index stays -1 if no item equals "Trip", and if several match, the last one is used.
        int position = -1;
        for (int i = 0; i < notebooks.getCount(); i++) {
            if ("Trip".equals(notebooks.getItemAtPosition(i))) position = i;
        }
        shadowOf(notebooks).performItemClick(position);
        TestNotes.waitFor("moved", picker::isFinishing);
        assertEquals(MoveToActivity.RESULT_MOVED, shadowOf(picker).getResultCode());
        // detachAllNotes is called before getNote, so the parent uuid checked is read after the
        // picker's move.
        NoteDbHelper.detachAllNotes();
        assertEquals(trip.getUuid(), NoteDbHelper.getNote(sketch.getUuid()).getParentUuid());
    }
}
