/*
 * Creates one note inside a notebook and two notes outside any notebook, opens one of the latter
 * from the Notes tab and checks paging and stroke replay in the viewer. openFromNotesTab is also
 * used by other tests. It starts the app, taps the note's row, catches the intent the tab started
 * and builds the viewer from it. Paging is judged by the title after frames() has drawn the screen
 * for a second. Replay is judged by counting ink pixels in the display view before, during and at
 * the end of playback.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.widget.display.DisplayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A note opened from the Notes tab pages through the notes' images and replays its strokes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class SalonActivityTest {

    @Test
    public void noteFromNotesTabPagesAndReplaysStrokeByStroke() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        // Museum goes into the notebook, so only Sketch and Shopping list are root notes, and the
        // pager moves between those two.
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        TestNotes.note("Museum", trip, now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 2000, 8000, 2000}, new int[]{1000, 4000, 8000, 4000});
        // Sketch has three strokes, so the replay has steps between 0 % and 100 % at which a
        // partial drawing can be caught.
        Note sketch = TestNotes.note("Sketch", null, now - DAY, true,
                new int[]{1000, 1000, 8000, 11000}, new int[]{8000, 1000, 1000, 11000}, new int[]{1000, 6000, 8000, 6000});

        SalonActivity salon = openFromNotesTab(sketch);
        ViewPager pager = salon.findViewById(R.id.view_pager);
        assertEquals("Sketch", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());
        TestNotes.waitFor("page image", () -> pageImage(pager) != null);
        TestNotes.screenshot(salon, "viewer.png");

        // Paging: the other root note, with its name in the title.
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        frames(salon, 1000);
        assertEquals("Shopping list", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        frames(salon, 1000);
        assertEquals("Sketch", ((TextView) salon.findViewById(R.id.tv_title)).getText().toString());

        // Play: the stored strokes are drawn again, stroke by stroke.
        DisplayView display = salon.findViewById(R.id.display_view);
        SeekBar progress = salon.findViewById(R.id.display_progress_view).findViewById(R.id.display_progress);
        TestNotes.tap(salon.findViewById(R.id.salon_play));
        TestNotes.waitFor("replay started", () -> display.getVisibility() == View.VISIBLE);
        // Replay ticks follow the wall clock (RxJava interval), so frames are kept here and
        // counted after the replay.
        Bitmap before = drawn(display);
        int[] midPercent = new int[1];
        Bitmap[] mid = new Bitmap[1];
        // Each poll idles the main looper 16 ms and reads the progress bar. The first poll that
        // sees a value strictly between 0 and 100 keeps that percent and a bitmap; the null check
        // stops later polls from overwriting them. The wait ends at 100.
        TestNotes.waitFor("replay finished", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            int percent = progress.getProgress();
            if (percent > 0 && percent < 100 && mid[0] == null) {
                midPercent[0] = percent;
                mid[0] = drawn(display);
            }
            return percent == 100;
        });
        assertTrue("no frame between start and end", mid[0] != null);
        int blank = inkPixels(before);
        int partly = inkPixels(mid[0]);
        int done = inkPixels(drawn(display));
        // The counts must rise strictly, for example 0 < 1200 < 3500. Equal counts at any two
        // points fail.
        assertTrue("drawn at 0%, " + midPercent[0] + "%, 100%: " + blank + ", " + partly + ", " + done,
                blank < partly && partly < done);
        TestNotes.screenshot(salon, "replay.png");
    }

    /** App start -> Notes tab -> tap on the note's row -> the viewer. */
    public static SalonActivity openFromNotesTab(Note note) throws Exception {
        Activity main = TestNotes.startApp();
        RecyclerView tab = main.findViewById(R.id.recycler_view);
        TestNotes.waitFor("note row", () -> TestNotes.texts(tab).contains(note.getNoteName()));
        while (shadowOf(main).getNextStartedActivity() != null) ;
        TestNotes.tap(TestNotes.rowWithText(tab, note.getNoteName()));
        // One-element arrays let the lambda hand back the intent it found.
        Intent[] open = new Intent[1];
        TestNotes.waitFor("viewer started", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            open[0] = shadowOf(main).getNextStartedActivity();
            return open[0] != null;
        });
        // The intent must name SalonActivity and carry the note's uuid under KEY_NOTE_UUID before
        // the activity is built from it.
        assertEquals(SalonActivity.class.getName(), open[0].getComponent().getClassName());
        assertEquals(note.getUuid(), open[0].getStringExtra("KEY_NOTE_UUID"));
        SalonActivity salon = Robolectric.buildActivity(SalonActivity.class, open[0]).setup().get();
        TestNotes.idle();
        return salon;
    }

    /** Lets the screen draw frame by frame (a pager's smooth scroll advances as it draws). */
    private static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // One canvas the size of the decor view is reused for every frame. A zero-sized decor view
        // would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // For 1000 ms this runs 63 times, at t = 0, 16, …, 992.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /**
     * Returns the first page whose photo_view has a drawable. It returns null while no page image
     * has loaded yet.
     */
    private static Drawable pageImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView page = pager.getChildAt(i).findViewById(R.id.photo_view);
            if (page != null && page.getDrawable() != null) return page.getDrawable();
        }
        return null;
    }

    /**
     * Draws the view into a fresh bitmap of its own size, which needs the view to be laid out with
     * non-zero width and height.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Pixels of ink: anything clearly darker than the white page. */
    private static int inkPixels(Bitmap bitmap) {
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // White sums to 765. A pixel counts only if it is more than half opaque and its
                // channel sum is under 600: grey 199,199,199 (597) counts, grey 200,200,200 (600)
                // does not.
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 600) ink++;
            }
        }
        return ink;
    }
}
