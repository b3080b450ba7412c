/*
 * Seeds notes and recognition results, then searches "shop" from the Notes tab's search screen. It
 * checks the result order and highlight on the all-results tab, the filtering on the page-content
 * tab, that a hit opens the viewer, and that the query is saved as history when the screen stops
 * and listed when search reopens. results() finds the list of whichever results fragment is
 * visible, and textView() finds a shown view holding a given text.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.store.RecoResultManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calnefen.rydrawing.Screens.next;
import static com.calnefen.rydrawing.Screens.row;
import static com.calnefen.rydrawing.Screens.shown;
import static com.calnefen.rydrawing.Screens.tap;
import static com.calnefen.rydrawing.TestNotes.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the notes tab, search notes by name and by recognised text; hits open, history is kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class SearchTest {

    @Test
    public void findsNotesByNameAndRecognisedTextKeepsHistoryAndOpensAHit() throws Exception {
        long now = System.currentTimeMillis();
        TestNotes.openDatabase();
        // Shopping list and Shop receipts contain "shop" in their names, and Sketch only in its
        // recognised text. Museum matches in neither, so it must not be listed.
        TestNotes.note("Shopping list", null, now, false, new int[]{1000, 1000, 8000, 1000});
        Note sketch = TestNotes.note("Sketch", null, now - DAY, false, new int[]{1000, 1000, 8000, 11000});
        Category trip = TestNotes.notebook("Trip", now - 3 * DAY);
        Note museum = TestNotes.note("Museum", trip, now - 2 * DAY, false, new int[]{2000, 2000, 6000, 6000});
        TestNotes.note("Shop receipts", trip, now - 3 * DAY, false, new int[]{2000, 6000, 6000, 2000});
        RecoResultManager.saveResult(new RecoResult(null, sketch.getUuid(), 1, "buy milk at the shop", "en_US"));
        RecoResultManager.saveResult(new RecoResult(null, museum.getUuid(), 1, "two tickets", "en_US"));

        Activity gallery = TestNotes.startApp();
        tap(shown(gallery, R.id.tv_search_btn));
        ActivityController<SearchActivity> controller = next(gallery, SearchActivity.class);
        SearchActivity search = controller.get();
        // Drains every other activity the search tap started and fails if one of them is another
        // SearchActivity. A null component is turned into the string "null" rather than throwing.
        for (Intent more; (more = shadowOf(gallery).getNextStartedActivity()) != null; ) {
            assertFalse("search opened twice", SearchActivity.class.getName().equals(String.valueOf(more.getComponent() == null ? null : more.getComponent().getClassName())));
        }
        EditText input = search.findViewById(R.id.search_input);
        // The text is set and the main looper idled before the IME search action submits the
        // query.
        input.setText("shop");
        TestNotes.idle();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // "All": the name match, then the recognised-text match; the keyword is highlighted.
        TestNotes.waitFor("results", () -> TestNotes.texts(results(search)).contains("Shopping list"));
        List<String> texts = TestNotes.texts(results(search));
        // Both name matches must come before the page-content heading, and Shopping list before
        // Shop receipts.
        assertTrue(texts.toString(), texts.indexOf("Shopping list") < texts.indexOf("Shop receipts")
                && texts.indexOf("Shop receipts") < texts.indexOf(search.getString(R.string.notelist_search_bar_result_page_content_title_android)));
        assertTrue(texts.toString(), texts.toString().contains("shop") && !texts.contains("Museum"));
        TextView name = (TextView) textView(results(search), "Shopping list");
        // Exactly one background span must end at offset 4, the length of "shop". Its start is not
        // checked.
        BackgroundColorSpan[] spans = ((Spanned) name.getText()).getSpans(0, name.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(4, ((Spanned) name.getText()).getSpanEnd(spans[0]));
        TestNotes.screenshot(search, "search.png");

        // "Page content": only the recognised-text match.
        tap(textView(search.findViewById(R.id.miSrchTitle), search.getString(R.string.notelist_search_bar_result_page_content_title_android)));
        TestNotes.waitFor("content results", () -> TestNotes.texts(results(search)).toString().contains("milk"));
        assertFalse(TestNotes.texts(results(search)).contains("Shopping list"));

        // A hit opens the note viewer on the found notes.
        tap(row(results(search), "buy milk at the shop"));
        SearchedNoteNameSalonActivity viewer = next(search, SearchedNoteNameSalonActivity.class).get();
        assertEquals(sketch.getUuid(), viewer.getIntent().getStringExtra("KEY_NOTE_UUID"));
        // The wait ends once the viewer's window shows both the note's name and "1/1".
        TestNotes.waitFor("viewer on the hit", () -> TestNotes.texts(viewer.getWindow().getDecorView()).containsAll(Arrays.asList("Sketch", "1/1")));

        // The query is kept as history when the screen stops.
        controller.pause().stop();
        List<String> history = new ArrayList<>();
        for (SearchHistoryItem item : DatabaseHelper.getInstance().getSession().getSearchHistoryItemDao().loadAll()) {
            history.add(item.getText());
        }
        assertEquals("[shop]", history.toString());
        tap(shown(gallery, R.id.tv_search_btn));
        SearchActivity again = next(gallery, SearchActivity.class).get();
        assertTrue(TestNotes.texts(again.findViewById(R.id.search_history)).contains("shop"));
    }

    /** The list of the results tab on show. */
    static RecyclerView results(SearchActivity search) {
        // Returns the recycler_view of the first visible fragment and fails if no fragment is
        // visible.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) return fragment.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no results shown");
    }

    static View textView(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the
        // given text, ignoring case. The first of those that is shown is returned.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) return view;
        }
        throw new AssertionError("no " + text + " in " + TestNotes.texts(root));
    }
}
