/*
 * Holds the signed-in account state in one lazily created instance: the token in LoginHelper, the
 * current UserInfo, pending third-party login data and the kick dialog. Each account action
 * becomes a DataBridge with a numeric request code and positional extras (str_arg_n, int_arg_n,
 * boolean_arg_1), sent asynchronously to AccountServlet through TaskManager. getLoginStatus and
 * onLoginSuccess both go through switchUserDatabase, which opens the user's note database,
 * renaming a shared "note-db" file to it first if that file exists, and reloads the user from it.
 * Logout and kicks disconnect the device, clear local state, post a LoginEvent, unregister the
 * network receiver and release the cloud. The receiver is registered when a stored user is loaded
 * and refreshes the token when connectivity returns.
 */
package com.calnefen.rydrawing.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.login.api.KickInfo;
import com.calnefen.login.api.LoginEvent;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.account.model.ThirdPartLoginInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.base.TaskManager;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.servlet.DataBridge;
import com.calnefen.rydrawing.util.DateUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteOrderUtil;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.AbstractDaoSession;

public final class AccountManager {

    private static final String TAG = "AccountManager";

    /**
     * Volatile so that the double-checked locking in getInstance cannot hand another thread a
     * partly constructed manager.
     */
    private volatile static AccountManager instance;

    /**
     * Set by the ARouter injector in the constructor; it can be null, so each use below is
     * null-checked first.
     */
    @Autowired(name = "/note/service")
    NoteActivityCallback noteService;

    /**
     * Carries every request below to AccountServlet and supplies the context used for files,
     * databases and receivers.
     */
    private TaskManager appDispatcher;

    private Context context;

    private volatile ThirdPartLoginInfo thirdPartLoginInfo;

    private volatile UserInfo userInfo;

    /**
     * Checked both before and inside the runnable posted by showKickedDialog; the dialog's button
     * sets it back to null.
     */
    private volatile Dialog loginDialog;

    /**
     * One receiver instance is kept for the manager's lifetime so that unregisterNetworkReceiver
     * removes the same object that registerNetworkReceiver added.
     */
    private RyNetworkReceiver networkReceiver = new RyNetworkReceiver();

    private AccountManager() {
        // Injection runs first so that noteService is set before any method here reads it.
        ARouter.getInstance().inject(this);
        appDispatcher = TaskManager.getInstance();
        context = appDispatcher.getContext();
    }

    /**
     * setToken runs while userInfo is still set, so the held user is saved with a null token
     * before the field is dropped.
     */
    private void clearLoginState() {
        setToken(null);
        this.userInfo = null;
        clearThirdPartLoginInfo();
    }

    /**
     * The unlocked check avoids taking the lock once the instance exists; the locked check stops
     * two racing threads from each constructing one.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs right after a database is opened: it loads that database's user, then lets the note
     * service set up its cloud side.
     */
    private void reloadUser() {
        AccountManager.getInstance().loadUserFromDb();
        if (noteService != null) {
            noteService.initCloud();
        }
    }

    /**
     * Sends request 30004 and clears local state at once, without waiting for the server's reply.
     */
    private void sendLogoutRequest() {
        DataBridge bridgeInfo = new DataBridge();
        bridgeInfo.setRequestCode(30004);
        appDispatcher.sendRequestAsync(AccountServlet.class, bridgeInfo);

        onLogoutComplete();
    }

    //logout complete
    private void onLogoutComplete() {
        MobclickAgent.onProfileSignOff();
        clearLoginState();
        LoginEvent loginEvent = new LoginEvent();
        loginEvent.setLoginEventType(LoginEvent.EVENT_LOGOUT_SUCCESS);
        RxManager.getInstance().post(loginEvent);
        unregisterNetworkReceiver();
        if (noteService != null) {
            noteService.releaseCloud();
        }
        resetBindStatus();
    }

    private void showLoginExpiredDialog() {
        // Used for kicks that arrive without a KickInfo.
        String msg = AppHolder.getAppContext().getString(R.string.login_view_alert_login_expire);
        showKickedDialog(msg);
    }

    /**
     * One-way migration: sets has_bind_device to true when it is false and the default prefs hold
     * a non-null "b_d" string; it never sets the flag to false.
     */
    private void migrateDeviceBindFlag() {
        if (!SettingsManager.getDefault().getBoolean("has_bind_device", false)
                && SettingsManager.getDefaultPrefs()
                .getString("b_d", null) != null) {
            SettingsManager.getDefault().putBoolean2("has_bind_device", true);
        }
    }

