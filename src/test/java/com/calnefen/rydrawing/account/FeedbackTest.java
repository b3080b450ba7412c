/*
 * Opens the feedback screen from the Me tab, submits a fixed text and checks three outcomes: a
 * success dialog, the text stored on the local server, and the screen finishing. The server check
 * and the close are polled because both can still be pending when the submit click returns.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.account.activity.AdviceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.calnefen.rydrawing.account.AccountTestKit.click;
import static com.calnefen.rydrawing.account.AccountTestKit.follow;
import static com.calnefen.rydrawing.account.AccountTestKit.type;
import static org.junit.Assert.assertTrue;

/** Feedback from the Me tab reaches the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    @Before
    public void setUp() throws Exception {
        AccountTestKit.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AccountTestKit.dropSingletons();
    }

    @Test
    public void feedbackTextReachesTheServer() throws Exception {
        Activity gallery = AccountTestKit.openMeTab();
        // No login precedes this click, so the test shows feedback is accepted from a logged-out
        // user.
        click(gallery, R.id.advice_layout);
        AdviceActivity advice = follow(AdviceActivity.class);
        String text = "The pen sometimes skips the first stroke";
        type(advice, R.id.advice_edit, text);
        click(advice, R.id.submit_btn);
        // The success dialog is checked right after the click, before the server is polled.
        assertTrue(TestNotes.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(advice.getString(R.string.settings_feedback_success)));
        TestNotes.screenshot(advice, "feedback.png");
        // The admin records endpoint is read without a token; a checked exception inside the
        // lambda is rethrown as an AssertionError so that a failed request fails the test.
        TestNotes.waitFor("feedback stored", () -> {
            try {
                return AccountTestKit.http("GET", "/admin/records/feedback", null, null).contains(text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The screen must end up finishing, and this is polled rather than asserted at once.
        TestNotes.waitFor("screen closed", advice::isFinishing);
    }
}
