/*
 * Drives the app settings screen opened from the Me tab, building each screen by hand from the
 * Intent its click started, taken from the Robolectric shadow. It checks three things. The
 * watermark switch stores false and a newly built screen reads it back off. The about screen shows
 * a "V" version and opens the privacy page in BrowserActivity. Picking German stores "de_DE" and
 * restarts the gallery, with the task cleared, in the German locale.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.fragment.MeTab;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Me > app settings keeps the watermark choice, switches the app language and opens "about". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {

    @Test
    public void settingsKeepWatermarkSwitchLanguageAndShowAbout() throws Exception {
        Activity gallery = MeTab.open();
        // MeTab.tap returns the Intent the row started; the activity is not launched for real, so
        // the test builds it from that Intent.
        Intent open = MeTab.tap(gallery, R.id.app_update_layout);
        assertEquals(AppSettingActivity.class.getName(), open.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        TestNotes.screenshot(settings, "app-settings.png");
        System.out.println("App settings show: " + TestNotes.texts(settings.getWindow().getDecorView()));

        // Watermark: on by default, turned off, still off when the screen opens again.
        CompoundButton watermark = settings.findViewById(R.id.switchButton);
        assertTrue(watermark.isChecked());
        watermark.performClick();
        // The default passed is true, so only a stored false passes; a missing key would read as
        // on.
        assertFalse(SettingsManager.getDefault().getBoolean("watermarke", true));
        // A second instance built from the same Intent shows that the switch state comes from the
        // stored setting, not from the first screen's view.
        Activity again = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.switchButton)).isChecked());

        // About: the version and the privacy policy page.
        settings.findViewById(R.id.about_layout).performClick();
        Activity about = Robolectric.buildActivity(AboutProtocolActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.version_tv)).getText().toString().startsWith("V"));
        about.findViewById(R.id.tv_privacy_policy).performClick();
        // The privacy page's start is read from the application's shadow, not from the about
        // activity's.
        Intent page = shadowOf(about.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(UrlUtils.privacyUrl(false), page.getStringExtra(BrowserActivity.URL_KEY));

        // Language: picking German stores it and restarts the app at the gallery in German.
        settings.findViewById(R.id.default_app_language).performClick();
        Activity languages = Robolectric.buildActivity(AppLanguageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = languages.findViewById(R.id.lv_languages);
        // german stays -1 if no row reads exactly "Deutsch (Deutschland)"; the locale-code
        // assertion below then fails.
        int german = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("Deutsch (Deutschland)".equals(list.getItemAtPosition(i))) german = i;
        }
        // The position is also passed as the item id, and no row view is needed.
        list.performItemClick(null, german, german);
        assertEquals("de_DE", LocaleUtils.getLocaleCode());
        Intent restart = shadowOf(languages).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), restart.getComponent().getClassName());
        // Only the CLEAR_TASK bit is masked out, so other flags on the restart Intent are allowed.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        Activity restarted = Robolectric.buildActivity(GalleryActivity.class, restart).setup().get();
        // The gallery built from the restart Intent must take its first locale from the stored
        // choice.
        assertEquals(Locale.GERMANY, restarted.getResources().getConfiguration().getLocales().get(0));
    }
}
