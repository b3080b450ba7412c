/*
 * Seeds a notebook with one note, plus two loose notes, one of them starred, on three different
 * days, and checks the Notes tab end to end. The stored names must be listed. The newest-first
 * sort must write its choice to settings and group rows under Today, Yesterday and dated headers,
 * and the sort menu must mark that sort. The oldest-first sort must reverse the headers, and a
 * long press must enter batch mode. Each step taps a view and then waits or idles before reading
 * the RecyclerView's texts, since the list is refilled after the tap.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.TimeLineUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Notes tab lists the stored notes and notebooks, groups them by day, sorts and selects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class GalleryFragmentTest {

    @Test
    public void notesTabListsNotesUnderDayHeadersSortsAndSelects() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000}, new int[]{1000, 3000, 8000, 3000});
        TestNotes.note("Sketch", null, now - DAY, true, new int[]{1000, 1000, 8000, 11000});
        TestNotes.note("Museum", trip, now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});

        Activity activity = TestNotes.startApp();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        TestNotes.waitFor("notes listed", () -> TestNotes.texts(list).contains("Sketch"));
        List<String> texts = TestNotes.texts(list);
        System.out.println("Notes tab shows: " + texts);
        // The notebook shows under its own name, Trip, and not through its note Museum, which sits
        // inside it.
        assertTrue(texts.toString(), texts.contains("Shopping list") && texts.contains("Trip"));

        // Sort: newest first, grouped under day headers; the default notebook, made at start, is
        // the newest row (no notes yet).
        TestNotes.tap(activity.findViewById(R.id.tv_sort_btn));
        TestNotes.tap(TestNotes.popupView(R.id.ll_item_timeasc));
        // The Yesterday header appears only once the grouped sort is in effect, so it shows that
        // the list has been rebuilt.
        TestNotes.waitFor("day headers", () -> TestNotes.texts(list).contains(activity.getString(R.string.notelist_dafault_page_name_yesterday)));
        // Choosing ll_item_timeasc stores 1 under PREF_SORTING_TYPE; the 0 passed as default would
        // come back only if the key had never been written.
        assertEquals(1, SettingsManager.getDefault().getInt(GalleryFragment.PREF_SORTING_TYPE, 0));
        texts = TestNotes.texts(list);
        // Days older than yesterday get no named header, so the expected header for three days ago
        // is built with the same TimeLineUtils formatting.
        String tripDay = TimeLineUtils.getDisplayDate(activity, now - 3 * DAY);
        // Only the first seven texts are compared, so the rows after the three-days-ago header are
        // left unchecked.
        assertEquals(Arrays.asList(activity.getString(R.string.notelist_dafault_page_name_today), "0",
                activity.getString(R.string.notebook_home_default_notebook), "Shopping list",
                activity.getString(R.string.notelist_dafault_page_name_yesterday), "Sketch", tripDay),
                texts.subList(0, 7));
        // The menu marks the sort in use.
        TestNotes.tap(activity.findViewById(R.id.tv_sort_btn));
        assertEquals(View.VISIBLE, TestNotes.popupView(R.id.item_timeasc_select).getVisibility());
        assertEquals(View.INVISIBLE, TestNotes.popupView(R.id.item_default_select).getVisibility());
        // Then oldest first: the same day headers in the other order.
        TestNotes.tap(TestNotes.popupView(R.id.ll_item_timedesc));
        // Oldest first holds when the three-days-ago header comes before Today's; indexOf gives -1
        // for a missing header, and the first test rules that out for tripDay.
        TestNotes.waitFor("oldest first", () -> {
            List<String> shown = TestNotes.texts(list);
            return shown.indexOf(tripDay) >= 0
                    && shown.indexOf(tripDay) < shown.indexOf(activity.getString(R.string.notelist_dafault_page_name_today));
        });
        TestNotes.screenshot(activity, "notes-tab.png");

        // Batch select: a long press on a note enters batch mode with that note selected.
        View sketchRow = TestNotes.rowWithText(list, "Sketch");
        sketchRow.performLongClick();
        TestNotes.idle();
        // The expected title is the selected-page format filled with "1" followed by the
        // batch-note word, which matches one selected note.
        String selected = String.format(activity.getString(R.string.notelist_selected_page_android),
                1 + activity.getString(R.string.notelist_batch_note_android));
        assertTrue(TestNotes.texts(activity.findViewById(R.id.rl_batch_title)).contains(selected));
        assertTrue(activity.findViewById(R.id.iv_delete_btn).isEnabled());
    }

    // Kept for the other tests of this package that call them here.
    static View rowWithText(RecyclerView list, String text) {
        return TestNotes.rowWithText(list, text);
    }

    static View popupView(int id) {
        return TestNotes.popupView(id);
    }
}
