/*
 * Sets up a bind popup for a board owned by another user through DeviceBindActivityTest, enters
 * wrong codes and then the right one, and checks the toast, the popup and the remaining lock time.
 */
package com.calnefen.rydrawing.auth.throttle;

import android.widget.PopupWindow;

import com.calnefen.rydrawing.BoardSession;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.rydrawing.activity.DeviceBindActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gate: three wrong device codes lock this user out of that board for 15 minutes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TestNotes.PHONE)
public class PasswordThrottleTest {

    @After
    public void tearDown() {
        BoardSession.stop();
    }

    @Test
    public void threeWrongCodesLockTheBoard() throws Exception {
        DeviceBindActivityTest.ownedByAnnThenBobConnects("Desk", "135790");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Each pass enters the wrong code 000000; the lock is expected after the third.
        for (int i = 0; i < 3; i++) {
            DeviceBindActivityTest.enter(popup, "000000");
        }
        // Now even the right code is not sent: the lock toast shows and the popup stays.
        DeviceBindActivityTest.enter(popup, "135790");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_user_info_invalid_pwd_retry), BoardSession.toast());
        assertTrue(popup.isShowing());
        // More than 840 seconds of the 15-minute (900 s) lock must remain, leaving a minute of
        // slack for the time the test has already spent.
        assertTrue(PasswordThrottle.getInstance().getRemainingLockSeconds(PasswordThrottle.LEVEL_4) > 14 * 60);
    }
}
