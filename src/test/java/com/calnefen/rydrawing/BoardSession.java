package com.calnefen.rydrawing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DeviceBindActivity;
import com.calnefen.rydrawing.activity.GalleryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new user's way to the board: the local server behind the app's host override, the app started
 * with consent, a verification-code login through the account code, location on, and a runner for
 * the main looper and the board link's worker thread.
 */
public final class BoardSession {

    /** The screens opened so far, as Android's task keeps them. */
    private static final Map<Activity, ActivityController<?>> SCREENS = new LinkedHashMap<>();
    private static final Map<Activity, Intent> STARTED = new LinkedHashMap<>();

    /**
     * A screen that finished with a result: it goes away and the one below comes back to the front
     * with the result, as Android hands it on.
     */
    public static void back(Activity finished, Activity below) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        SCREENS.remove(finished).pause().stop().destroy();
        ActivityController<?> controller = SCREENS.get(below);
        controller.restart();
        shadowOf(below).receiveResult(STARTED.get(finished), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        controller.resume();
        settle();
    }

    private BoardSession() {
    }

    /** Opens a screen the way a tap elsewhere does (the screen behind goes to the background). */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        from.startActivity(new Intent(from, cls));
        return follow(from, cls);
    }

    /** Server, app start with consent, location permission and GPS on; returns the launcher screen. */
    public static Activity startApp() throws Exception {
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing() && consent.findViewById(R.id.privacy_layout) != null) {
            consent.findViewById(R.id.privacy_layout).performClick();
            consent.findViewById(R.id.positiveButton).performClick();
        }
        TestNotes.idle();
        SCREENS.clear();
        SCREENS.put(start.get(), start);
        return start.get();
    }

    /** Verification-code login as the login screen does it: code to the e-mail, code back. */
    public static String login(String email) throws Exception {
        int sent = LocalServer.outbox().size();
        AccountManager.getInstance().requestSendVerifyCode(email, 0);
        TestNotes.waitFor("code mail", () -> LocalServer.outbox().size() > sent);
        List<String> outbox = LocalServer.outbox();
        String code = outbox.get(outbox.size() - 1).split(" ")[1];
        AccountManager.getInstance().requestLogin(email, code, 5);
        TestNotes.waitFor("login", () -> LoginHelper.isLogin() && !android.text.TextUtils.isEmpty(LoginHelper.getUid()));
        return LoginHelper.getUid();
    }

    /** On the connection screen: the first listed board tapped, then connect, and the link given time. */
    public static void connectFrom(ConnectionActivity connection) {
        ListView list = connection.findViewById(R.id.dev_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        connection.findViewById(R.id.connect_btn).performClick();
        pass(1000);
    }

    /** A new user's first board: connected from the screen the start opens, bound with the defaults. */
    public static DeviceBindActivity bindNewBoard(Activity gallery) {
        ConnectionActivity connection = follow(gallery, ConnectionActivity.class);
        connectFrom(connection);
        DeviceBindActivity bind = follow(connection, DeviceBindActivity.class);
        pass(1000);
        return bind;
    }

    /** bindNewBoard, confirmed as shown: back in the gallery with the board connected. */
    public static void connectNewBoard(Activity gallery) {
        DeviceBindActivity bind = bindNewBoard(gallery);
        bind.findViewById(R.id.btn_confirm).performClick();
        pass(500);
        follow(bind, GalleryActivity.class);
    }

    public static void logout() throws Exception {
        AccountManager.getInstance().logout(true);
        TestNotes.waitFor("logout", () -> !LoginHelper.isLogin());
    }

    /** Opens the screen of that class the given one started (other starts are passed over). */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        List<Intent> seen = new java.util.ArrayList<>();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName())) {
                break;
            }
            seen.add(next);
        }
        if (next == null) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but started " + seen);
        }
        // As Android does: the screen left goes to the background (or away when it finished); a
        // singleTask screen already open gets the intent and comes back to the front.
        ActivityController<?> left = SCREENS.get(from);
        if (left != null && from.isFinishing()) {
            left.pause().stop().destroy();
            SCREENS.remove(from);
        } else if (left != null) {
            left.pause().stop();
        }
        for (Map.Entry<Activity, ActivityController<?>> open : SCREENS.entrySet()) {
            if (open.getKey().getClass() == expected && expected == GalleryActivity.class) {
                open.getValue().newIntent(next).restart().resume();
                settle();
                return expected.cast(open.getKey());
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        SCREENS.put(controller.get(), controller);
        STARTED.put(controller.get(), next);
        settle();
        return controller.get();
    }

    /** Runs the main looper and the board link's worker thread until neither has work due. */
    public static void settle() {
        for (int round = 0; round < 400; round++) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    idle = false;
                    shadowOf(looper).idle();
                }
            }
            if (idle) {
                return;
            }
        }
    }

    /** Lets delayed work (handler delays, 100 ms step chains) come due, settling in between. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    public static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        List<String> texts = TestNotes.texts(toast.getView());
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    public static void stop() {
        TestServer.stop();
    }
}
