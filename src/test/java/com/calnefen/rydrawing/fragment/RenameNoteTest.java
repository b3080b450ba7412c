/*
 * Opens the rename popup from a note's name in the Notes tab and checks three cases in order. A
 * name of spaces shows the empty-name toast, leaves the popup up and changes nothing stored. A
 * real name is saved and listed. A 39-character name opens cut to 24 characters. The EditText held
 * from the first popup is read again in the last step, so the test relies on the popup reusing its
 * view.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rename: a tap on a note's name in the Notes tab opens the rename popup; an empty name is refused, and a
 * name over the popup's limit (a cloud name, or a conflict copy's "(1)") opens cut to the limit, all selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenameNoteTest {

    @Test
    public void renamesANoteFromItsNameAndRefusesAnEmptyName() throws Exception {
        TestNotes.openDatabase();
        Note note = TestNotes.note("Sketch", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 1000});
        String longName = "Notes from the Tuesday planning meeting";
        TestNotes.note(longName, null, System.currentTimeMillis() - 60000, false, new int[]{1000, 1000, 8000, 1000});
        Activity activity = TestNotes.startApp();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestNotes.waitFor("note listed", () -> TestNotes.texts(list).contains("Sketch"));
        GalleryFragmentTest.rowWithText(list, "Sketch").findViewById(R.id.name).performClick();
        TestNotes.idle();

        EditText edit = (EditText) GalleryFragmentTest.popupView(R.id.edit);
        assertEquals("Sketch", edit.getText().toString());
        // The assertions below expect three spaces to be refused just like an empty name.
        edit.setText("   ");
        GalleryFragmentTest.popupView(R.id.confirm).performClick();
        TestNotes.idle();
        assertTrue(TestNotes.texts(ShadowToast.getLatestToast().getView())
                .contains(activity.getString(R.string.notelist_rename_view_name_nil)));
        // The popup must stay open after the refusal so the name can be corrected.
        assertTrue(edit.isShown());
        assertEquals("Sketch", NoteDbHelper.getNote(note.getUuid()).getNoteName());

        edit.setText("Garden plan");
        GalleryFragmentTest.popupView(R.id.confirm).performClick();
        TestNotes.idle();
        NoteDbHelper.detachAllNotes();
        assertEquals("Garden plan", NoteDbHelper.getNote(note.getUuid()).getNoteName());
        assertTrue(TestNotes.texts(list).contains("Garden plan"));

        GalleryFragmentTest.rowWithText(list, longName).findViewById(R.id.name).performClick();
        TestNotes.idle();
        // "Notes from the Tuesday planning meeting" has 39 characters; the popup keeps the first
        // 24, "Notes from the Tuesday p", and a selection end of 24 puts the selection's end at
        // the end of the cut text.
        assertEquals(longName.substring(0, 24), edit.getText().toString());
        assertEquals(24, edit.getSelectionEnd());
    }
}
