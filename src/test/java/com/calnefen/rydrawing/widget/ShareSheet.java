/*
 * Helpers that bring a test to the viewer's share sheet and tap an option by tab and label.
 * openViewer grants storage, registers MediaStoreStandIn under the media store's authority and
 * clears what it recorded, so open and tapOption must follow it. MediaStoreStandIn maps each
 * inserted row's URI to a real file under external storage, in insertion order, so tests can fetch
 * the newest file by suffix or look up a URI the app shared. The map is static and shared by every
 * test in the run.
 */
package com.calnefen.rydrawing.widget;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SalonActivityTest;
import com.calnefen.rydrawing.model.Note;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet as a user opens it: storage allowed, the note opened from the Notes tab, share tapped.
 * The phone's media store (which Robolectric does not have) is stood in by {@link MediaStoreStandIn}.
 */
public final class ShareSheet {
    private ShareSheet() {
    }

    public static SalonActivity openViewer(Note note) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under MediaStore.AUTHORITY, so the app's media store inserts and opens reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The map is static and outlives a test; clearing it here keeps last() and the row ids to
        // this viewer.
        MediaStoreStandIn.files.clear();
        return SalonActivityTest.openFromNotesTab(note);
    }

    /** Taps share on the viewer and returns the sheet (it opens 100 ms after the tap). */
    public static Dialog open(SalonActivity salon) throws Exception {
        TestNotes.tap(salon.findViewById(R.id.salon_share));
        // Idling 200 ms covers the 100 ms delay before the sheet appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Checks that the latest dialog is the share sheet; if no dialog opened at all, sheet is
        // null and this throws.
        assertNotNull(sheet.findViewById(R.id.vp_share));
        return sheet;
    }

    /** Shows the tab (0 page/video, 1 jpg, 2 pdf, 3 png) and taps the option with this label. */
    public static void tapOption(Dialog sheet, int tab, String label) throws Exception {
        ViewPager groups = sheet.findViewById(R.id.vp_share);
        // false switches without smooth scrolling; the idle after it lets the pager lay out the
        // tab's pages.
        groups.setCurrentItem(tab, false);
        TestNotes.idle();
        // the pager holds the shown tab and its neighbours; the labels used here differ between neighbours
        TextView text = find(groups, label);
        assertNotNull("no option \"" + label + "\" on tab " + tab + ": " + TestNotes.texts(groups), text);
        // The tap goes to the first child of the label's parent, not to the label.
        TestNotes.tap(((ViewGroup) text.getParent()).getChildAt(0));
    }

    /**
     * Depth first in child order, returning the first match; contentEquals compares the shown
     * CharSequence, so styled text matches too. Null when nothing matches.
     */
    private static TextView find(View v, String text) {
        if (v == null) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone's media store: a row per insert, its file under external storage at RELATIVE_PATH/DISPLAY_NAME. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * LinkedHashMap keeps insertion order, which last() relies on to find the newest file.
         */
        static final Map<Uri, File> files = new LinkedHashMap<>();

        public static File last(String suffix) {
            File found = null;
            // Keeps overwriting the match, so the newest file with the suffix wins; null if none.
            for (File f : files.values()) if (f.getName().endsWith(suffix)) found = f;
            return found;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // For example RELATIVE_PATH "Download" and DISPLAY_NAME "note.pdf" give <external
            // storage>/Download/note.pdf.
            File file = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                    + File.separator + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Only the folders are made; the file appears when the app opens the row for writing.
            file.getParentFile().mkdirs();
            // Ids are 1, 2, 3 … in insert order and restart after each clear; nothing is removed,
            // so they stay unique until then.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(row, file);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri);
            // A URI that was never inserted is refused here rather than opened.
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Always empty, with the asked-for columns or _ID alone, so any lookup of existing
            // rows finds nothing.
            return new MatrixCursor(projection == null ? new String[]{MediaStore.MediaColumns._ID} : projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
