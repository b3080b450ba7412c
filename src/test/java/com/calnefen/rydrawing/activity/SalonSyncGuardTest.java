/*
 * Opens a note in the viewer, marks it as syncing through SyncingTracker and checks that the
 * viewer's actions refuse it. The menu button must show the sync toast and open no window
 * containing the split item. The delete button must leave no confirmation dialog showing. The
 * finally block removes the syncing mark even when an assertion fails.
 */
package com.calnefen.rydrawing.activity;

import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.cloud.SyncingTracker;
import com.calnefen.rydrawing.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Gate (util/SyncGuard): the viewer refuses its actions on a note that is being synced. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class SalonSyncGuardTest {

    @Test
    public void aSyncingNoteRefusesTheViewersActions() throws Exception {
        TestNotes.openDatabase();
        Note sketch = TestNotes.note("Sketch", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 11000});
        SalonActivity salon = SalonActivityTest.openFromNotesTab(sketch);
        // The mark is added only after the viewer is open, so only the taps that follow are under
        // test.
        SyncingTracker.addSyncing(new Pair<>(sketch.getUuid(), sketch.getParentUuid()));
        try {
            TestNotes.tap(salon.findViewById(R.id.salon_menu));
            assertTrue(TestNotes.texts(ShadowToast.getLatestToast().getView())
                    .contains(salon.getString(R.string.cloud_storage_sync_content14)));
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                assertNull("the note menu opened", window.findViewById(R.id.iv_split));
            }
            TestNotes.tap(salon.findViewById(R.id.salon_delete));
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The latest dialog may be null, or an earlier dialog that is no longer showing. Both
            // count as no confirmation.
            assertTrue("no delete confirmation for a syncing note", confirm == null || !confirm.isShowing());
        } finally {
            SyncingTracker.removeSyncing(sketch.getUuid());
        }
    }

}
