/*
 * Seeds the database with notebook "Trip" holding "Museum" (three days old) and "Ticket" (now),
 * plus "Sketch" with no notebook. The test then opens Trip from the Notes tab. It checks that the
 * opening Intent carries the notebook's id and that the notebook lists only its own notes. Sorting
 * oldest first puts a "today" header between Museum and Ticket, and the sort menu hides the date
 * filter. A search started there carries the notebook's uuid and returns Ticket and Museum but not
 * Sketch.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A notebook opened from the Notes tab, with the Notebooks tab never opened, lists its notes; sort and search work in it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class NoteGalleryActivityTest {

    @Test
    public void notebookFromNotesTabListsSortsAndSearchesItsNotes() throws Exception {
        // Every timestamp is relative to this one instant, so Museum is exactly 3 × DAY older than
        // Ticket.
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        TestNotes.note("Museum", trip, now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});
        TestNotes.note("Ticket", trip, now, false, new int[]{1000, 5000, 8000, 5000});
        // Sketch has a null notebook, so it must be missing from Trip's list and from Trip's
        // search.
        TestNotes.note("Sketch", null, now - DAY, true, new int[]{1000, 1000, 8000, 11000});

        // Notes tab -> the notebook's row.
        Activity main = TestNotes.startApp();
        RecyclerView tab = main.findViewById(R.id.recycler_view);
        // The row appears only after the list loads, so the test waits for it instead of reading
        // at once.
        TestNotes.waitFor("notebook row", () -> TestNotes.texts(tab).contains("Trip"));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        TestNotes.tap(TestNotes.rowWithText(tab, "Trip"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteGalleryActivity.class.getName(), open.getComponent().getClassName());
        // The default is -1, so a missing category extra fails the check.
        assertEquals((long) trip.getId(), open.getLongExtra("KEY_CATEGORY_ID", -1));

        NoteGalleryActivity notebook = Robolectric.buildActivity(NoteGalleryActivity.class, open).setup().get();
        RecyclerView list = notebook.findViewById(R.id.recycler_view);
        TestNotes.waitFor("notebook notes", () -> TestNotes.texts(list).contains("Museum"));
        List<String> texts = TestNotes.texts(list);
        System.out.println("Notebook shows: " + texts);
        assertTrue(texts.toString(), texts.contains("Ticket") && !texts.contains("Sketch"));

        // Sort: oldest first, under day headers.
        TestNotes.tap(notebook.findViewById(R.id.tv_sort_btn));
        // The sort button opens a popup; this item sets oldest-first order.
        TestNotes.tap(TestNotes.popupView(R.id.ll_item_timedesc));
        // The "today" header appearing is the sign that the re-sort has finished.
        TestNotes.waitFor("oldest first", () -> TestNotes.texts(list).contains(
                notebook.getString(R.string.notelist_dafault_page_name_today)));
        texts = TestNotes.texts(list);
        // Oldest first: Museum (3 days ago) comes before the today header, which comes before
        // Ticket (now).
        assertTrue(texts.toString(), texts.indexOf("Museum") < texts.indexOf(notebook.getString(R.string.notelist_dafault_page_name_today))
                && texts.indexOf(notebook.getString(R.string.notelist_dafault_page_name_today)) < texts.indexOf("Ticket"));
        TestNotes.screenshot(notebook, "notebook.png");

        // The notebook's sort menu is built without the date filter (type 3 hidden).
        TestNotes.tap(notebook.findViewById(R.id.tv_sort_btn));
        assertEquals(View.GONE, TestNotes.popupView(R.id.ll_item_time_filter).getVisibility());
        TestNotes.tap(TestNotes.popupView(R.id.ll_item_timedesc));

        // Search within the notebook finds its own notes only (the Notebooks tab was never opened).
        TestNotes.tap(notebook.findViewById(R.id.iv_search_btn));
        Intent searchIntent = shadowOf(notebook).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        // The search is given the notebook's uuid as its parent, which limits the results to Trip.
        assertEquals(trip.getUuid(), searchIntent.getStringExtra("KEY_PARENT_UUID"));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        input.setText("e");
        // Work queued by the text change runs here, before the search action is sent.
        TestNotes.idle();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // All three titles contain "e" (Museum, Ticket, Sketch), so Sketch is left out only by the
        // parent scope, not by the query.
        TestNotes.waitFor("results in the notebook", () -> TestNotes.texts(SearchTest.results(search)).contains("Museum"));
        texts = TestNotes.texts(SearchTest.results(search));
        assertTrue(texts.toString(), texts.contains("Ticket") && !texts.contains("Sketch"));
    }

}
