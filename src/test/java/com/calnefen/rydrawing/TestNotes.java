package com.calnefen.rydrawing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.DefaultPenUtils;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.NoteHelper;
import com.calnefen.rydrawing.store.CategoryDBHelper;
import com.calnefen.rydrawing.store.DrawingPathDBHelper;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.guideview.GuideView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Notes as the board transfer stores them (NoteHelper strokes, PNG under filesDir/RoWrite, note and
 * path rows in the logged-out "note-db"), and the app started from its launcher with consent given.
 */
public final class TestNotes {
    public static final long DAY = 24L * 60 * 60 * 1000;
    /** A common phone screen, so a few rows fit. */
    public static final String PHONE = "w360dp-h740dp";

    private TestNotes() {
    }

    public static void openDatabase() {
        DatabaseHelper.getInstance().openDatabase(AppHolder.getApplication(), DatabaseHelper.DATABASE_NAME);
    }

    public static Category notebook(String name, long createDate) {
        Category category = new Category(name);
        category.setCreateDate(createDate);
        category.setModifiedDate(createDate);
        CategoryDBHelper.insert(category, false);
        return category;
    }

    /** One stroke per row of {x0, y0, x1, y1} in board units, drawn as NoteManager draws board pages. */
    public static Note note(String name, Category parent, long createDate, boolean starred, int[]... strokes) throws Exception {
        Note note = new Note();
        note.setNoteName(name);
        note.setCreateDate(createDate);
        note.setModifiedDate(createDate);
        note.setImportanceType(starred ? 1 : 2);
        if (parent != null) {
            note.setParentUuid(parent.getUuid());
        }
        NoteHelper helper = new NoteHelper(note.getUuid(), DefaultPenUtils.getDefaultPen());
        long time = 1000;
        for (int[] s : strokes) {
            for (int i = 0; i <= 20; i++) {
                helper.onBoardDrawing(s[0] + (s[2] - s[0]) * i / 20, s[1] + (s[3] - s[1]) * i / 20, 500, time += 10);
            }
            helper.onBoardDrawing(s[2], s[3], 0, time += 10);
        }
        String fileName = note.getUuid() + ".png";
        File file = MediaFiles.getRoWriteFile(fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            helper.getBitmap().compress(Bitmap.CompressFormat.PNG, 80, out);
        }
        note.setImageFileName(fileName);
        note.setCurOprNo(helper.getPaths().size());
        NoteDbHelper.insertNote(note);
        DrawingPathDBHelper.insertAll(helper.getPaths());
        if (parent != null) {
            // As NoteManager does for a board page: the notebook's count and cover follow its
            // newest note (run at once here instead of on io()).
            RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
            try {
                CategoryDBHelper.refreshCoverAndCount(parent.getUuid());
            } finally {
                RxJavaPlugins.setIoSchedulerHandler(null);
            }
        }
        return note;
    }

    /** Starts the launcher activity and confirms the privacy dialog as a user does. */
    public static Activity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.privacy_layout).performClick();
            consent.findViewById(R.id.positiveButton).performClick();
        }
        idle();
        return activity;
    }

    /**
     * A user's tap: a moment after the last one, then idle. The app throttles taps closer than
     * 300-800 ms apart by System.currentTimeMillis, which is the real clock here.
     */
    public static void tap(View view) throws InterruptedException {
        Thread.sleep(900);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (io() work runs on real threads). The budget is
     * only a ceiling, wide enough for a busy shared machine; a condition met returns at once.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A view of the newest popup window (PopupWindow) holding this id. */
    public static View popupView(int id) {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View found = views.get(i).findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("no popup view");
    }

    public static View rowWithText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Taps away the first-use guides over the screen, then writes the screen to target/NAME. */
    public static void screenshot(Activity activity, String name) throws Exception {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                View child = root.getChildAt(i);
                if (child instanceof GuideView) {
                    child.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                    child.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(output(name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A file under the build's target folder (tests run in "/", as the app does on Android). */
    public static File output(String name) {
        return new File(System.getProperty("basedir", "."), "target/" + name);
    }
}
