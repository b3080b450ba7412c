package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.SimpleArrayMap;

import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.TestNotes;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.activity.LoginActivity;
import com.calnefen.rydrawing.account.activity.PasswordActivity;
import com.calnefen.rydrawing.account.activity.VerifyActivity;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.account.network.AccountConnectClient;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.activity.GalleryActivity;
import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.net.ConnectService;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.SettingsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Scanner;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The local server reached through the debug screen's host override (u_t_o_p / u_t_o_p_u), and the
 * steps a user takes through the account screens. The account singletons and the cached preference
 * files live as long as the test sandbox, so they are dropped before and after each test and bind
 * to the server and the test's Application on first use.
 */
public final class AccountTestKit {

    private AccountTestKit() {
    }

    public static String startServer() throws Exception {
        String url = LocalServer.start(0);
        AppConfig.setServerUrl(url);
        AppConfig.setUploadEnabled(true);
        dropSingletons();
        return url;
    }

    public static void dropSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{ConnectService.class, AccountConnectClient.class}) {
            clear(c, "sInstance");
        }
        clear(AccountManager.class, "instance");
        clear(TaskManager.class, "instance");
        // preference files are cached per name with the Application of the test that opened them
        Field prefs = SettingsManager.class.getDeclaredField("INSTANCES");
        prefs.setAccessible(true);
        ((SimpleArrayMap<?, ?>) prefs.get(null)).clear();
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A user who registered earlier (on another device) and logs in again by code, through the
     * app's AccountManager: a phone number (without +86) or an e-mail address.
     */
    public static void loginAs(String account) throws Exception {
        String address = AccountUtils.isValidEmail(account) ? account : "+86" + account;
        http("GET", (AccountUtils.isValidEmail(account) ? "/auth/email/code/obtain?email=" : "/auth/phone/code/obtain?phone=")
                + address.replace("+", "%2B"), null, null);
        AccountManager.getInstance().requestLogin(account, code(address), 5);
        TestNotes.waitFor("login of " + account, () -> LoginHelper.isLogin() && !TextUtils.isEmpty(LoginHelper.getUid())
                && AccountManager.getInstance().getUserInfo() != null && AccountManager.getInstance().getUserInfo().getToken() != null);
    }

    /** An account made earlier (on another device) by code login, straight against the server. */
    public static void register(String email) throws Exception {
        http("GET", "/auth/email/code/obtain?email=" + email, null, null);
        String reply = http("POST", "/auth/code/login", "{\"username\":\"" + email + "\",\"code\":\"" + code(email) + "\"}", null);
        assertTrue(reply, reply.contains("\"errorCode\":0"));
    }

    /**
     * On the login screen the app has just opened, a registered e-mail user logs in with a mailed
     * code; returns the main screen that login goes back to.
     */
    public static Activity loginWithMailedCode(String email) throws Exception {
        Activity entry = await(LoginEntryActivity.class);
        click(entry, R.id.login_btn_2);
        Activity login = follow(LoginActivity.class);
        type(login, R.id.login_account_mail, email);
        click(login, R.id.login_btn);
        click(await(PasswordActivity.class), R.id.code_login_btn);
        Activity verify = await(VerifyActivity.class);
        type(verify, R.id.verify_edit, code(email));
        click(verify, R.id.next_btn);
        return await(GalleryActivity.class);
    }

    /** A request straight to the server (token and userId headers as the app sends them); returns the body. */
    public static String http(String method, String path, String json, String token) throws Exception {
        return http(method, path, json, token, null);
    }

    static String http(String method, String path, String json, String token, String devIdentity) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url() + path.substring(1)).openConnection();
        c.setRequestMethod(method);
        if (devIdentity != null) c.setRequestProperty("devIdentity", devIdentity);
        if (token != null) {
            c.setRequestProperty("token", token);
            c.setRequestProperty("userId", LoginHelper.getUid());
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return sc.hasNext() ? sc.next() : "";
        }
    }

    /** The newest code the server wrote to its outbox for this address. */
    public static String code(String address) {
        List<String> lines = LocalServer.outbox();
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] parts = lines.get(i).split(" ");
            if (parts[0].equals(address) && parts.length == 2) return parts[1];
        }
        throw new AssertionError("no code for " + address + " in " + lines);
    }

    /** Screens the test has opened, newest first; a covered screen is paused and stopped, as Android does. */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    /** The app from its launcher (consent given), with the Me tab shown; the first-start connection screen is passed by. */
    public static Activity openMeTab() {
        screens.clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, launch).setup();
        screens.push(controller);
        Activity gallery = controller.get();
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            consent.findViewById(R.id.privacy_layout).performClick();
            consent.findViewById(R.id.positiveButton).performClick();
        }
        TestNotes.idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the first start also opens the board connection screen; the user goes back from it
        }
        ViewGroup tabs = gallery.findViewById(R.id.tab_view);
        tabs.getChildAt(3).performClick();
        TestNotes.idle();
        return gallery;
    }

    /** Opens the screen the app started next, as Android would; it must be of the given class. */
    static <T extends Activity> T follow(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> covered = screens.peek();
        if (covered != null) covered.pause();
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        if (covered != null) covered.stop();
        screens.push(controller);
        TestNotes.idle();
        return controller.get();
    }

    static Activity top() {
        return screens.peek().get();
    }

    /** The top screen has finished: it goes away and the screen below comes back, as Android does. */
    static Activity back() {
        ActivityController<? extends Activity> top = screens.pop();
        assertTrue(top.get().isFinishing());
        top.pause();
        ActivityController<? extends Activity> below = screens.peek();
        below.restart().resume();
        top.stop().destroy();
        TestNotes.idle();
        return below.get();
    }

    static void waitForText(final Activity a, final int id, final String text) throws InterruptedException {
        TestNotes.waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(),
                () -> text.equals(((TextView) a.findViewById(id)).getText().toString()));
    }

    /** Taps the visible text in a window (dialogs, sheets). */
    static void clickText(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no \"" + text + "\" shown", v);
        v.performClick();
        TestNotes.idle();
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the app starts a screen (replies arrive on io() threads), then opens it. */
    static <T extends Activity> T await(Class<T> expected) throws InterruptedException {
        TestNotes.waitFor(expected.getSimpleName() + " (latest toast: " + toast() + ")",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(expected);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id) + " on " + a.getClass().getSimpleName(), v);
        v.performClick();
        TestNotes.idle();
    }

    /** The text of the latest toast (the app's toasts carry a custom view). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        TextView message = t.getView().findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    public static void awaitToast(final String text) throws InterruptedException {
        TestNotes.waitFor("toast \"" + text + "\" (latest: " + toast() + ")", () -> text.equals(toast()));
    }
}
