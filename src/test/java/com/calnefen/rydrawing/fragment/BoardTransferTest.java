package com.calnefen.rydrawing.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.calnefen.drawinglib.data.PointData;
import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.Screens;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pages kept on the board come over into notes once it is connected, and leave the board; later pages come on the next ask. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class BoardTransferTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void storedPagesBecomeNotesAndLeaveTheBoard() throws Exception {
        BoardModel board = BoardModel.get();
        board.addPage(stroke(1000, 1000, 8000, 6000), false);
        board.addPage(stroke(2000, 9000, 12000, 9000), true);
        Activity gallery = BoardSession.startApp();
        BoardSession.login("ben@example.com");
        BoardSession.connectNewBoard(gallery);

        // With the Notebooks tab looked at and left, each page having asked the board on being
        // shown, the connect icon asks the connected board for its storage; the pages come over.
        ViewGroup tabs = gallery.findViewById(R.id.tab_view);
        tabs.getChildAt(1).performClick();
        waitForRedPoint(gallery);
        tabs.getChildAt(0).performClick();
        waitForRedPoint(gallery);
        Dialog earlier = ShadowDialog.getLatestDialog();
        Screens.shown(gallery, R.id.tv_connect_btn).performClick();
        TestNotes.waitFor("transfer question", () -> {
            BoardSession.pass(100);
            return ShadowDialog.getLatestDialog() != earlier;
        });
        Dialog confirm = ShadowDialog.getLatestDialog();
        List<String> asked = TestNotes.texts(confirm.getWindow().getDecorView());
        assertTrue(asked.toString(), asked.toString().contains("2"));
        confirm.findViewById(R.id.positiveButton).performClick();
        TestNotes.waitFor("pages stored", () -> {
            BoardSession.pass(100);
            return board.getPageCount() == 0 && NoteDbHelper.listAll().size() == 2;
        });
        List<Note> notes = NoteDbHelper.listAll();
        int starred = 0;
        for (Note note : notes) {
            assertTrue(MediaFiles.getRoWriteFile(note.getImageFileName()).length() > 0);
            assertTrue(DrawingPathDBHelper.getDrawingPaths(note.getUuid()).size() > 0);
            starred += note.getImportanceType() == 1 ? 1 : 0;
        }
        assertEquals(1, starred);
        BoardSession.pass(1000);
        TestNotes.screenshot(gallery, "transfer.png");
        List<String> shown = TestNotes.texts(gallery.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Note") && shown.contains("Note(1)"));

        // The transfer over, the connect icon asks the board again (at most once in 10 s):
        // a page written since comes straight over.
        Thread.sleep(10000);
        board.addPage(stroke(3000, 3000, 9000, 3000), false);
        Screens.shown(gallery, R.id.tv_connect_btn).performClick();
        TestNotes.waitFor("page stored", () -> {
            BoardSession.pass(100);
            return board.getPageCount() == 0 && NoteDbHelper.listAll().size() == 3;
        });
    }

    /** The page shown asks the board on its own; its red point tells of the pages waiting. */
    private static void waitForRedPoint(Activity gallery) throws InterruptedException {
        TestNotes.waitFor("red point", () -> {
            BoardSession.pass(100);
            View redPoint = Screens.shown(gallery, R.id.rl_title).findViewById(R.id.connect_red_point);
            return redPoint.getVisibility() == View.VISIBLE;
        });
    }

    private static List<PointData.Point> stroke(int x0, int y0, int x1, int y1) {
        List<PointData.Point> points = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            PointData.Point p = new PointData.Point();
            p.x = x0 + (x1 - x0) * i / 20;
            p.y = y0 + (y1 - y0) * i / 20;
            p.pressure = i == 20 ? 0 : 600;
            p.time = 1000 + i * 10;
            points.add(p);
        }
        return points;
    }
}
