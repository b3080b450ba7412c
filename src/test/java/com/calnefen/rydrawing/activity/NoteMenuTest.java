package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Star, move, delete: the viewer's "more" menu and delete button change the stored notes. */
@RunWith(RobolectricTestRunner.class)
public class NoteMenuTest {

    @Test
    public void starsMovesAndDeletesSyncedNotesFromTheViewer() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", now - 2 * DAY);
        Note museum = synced(TestNotes.note("Museum", null, now, false, new int[]{1000, 1000, 8000, 1000}));
        Note sketch = synced(TestNotes.note("Sketch", null, now - DAY, false, new int[]{2000, 2000, 6000, 6000}));
        TestNotes.startApp();
        SalonActivity salon = openViewer(museum);

        // Star: importance 1, and a synced note is marked modified (status 3) for the next sync.
        tap(salon, R.id.salon_menu);
        popupView(R.id.iv_star).performClick();
        TestNotes.idle();
        Note starred = reload(museum);
        assertEquals(1, starred.getImportanceType());
        assertEquals(3, starred.getStatus());
        assertEquals(View.VISIBLE, salon.findViewById(R.id.iv_star).getVisibility());

        // Move to the notebook "Trip".
        tap(salon, R.id.salon_menu);
        popupView(R.id.iv_move_to).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView notebooks = (RecyclerView) popupView(R.id.rv_move_to_list);
        TestNotes.waitFor("notebooks listed", () -> rowWithText(notebooks, "Trip") != null);
        rowWithText(notebooks, "Trip").performClick();
        popupView(R.id.tv_save_default).performClick();
        TestNotes.waitFor("note moved", () -> trip.getUuid().equals(reload(museum).getParentUuid()));
        assertEquals(1, NoteDbHelper.getNotes(trip.getUuid()).size());

        // Delete the note now shown: a synced note stays as status 4 so the sync can delete it.
        tap(salon, R.id.salon_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        TestNotes.waitFor("note deleted", () -> reload(sketch).getStatus() == 4);
        assertTrue(salon.isFinishing());
        assertEquals(1, NoteDbHelper.getNotes(trip.getUuid()).size());
        for (Note n : NoteDbHelper.getNotes(null)) {
            assertTrue(n.getNoteName(), !"Sketch".equals(n.getNoteName()));
        }
    }

    static Note synced(Note note) {
        note.setServiceId("cloud-" + note.getNoteName());
        note.setStatus(2);
        NoteDbHelper.saveNote(note);
        return note;
    }

    static Note reload(Note note) {
        NoteDbHelper.detachAllNotes();
        // Read through the DAO without NoteDbHelper's read lock: a move runs in a transaction on an io thread
        // that takes the write lock inside it, so holding the read lock here while waiting for the database
        // would block both.
        List<Note> all = com.calnefen.base.db.DatabaseHelper.getInstance().getSession().getNoteDao().loadAll();
        for (Note n : all) {
            if (n.getUuid().equals(note.getUuid())) return n;
        }
        return null;
    }

    /** Opens a note in the viewer as the Notes tab does. */
    static SalonActivity openViewer(Note note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalonActivity.class)
                .putExtra("KEY_NOTE_UUID", note.getUuid()).putExtra("KEY_IS_FROM_GALLERY", 0);
        SalonActivity salon = Robolectric.buildActivity(SalonActivity.class, intent).setup().get();
        TestNotes.idle();
        return salon;
    }

    /** The viewer's buttons ignore taps within 800 ms of each other. */
    static void tap(Activity activity, int id) throws InterruptedException {
        Thread.sleep(850);
        activity.findViewById(id).performClick();
        TestNotes.idle();
    }

    static View popupView(int id) {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null && found.isShown()) return found;
        }
        throw new AssertionError("no popup view");
    }

    static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestNotes.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }
}
