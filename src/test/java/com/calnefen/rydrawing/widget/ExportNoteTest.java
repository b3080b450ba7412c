/*
 * Exports one note from the viewer's share sheet three ways and checks what lands in storage.
 * ShareSheet.openViewer installs MediaStoreStandIn, so each saved file is recorded and can be
 * found by its suffix: the PNG must decode and hold more than 100 ink pixels, the PDF must have
 * one page, and both are copied to the test output. The video export only has to end with either
 * its completed or its error text, which is printed rather than asserted. toast() and inkPixels
 * are shared helpers; ShareToAppsTest reuses inkPixels.
 */
package com.calnefen.rydrawing.widget;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.model.Note;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The viewer's share sheet saves the note as a PNG to the pictures and as a PDF to the downloads; the video
 * export runs until the encoder (Robolectric's host offers no H.264 encoder) and ends with its result tip.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class ExportNoteTest {

    @Test
    public void noteSavedAsPngAndPdf() throws Exception {
        // The database must be open before a note is created and shown.
        TestNotes.openDatabase();
        Note note = TestNotes.note("Sketch", null, System.currentTimeMillis(), false,
                new int[]{1000, 1000, 8000, 11000}, new int[]{8000, 1000, 1000, 11000});
        SalonActivity salon = ShareSheet.openViewer(note);

        Dialog sheet = ShareSheet.open(salon);
        // Draws the sheet's decor view into a bitmap and saves it as share-sheet.png; the view
        // must already be laid out, because a zero width or height makes createBitmap throw.
        android.view.View shown = sheet.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new android.graphics.Canvas(drawn));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(TestNotes.output("share-sheet.png"))) {
            drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tab 3 holds the PNG options, as ShareSheet.tapOption lists them.
        ShareSheet.tapOption(sheet, 3, salon.getString(R.string.social_share_save_img));
        // the sheet reports "Image saved" once the file is written
        TestNotes.waitFor("png saved", () -> salon.getString(R.string.social_share_img_saved).equals(toast()));
        // The newest .png the media store provider recorded; its path is external storage plus the
        // RELATIVE_PATH and DISPLAY_NAME the app inserted.
        File png = ShareSheet.MediaStoreStandIn.last(".png");
        assertTrue(png.getPath(), png.getPath().contains("Pictures/RoWrite/pictures/png/RoWrite_png_"));
        Bitmap image = BitmapFactory.decodeFile(png.getPath());
        assertNotNull("not a PNG: " + png + " (" + png.length() + " bytes)", image);
        // More than 100 dark pixels, so a blank or near-blank export fails.
        assertTrue("no drawing in " + png, inkPixels(image) > 100);
        Files.copy(png.toPath(), TestNotes.output("export.png").toPath(), StandardCopyOption.REPLACE_EXISTING);

        sheet = ShareSheet.open(salon);
        // Tab 2 holds the PDF options.
        ShareSheet.tapOption(sheet, 2, salon.getString(R.string.social_share_save_pdf));
        String tip = salon.getString(R.string.social_share_pdf_save_path_tips_android);
        // The tip is only checked as a prefix; the full text is printed on the next line.
        TestNotes.waitFor("pdf saved", () -> toast() != null && toast().startsWith(tip));
        System.out.println("PDF save shows: " + toast());
        File pdf = ShareSheet.MediaStoreStandIn.last(".pdf");
        assertTrue(pdf.getPath(), pdf.getPath().contains("Download/"));
        PdfReader reader = new PdfReader(pdf.getPath());
        // One note exports to exactly one page.
        assertEquals(1, reader.getNumberOfPages());
        reader.close();
        Files.copy(pdf.toPath(), TestNotes.output("export.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Video: the progress dialog runs the encoder; the export ends with its result tip.
        sheet = ShareSheet.open(salon);
        ShareSheet.tapOption(sheet, 0, salon.getString(R.string.social_share_original_video));
        // Either result ends the wait; only which one came is printed, since the host's encoder
        // decides it.
        String done = salon.getString(R.string.export_video_completed), failed = salon.getString(R.string.export_video_export_error);
        String[] result = new String[1];
        TestNotes.waitFor("video export result", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Before any dialog exists the text list is empty, so the poll keeps going.
            java.util.List<String> texts = d == null ? java.util.Collections.emptyList() : TestNotes.texts(d.getWindow().getDecorView());
            result[0] = texts.contains(done) ? done : texts.contains(failed) ? failed : null;
            return result[0] != null;
        });
        // Printed, not asserted: last(".mp4") is null when no video was written, and the length is
        // only read when it is not.
        System.out.println("Video export ends with: " + result[0] + "; mp4 " + ShareSheet.MediaStoreStandIn.last(".mp4")
                + (ShareSheet.MediaStoreStandIn.last(".mp4") == null ? "" : " " + ShareSheet.MediaStoreStandIn.last(".mp4").length() + " bytes"));
    }

    /** The text of the latest toast (the app's toasts carry a custom view). */
    static String toast() {
        // Without a custom view the shadow's text is used; with one, the TextView with id message;
        // a custom view without it gives null.
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        TextView message = t.getView().findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Counts pixels with alpha above 128 and red+green+blue below 600. White (765) and light grey
     * 210 (630) are not counted; black (0) and mid grey 128 (384) are.
     */
    static int inkPixels(Bitmap bitmap) {
        int ink = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 600) ink++;
            }
        }
        return ink;
    }
}