    /**
     * The token always goes to LoginHelper. Only when a user is held is it also copied into that
     * user and saved through setUserInfo.
     */
    public void setToken(String token) {
        LoginHelper.setToken(token);
        if (userInfo == null) {
            return;
        }
        userInfo.setToken(token);
        setUserInfo(userInfo);
    }

    /**
     * Chooses the database for LoginHelper's uid. If a shared note-db exists (getLoginStatus opens
     * it when there is no token), it is renamed to the uid's file name so its contents carry over
     * to that user; otherwise the uid's file is opened directly.
     */
    public void switchUserDatabase() {
        if (DatabaseHelper.databaseExists(context, "note-db")) {
            //Move file to users database
            File dbFile = context.getDatabasePath("note-db");
            String dbFileName = DatabaseHelper.getDbFileName(LoginHelper.getUid());
            // The open session is closed before the rename because it may be note-db itself.
            AbstractDaoSession session = DatabaseHelper.getInstance().getSession();
            if (session != null) {
                session.getDatabase().close();
            }
            dbFile.renameTo(new File(dbFile.getParent(), dbFileName));
            // Opens the renamed file under the uid's name, then loads the user stored in it.
            DatabaseHelper.getInstance().openDatabase(context, dbFileName);
            reloadUser();

            //save temp notes order
            NoteOrderUtil.saveNoteOrderForUser();
        } else {
            DatabaseHelper.getInstance()
                    .openDatabase(context, DatabaseHelper.getDbFileName(LoginHelper.getUid()));
            reloadUser();
        }
        // Runs on both branches, after the user has been reloaded.
        migrateDeviceBindFlag();
    }

