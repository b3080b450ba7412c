/*
 * Tests the Notebooks tab's cover gallery. Storage permission is granted before start, the
 * first-use guide must stay hidden while the Notes tab is in front and appear once tab index 1 is
 * chosen, and the cover ViewPager must fill. The starred count then opens a popup list whose entry
 * starts SalonActivity for the starred note. Swiping to the next cover titles it Trip, and a tap
 * on that cover starts NoteGalleryActivity with the notebook's id. coverGuide finds a GuideView
 * among the decor view's direct children, and coverOf finds a cover among the pages the ViewPager
 * holds.
 */
package com.calnefen.rydrawing.gallery.mvp;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.widget.guideview.GuideView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover gallery (GalleryActivity's Notebooks tab) shows notebooks as covers and the
 * starred notes; its first-use guide shows once its tab is chosen, not behind the Notes tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class GalleryFragmentTest {

    @Test
    public void coversOpenTheirNotebookAndStarredCountOpensStarredNotes() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        TestNotes.note("Museum", trip, now - 3 * DAY, false, new int[]{2000, 2000, 6000, 6000});
        Note sketch = TestNotes.note("Sketch", null, now - DAY, true, new int[]{1000, 1000, 8000, 11000});

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LanguageUtils.getStoragePermissions());
        FragmentActivity activity = (FragmentActivity) TestNotes.startApp();
        // The page is made at start behind the Notes tab; its first-use guide waits for its tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of idle time with the Notes tab in front, no guide may have been
        // added.
        assertEquals(null, coverGuide(activity));
        ((ViewGroup) activity.findViewById(R.id.tab_view)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the tab is chosen, the guide tagged 12 must be the one showing.
        assertEquals(12, coverGuide(activity).getTag());
        View page = activity.getSupportFragmentManager().findFragmentByTag("tab_notebooks").getView();
        ViewPager covers = page.findViewById(R.id.vp_category);
        // The adapter is set and filled after the tab opens, so the covers are read only once it
        // reports at least one page.
        TestNotes.waitFor("covers", () -> covers.getAdapter() != null && covers.getAdapter().getCount() > 0);
        TestNotes.idle();
        List<String> texts = TestNotes.texts(page);
        System.out.println("Cover gallery shows: " + texts);
        // The default notebook is always there, on the first cover.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.notebook_home_default_notebook)));

        // The starred count opens the starred notes; a starred note opens in the viewer.
        View starred = activity.findViewById(R.id.tv_starred_notes);
        // Sketch is the only starred note, so the count's text must end with 1.
        TestNotes.waitFor("starred count", () -> ((android.widget.TextView) starred).getText().toString().endsWith("1"));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        starred.performClick();
        TestNotes.idle();
        RecyclerView starList = (RecyclerView) TestNotes.popupView(R.id.rv_star_notes);
        assertTrue(TestNotes.texts(starList).contains("Sketch"));
        // The list's first row is Sketch, the only starred note, and its background image is the
        // tap target.
        starList.getChildAt(0).findViewById(R.id.iv_note_bg).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SalonActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("KEY_IS_STAR_NOTES", false));
        assertEquals(sketch.getUuid(), viewer.getStringExtra("KEY_NOTE_UUID"));

        // Swiping to the next cover names its notebook in the title; a tap on the cover opens it.
        covers.setCurrentItem(covers.getCurrentItem() + 1);
        TestNotes.idle();
        assertEquals("Trip", ((android.widget.TextView) activity.findViewById(R.id.tv_category_title)).getText().toString());
        TestNotes.screenshot(activity, "covers.png");
        View cover = coverOf(covers, "Trip");
        cover.performClick();
        // Each try idles the main looper for 100 ms and only peeks at the next started intent, so
        // the intent stays queued for the id check that follows.
        TestNotes.waitFor("notebook opened", () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && NoteGalleryActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The -1 default makes a missing extra fail the comparison with Trip's stored id.
        assertEquals((long) trip.getId(), shadowOf(activity).getNextStartedActivity().getLongExtra("KEY_CATEGORY_ID", -1));
    }

    /** The cover gallery's guide over the screen (connect 12, slide 13), if any. */
    static View coverGuide(FragmentActivity activity) {
        // Only direct children of the decor view are checked, so a GuideView nested deeper is not
        // found; null means no matching guide is shown.
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof GuideView && (Integer.valueOf(12).equals(child.getTag()) || Integer.valueOf(13).equals(child.getTag()))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Only pages the ViewPager currently holds as children are searched, so the notebook's page
     * must already be created; a cover matches when its tag is a Category whose name equals
     * notebook.
     */
    static View coverOf(ViewPager covers, String notebook) {
        for (int i = 0; i < covers.getChildCount(); i++) {
            View cover = covers.getChildAt(i).findViewById(R.id.iv_category_cover);
            if (cover != null && cover.getTag() instanceof Category
                    && notebook.equals(((Category) cover.getTag()).getName())) return cover;
        }
        throw new AssertionError("no cover " + notebook);
    }

}
