/*
 * Walks through the whole life of notebooks on a phone screen, with data seeded straight into the
 * database first. The seed is a default notebook "All notes", a notebook "Trip" dated three days
 * back, and one note. The test then creates "Work", renames "Trip" to "Travel" and checks the
 * order in AllCategoryActivity. It drags "Travel" before "Work" and reopens the screen to delete
 * "Work". drag() fakes a finger gesture on the grid, and byName() looks a notebook up in
 * CategoryDBHelper, failing if it is absent.
 */
package com.calnefen.rydrawing.ui.category;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.category.manage.AllCategoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.calnefen.rydrawing.Screens.next;
import static com.calnefen.rydrawing.Screens.row;
import static com.calnefen.rydrawing.Screens.tap;
import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create, rename, reorder and delete notebooks; the default notebook stays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class NotebooksTest {

    @Test
    public void createRenameReorderAndDeleteNotebooks() throws Exception {
        // One clock reading anchors the seeded timestamps, so "Trip" is exactly three days older
        // than the test run and older than "Work", which is created later.
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Category all = new Category("All notes");
        all.setDefault();
        // The default notebook is inserted directly; with "Trip" that makes two rows, which the
        // count check after the refused create relies on.
        CategoryDBHelper.insert(all, false);
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000});

        // Create from the notes tab; an empty name is refused first.
        Activity gallery = TestNotes.startApp();
        tap(gallery.findViewById(R.id.create_page));
        CategoryInfoActivity create = next(gallery, CategoryInfoActivity.class).get();
        tap(create.findViewById(R.id.tv_ok));
        // An empty name only shows a toast; the database still holds the two seeded notebooks.
        assertTrue(TestNotes.texts(ShadowToast.getLatestToast().getView()).contains(create.getString(R.string.notebook_create_notebook_name_not_null)));
        assertEquals(2, CategoryDBHelper.getAll().size());
        ((EditText) create.findViewById(R.id.et_name)).setText("Work");
        tap(create.findViewById(R.id.tv_ok));
        // Saving finishes the activity asynchronously, so the test polls for that before reading
        // the database.
        TestNotes.waitFor("notebook saved", create::isFinishing);
        // byName throws if "Work" was not stored, so the call itself is the check.
        byName("Work");

        // Rename: open the notebook from the notes tab, then its settings.
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        // The notes tab fills its list asynchronously; a tap before "Trip" appears would find no
        // row.
        TestNotes.waitFor("Trip listed", () -> TestNotes.texts(list).contains("Trip"));
        tap(row(list, "Trip"));
        NoteGalleryActivity notebook = next(gallery, NoteGalleryActivity.class).get();
        tap(notebook.findViewById(R.id.iv_category_settings));
        CategoryInfoActivity edit = next(notebook, CategoryInfoActivity.class).get();
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("Trip", name.getText().toString());
        name.setText("Travel");
        tap(edit.findViewById(R.id.tv_ok));
        TestNotes.waitFor("notebook renamed", edit::isFinishing);
        // An unchanged UUID shows the existing notebook was renamed, not replaced by a new one.
        assertEquals(trip.getUuid(), byName("Travel").getUuid());

        // All notebooks: default first, then the newest.
        AllCategoryActivity manage = Robolectric.buildActivity(AllCategoryActivity.class,
                new Intent(gallery, AllCategoryActivity.class).putExtra("k_s_i", -1)).setup().get();
        RecyclerView grid = manage.findViewById(R.id.rv_all_category);
        TestNotes.waitFor("notebooks listed", () -> TestNotes.texts(grid).contains("Travel"));
        List<String> texts = TestNotes.texts(grid);
        // indexOf gives -1 for a missing name, which breaks the chain of comparisons, so a missing
        // entry also fails; the list text goes into the failure message.
        assertTrue(texts.toString(), texts.indexOf("All notes") < texts.indexOf("Work") && texts.indexOf("Work") < texts.indexOf("Travel"));

        // Reorder: in manage mode drag Travel before Work; leaving writes the order back.
        tap(manage.findViewById(R.id.tv_manage));
        // In manage mode the manage button reads as "complete".
        assertEquals(manage.getString(R.string.common_complete), ((TextView) manage.findViewById(R.id.tv_manage)).getText().toString());
        assertEquals(View.GONE, row(grid, "All notes").findViewById(R.id.iv_delete).getVisibility());
        // The drag starts and ends on the cover images, which sit inside each row.
        drag(grid, row(grid, "Travel").findViewById(R.id.iv_cover), row(grid, "Work").findViewById(R.id.iv_cover));
        texts = TestNotes.texts(grid);
        assertTrue(texts.toString(), texts.indexOf("All notes") < texts.indexOf("Travel") && texts.indexOf("Travel") < texts.indexOf("Work"));
        tap(manage.findViewById(R.id.iv_back));
        TestNotes.waitFor("order saved", manage::isFinishing);
        // The new order is stored as sort timestamps, newest first, so "Travel" now needs the
        // larger one.
        assertTrue(byName("Travel").getSortTimeStamp() > byName("Work").getSortTimeStamp());

        // Delete Work; the default notebook offers no delete.
        manage = Robolectric.buildActivity(AllCategoryActivity.class,
                new Intent(gallery, AllCategoryActivity.class).putExtra("k_s_i", -1)).setup().get();
        RecyclerView grid2 = manage.findViewById(R.id.rv_all_category);
        TestNotes.waitFor("notebooks listed", () -> TestNotes.texts(grid2).contains("Work"));
        texts = TestNotes.texts(grid2);
        assertTrue(texts.toString(), texts.indexOf("Travel") < texts.indexOf("Work"));
        tap(manage.findViewById(R.id.tv_manage));
        tap(row(grid2, "Work").findViewById(R.id.iv_delete));
        // Deleting asks for confirmation first; the positive button confirms.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton));
        TestNotes.waitFor("Work gone", () -> !TestNotes.texts(grid2).contains("Work"));
        TestNotes.screenshot(manage, "all-notebooks.png");
        List<String> left = new ArrayList<>();
        for (Category category : CategoryDBHelper.getAll()) left.add(category.getName());
        // Only the default notebook and "Travel" remain, in the order getAll() returns them.
        assertEquals("[All notes, Travel]", left.toString());
    }

    /** Presses on one cell's cover and drags it just past the other's, as a finger does. */
    static void drag(RecyclerView grid, View from, View to) throws InterruptedException {
        // Window positions of the grid and both cells, so the touch points can be expressed in the
        // grid's own coordinates.
        int[] g = new int[2], a = new int[2], b = new int[2];
        grid.getLocationInWindow(g);
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        // Starts at the centre of the source cell; dispatchTouchEvent on the grid takes
        // coordinates relative to the grid.
        float x = a[0] - g[0] + from.getWidth() / 2f, y = a[1] - g[1] + from.getHeight() / 2f;
        // The horizontal distance overshoots the target by 10 px in the direction of travel, so
        // the item passes the other cell. For a source at x 300 and a target at x 100, dx is -210.
        // With equal x values signum is 0 and there is no overshoot.
        float dx = b[0] - a[0] + Math.signum(b[0] - a[0]) * 10, dy = b[1] - a[1];
        long down = SystemClock.uptimeMillis();
        // Every event of the gesture shares this down time, which is how MotionEvent ties them to
        // one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 20 ms apart, each a fifth of the way; idling before each lets the grid's
        // posted callbacks run between moves.
        for (int i = 1; i <= 5; i++) {
            TestNotes.idle();
            grid.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Advances the main looper one second so the drop and any item animations finish before
        // the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Linear scan that returns the first notebook with an equal name; a null name would throw on
     * equals.
     */
    static Category byName(String name) {
        for (Category category : CategoryDBHelper.getAll()) {
            if (name.equals(category.getName())) return category;
        }
        throw new AssertionError("no notebook " + name + " in " + CategoryDBHelper.getAll());
    }
}
