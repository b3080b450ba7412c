package com.calnefen.rydrawing.ui.drawing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.lifecycle.ViewModelProviders;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.hwr.HwrService2;

import com.calnefen.recokit.aidl.HwrService;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.Screens;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SalonActivityTest;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.SettingsManager;

import app.hwr.HwrManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "recognize" on a note opens the drawing board in recognition mode, which binds the
 * recognition service through /hwr/service and HwrManager. The engine's licence check refuses
 * (no certificate is bundled), and the user sees the app's own engine-error message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class RecognitionTest {
    /** The intent the app bound the recognition service with. */
    private Intent bindIntent;

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LanguageUtils.getStoragePermissions());
        // The host, not the app, hands in the bound service: the app's own bind intent reaches
        // HwrService.onBind when the app first uses the binder, as Android would create it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HwrService.class), new Binder() {
            private IBinder bound;

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (bound == null) {
                    bindIntent = shadowOf(app).getNextStartedService();
                    bound = Robolectric.buildService(HwrService.class, bindIntent).create().get().onBind(bindIntent);
                }
                return bound.queryLocalInterface(descriptor);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void recognizeReachesTheEngineAndShowsItsRefusal() throws Exception {
        AccountTestKit.openMeTab();
        AccountTestKit.loginAs("13800138123");
        SettingsManager.getDefault().putBoolean2("has_bind_device", true);
        Note note = TestNotes.note("Shopping list", null, System.currentTimeMillis(), false,
                new int[]{1000, 2000, 8000, 2000}, new int[]{1000, 4000, 8000, 4000});

        DrawingMvpActivity board = recognize(SalonActivityTest.openFromNotesTab(note));
        AccountTestKit.awaitToast(board.getString(R.string.drawboard_recognition_no_network));
        // The app bound the service with the current language and no certificate of its own.
        assertEquals("en_US", bindIntent.getStringExtra(HwrService.EXTRA_LANGUAGE));
        assertNull(bindIntent.getByteArrayExtra(HwrService.EXTRA_CERTIFICATE));
        TestNotes.screenshot(board, "recognition.png");
    }

    @Test
    public void leavingBeforeTheServiceConnectsUnbindsIt() throws Exception {
        Field kept = HwrManager.class.getDeclaredField("instance"); // a manager left by another test
        kept.setAccessible(true);
        kept.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        HwrService2 hwr = (HwrService2) ARouter.getInstance().build("/hwr/service").navigation();
        hwr.initialize(app, null, hwr.getCurrentLanguage());
        hwr.release();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Taps "recognize" in the viewer and opens the drawing board it starts. */
    static DrawingMvpActivity recognize(SalonActivity salon) throws Exception {
        while (shadowOf(salon).getNextStartedActivity() != null) ;
        TestNotes.tap(salon.findViewById(R.id.salon_hwr));
        TestNotes.waitFor("drawing board", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return shadowOf(salon).peekNextStartedActivity() != null;
        });
        DrawingMvpActivity board = Screens.next(salon, DrawingMvpActivity.class).get();
        // The note's strokes load on io(); recognition starts 300 ms after they are in.
        TestNotes.waitFor("strokes loaded", () -> ViewModelProviders.of(board).get(DrawingPresenter.class).isEditable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return board;
    }
}
