/*
 * Seeds notes made today, yesterday and three days ago, then drives the Notes tab's date filter
 * twice. Each pass goes through the sort button, the time-filter row of its popup and the calendar
 * dialog. Each pass picks a single day, confirms, and polls the list until the expected notes are
 * there, so the second pass also shows that a new range replaces the old one instead of narrowing
 * it. popup and pickDay come from DateSearchTest: popup finds the window that shows a view, and
 * pickDay taps a calendar cell by its position.
 */
package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.calnefen.rydrawing.Screens.tap;
import static com.calnefen.rydrawing.TestNotes.DAY;
import static com.calnefen.rydrawing.mvp.search.DateSearchTest.pickDay;
import static com.calnefen.rydrawing.mvp.search.DateSearchTest.popup;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In the notes tab: sort by date opens the calendar dialog; the list keeps the notes of the picked day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class DateFilterFragmentTest {

    @Test
    public void notesTabDateFilterKeepsOnlyTheNotesOfThePickedDay() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000});
        TestNotes.note("Sketch", null, now - DAY, false, new int[]{1000, 1000, 8000, 11000});
        TestNotes.note("Museum", null, now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});

        Activity gallery = TestNotes.startApp();
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        // Museum is the oldest seeded note, so seeing it means the whole list has loaded before
        // the filter is applied.
        TestNotes.waitFor("notes listed", () -> TestNotes.texts(list).contains("Museum"));
        tap(gallery.findViewById(R.id.tv_sort_btn));
        // popup returns the root of the newest shown window that holds the row, so the row itself
        // is looked up again inside that root before it is tapped.
        tap(popup(R.id.ll_item_time_filter).findViewById(R.id.ll_item_time_filter));
        View dialog = popup(R.id.calendar_view);
        // OK waits for a start day.
        assertFalse(dialog.findViewById(R.id.submit).isEnabled());
        pickDay(dialog, now - DAY);
        tap(dialog.findViewById(R.id.submit));
        // Only one day was picked, so the range is yesterday alone: Museum drops out, and the next
        // check shows that today's note went too.
        TestNotes.waitFor("filtered", () -> !TestNotes.texts(list).contains("Museum"));
        List<String> texts = TestNotes.texts(list);
        assertTrue(texts.toString(), texts.contains("Sketch") && !texts.contains("Shopping list"));

        // A second range replaces the first.
        tap(gallery.findViewById(R.id.tv_sort_btn));
        tap(popup(R.id.ll_item_time_filter).findViewById(R.id.ll_item_time_filter));
        View again = popup(R.id.calendar_view);
        pickDay(again, now - 3 * DAY);
        tap(again.findViewById(R.id.submit));
        // The range is now the single day three days ago, so Museum returns and Sketch, from
        // yesterday, must be gone.
        TestNotes.waitFor("filtered again", () -> TestNotes.texts(list).contains("Museum"));
        assertTrue(!TestNotes.texts(list).contains("Sketch"));
    }

}
