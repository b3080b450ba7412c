/*
 * Seeds one note, opens its item menu in the Notes tab and taps the edit entry. It then takes the
 * intent that the tap started and builds EditorActivity from it directly, because Robolectric
 * records started activities instead of launching them. The editor must show the stored name, save
 * a new one and finish, and the test polls storage until the new name is read back. A second
 * editor, opened to make a new notebook with no notes, must still finish on cancel. withTag finds
 * the menu entry in whichever window holds it.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.EditorActivity;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rename in the editor: the item menu's edit button opens EditorActivity on the note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRenameTest {

    @Test
    public void renamesANoteInTheEditorScreen() throws Exception {
        TestNotes.openDatabase();
        Note note = TestNotes.note("Sketch", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 1000});
        Activity activity = TestNotes.startApp();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestNotes.waitFor("note listed", () -> TestNotes.texts(list).contains("Sketch"));
        GalleryFragmentTest.rowWithText(list, "Sketch").findViewById(R.id.popup_menu_btn).performClick();
        // The item menu is shown in its own window; idling the main looper for a second lets it
        // appear before withTag looks for it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        withTag("TAG_EDIT").performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
        EditText name = editor.findViewById(R.id.name_editor);
        assertEquals("Sketch", name.getText().toString());
        // Replaces the whole text in place, from 0 to the current length, as typing over a full
        // selection would.
        name.getText().replace(0, name.length(), "Garden plan, north side");
        assertEquals("Garden plan, north side", name.getText().toString());
        editor.findViewById(R.id.save_btn).performClick();
        assertTrue(editor.isFinishing());
        TestNotes.waitFor("renamed", () -> {
            // Each retry detaches the notes and reads the note again, so the wait ends only once
            // storage holds the new name.
            NoteDbHelper.detachAllNotes();
            return "Garden plan, north side".equals(NoteDbHelper.getNote(note.getUuid()).getNoteName());
        });

        // Opened to make a notebook from no notes, the screen still closes on cancel.
        Intent noNotes = new Intent(activity, EditorActivity.class).putExtra(EditorActivity.EXTRA_KEY_TYPE, EditorActivity.TYPE_NEW_CATEGORY);
        EditorActivity empty = Robolectric.buildActivity(EditorActivity.class, noNotes).setup().get();
        empty.findViewById(R.id.cancel_btn).performClick();
        assertTrue(empty.isFinishing());
    }

    /**
     * Searches the window roots from the last added back to the first, so the newest window wins
     * when two hold the same tag; when none holds it, an AssertionError fails the test.
     */
    private static View withTag(Object tag) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewWithTag(tag);
            if (found != null) return found;
        }
        throw new AssertionError("no view tagged " + tag);
    }
}
