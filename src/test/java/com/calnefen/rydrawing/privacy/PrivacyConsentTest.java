/*
 * Robolectric tests that start the app the way the launcher does and drive the consent dialog that
 * appears on the first start. launch() builds whichever activity the package's launch intent
 * names. Each test then reads the dialog it opened from ShadowDialog. One test presses Cancel,
 * then checks that the activity finishes and PrivacyPolicyChecker still reports no consent. The
 * other follows the first link in the consent text, confirms the second dialog, and checks the
 * browser intent it sends.
 */
package com.calnefen.rydrawing.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.web.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start asks for consent; Cancel stores nothing and closes, the policy link asks once more and opens the policy page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivacyConsentTest {

    /**
     * Resolves the launcher component from the package manager and loads its class by name, so the
     * test needs no fixed activity class; setup() carries it through create, start and resume,
     * which is when the consent dialog appears.
     */
    private Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError so the test fails without declaring the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void cancelStoresNothingAndClosesTheApp() throws Exception {
        Activity activity = launch();
        // setup() showed the consent dialog, so it is the most recent dialog.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertFalse("confirm needs the check row", consent.findViewById(R.id.positiveButton).isEnabled());
        // Draws the laid-out decor view into a bitmap of the same size; the NATIVE graphics mode
        // makes this real pixels, and a zero width or height would make createBitmap throw.
        View window = consent.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(TestNotes.output("privacy-consent.png"))) {
            // Quality 100 has no effect on PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        consent.findViewById(R.id.negativeButton).performClick();
        // Runs the work the click posted before the dialog and activity state are checked.
        TestNotes.idle();
        assertFalse(consent.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(PrivacyPolicyChecker.getInstance().isPermissionConfirmed(activity));
    }

    @Test
    public void policyLinkAsksAgainThenOpensThePolicyPage() {
        Activity activity = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView info = consent.findViewById(R.id.tv_privacy_info);
        // Collects every ClickableSpan across the whole text; if the text has none, links[0]
        // throws and the test fails there.
        ClickableSpan[] links = ((Spanned) info.getText()).getSpans(0, info.getText().length(), ClickableSpan.class);
        links[0].onClick(info);
        // The link opens its own dialog, so the latest dialog must now be a different object while
        // the consent dialog stays up underneath.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotSame(consent, confirm);
        assertTrue(consent.isShowing());
        confirm.findViewById(R.id.positiveButton).performClick();
        // Robolectric only records the started intent, so the test inspects its component and
        // extras instead of a running browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(UrlUtils.privacyUrl(false), browser.getStringExtra(BrowserActivity.URL_KEY));
        assertEquals(activity.getString(R.string.app_settings_privacy_policy), browser.getStringExtra(BrowserActivity.TITLE_KEY));
        // Viewing the policy must not count as consent.
        assertFalse(PrivacyPolicyChecker.getInstance().isPermissionConfirmed(activity));
    }
}
