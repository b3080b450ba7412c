/*
 * Drives the note viewer's stamp editor from start to finish under Robolectric. A note is created
 * in the test database, the viewer's stamp button starts StampEditActivity, a generated PNG comes
 * back as the album pick, and a panel entry is tapped before confirming. The editor's result is
 * then handed back to the viewer by hand. Finally the stored note and its stamp list are read back
 * to check the background type, the background file and a single stamp.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.StampListInfo;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.store.StampListInfoManager;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.drawingview.StampEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's stamp button; a photo from the album and a new paper become the note's background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampEditTest {

    @Test
    public void addsAnAlbumPhotoAndPaperToTheNote() throws Exception {
        TestNotes.openDatabase();
        Note note = TestNotes.note("Museum", null, System.currentTimeMillis(), false, new int[]{1000, 1000, 8000, 1000});
        TestNotes.startApp();
        SalonActivity salon = NoteMenuTest.openViewer(note);
        NoteMenuTest.tap(salon, R.id.salon_stamp);
        // The started intent is built into a real editor with Robolectric rather than launched, so
        // the test holds the editor instance it clicks and reads.
        Intent open = next(salon);
        assertEquals(StampEditActivity.class.getName(), open.getComponent().getClassName());
        StampEditActivity editor = Robolectric.buildActivity(StampEditActivity.class, open).setup().get();
        TestNotes.idle();

        // The panel's second entry opens the album; the picked photo becomes a stamp.
        RecyclerView panel = editor.findViewById(R.id.stampList);
        // The click goes to the ivSticker child inside the row at adapter position 1, not to the
        // row view itself.
        panel.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivSticker).performClick();
        Intent pick = next(editor);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The shadow delivers RESULT_OK with the photo's file Uri as data, answering the pick
        // intent just taken.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        StampEditView stamps = editor.findViewById(R.id.view_stamp_edit);
        // Requires exactly one stamp and a decoded bitmap on it, so the photo has fully loaded
        // before the paper is chosen.
        TestNotes.waitFor("photo stamp loaded", () -> stamps.getStamps().size() == 1 && stamps.getStamps().get(0).getBitmap() != null);
        // A background paper from the panel (index 8 of the papers).
        Thread.sleep(400);
        panel.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ivSticker).performClick();
        TestNotes.idle();
        TestNotes.screenshot(editor, "stamp-edit.png");

        editor.findViewById(R.id.iv_confirm).performClick();
        TestNotes.waitFor("stamps saved", editor::isFinishing);
        ShadowActivity result = shadowOf(editor);
        // The two activities were built separately, so the editor's result code and intent are
        // routed to the viewer by hand, against the original open intent.
        shadowOf(salon).receiveResult(open, result.getResultCode(), result.getResultIntent());

        NoteDbHelper.detachAllNotes();
        Note stamped = NoteDbHelper.getNote(note.getUuid());
        assertEquals(8, stamped.getBgImgType());
        assertTrue(new File(MediaFiles.getRoWritePath(stamped.getBgFileName())).length() > 0);
        StampListInfo info = StampListInfoManager.getByNoteUuid(note.getUuid());
        assertEquals(1, info.getStamps().size());
        // Both records must carry the same background update time, which ties the stamp list to
        // the note's saved background.
        assertEquals(info.getBgUpdateTime(), stamped.getBgUpdateTime());
    }

    /**
     * Polls through TestNotes.waitFor, idling the main looper 100 ms per round; the one-element
     * array lets the lambda hand the intent out, because getNextStartedActivity removes it from
     * the queue once read.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestNotes.waitFor("next screen", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    private static Uri photo() throws Exception {
        // A 400x300 image filled with one colour is written as PNG into the cache directory and
        // returned as a file Uri, enough for the editor to decode a stamp bitmap.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
