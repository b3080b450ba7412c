/*
 * Launches whatever activity the manifest marks as launcher under Robolectric with native
 * graphics, and accepts the consent dialog if one is showing. It then walks the decor view for
 * visible texts, renders it into a bitmap saved through TestNotes.output, and asserts the three
 * tab labels are among the texts. The second test runs the same body under an "en" locale
 * qualifier.
 */
package com.calnefen.rydrawing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnefen.rydrawing.account.AccountTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Starts the app as Android does (manifest Application, then the launcher activity), prints the screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheMainScreenWithItsTabs() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // The class comes from the launch intent, so the test follows whatever the manifest
        // declares; asSubclass throws ClassCastException if that class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Runs posted main-looper work so a dialog shown after setup is up before the check.
        ShadowLooper.idleMainLooper();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            List<String> first = new ArrayList<>();
            collectTexts(consent.getWindow().getDecorView(), first);
            System.out.println("First start asks for consent: " + first);
            // The privacy row is clicked before the positive button, the same order
            // TestNotes.startApp and BoardSession.startApp use.
            consent.findViewById(R.id.privacy_layout).performClick();
            consent.findViewById(R.id.positiveButton).performClick();
            // Lets the dismissal and any work it posts run before the screen behind is read.
            ShadowLooper.idleMainLooper();
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + main.getName() + " shows: " + texts);
        // Sized from the laid-out decor view; createBitmap throws IllegalArgumentException if
        // either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = TestNotes.output("start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Labels are resolved through the activity's resources so they follow the active locale,
        // and contains needs a TextView whose whole text equals the label.
        for (int tab : new int[]{R.string.notelist_home_note_name, R.string.notelist_home_store_name, R.string.notelist_home_me_name}) {
            assertTrue("tab missing: " + activity.getString(tab), texts.contains(activity.getString(tab)));
        }
    }

    /** A device language with no country (DeviceUtils gives "en_") starts the same way. */
    @Test
    @Config(qualifiers = "en")
    public void startsWithALanguageThatHasNoCountry() throws Exception {
        AccountTestKit.dropSingletons(); // the stored language is read afresh, not the other test's
        // Calls the other test's body directly, so the same steps and assertions run under the
        // "en" qualifier.
        startsOnTheMainScreenWithItsTabs();
    }

    /**
     * Depth-first, parent before children; a view that is not VISIBLE cuts off its whole subtree,
     * and TextViews with empty text add nothing.
     */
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
}