    public ThirdPartLoginInfo getThirdPartLoginInfo() {
        return thirdPartLoginInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * Returns one of three code pairs, and the even code of each pair means has_bind_device is
     * true. With a token it switches to the user's database and returns 110/111. With no token,
     * when note-db exists or this is the first login, it opens note-db and returns 114/115;
     * otherwise it returns 112/113. Example: no token, no note-db, not first login and the flag
     * false gives 113.
     */
    public int getLoginStatus() {
        // Read before switchUserDatabase runs migrateDeviceBindFlag. If the migration sets the
        // flag during this call, this call still returns 111, and only later calls return 110.
        boolean hasBindDevice = SettingsManager.getDefault()
                .getBoolean("has_bind_device", false);
        if (TextUtils.isEmpty(LoginHelper.getToken())) {
            if (DatabaseHelper.databaseExists(context, "note-db")
                    || LoginHelper.isFirstLogin()) {
                // Cleared so that the first-login condition leads into this branch only once.
                LoginHelper.setIsFirstLogin(false);
                DatabaseHelper.getInstance().openDatabase(context, "note-db");
                return hasBindDevice ? 114 : 115;
            }
            return hasBindDevice ? 112 : 113;
        } else {
            switchUserDatabase();
            return hasBindDevice ? 110 : 111;
        }
    }

    /**
     * Starts from an empty UserInfo, so userInfo is non-null even when there is no session or no
     * stored row. The network receiver is registered only when a stored row is found.
     */
    public void loadUserFromDb() {
        userInfo = new UserInfo();
        DaoSession session = DatabaseHelper.getInstance().getSession();
        if (session == null) {
            return;
        }
        if (noteService != null) {
            noteService.reloadUserConfig();
        }
        List<UserInfo> users = session.getUserInfoDao().loadAll();
        if (users != null && users.size() != 0) {
            // Only the first stored row is used as the current user.
            userInfo = users.get(0);
            registerNetworkReceiver();
        }
    }

    public void requestThirdPartBindings() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50003);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Any exception from registration is caught and printed; the caller is not told, and the
     * receiver stays unregistered.
     */
    void registerNetworkReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appDispatcher.getContext().registerReceiver(networkReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android, unregistering a receiver that is not registered throws; the catch absorbs that,
     * so logout goes ahead even when no user was ever loaded.
     */
    void unregisterNetworkReceiver() {
        try {
            appDispatcher.getContext().unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestUserInfo() {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30005);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    public void clearThirdPartLoginInfo() {
        thirdPartLoginInfo = null;
    }

    /**
     * The guard is only on null. loadUserFromDb leaves an empty, non-null UserInfo when no row
     * exists, so the request is still sent in that case.
     */
    public void requestRefreshToken() {
        if (userInfo == null) {
            return;
        }
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30016);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * The account is lowercased, so it must be non-null; the other two arguments are sent as given
     * under request 30001.
     */
    public void requestRegister(String account, String passwdMd5, String sign) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30001);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", passwdMd5);
        dataBridge.putExtra("str_arg_3", sign);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Sets login_type to -1 and each of the six bind-status keys to 1; every local logout calls
     * this.
     */
    public void resetBindStatus() {
        SettingsManager.getDefault().putInt2("login_type", -1);
        SettingsManager.getDefault().putInt2("status_of_bind_phone", 1);
        SettingsManager.getDefault().putInt2("status_of_bind_mail", 1);
        SettingsManager.getDefault().putInt2("status_of_bind_wechat", 1);
        SettingsManager.getDefault().putInt2("status_of_bind_qq", 1);
        SettingsManager.getDefault().putInt2("status_of_bind_facebook", 1);
        SettingsManager.getDefault().putInt2("status_of_bind_google", 1);
    }

    /**
     * Request 30000 carries the lowercased account in str_arg_1, the second argument unchanged in
     * str_arg_2, and loginType in int_arg_1.
     */
    public void requestLogin(String account, String passwordOrCode, int loginType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30000);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", passwordOrCode);
        dataBridge.putExtra("int_arg_1", loginType);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * The content is sent as given, without the lowercasing applied to account fields.
     */
    public void sendFeedback(String content) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30013);
        dataBridge.putExtra("str_arg_1", content);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Request 30009: the lowercased account, then newPasswd and sign as given.
     */
    public void requestResetPassword(String account, String newPasswd, String sign) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30009);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", newPasswd);
        dataBridge.putExtra("str_arg_3", sign);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Request 30002: the lowercased account, then createPasswd and verifyCode as given.
     */
    public void requestRegisterByEmail(String account, String createPasswd, String verifyCode) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30002);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", createPasswd);
        dataBridge.putExtra("str_arg_3", verifyCode);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * int_arg_1 is always 1 here; account must be non-null.
     */
    public void requestSendVerifyCode(String account, int codeType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30003);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("int_arg_1", 1);
        dataBridge.putExtra("int_arg_2", codeType);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * A null user is ignored. detachAll clears greenDAO's cached UserInfo entities before
     * insertOrReplace, so later loads read the stored row. With no open session nothing is
     * written.
     */
    public void saveUserToDb(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        DaoSession session = DatabaseHelper.getInstance().getSession();
        if (session != null) {
            session.getUserInfoDao().detachAll();
            session.getUserInfoDao().insertOrReplace(userInfo);
        }
    }

    /**
     * If a dialog is already showing, this returns so repeated kicks show only one; the check is
     * made again on the main thread, where kicks reported by replies that arrived together are
     * handled one after another. The dialog is built on the main thread. With no current activity
     * nothing happens, not even a logout; with a finishing activity it logs out without a dialog.
     */
    private void showKickedDialog(final String message) {
        if (loginDialog != null && loginDialog.isShowing()) {
            return;
        }
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loginDialog != null && loginDialog.isShowing()) {
                    return;
                }
                // The current activity is looked up when the runnable runs on the main thread, not
                // when the kick arrived.
                final Activity activity = AppHolder.getApp().getCurrentActivity();
                if (activity == null) {
                    return;
                }
                if (activity != null && !activity.isFinishing()) {
                    CustomDialog.NormalDialogBuilder dialogBuilder =
                            new CustomDialog.NormalDialogBuilder(activity);
                    dialogBuilder.setTitle(
                                    R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                    .setMessage(message)
                                    .setSingleButton(R.string.common_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // Runs when the button is pressed, possibly much
                                                    // later. activity is the one captured when the
                                                    // dialog was built.
                                                    if (noteService != null) {
                                                        noteService.dismissAd(context);
                                                    }
                                                    dialog.dismiss();
                                                    // Cleared before logging out so that a later kick
                                                    // can show a new dialog.
                                                    loginDialog = null;
                                                    // A finished activity cannot start the login screen,
                                                    // so the application context starts it;
                                                    // FLAG_ACTIVITY_NEW_TASK is required when starting
                                                    // an activity from a non-activity context.
                                                    if (activity == null ||
                                                            activity.isFinishing()) {
                                                        Intent intent =
                                                                new Intent(context,
                                                                        LoginEntryActivity.class);
                                                        intent.putExtra("from_ac", 100);
                                                        intent.putExtra("keep_alive", false);
                                                        intent.setFlags(
                                                                Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        context.startActivity(intent);
                                                        // logout(false) skips the server request and runs
                                                        // only the local cleanup.
                                                        logout(false);
                                                    } else {
                                                        Intent i =
                                                                new Intent(activity,
                                                                        LoginEntryActivity.class);
                                                        i.putExtra("from_ac", 100);
                                                        i.putExtra("keep_alive", false);
                                                        activity.startActivity(i);
                                                        activity.finish();
                                                        logout(false);
                                                    }
                                                }
                                            });
                    loginDialog = dialogBuilder.create();
                    // With back and outside touches disabled, the button is the only way out, and
                    // both of its branches open the login screen and log out.
                    loginDialog.setCancelable(false);
                    loginDialog.setCanceledOnTouchOutside(false);
                    loginDialog.show();
                } else {
                    logout(false);
                }
            }
        });
    }

    /**
     * userId is sent as a string; userInfo must be non-null.
     */
    public void requestUpdateUserInfo(UserInfo userInfo) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30008);
        dataBridge.putExtra("str_arg_1", String.valueOf(userInfo.getUserId()));
        dataBridge.putExtra("str_arg_2", userInfo.getNickname());
        dataBridge.putExtra("str_arg_3", userInfo.getSex());
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * int_arg_1 is forwarded exactly as passed; only the username is lowercased.
     */
    public void requestCheckUsername(String username, int unusedArg) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30007);
        dataBridge.putExtra("int_arg_1", unusedArg);
        dataBridge.putExtra("str_arg_1", username.toLowerCase());
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * A null argument clears the held user, but nothing is written, because saveUserToDb ignores
     * null.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        saveUserToDb(this.userInfo);
    }

    /**
     * Request 30040 sends both values unchanged.
     */
    public void requestUploadDeviceInfo(String deviceSn, String deviceVersion) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30040);
        dataBridge.putExtra("str_arg_1", deviceSn);
        dataBridge.putExtra("str_arg_2", deviceVersion);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    public void requestCheckVerifyCode(String verifyCode, String account, int accountType,
                                       int codeType) {
        DataBridge dataBridge = new DataBridge();
        // Request 30006.
        dataBridge.setRequestCode(30006);
        // The account is lowercased but the code is not.
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", verifyCode);
        dataBridge.putExtra("int_arg_1", accountType);
        dataBridge.putExtra("int_arg_2", codeType);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * The uid is sent without the lowercasing applied to account fields.
     */
    public void requestThirdPartUnbind(String uid, int source) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50002);
        dataBridge.putExtra("int_arg_1", source);
        dataBridge.putExtra("str_arg_1", uid);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Request 30020: the lowercased account in str_arg_1 and the code as given in str_arg_2.
     */
    public void requestCheckResetCode(String verifyCode, String account) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30020);
        dataBridge.putExtra("str_arg_1", account.toLowerCase());
        dataBridge.putExtra("str_arg_2", verifyCode);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    public void requestRebind(String oldAccount, String newAccount, String verifyCode,
                              int accountType) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30012);
        // A null oldAccount or newAccount is passed through as null; otherwise both are lowercased.
        dataBridge.putExtra("str_arg_1", oldAccount != null ? oldAccount.toLowerCase() : oldAccount);
        dataBridge.putExtra("str_arg_2", newAccount != null ? newAccount.toLowerCase() : newAccount);
        dataBridge.putExtra("str_arg_3", verifyCode);
        dataBridge.putExtra("int_arg_1", accountType);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * The email must be non-null because it is lowercased.
     */
    public void sendActivateEmail(String email) {
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(30019);
        dataBridge.putExtra("str_arg_1", email.toLowerCase());
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    /**
     * Order matters. switchUserDatabase first opens the uid's database and loads whatever user it
     * already holds; setUserInfo then replaces that with the given user and saves it into the
     * newly opened database. In the reverse order, the save would go to the previous database and
     * the reload would overwrite the field.
     */
    public void onLoginSuccess(UserInfo userInfo) {
        switchUserDatabase();
        setUserInfo(userInfo);
        if (noteService != null) {
            noteService.resumePendingSave(0);
        }
    }

    public void onThirdPartLogin(String openId, String nickName, int gender, String avatarUrl,
                                 int thirdPartLoginType) {
        // The identity is kept locally before request 50000 is sent, so getThirdPartLoginInfo can
        // return it while the reply is pending; logout clears it.
        thirdPartLoginInfo = new ThirdPartLoginInfo();
        thirdPartLoginInfo.setUid(openId);
        thirdPartLoginInfo.setNickname(nickName);
        thirdPartLoginInfo.setHeadImgUrl(avatarUrl);
        thirdPartLoginInfo.setSex(gender);
        thirdPartLoginInfo.setSource(thirdPartLoginType);

        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50000);
        dataBridge.putExtra("str_arg_1", openId);
        dataBridge.putExtra("str_arg_2", nickName);
        dataBridge.putExtra("str_arg_3", avatarUrl);
        dataBridge.putExtra("int_arg_1", gender);
        dataBridge.putExtra("int_arg_2", thirdPartLoginType);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    public void requestThirdPartBind(String openId, String nickName, int gender, String avatarUrl,
                                     int thirdPartLoginType, boolean isLogin) {
        // Uses the same positional extras as onThirdPartLogin plus isLogin, under code 50001, and
        // stores nothing locally.
        DataBridge dataBridge = new DataBridge();
        dataBridge.setRequestCode(50001);
        dataBridge.putExtra("str_arg_1", openId);
        dataBridge.putExtra("str_arg_2", nickName);
        dataBridge.putExtra("str_arg_3", avatarUrl);
        dataBridge.putExtra("int_arg_1", gender);
        dataBridge.putExtra("int_arg_2", thirdPartLoginType);
        dataBridge.putExtra("boolean_arg_1", isLogin);
        appDispatcher.sendRequestAsync(AccountServlet.class, dataBridge);
    }

    private void showOtherDeviceDialog(String devInfo, long loginTime) {
        // The message is the alert text, a newline, the second ';'-separated field of devInfo when
        // there are at least two, a space, then the time. Example: "a;b;c" appends "b", and "a"
        // appends nothing. devInfo must be non-null.
        StringBuilder msg = new StringBuilder(200);
        msg.append(context.getString(R.string.login_view_alert_other_device)).append("\n");
        String[] devValues = devInfo.split(";");
        if (devValues.length >= 2) {
            msg.append(devValues[1]);
        }
        msg.append(" ");
        // loginTime is in seconds, so it is multiplied by 1000 because Date takes milliseconds.
        msg.append(DateUtils.format(new Date(loginTime * 1000), "yyyy-MM-dd HH:mm"));
        showKickedDialog(msg.toString());
    }

    /**
     * Ignored when not logged in. The device is disconnected at once, but logout waits for the
     * dialog's button, or happens at once if the current activity is finishing.
     */
    public void onKicked(KickInfo kickInfo) {
        if (!LoginHelper.isLogin()) {
            return;
        }
        if (noteService != null) {
            noteService.disconnectDevice(true);
        }
        if (kickInfo != null) {
            showOtherDeviceDialog(kickInfo.getDevIdentity(), kickInfo.getLastLoginTime());
        } else {
            showLoginExpiredDialog();
        }
    }

    /**
     * Returns at once when LoginHelper reports no login. true also sends request 30004; both paths
     * then run the same local cleanup.
     */
    public void logout(boolean isRequestService) {
        if (!LoginHelper.isLogin()) {
            return;
        }
        if (noteService != null) {
            noteService.disconnectDevice(true);
        }
        if (isRequestService) {
            sendLogoutRequest();
        } else {
            onLogoutComplete();
        }
    }

    /**
     * Inner, non-static class, so it holds this AccountManager. When a network becomes available
     * and the user is logged in, the token is refreshed after a 2000 ms delay on the main handler.
     */
    public class RyNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when there is no active network, which leads to the no-connection log.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                if (LoginHelper.isLogin()) {
                    // Each broadcast for an available network queues its own refresh, so several
                    // broadcasts in a row send several requests.
                    BaseApplication.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AccountManager.this.requestRefreshToken();
                        }
                    }, 2000);
                }
                // The network type affects only the log line; types other than Wi-Fi and mobile
                // log nothing.
                int netType = networkInfo.getType();
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    Logger.error("NETSTATUE", "当前网络状态为-wifi");
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    Logger.error("NETSTATUE", "当前网络状态为-mobile");
                }
            } else {
                Logger.error("NETSTATUE", "无网络连接");
            }
        }
    }
}
