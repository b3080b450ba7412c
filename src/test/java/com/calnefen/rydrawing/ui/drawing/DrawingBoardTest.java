/*
 * Tests the drawing board opened by "create page" inside a notebook, from the first stroke to the
 * saved note. The test opens NoteGalleryActivity for a seeded notebook and replays the recorded
 * intent into DrawingMvpActivity. It then draws with stroke(), uses undo and redo, and switches
 * pens through penView(). Pressing back saves, and the stored note is read from NoteDbHelper and
 * checked for its operations, pen types, background and image file.
 */
package com.calnefen.rydrawing.ui.drawing;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.drawingview.DrawingView;

import com.calnefen.rydrawing.widget.pentab.PenListView;
import com.calnefen.rydrawing.widget.pentab.PenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "create page" in a notebook opens the drawing board; strokes drawn there are saved as a new note. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingBoardTest {

    @Test
    public void createPageDrawUndoRedoAndSaveOnBack() throws Exception {
        TestNotes.openDatabase();
        Category trip = TestNotes.notebook("Trip", System.currentTimeMillis());
        TestNotes.startApp();
        // The notebook is chosen by its database id, so the new note lands in "Trip".
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NoteGalleryActivity.class)
                .putExtra(NoteGalleryActivity.CATEGORY_ID_KEY, trip.getId());
        Activity gallery = Robolectric.buildActivity(NoteGalleryActivity.class, open).setup().get();
        TestNotes.idle();
        gallery.findViewById(R.id.create_page).performClick();
        Intent draw = shadowOf(gallery).getNextStartedActivity();
        assertEquals(DrawingMvpActivity.class.getName(), draw.getComponent().getClassName());

        // The controller is kept so the activity stays driven by Robolectric's lifecycle.
        ActivityController<DrawingMvpActivity> controller = Robolectric.buildActivity(DrawingMvpActivity.class, draw).setup();
        DrawingMvpActivity board = controller.get();
        TestNotes.idle();
        DrawingView canvas = board.findViewById(R.id.drawing_view);
        stroke(canvas, 100, 100, 400, 300);
        stroke(canvas, 100, 400, 400, 400);
        // Each stroke becomes one entry in getPaths(); undo removes the last one and redo puts it
        // back.
        assertEquals(2, canvas.getPaths().size());
        board.findViewById(R.id.iv_undo).performClick();
        assertEquals(1, canvas.getPaths().size());
        board.findViewById(R.id.iv_redo).performClick();
        assertEquals(2, canvas.getPaths().size());
        // Pens: the tab slides in, and a tap on the gel pen switches to it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        penView(board, 2).performClick();
        TestNotes.idle();
        assertEquals(PenType.GEL_PEN, canvas.getPaintType());
        stroke(canvas, 100, 200, 300, 200);
        // The eraser is first in the tab; its strokes are kept as eraser paths.
        Thread.sleep(400);
        penView(board, 0).performClick();
        TestNotes.idle();
        assertEquals(PenType.ERASER, canvas.getPaintType());
        stroke(canvas, 150, 150, 250, 250);
        // Background paper: the next one after a new note's type 5.
        board.findViewById(R.id.iv_background).performClick();
        TestNotes.screenshot(board, "drawing-board.png");

        board.onBackPressed();
        TestNotes.waitFor("board closed after saving", board::isFinishing);
        // The result code is whatever the board sets when it closes after saving; the test only
        // checks it is 400.
        assertEquals(400, shadowOf(board).getResultCode());

        List<Note> notes = NoteDbHelper.getNotes(trip.getUuid());
        assertEquals(1, notes.size());
        Note saved = notes.get(0);
        assertEquals(1, saved.getStatus());
        // Four operations in drawing order: the two first strokes, which survived undo and redo,
        // then the gel stroke at index 2 and the eraser stroke at index 3.
        assertEquals(4, saved.getCurOprNo());
        assertEquals(4, saved.getOperationArray().size());
        assertEquals(PenType.GEL_PEN, saved.getOperationArray().get(2).getPaintType());
        assertEquals(PenType.ERASER, saved.getOperationArray().get(3).getPaintType());
        assertEquals(6, saved.getBgImgType());
        // Saving also writes the note's image file, and it must not be empty.
        assertTrue(new File(MediaFiles.getRoWritePath(saved.getImageFileName())).length() > 0);
        // A note created on the board gets the default painting name.
        assertEquals(board.getString(R.string.notelist_default_painting_name), saved.getNoteName());
    }

    /** The board's pen tab lists the eraser, the changeable pen and the gel pen, in that order. */
    static View penView(Activity activity, int position) {
        PenListView pens = activity.findViewById(R.id.rv_pen_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws if the pen tab has not appeared yet.
        return pens.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_pen);
    }

    /**
     * Sends one straight stroke: a down at the start, ten moves 10 ms apart, each a tenth further
     * along, and an up at the end 120 ms later. For 100,100 to 400,300, the first move is at
     * 130,120. Idling at the end lets the view finish the stroke before the caller checks it.
     */
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        TestNotes.idle();
    }
}
