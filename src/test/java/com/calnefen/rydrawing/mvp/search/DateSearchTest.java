/*
 * Seeds four notes made today, yesterday, three days ago and ten days ago, opens search from the
 * Notes tab and then its date search. It picks three days ago through yesterday on the calendar
 * that opens by itself. The result list must hold just the notes of that range, the filter label
 * must be filled, and a found note must open in SalonActivity. pickDay and popup are public static
 * and also serve DateFilterFragmentTest: popup finds the window that shows a view, and pickDay
 * taps a day cell by its position on the calendar grid.
 */
package com.calnefen.rydrawing.mvp.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import static com.calnefen.rydrawing.Screens.next;
import static com.calnefen.rydrawing.Screens.row;
import static com.calnefen.rydrawing.Screens.shown;
import static com.calnefen.rydrawing.Screens.tap;
import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** From search, the calendar: pick a range of days and get the notes made on them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class DateSearchTest {

    @Test
    public void picksDaysOnTheCalendarAndListsTheNotesMadeThen() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000});
        TestNotes.note("Sketch", null, now - DAY, false, new int[]{1000, 1000, 8000, 11000});
        TestNotes.note("Museum", TestNotes.notebook("Trip", now - 3 * DAY), now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});
        TestNotes.note("Old diary", null, now - 10 * DAY, false, new int[]{2000, 6000, 6000, 2000});

        Activity gallery = TestNotes.startApp();
        tap(shown(gallery, R.id.tv_search_btn));
        SearchActivity search = next(gallery, SearchActivity.class).get();
        tap(search.findViewById(R.id.iv_date_search));
        // The window takes focus once shown, as on a device.
        DateSearchActivity dates = next(search, DateSearchActivity.class).windowFocusChanged(true).get();
        TestNotes.idle();

        // The calendar opens by itself; pick three days ago to yesterday and confirm.
        View popup = popup(R.id.calendar_view);
        pickDay(popup, now - 3 * DAY);
        // Two picks make a range, from the earlier day to the later one.
        pickDay(popup, now - DAY);
        // The calendar sits in its own window, so it is drawn into a bitmap of its own size and
        // written to a TestNotes.output file instead of going through TestNotes.screenshot, which
        // this file only calls with an activity.
        Bitmap shot = Bitmap.createBitmap(popup.getWidth(), popup.getHeight(), Bitmap.Config.ARGB_8888);
        popup.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(TestNotes.output("date-calendar.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(popup.findViewById(R.id.submit));
        RecyclerView list = dates.findViewById(R.id.rv_search_note);
        TestNotes.waitFor("notes of those days", () -> TestNotes.texts(list).contains("Sketch"));
        List<String> texts = TestNotes.texts(list);
        assertTrue(texts.toString(), texts.contains("Museum"));
        // Shopping list, made today, and Old diary, made ten days ago, lie outside the range and
        // must be absent.
        assertFalse(texts.toString(), texts.contains("Shopping list") || texts.contains("Old diary"));
        assertFalse(((TextView) dates.findViewById(R.id.tv_filter_date)).getText().toString().isEmpty());
        TestNotes.screenshot(dates, "date-search.png");

        // A found note opens in the viewer.
        tap(row(list, "Museum"));
        SalonActivity viewer = next(dates, SalonActivity.class).get();
        TestNotes.waitFor("viewer on Museum", () -> TestNotes.texts(viewer.getWindow().getDecorView()).contains("Museum"));
    }

    /** Taps the day's cell, going back months with the arrow first when it lies in an earlier month. */
    public static void pickDay(View popup, long time) throws InterruptedException {
        Calendar day = Calendar.getInstance(), today = Calendar.getInstance();
        day.setTimeInMillis(time);
        // back counts the months from the day's month to today's. With today in month index 2 and
        // the day in month 11 of the year before, it gives 1 * 12 + 2 - 11 = 3 taps back; the same
        // month gives 0.
        int back = (today.get(Calendar.YEAR) - day.get(Calendar.YEAR)) * 12 + today.get(Calendar.MONTH) - day.get(Calendar.MONTH);
        for (int i = 0; i < back; i++) tap(popup.findViewById(R.id.prev_month));
        // Child 1 of calendar_view is taken as the month grid that receives the tap.
        View month = ((ViewGroup) popup.findViewById(R.id.calendar_view)).getChildAt(1);
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // cell is the day's index in a grid that starts on Sunday, where DAY_OF_WEEK is 1. A month
        // beginning on a Wednesday (4) puts day 10 at 4 - 1 + 10 - 1 = 12, which is column 12 % 7
        // = 5 and row 12 / 7 = 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
        // The tap lands in the middle of the cell, with the grid split into seven columns and six
        // rows; for cell 12 that is 5.5/7 of the width and 1.5/6 of the height.
        float x = (cell % 7 + 0.5f) * month.getWidth() / 7, y = (cell / 7 + 0.5f) * month.getHeight() / 6;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, are sent straight to the grid view to
        // make one tap.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestNotes.idle();
        // Going forward the same number of months leaves the calendar on the current month, which
        // the next pickDay call relies on when it counts back from today.
        for (int i = 0; i < back; i++) tap(popup.findViewById(R.id.next_month));
    }

    /** The window (popup or dialog) showing that view. */
    public static View popup(int id) {
        // Window roots are searched from the last added, so a popup over the activity is found
        // first. Only a view that is shown counts, and the root of its window is returned so that
        // callers can search it further.
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null && found.isShown()) return views.get(i);
        }
        throw new AssertionError("no window shows " + id);
    }
}
