/*
 * Checks the skin picker reached through app settings. The test builds each screen from the Intent
 * the previous click queued. OK pressed with no new choice leaves the screen open and the skin
 * name unchanged. Choosing the second row and pressing OK loads "young.skin", so base drawables
 * resolve to the young variants. The screen then finishes and restarts the gallery with the task
 * cleared, and a newly built settings screen names the young skin.
 */
package com.calnefen.rydrawing.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.fragment.MeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import skin.support.SkinCompatManager;
import skin.support.content.res.SkinCompatResources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Skin: picking "Young" and OK loads that skin, keeps it, restarts the app at the gallery and names it in settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSkinTest {

    @Test
    public void pickedSkinIsLoadedKeptAndShown() throws Exception {
        Activity gallery = MeTab.open();
        Intent open = MeTab.tap(gallery, R.id.app_update_layout);
        Activity settings = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        settings.findViewById(R.id.default_app_skin).performClick();
        Activity skins = Robolectric.buildActivity(AppSkinActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        TestNotes.screenshot(skins, "app-skin.png");
        RecyclerView list = skins.findViewById(R.id.rv_skins);
        // Two rows are laid out, one for each skin offered.
        assertEquals(2, list.getChildCount());

        // OK without a new choice keeps the screen open and changes nothing.
        skins.findViewById(R.id.tv_ok).performClick();
        assertFalse(skins.isFinishing());
        // The current skin name is still empty, the same state as before the picker opened.
        assertEquals("", SkinCompatManager.getInstance().getCurSkinName());

        // Index 1 is the second row; the tap goes to its check mark.
        list.getChildAt(1).findViewById(R.id.iv_checked).performClick();
        assertTrue(list.getChildAt(1).findViewById(R.id.iv_checked).isSelected());
        skins.findViewById(R.id.tv_ok).performClick();
        // Pending work from the OK click runs here, before the skin name is read.
        TestNotes.idle();
        assertEquals("young.skin", SkinCompatManager.getInstance().getCurSkinName());
        // The drawables are compared by intrinsic width. Once the skin is loaded, resolving the
        // base resource through SkinCompatResources must give the young drawable.
        assertEquals(skins.getDrawable(R.drawable.note_skin_btn_home_pen_young).getIntrinsicWidth(),
                SkinCompatResources.getDrawable(skins, R.drawable.note_skin_btn_home_pen).getIntrinsicWidth());
        assertTrue(skins.isFinishing());
        Intent restart = shadowOf(skins).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Rebuilt from the original settings Intent, so the label reflects the stored skin.
        Activity reopened = Robolectric.buildActivity(AppSettingActivity.class, open).setup().get();
        assertEquals(skins.getString(R.string.app_skin_young),
                ((TextView) reopened.findViewById(R.id.default_app_skin_tv)).getText().toString());
    }
}
