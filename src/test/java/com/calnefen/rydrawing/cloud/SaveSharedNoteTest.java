package com.calnefen.rydrawing.cloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.AccountTestKit;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.store.NoteDbHelper;
import com.calnefen.rydrawing.util.MediaFiles;
import com.calnefen.rydrawing.widget.dialog.CopyNotePreviewDialog;
import com.calnefen.rydrawing.widget.dialog.LoginDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A note someone shared as a link is saved, after logging in, into the user's own account and shows on the Notes tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TestNotes.PHONE)
public class SaveSharedNoteTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void sharedNoteIsCopiedIntoTheAccountAndShowsInTheGallery() throws Exception {
        // A friend shares a note with "allow saving" on (the default for page links).
        Activity gallery = AccountTestKit.openMeTab();
        AccountTestKit.loginAs("friend@example.com");
        Note shared = TestNotes.note("Recipe", null, System.currentTimeMillis(), false, new int[]{1000, 2000, 8000, 6000});
        GalleryItem item = new GalleryItem();
        item.setNote(shared);
        CloudShareTask.ShareResult[] result = new CloudShareTask.ShareResult[1];
        new Thread(() -> result[0] = new CloudShareTask(RuntimeEnvironment.getApplication(), Collections.singletonList(item), true).share2()).start();
        TestNotes.waitFor("share link", () -> result[0] != null);
        assertNotNull("no link, result " + result[0].resultCode, result[0].url);
        String sign = Uri.parse(result[0].url).getQueryParameter("s");
        AccountManager.getInstance().logout(false);
        TestNotes.waitFor("logged out", () -> !LoginHelper.isLogin());

        // The link opens the app while nobody is logged in: the request waits for the main screen
        // (sticky), which shows the login prompt first.
        NoteActivityCallback notes = (NoteActivityCallback) ARouter.getInstance().build("/note/service").navigation();
        notes.postSaveRequest(sign, shared.getServiceId(), shared.getCurOprNo(), true);
        Intent prompt = awaitStarted();
        assertEquals(LoginDialog.class.getName(), prompt.getComponent().getClassName());

        // Logging in from the prompt returns to the main screen, which shows the note's preview;
        // "save" copies it into this account.
        AccountTestKit.register("me@example.com");
        Activity behind = AppHolder.getApp().getCurrentActivity();
        ActivityController<LoginDialog> login = Robolectric.buildActivity(LoginDialog.class, prompt).setup();
        login.get().findViewById(R.id.btn_left).performClick();
        // the prompt is gone at once; the screen behind it closes half a second later
        login.pause().stop().destroy();
        TestNotes.waitFor("screen behind the prompt closed", behind::isFinishing);
        gallery = AccountTestKit.loginWithMailedCode("me@example.com");
        Intent preview = awaitStarted();
        assertEquals(CopyNotePreviewDialog.class.getName(), preview.getComponent().getClassName());
        CopyNotePreviewDialog dialog = Robolectric.buildActivity(CopyNotePreviewDialog.class, preview).setup().get();
        TestNotes.screenshot(dialog, "copy_note_preview.png");
        TestNotes.tap(dialog.findViewById(R.id.btn_confirm));

        TestNotes.waitFor("the copy saved", () -> {
            for (Note n : NoteDbHelper.getRootNotes()) if ("Recipe".equals(n.getNoteName())) return true;
            return false;
        });
        ((android.view.ViewGroup) gallery.findViewById(R.id.tab_view)).getChildAt(0).performClick();
        TestNotes.idle();
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        TestNotes.waitFor("saved note on the Notes tab", () -> TestNotes.texts(list).contains("Recipe"));
        // the sync brings the note's strokes down and draws its page
        CloudSyncTest.pullToRefresh(gallery);
        Note saved = null;
        for (Note n : NoteDbHelper.getRootNotes()) if ("Recipe".equals(n.getNoteName())) saved = n;
        assertNotNull(saved);
        assertTrue("page image of the saved note", MediaFiles.getRoWriteFile(saved.getImageFileName()).isFile());
        TestNotes.screenshot(gallery, "saved_shared_note.png");

        // Logged in, a link opened again (sticky) on the main screen shows the preview at once.
        notes.postSaveRequest(sign, shared.getServiceId(), shared.getCurOprNo(), true);
        assertEquals(CopyNotePreviewDialog.class.getName(), awaitStarted().getComponent().getClassName());
    }

    private static Intent awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // ShareNoteManager takes the request 800 ms later and may fetch the thumbnail first
        TestNotes.waitFor("a screen started", () -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && (next[0].getComponent().getClassName().contains("LoginDialog") || next[0].getComponent().getClassName().contains("CopyNotePreviewDialog"));
        });
        return next[0];
    }
}
