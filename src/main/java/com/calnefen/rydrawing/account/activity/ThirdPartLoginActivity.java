/*
 * Presents a login screen that offers third-party sign-in through a row of platform icons, plus
 * phone and email buttons that hand off to LoginActivity. onCreate first decides whether phone
 * login is shown, then wires the views, probes which platform clients are installed, and attaches
 * the icon listener and the note service. Icon taps go through UMShareAPI, or through Google
 * Sign-In for the fourth icon, and the resulting profile reaches AccountManager.onThirdPartLogin.
 * LoginCallback, registered only between onStart and onStop, then opens the gallery or
 * LoginActivity. The loginType field is shared: the platform handlers write it, and LoginCallback
 * later reads it.
 */
package com.calnefen.rydrawing.account.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.view.ThirdPartLogIconView;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.LoadingButton;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.Map;

public class ThirdPartLoginActivity extends BaseActivity
    implements View.OnClickListener {

  private static final String TAG = "ThirdPartLogin";

  /**
   * Keys looked up in the profile map that onComplete receives from UMShareAPI.getPlatformInfo;
   * NAME_KEY, GENDER_KEY and ICON_URL_KEY below index the same map.
   */
  public static final String UID_KEY = "uid";

  public static final String NAME_KEY = "name";

  public static final String GENDER_KEY = "gender";

  public static final String ICON_URL_KEY = "iconurl";

  /**
   * Compared with the map's gender entry. A match with this constant gives gender 1, a match with
   * GENDER_FEMALE gives 2, and anything else gives 0.
   */
  public static final String GENDER_MALE = "男";

  public static final String GENDER_FEMALE = "女";

  /**
   * Compared by exact string equality with LocaleUtils.getTimeZoneName(), so the same offset
   * written in any other form does not match.
   */
  public static final String CHINA_TIME_ZONE = "GMT+08:00";

  /**
   * Indices that the icon view passes to onItemClick, one per icon. They select the platform,
   * while the codes written into loginType come from onComplete and handleGoogleSignInResult.
   */
  private static final int LOGIN_TYPE_WECHAT = 0;

  private static final int LOGIN_TYPE_QQ = 1;

  private static final int LOGIN_TYPE_FACEBOOK = 2;

  private static final int LOGIN_TYPE_GOOGLE = 3;

  /**
   * Matched in onActivityResult to send the result to handleGoogleSignInResult; every result is
   * also forwarded to UMShareAPI.
   */
  public static final int REQUEST_GOOGLE_SIGN_IN = 10001;

  /**
   * Starts true and changes only in onBackPressed.
   */
  private boolean keepAlive = true;

  /**
   * Written by onComplete (1, 3, 5 or 4) and by handleGoogleSignInResult (4), then stored as
   * "login_type". LoginCallback reuses it when it opens LoginActivity.
   */
  private int loginType = LOGIN_TYPE_WECHAT;

  private LoadingButton emailLoginButton;

  private LoadingButton phoneLoginButton;

  private ProgressDialog progressDialog;

  /**
   * Holds 0, 1 or 2 from the comparison in onComplete; Google sign-in passes 0 directly and does
   * not use this field.
   */
  private int gender = 0;

  private UMAuthListener authListener;

  private LoginCallback loginCallback;

  /**
   * The install flags are probed once in initAuth and never refreshed. When a platform's flag is
   * false, tapping its icon shows a download prompt instead of starting authorization.
   */
  private boolean wechatInstalled;

  private boolean qqInstalled;

  private boolean facebookInstalled;

  private boolean gmailInstalled;

  /**
   * The "from_ac" extra, or -1 when it is absent. The value 100 hides the back button and brings
   * in the keep_alive logic of onBackPressed and onDestroy; the value is forwarded to
   * LoginActivity unchanged.
   */
  private int fromSource;

  /**
   * Null until the end of initViews. Every use checks for null and for isShowing before calling
   * show or dismiss.
   */
  private CustomDialog.ProgressDialog2 loadingDialog;

  /**
   * Runs before setupIconView, so authListener and the install flags exist before any icon tap
   * reads them. QQ counts as installed if either of its two packages is present.
   */
  private void initAuth() {
    progressDialog = new ProgressDialog(this);
    createAuthListener();
    wechatInstalled = isAppInstalled("com.tencent.mm");
    qqInstalled = isAppInstalled("com.tencent.qqlite") || isAppInstalled("com.tencent.mobileqq");
    facebookInstalled = isAppInstalled("com.facebook.katana");
    gmailInstalled = isAppInstalled("com.google.android.gm");
  }

  ImageView backButton;

  ImageView logoImage;

  ThirdPartLogIconView logIconView;

  /**
   * ARouter resolves the "/note/service" route; the null check skips attachment when navigation
   * yields nothing.
   */
  @SuppressLint("CheckResult")
  private void attachNoteService() {
    NoteActivityCallback noteCallback =
        (NoteActivityCallback) ARouter.getInstance().build("/note/service").navigation();
    if (noteCallback != null) {
      noteCallback.attachActivity(this);
    }
  }

  /**
   * Each tap checks the network first, then its platform's install flag, and only then shows the
   * loading dialog, logs an analytics event and starts authorization. The early returns leave the
   * dialog hidden.
   */
  private void setupIconView() {
    loginCallback = new LoginCallback(this);
    logIconView.setOnThirdPartLogViewListener(
        new ThirdPartLogIconView.OnThirdPartLogViewListener() {
          @Override
          public void onItemClick(int index) {
            if (!NetworkUtils.isNetworkAvailable(ThirdPartLoginActivity.this)) {
              ToastUtils.makeToast(getApplicationContext(), R.string.system_msg_no_network, Toast.LENGTH_SHORT)
                  .show();
              return;
            }
            if (index == LOGIN_TYPE_WECHAT) {
              if (!wechatInstalled) {
                ToastUtils.makeToast(
                        getApplicationContext(), R.string.user_info_account_download_wechat, Toast.LENGTH_SHORT)
                    .show();
                return;
              }
              // The isShowing guard keeps repeated taps during a pending request from calling show
              // again.
              if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
              }
              MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_wechat_login");
              // The result arrives later through authListener's onComplete, onError or onCancel.
              UMShareAPI.get(getApplicationContext())
                  .getPlatformInfo(ThirdPartLoginActivity.this, SHARE_MEDIA.WEIXIN, authListener);
            } else if (index == LOGIN_TYPE_QQ) {
              if (!qqInstalled) {
                ToastUtils.makeToast(
                        getApplicationContext(), R.string.user_info_account_download_qq, Toast.LENGTH_SHORT)
                    .show();
                return;
              }
              if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
              }
              MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_QQ_login");
              UMShareAPI.get(getApplicationContext())
                  .getPlatformInfo(ThirdPartLoginActivity.this, SHARE_MEDIA.QQ, authListener);
            } else if (index == LOGIN_TYPE_FACEBOOK) {
              if (!facebookInstalled) {
                ToastUtils.makeToast(
                        getApplicationContext(), R.string.user_info_account_download_facebook, Toast.LENGTH_SHORT)
                    .show();
                return;
              }
              if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
              }
              MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_Facebook_login");
              UMShareAPI.get(getApplicationContext())
                  .getPlatformInfo(ThirdPartLoginActivity.this, SHARE_MEDIA.FACEBOOK, authListener);
            } else if (index == LOGIN_TYPE_GOOGLE) {
              if (!gmailInstalled) {
                ToastUtils.makeToast(
                        getApplicationContext(), R.string.user_info_account_download_google, Toast.LENGTH_SHORT)
                    .show();
                return;
              }
              if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
              }
              MobclickAgent.onEvent(ThirdPartLoginActivity.this, "tap_Google_login");
              // Google uses the Play services client instead of authListener; its result comes
              // back through onActivityResult.
              startGoogleSignIn();
            }
          }
        });
  }

  /**
   * The activity stays open behind LoginActivity. keep_alive is the inverse of the
   * "is_from_user_info" extra, which defaults to false, so a launch without that extra passes
   * true. Callers pass 6 (phone) or 7 (email) from the buttons, or loginType from LoginCallback.
   */
  private void startLoginActivity(int loginType) {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra("from_ac", fromSource);

    if (!getBooleanParam("is_from_user_info", false)) {
      intent.putExtra("keep_alive", true);
    } else {
      intent.putExtra("keep_alive", false);
    }

    SettingsManager.getDefault().putInt2("login_type", loginType);
    intent.putExtra("from_item", loginType);
    startActivity(intent);
  }

  /**
   * Reads "is_china_mainland_phone_login_show", so updatePhoneLoginVisibilityState must have
   * written that setting first.
   */
  private void initViews() {

    Logger.debug("system timezone", "" + LocaleUtils.getTimeZoneName());

    fromSource = getIntParam("from_ac", -1);

    backButton = findViewById(R.id.back_btn);
    backButton.setOnClickListener(this);

    logIconView = findViewById(R.id.view_3rd_part_log_item);

    // When phone login is shown, a Chinese locale puts phone on button 1 and email on button 2,
    // and other locales swap them. When it is hidden, button 1 is taken as phone and hidden, so
    // only email remains.
    if (SettingsManager.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
      if (LocaleUtils.isChineseLocale()) {
        phoneLoginButton = findViewById(R.id.login_btn_1);
        emailLoginButton = findViewById(R.id.login_btn_2);
      } else {
        emailLoginButton = findViewById(R.id.login_btn_1);
        phoneLoginButton = findViewById(R.id.login_btn_2);
      }
    } else {
      phoneLoginButton = findViewById(R.id.login_btn_1);
      phoneLoginButton.setVisibility(View.GONE);
      emailLoginButton = findViewById(R.id.login_btn_2);
      emailLoginButton.setSelected(true);
    }

    phoneLoginButton.setText(R.string.login_view_phone_login_button);
    // Button 1 is marked selected whatever role it was given above.
    findViewById(R.id.login_btn_1).setSelected(true);
    phoneLoginButton.setOnClickListener(this);

    emailLoginButton.setText(R.string.login_view_email_login_button);
    emailLoginButton.setEnabled(true);
    emailLoginButton.setOnClickListener(this);
    // Origin 100 hides the back button, which leaves system back (onBackPressed) as the only way
    // out.
    if (fromSource == 100) {
      backButton.setVisibility(View.GONE);
    }
    logoImage = findViewById(R.id.third_part_logo_icon);
    GlideFacade.getGlideRequests(this)
        .load(R.drawable.preview_third_login)
        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
        .fitCenter()
        .into(logoImage);
    // This one dialog is shared by the icon taps, authListener, LoginCallback and the Google
    // result handler.
    loadingDialog = new CustomDialog.ProgressDialog2(this, true);
    loadingDialog.setMessage(getString(R.string.login_view_logging));
  }

  /**
   * Hides phone login only when all three tests hold: a non-Chinese locale, a time zone name other
   * than CHINA_TIME_ZONE, and a false "is_china_mainland_phone_login" setting. For example, an
   * English locale in GMT+08:00 still shows phone login, because the time zone test fails.
   */
  private void updatePhoneLoginVisibilityState() {
    if (!LocaleUtils.isChineseLocale()
        && !LocaleUtils.getTimeZoneName().equals(CHINA_TIME_ZONE)
        && !SettingsManager.getDefault().getBoolean("is_china_mainland_phone_login", false)) {
      SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login_show", false);
    } else {
      SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login_show", true);
    }
  }

  private void createAuthListener() {
    authListener =
        new UMAuthListener() {

          @Override
          public void onStart(SHARE_MEDIA share_media) {}

          @Override
          public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // A null map returns after only a debug log, so nothing is stored and AccountManager
            // is not called.
            if (data == null) {
              Logger.debug("nameuid", "null");
              return;
            }
            // Reset before the switch. A platform outside the four cases keeps LOGIN_TYPE_WECHAT,
            // and its key stays empty, so no uid is stored.
            loginType = LOGIN_TYPE_WECHAT;
            String key = "";
            // Each platform maps to a login code and a uid settings key; QQ, for example, gives
            // loginType 3 and stores the uid under "uid_of_qq".
            switch (platform) {
              case WEIXIN:
                loginType = 1;
                key = "uid_of_wechat";
                break;
              case QQ:
                loginType = 3;
                key = "uid_of_qq";
                break;
              case FACEBOOK:
                loginType = 5;
                key = "uid_of_facebook";
                break;
              case GOOGLEPLUS:
                loginType = 4;
                key = "uid_of_google";
                break;
              default:
                break;
            }

            // Calling equals on the constant means a missing gender entry (null) falls through to
            // 0 instead of throwing.
            if (ThirdPartLoginActivity.GENDER_MALE.equals(
                data.get(ThirdPartLoginActivity.GENDER_KEY))) {
              gender = 1;
            } else if (ThirdPartLoginActivity.GENDER_FEMALE.equals(
                data.get(ThirdPartLoginActivity.GENDER_KEY))) {
              gender = 2;
            } else {
              gender = 0;
            }

            // keep the uid of this platform
            if (!TextUtils.isEmpty(key)) {
              SettingsManager.getDefault().putString2(key, data.get(ThirdPartLoginActivity.UID_KEY));
            }
            SettingsManager.getDefault().putInt2("login_type", loginType);

            // Gets the same uid, name, icon URL and the derived gender and loginType; account
            // results then reach LoginCallback through the registry.
            AccountManager.getInstance()
                .onThirdPartLogin(
                    data.get(ThirdPartLoginActivity.UID_KEY),
                    data.get(ThirdPartLoginActivity.NAME_KEY),
                    gender,
                    data.get(ThirdPartLoginActivity.ICON_URL_KEY),
                    loginType);

            SocializeUtils.safeCloseDialog(progressDialog);
            Logger.debug(
                "Mapoutput:uid", "" + data.get(ThirdPartLoginActivity.UID_KEY)); // 获取uid

            Logger.debug(
                "Mapoutput:name", "" + data.get(ThirdPartLoginActivity.NAME_KEY));

            Logger.debug(
                "Mapoutput:gender", "" + data.get(ThirdPartLoginActivity.GENDER_KEY));

            Logger.debug(
                "Mapoutput:iconurl", "" + data.get(ThirdPartLoginActivity.ICON_URL_KEY));
          }

          @Override
          public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
            // Errors and cancels only dismiss the loading dialog, and errors also show a network
            // error toast. loginType and the stored settings stay unchanged.
            if (loadingDialog != null && loadingDialog.isShowing()) {
              loadingDialog.dismiss();
            }
            ToastUtils.makeToast(
                    getApplicationContext(),
                    R.string.system_msg_networking_error,
                    Toast.LENGTH_SHORT)
                .show();
          }

          @Override
          public void onCancel(SHARE_MEDIA share_media, int action) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
              loadingDialog.dismiss();
            }
          }
        };
  }

  /**
   * Requests the default sign-in plus the email scope; no ID token is requested, so the handler
   * treats getIdToken as possibly null.
   */
  private void startGoogleSignIn() {
    GoogleSignInOptions gso =
        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    Intent signInIntent = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso).getSignInIntent();
    startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
  }

  @Override
  protected void onLoginSuccess() {
    // Skips finish when the activity is already finishing, for example after navigateToGallery.
    if (isFinishing()) {
      return;
    }
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Every result goes to UMShareAPI, which reports platform results to authListener; only
    // REQUEST_GOOGLE_SIGN_IN is also handled here.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
      handleGoogleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data));
    }
  }

  @Override
  public void onBackPressed() {
    // Only for origin 100 does keepAlive take the "keep_alive" extra (default true); after finish,
    // onDestroy uses it to decide whether to exit the app.
    if (fromSource == 100) {
      keepAlive = getBooleanParam("keep_alive", true);
    }
    finish();
  }

  @Override
  public void onClick(View v) {

    // With no network, every click except back is refused with a toast, so back still works
    // offline.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      if (v.getId() != R.id.back_btn) {
        ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
        return;
      }
    }

    if (v.getId() == R.id.back_btn) {
      MobclickAgent.onEvent(this, "tap_cancel_login");
      finish();
    } else if (v.getId() == R.id.login_btn_1) {
      // Button 1's role depends on the locale alone: a Chinese locale opens phone login (6), and
      // any other opens email (7). This matches initViews, where the button is hidden when phone
      // login is off.
      if (LocaleUtils.isChineseLocale()) {
        MobclickAgent.onEvent(this, "tap_phone_login");
        startLoginActivity(6);
      } else {
        startLoginActivity(7);
        MobclickAgent.onEvent(this, "tap_email_login");
      }
    } else if (v.getId() == R.id.login_btn_2) {
      // Button 2 opens email when phone login is hidden or the locale is Chinese, and phone
      // otherwise, matching the order chosen in initViews.
      if (!SettingsManager.getDefault().getBoolean("is_china_mainland_phone_login_show")) {
        startLoginActivity(7);
        MobclickAgent.onEvent(this, "tap_email_login");
      } else if (LocaleUtils.isChineseLocale()) {
        startLoginActivity(7);
        MobclickAgent.onEvent(this, "tap_email_login");
      } else {
        startLoginActivity(6);
        MobclickAgent.onEvent(this, "tap_phone_login");
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.login_activity_third_part_log);

    // Must precede initViews, which reads the setting written here. initAuth must precede
    // setupIconView, which hands taps to authListener.
    updatePhoneLoginVisibilityState();

    initViews();

    initAuth();

    setupIconView();

    attachNoteService();
  }

  @Override
  protected void onLoginFailedBase() {}

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Dismissed before teardown so the dialog window does not outlive the activity.
    if (loadingDialog != null && loadingDialog.isShowing()) {
      loadingDialog.dismiss();
    }

    // Releases UMShareAPI's hold on this activity.
    UMShareAPI.get(this).release();
    // keepAlive becomes false only through onBackPressed with fromSource 100 and a "keep_alive"
    // extra of false. The back button's finish() leaves it true.
    if (fromSource == 100 && !keepAlive) {
      AppHolder.getInstance().exitApp();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When the flag is set, stored third-party login info and bind status are cleared. The flag is
    // reset on every resume, so each setting of it triggers the clearing once.
    if (SettingsManager.getDefault().getBoolean("is_from_login_activity")) {
      AccountManager accountManager = AccountManager.getInstance();
      accountManager.clearThirdPartLoginInfo();
      accountManager.resetBindStatus();
    }
    SettingsManager.getDefault().putBoolean2("is_from_login_activity", false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Any exception from UMShareAPI's state saving is logged and swallowed, so saving the activity
    // state still completes.
    try {
      UMShareAPI.get(this).onSaveInstanceState(outState);
    } catch (Exception e) {
      Logger.error(TAG, "onSaveInstanceState " + e.getMessage());
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Pairs with onStop, so loginCallback is registered only while the activity is started. The
    // unregister first clears any earlier registration.
    AccountListenerRegistry.unregister(loginCallback);
    AccountListenerRegistry.register(loginCallback);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AccountListenerRegistry.unregister(loginCallback);
  }

  /**
   * Returns false when the package manager throws NameNotFoundException, after printing the stack
   * trace. Flags 0 asks for no extra package details.
   */
  private boolean isAppInstalled(String packageName) {

    PackageInfo packageInfo;

    try {
      packageInfo = getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      packageInfo = null;
      e.printStackTrace();
    }

    return packageInfo != null;
  }

  /**
   * Observer for account results. It can touch loadingDialog and loginType directly because it is
   * an inner class.
   */
  private class LoginCallback extends LoginResultObserver {

    public LoginCallback(final Context context) {
      super(context);
    }

    @Override
    public void onHasUserInfoChecked(int status, boolean hasUserInfo) {
      if (status == 0) {
        if (hasUserInfo) {
          navigateToGallery();
        } else {
          startLoginActivity(loginType);
        }
      } else if (status == 1700) {
        startLoginActivity(loginType);
      } else {
        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.dismiss();
        }
        String message =
            ThirdPartLoginActivity.this.getString(R.string.server_user_info_can_not_conn_server)
                + "("
                + status
                + ")";

        ToastUtils.makeToast(ThirdPartLoginActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Stores loginType again, routes to "/note/gallery" with FLAG_ACTIVITY_CLEAR_TOP and finishes
     * this activity. The success toast uses the application context, so it can still show after
     * finish.
     */
    void navigateToGallery() {
      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
      SettingsManager.getDefault().putInt2("login_type", loginType);
      ARouter.getInstance()
          .build("/note/gallery")
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .navigation(ThirdPartLoginActivity.this);
      ThirdPartLoginActivity.this.finish();
      ToastUtils.makeToast(
              ThirdPartLoginActivity.this.getApplicationContext(),
              ThirdPartLoginActivity.this.getResources().getString(R.string.login_view_login_success),
              Toast.LENGTH_SHORT)
          .show();
    }

    @Override
    public void onLoginSucceeded() {
      navigateToGallery();
    }
  }

  /**
   * getResult throws ApiException when the sign-in task failed, including a cancelled sign-in;
   * those cases only dismiss the dialog and show the network error toast. On success it mirrors
   * onComplete with gender 0 and passes the photo URL as text, or null.
   */
  private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      GoogleSignInAccount account =
          completedTask.getResult(com.google.android.gms.common.api.ApiException.class);
      if (account != null) {
        String personName = account.getDisplayName();
        String personGivenName = account.getGivenName();
        String personFamilyName = account.getFamilyName();
        String personEmail = account.getEmail();
        String personId = account.getId();
        String personIdToken = account.getIdToken();
        Uri personPhoto = account.getPhotoUrl();

        Logger.debug("GoogleSignInAccount personName", personName);
        Logger.debug("GoogleSignInAccount personGivenName", personGivenName);
        Logger.debug("GoogleSignInAccount personFamilyName", personFamilyName);
        Logger.debug("GoogleSignInAccount personEmail", personEmail);
        Logger.debug("GoogleSignInAccount personId", personId);

        if (personIdToken != null) {
          // the token itself is a credential and is not logged
          Logger.debug("GoogleSignInAccount personIdToken", "present");
        }

        // The same code onComplete uses for GOOGLEPLUS, so both Google paths store the same
        // "login_type".
        loginType = 4;
        SettingsManager.getDefault().putInt2("login_type", loginType);
        AccountManager accountManager = AccountManager.getInstance();
        if (personPhoto != null) {
          Logger.debug("GoogleSignInAccount personPhoto", personPhoto.toString());
          accountManager.onThirdPartLogin(personId, personName, 0, personPhoto.toString(), loginType);
        } else {
          accountManager.onThirdPartLogin(personId, personName, 0, null, loginType);
        }
      }
    } catch (com.google.android.gms.common.api.ApiException e) {
      if (loadingDialog != null && loadingDialog.isShowing()) {
        loadingDialog.dismiss();
      }
      ToastUtils.makeToast(
              getApplicationContext(),
              R.string.system_msg_networking_error,
              Toast.LENGTH_SHORT)
          .show();
    }
  }
}
