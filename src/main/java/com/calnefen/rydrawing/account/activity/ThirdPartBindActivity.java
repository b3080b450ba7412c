/*
 * Shows which sign-in methods (phone, email, WEIXIN, QQ, FACEBOOK and Google) are linked to the
 * user's account, and lets the user bind or unbind each one. On create it paints each row from
 * values kept in SettingsManager, then registers AccountBindCallback and asks AccountManager for
 * user info and bindings, whose answers repaint the rows. Binding a social platform goes through
 * the Umeng SDK's getPlatformInfo; Google goes through Google Sign-In and onActivityResult. Each
 * path fills the shared current* fields and then asks AccountManager to bind or unbind. The
 * server's answer arrives in the callback, which calls updateBindStatus, and that method relies on
 * the current* fields still naming the platform the request was for. Phone and email rows are
 * driven by UserInfo and open other activities instead of binding in place.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.util.ThirdPartBindingSaver;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.reactivex.annotations.NonNull;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the click listener for the six bind buttons and the back button. A platform's binding
 * state lives in three places: its button's selected flag, which of its row views are visible, and
 * SettingsManager keys such as status_of_bind_qq.
 */
public class ThirdPartBindActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These are keys and values read from the result map the SDK passes to platformInfoListener. A
     * gender entry equal to GENDER_MALE becomes 1 and one equal to GENDER_FEMALE becomes 2.
     */
    public static final String      GENDER_KEY = "gender";
    public static final String      ICON_URL_KEY = "iconurl";
    public static final String      GENDER_MALE = "男";
    public static final String      GENDER_FEMALE = "女";
    /**
     * onActivityResult uses this code to tell the Google sign-in result apart from the results it
     * forwards to UMShareAPI.
     */
    public static final int         REQUEST_CODE_GOOGLE_SIGN_IN = 10001;
    /**
     * These are map keys, not Intent extras: platformInfoListener reads the platform uid and
     * display name under them.
     */
    public static final String      EXTRA_UID = "uid";
    public static final String      EXTRA_NAME = "name";

    private TextView                thirdPartBindTip;

    /**
     * Each platform has a not-bound label, a bound label and a login name view.
     * setBindViewsVisible shows either the first one or the other two, never a mix.
     */
    private TextView                notBindPhoneView;
    private TextView                notBindEmailView;
    private TextView                notBindWechatView;
    private TextView                notBindQqView;
    private TextView                notBindFacebookView;
    private TextView                notBindGoogleView;
    private TextView                boundPhoneView;
    private TextView                boundEmailView;
    private TextView                boundWechatView;
    private TextView                boundQqView;
    private TextView                boundFacebookView;
    private TextView                boundGoogleView;
    private TextView                phoneLoginNameView;
    private TextView                emailLoginNameView;
    private TextView                wechatLoginNameView;
    private TextView                qqLoginNameView;
    private TextView                facebookLoginNameView;
    private TextView                googleLoginNameView;

    /**
     * A selected bind button means the platform is bound, so onClick offers to unbind it instead
     * of binding.
     */
    private TextView                phoneBindButton;
    private TextView                emailBindButton;
    private TextView                wechatBindButton;
    private TextView                qqBindButton;
    private TextView                facebookBindButton;
    private TextView                googleBindButton;
    private ImageView               backButton;

    private AccountBindCallback     callback;
    private CustomDialog            dialog;
    /**
     * One listener object serves every platform; the SHARE_MEDIA the SDK passes to it picks the
     * row and keys to use.
     */
    private UMAuthListener          platformInfoListener;
    private UMAuthListener          unbindListener;

    /**
     * These are set once in initData from the installed packages. When one is false, that
     * platform's button only shows a download hint.
     */
    private boolean                 wechatInstalled;
    private boolean                 qqInstalled;
    private boolean                 facebookInstalled;
    private boolean                 googleInstalled;

    /**
     * Bind types used across this class are 1 WEIXIN, 3 QQ, 4 Google, 5 FACEBOOK, 6 phone and 7
     * email. restoreBindState has no case for 6 or 7, so the phone and email rows start as not
     * bound until UserInfo arrives.
     */
    private final int               phoneBindType = 6;
    private final int               emailBindType = 7;
    /**
     * The current* fields record which platform the pending bind or unbind request is for. The
     * flow that starts a request sets them, and updateBindStatus reads them when the result
     * arrives. A result is therefore applied to whichever platform they name at that moment.
     */
    private int                     currentBindType = 0;
    private String                  currentStatusKey;
    private String                  currentUidKey = "unknown";
    private String                  currentNicknameKey;
    private String                  currentNickname = "unknown";
    /**
     * 0 unknown, 1 male, 2 female; this value is sent with the bind request, and Google binds pass
     * 0 directly instead.
     */
    int                             currentGender = 0;

    private TextView                currentBindButton;
    private TextView                currentNotBoundView;
    private TextView                currentBoundView;
    private TextView                currentLoginNameView;

    /**
     * Opens Google's sign-in screen with the email request added. The chosen account returns
     * through onActivityResult under REQUEST_CODE_GOOGLE_SIGN_IN.
     */
    private void startGoogleSignIn() {
        GoogleSignInClient client = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        Intent intent = client.getSignInIntent();
        startActivityForResult(intent, REQUEST_CODE_GOOGLE_SIGN_IN);
    }



    /**
     * Signs out of Google first. When that task completes, whether or not it succeeded, it points
     * the current* fields at the Google row and asks the server to unbind the uid stored under
     * uid_of_google.
     */
    private void unbindGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient googleSignInClient= GoogleSignIn.getClient(this, gso);
        if (googleSignInClient == null) {
            return;
        }
        Task<Void> task = googleSignInClient.signOut();
        task.addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                currentBindType = 4;
                currentStatusKey = "status_of_bind_google";
                currentBindButton = googleBindButton;
                currentNotBoundView = notBindGoogleView;
                currentBoundView = boundGoogleView;
                currentLoginNameView = googleLoginNameView;

                currentNicknameKey = "nickname_of_bind_google";
                currentUidKey = "uid_of_google";

                // The answer arrives in onThirdPartUnbindResult, which uses the Google fields set
                // just above.
                AccountManager.getInstance().requestThirdPartUnbind(SettingsManager.getDefault().getString(currentUidKey), currentBindType);

            }
        });
    }

    /**
     * Binds the view fields and click listeners, then paints every row from stored state. It must
     * run before initData, because the callback results and refreshBindViews write to these views.
     */
    private void initViews() {
        notBindPhoneView = (TextView) findViewById(R.id.not_bind_phone_number);
        notBindEmailView = (TextView) findViewById(R.id.not_bind_email_account);
        notBindWechatView = (TextView) findViewById(R.id.not_bind_wechat_account);
        notBindQqView = (TextView) findViewById(R.id.not_bind_qq_account);
        notBindFacebookView = (TextView) findViewById(R.id.not_bind_facebook_account);
        notBindGoogleView = (TextView) findViewById(R.id.not_bind_google_account);
        boundPhoneView = (TextView) findViewById(R.id.bound_phone_number);
        boundEmailView = (TextView) findViewById(R.id.bound_email_account);
        boundWechatView = (TextView) findViewById(R.id.bound_wechat_account);
        boundQqView = (TextView) findViewById(R.id.bound_qq_account);
        boundFacebookView = (TextView) findViewById(R.id.bound_facebook_account);
        boundGoogleView = (TextView) findViewById(R.id.bound_google_account);
        phoneLoginNameView = (TextView) findViewById(R.id.phone_number);
        emailLoginNameView = (TextView) findViewById(R.id.email_login_name);
        wechatLoginNameView = (TextView) findViewById(R.id.wechat_login_name);
        qqLoginNameView = (TextView) findViewById(R.id.qq_login_name);
        facebookLoginNameView = (TextView) findViewById(R.id.facebook_login_name);
        googleLoginNameView = (TextView) findViewById(R.id.google_login_name);

        phoneBindButton = (TextView) findViewById(R.id.phone_bind_button);
        emailBindButton = (TextView) findViewById(R.id.email_bind_button);
        wechatBindButton = (TextView) findViewById(R.id.wechat_bind_button);
        qqBindButton = (TextView) findViewById(R.id.qq_bind_button);
        facebookBindButton = (TextView) findViewById(R.id.facebook_bind_button);
        googleBindButton = (TextView) findViewById(R.id.google_bind_button);

        // For Dutch and Japanese, all six bind buttons take their pixel text size from the
        // login_third_part_bind_bind_button_dutch_text_size dimension.
        if (LocaleUtils.getLanguage().equals("nl") || LocaleUtils.getLanguage().equals("ja")) {
            phoneBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            emailBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            wechatBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            qqBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            facebookBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
            googleBindButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(this,R.dimen.login_third_part_bind_bind_button_dutch_text_size));
        }

        backButton = (ImageView) findViewById(R.id.back_btn_third_part_bind);

        phoneBindButton.setOnClickListener(this);
        emailBindButton.setOnClickListener(this);
        wechatBindButton.setOnClickListener(this);
        qqBindButton.setOnClickListener(this);
        facebookBindButton.setOnClickListener(this);
        googleBindButton.setOnClickListener(this);

        thirdPartBindTip = (TextView) findViewById(R.id.third_part_bind_tip);
        if (LocaleUtils.isSupportedLanguage() || LocaleUtils.isJapanese()) {
            thirdPartBindTip.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    ,getResources().getDimensionPixelSize(R.dimen.login_third_part_bind_guide_tip_size));
        }

        backButton.setOnClickListener(this);
        Logger.error("failedToThisNode","failed");
        // Stored status is read here, before the server answers, so the rows show the last known
        // state at once.
        refreshBindViews();



    }
    /**
     * Registers the callback and then issues the user info and bindings requests, whose answers
     * arrive in onUserInfoLoaded and onThirdPartBindingsLoaded.
     */
    private void initData() {
        this.callback = new AccountBindCallback(this);
        CallbackRegistry.register(callback);
        AccountManager am = AccountManager.getInstance();
        am.requestUserInfo();
        am.requestThirdPartBindings();
        wechatInstalled = isPackageInstalled("com.tencent.mm");
        // QQ counts as installed if either of two client packages is present.
        qqInstalled = (isPackageInstalled("com.tencent.qqlite") || isPackageInstalled("com.tencent.mobileqq"));
        facebookInstalled = isPackageInstalled("com.facebook.katana");
        // The Google button checks for this package before it starts sign-in.
        googleInstalled = isPackageInstalled("com.google.android.gm");
        initAuthListeners();
    }

    private void initAuthListeners() {
        platformInfoListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                if (map == null) {
                    Logger.debug("nameuid","null");
                    return;
                }
                // Reset so that a platform with no case below is sent as type 0. In that case the
                // other current* fields keep the values from the previous flow.
                currentBindType = 0;
                switch (share_media) {
                    case WEIXIN:
                        currentBindType = 1;
                        currentStatusKey = "status_of_bind_wechat";
                        currentBindButton = wechatBindButton;
                        currentNotBoundView = notBindWechatView;
                        currentBoundView = boundWechatView;
                        currentLoginNameView = wechatLoginNameView;

                        currentNicknameKey = "nickname_of_bind_wechat";
                        currentUidKey = "uid_of_wechat";
                        break;
                    case QQ:
                        currentBindType = 3;
                        currentStatusKey = "status_of_bind_qq";
                        currentBindButton = qqBindButton;
                        currentNotBoundView = notBindQqView;
                        currentBoundView = boundQqView;
                        currentLoginNameView = qqLoginNameView;

                        currentNicknameKey = "nickname_of_bind_qq";
                        currentUidKey = "uid_of_qq";
                        break;
                    case FACEBOOK:
                        currentBindType = 5;
                        currentStatusKey = "status_of_bind_facebook";
                        currentBindButton = facebookBindButton;
                        currentNotBoundView = notBindFacebookView;
                        currentBoundView = boundFacebookView;
                        currentLoginNameView = facebookLoginNameView;

                        currentNicknameKey = "nickname_of_bind_facebook";
                        currentUidKey = "uid_of_facebook";
                        break;
                    default:
                        break;
                }

                // Example: a gender entry equal to GENDER_FEMALE sets 2; a missing entry or any
                // other value sets 0.
                if (ThirdPartBindActivity.GENDER_MALE.equals(map.get(ThirdPartBindActivity.GENDER_KEY))) {
                    currentGender = 1;
                } else if (GENDER_FEMALE.equals(map.get(GENDER_KEY))) {
                    currentGender = 2;
                } else {
                    currentGender = 0;
                }

                // The uid is stored so a later unbind can send it to requestThirdPartUnbind.
                if (!"unknown".equals(currentUidKey)) {
                    // Skipped while currentUidKey still holds its initial "unknown". Otherwise the
                    // map's uid entry is written under the platform's uid key.
                    SettingsManager.getDefault().putString(currentUidKey, map.get(EXTRA_UID));
                }
                // Kept until the bind result arrives, so updateBindStatus can show the name and
                // store it under currentNicknameKey.
                currentNickname = map.get(EXTRA_NAME);

                // The result comes back in onThirdPartBindResult, which calls updateBindStatus
                // using the fields set above.
                AccountManager.getInstance().requestThirdPartBind(map.get(EXTRA_UID), map.get(EXTRA_NAME),
                        currentGender, map.get(ICON_URL_KEY), currentBindType, false);

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                // Errors only show a toast and change no state; a cancel is ignored entirely.
                ToastUtils.makeToast(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {

            }
        };
        // After the SDK deletes its authorization, asks the server to unbind using the uid stored
        // at bind time. The result arrives in onThirdPartUnbindResult.
        unbindListener = new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> map) {
                // uidKey is a local variable, so currentUidKey keeps whatever an earlier flow set.
                String uidKey = "";
                switch (share_media) {
                    case WEIXIN:
                        currentBindType = 1;
                        currentStatusKey = "status_of_bind_wechat";
                        currentBindButton = wechatBindButton;
                        currentNotBoundView = notBindWechatView;
                        currentBoundView = boundWechatView;
                        currentLoginNameView = wechatLoginNameView;

                        currentNicknameKey = "nickname_of_bind_wechat";
                        uidKey = "uid_of_wechat";
                        break;
                    case QQ:
                        currentBindType = 3;
                        currentStatusKey = "status_of_bind_qq";
                        currentBindButton = qqBindButton;
                        currentNotBoundView = notBindQqView;
                        currentBoundView = boundQqView;
                        currentLoginNameView = qqLoginNameView;

                        currentNicknameKey = "nickname_of_bind_qq";
                        uidKey = "uid_of_qq";
                        break;
                    case FACEBOOK:
                        currentBindType = 5;
                        currentStatusKey = "status_of_bind_facebook";
                        currentBindButton = facebookBindButton;
                        currentNotBoundView = notBindFacebookView;
                        currentBoundView = boundFacebookView;
                        currentLoginNameView = facebookLoginNameView;

                        currentNicknameKey = "nickname_of_bind_facebook";
                        uidKey = "uid_of_facebook";
                        break;
                    default:
                        break;
                }

                // Sends the uid saved when the platform was bound, together with the type chosen
                // above.
                AccountManager.getInstance().requestThirdPartUnbind(SettingsManager.getDefault().getString(uidKey), currentBindType);

            }

            @Override
            public void onError(SHARE_MEDIA share_media, int action, Throwable throwable) {
                ToastUtils.makeToast(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int action) {

            }
        };
    }

    /**
     * Phone and email pass types 6 and 7, which restoreBindState never marks as bound. Those two
     * rows therefore appear not bound here until updateAccountInfo sets them from UserInfo.
     */
    private void refreshBindViews() {
        setBindViewsVisible(notBindPhoneView , boundPhoneView
                , phoneLoginNameView, restoreBindState(phoneBindType) );
        setBindViewsVisible(notBindEmailView , boundEmailView
                , emailLoginNameView, restoreBindState(emailBindType) );
        setBindViewsVisible(notBindWechatView , boundWechatView
                , wechatLoginNameView, restoreBindState(1) );
        setBindViewsVisible(notBindQqView , boundQqView
                , qqLoginNameView, restoreBindState(3) );
        setBindViewsVisible(notBindFacebookView , boundFacebookView
                , facebookLoginNameView, restoreBindState(5) );
        setBindViewsVisible(notBindGoogleView , boundGoogleView
                , googleLoginNameView, restoreBindState(4) );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Umeng SDK so its WEIXIN, QQ and FACEBOOK auth flows can finish.
        // The Google result is handled only when it carries its own request code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Without a network, every button except back shows a toast and does nothing else.
        if (!NetworkUtils.isNetworkConnected(this) && view.getId() != R.id.back_btn_third_part_bind) {
            ToastUtils.makeToast(this, R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // Example: a user with a non-empty phone opens BindGuideActivity with that phone as
        // "account". With no phone, NewBindActivity opens with TYPE_PHONE.
        if (view.getId() == R.id.phone_bind_button) {
            if (!TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getPhone())) {
                Intent intent = new Intent(ThirdPartBindActivity.this,BindGuideActivity.class);
                intent.putExtra("account",AccountManager.getInstance().getUserInfo().getPhone());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this,NewBindActivity.class);
                intent.putExtra("account_type",NewBindActivity.TYPE_PHONE);
                startActivity(intent);
            }

            // The analytics event is logged on every phone tap, whichever activity opens.
            MobclickAgent.onEvent(this, "tap_change_phone");
        } else if (view.getId() == R.id.email_bind_button) {
            if (!TextUtils.isEmpty(AccountManager.getInstance().getUserInfo().getEmail())) {
                Intent intent = new Intent(ThirdPartBindActivity.this,BindGuideActivity.class);
                intent.putExtra("account",AccountManager.getInstance().getUserInfo().getEmail());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this,NewBindActivity.class);
                intent.putExtra("account_type",NewBindActivity.TYPE_EMAIL);
                startActivity(intent);

            }

            MobclickAgent.onEvent(this, "tap_email");
        } else if (view.getId() == R.id.wechat_bind_button) {
            // Each platform has three cases. A missing app gives a download hint; a selected
            // button means bound and asks to unbind; otherwise the SDK fetches the profile and
            // platformInfoListener carries on.
            if (!wechatInstalled) {
                ToastUtils.makeToast(getApplicationContext(),
                        R.string.user_info_account_download_wechat, Toast.LENGTH_SHORT).show();
            } else if (wechatBindButton.isSelected()) {
                MobclickAgent.onEvent(this, "tap_Wechat_unbind");
                showUnbindDialog(1, SHARE_MEDIA.WEIXIN);
            } else {
                MobclickAgent.onEvent(this, "tap_Wechat_bind");
                // The SDK authorizes and loads the profile, then calls
                // platformInfoListener.onComplete with the result map.
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, platformInfoListener);
            }
        } else if (view.getId() == R.id.qq_bind_button) {
            if (!qqInstalled) {
                ToastUtils.makeToast(getApplicationContext(),
                        R.string.user_info_account_download_qq, Toast.LENGTH_SHORT).show();
            } else if (qqBindButton.isSelected()) {
                MobclickAgent.onEvent(this, "tap_QQ_unbind");
                showUnbindDialog(3, SHARE_MEDIA.QQ);
            } else {
                MobclickAgent.onEvent(this, "tap_QQ_bind");
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, platformInfoListener);
            }
        } else if (view.getId() == R.id.facebook_bind_button) {
            if (!facebookInstalled) {
                ToastUtils.makeToast(this, R.string.user_info_account_download_facebook, Toast.LENGTH_SHORT).show();
            } else if (facebookBindButton.isSelected()) {
                MobclickAgent.onEvent(this, "tap_Facebook_unbind");
                showUnbindDialog(5, SHARE_MEDIA.FACEBOOK);
            } else {
                MobclickAgent.onEvent(this, "tap_Facebook_bind");
                UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.FACEBOOK, platformInfoListener);
            }
        } else if (view.getId() == R.id.google_bind_button) {
            if (!googleInstalled) {
                ToastUtils.makeToast(this, R.string.user_info_account_download_google, Toast.LENGTH_SHORT).show();
            } else if (googleBindButton.isSelected()) {
                MobclickAgent.onEvent(this, "tap_Google_unbind");
                // Google has no SHARE_MEDIA here; the dialog handles type 4 through
                // unbindGoogle instead of the SDK.
                showUnbindDialog(4, null);
            } else {
                MobclickAgent.onEvent(this, "tap_Google_bind");
                // The account comes back through onActivityResult and then
                // handleGoogleSignInResult.
                startGoogleSignIn();
            }
        } else if (view.getId() == R.id.back_btn_third_part_bind) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_third_part_bind);

        // initViews comes first because initData's callback results write to the views it binds.
        initViews();

        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK's resources held for this activity.
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the phone and email rows from the cached UserInfo each time the screen
        // returns, such as after BindGuideActivity or NewBindActivity closes.
        updateAccountInfo(AccountManager.getInstance().getUserInfo());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands the bundle to the SDK so it can save its own state alongside the activity's.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Removing before adding means this call does not depend on whether initData's
        // registration or an onStop removal came first.
        CallbackRegistry.unregister(callback);
        CallbackRegistry.register(callback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removed while the activity is stopped; onStart adds it back.
        CallbackRegistry.unregister(callback);
    }

    /**
     * A NameNotFoundException leaves packageInfo null. A missing package therefore returns false
     * after its stack trace is printed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo != null;
    }

    // A stored status of 2 marks the account as bound.
    private boolean restoreBindState(int bindType) {
        // Only types 1, 3, 4 and 5 have cases. A match also selects the button, sets its bound
        // text and fills in the stored nickname. Example: status_of_bind_qq equal to 1 after an
        // unbind falls through to false and touches no view.
        switch (bindType) {
            case 5:
                if (SettingsManager.getDefault().getInt("status_of_bind_facebook") == 2) {
                    facebookBindButton.setSelected(true);
                    facebookBindButton.setText(R.string.user_info_bound);
                    facebookLoginNameView.setText(SettingsManager.getDefault().getString("nickname_of_bind_facebook"));
                    return true;
                }
                break;
            case 3:
                if (SettingsManager.getDefault().getInt("status_of_bind_qq") == 2) {
                    qqBindButton.setSelected(true);
                    qqBindButton.setText(R.string.user_info_bound);
                    qqLoginNameView.setText(SettingsManager.getDefault().getString("nickname_of_bind_qq"));
                    Logger.debug("test_bind_activity", SettingsManager.getDefault().getString("nickname_of_bind_qq"));
                    return true;
                }
                break;
            case 1:
                if (SettingsManager.getDefault().getInt("status_of_bind_wechat") == 2) {
                    wechatBindButton.setSelected(true);
                    wechatBindButton.setText(R.string.user_info_bound);
                    wechatLoginNameView.setText(SettingsManager.getDefault().getString("nickname_of_bind_wechat"));
                    return true;
                }
                break;
            case 4:
                if (SettingsManager.getDefault().getInt("status_of_bind_google") == 2) {
                    googleBindButton.setSelected(true);
                    googleBindButton.setText(R.string.user_info_bound);
                    googleLoginNameView.setText(SettingsManager.getDefault().getString("nickname_of_bind_google"));
                    return true;
                }
                break;
            default:
                break;

        }

        return false;
    }

    /**
     * With true, it shows and stores the nickname and writes status 2 under currentStatusKey. With
     * false, it writes status 1, resets the button, switches the row and stores "unknown" under
     * currentUidKey. Both branches do nothing until some flow has set the current name view and
     * button, so a result that arrives first changes nothing.
     */
    private void updateBindStatus(boolean bindSuccess) {
        if (bindSuccess) {
            if (currentLoginNameView != null && currentBindButton != null && !currentStatusKey.equals(null)) {
                currentLoginNameView.setText(this.currentNickname);
                currentBindButton.setSelected(true);
                currentBindButton.setText(R.string.user_info_bound);
                setBindViewsVisible(currentNotBoundView, currentBoundView, currentLoginNameView, true);
                SettingsManager.getDefault().putString(currentNicknameKey, this.currentNickname);
                SettingsManager.getDefault().putInt(currentStatusKey, 2);
            }
        } else {
            if (currentLoginNameView != null && currentBindButton != null && !currentStatusKey.equals(null)) {
                // Status 1 is written before the restoreBindState call below, so that call reads
                // 1, returns false, and the row switches to not bound.
                SettingsManager.getDefault().putInt(currentStatusKey, 1);
                currentBindButton.setSelected(false);
                currentBindButton.setText(R.string.user_info_go_bind);
                setBindViewsVisible(currentNotBoundView, currentBoundView, currentLoginNameView, restoreBindState(currentBindType));
                SettingsManager.getDefault().putString(currentUidKey, "unknown");
            }
        }
    }

    /**
     * The login name is hidden along with the bound label, so an unbound row shows only the
     * not-bound text.
     */
    private void setBindViewsVisible(TextView notBindView, TextView boundView, TextView loginNameView, boolean bindState) {
        if (bindState) {
            notBindView.setVisibility(View.GONE);
            boundView.setVisibility(View.VISIBLE);
            loginNameView.setVisibility(View.VISIBLE);
        } else {
            notBindView.setVisibility(View.VISIBLE);
            boundView.setVisibility(View.GONE);
            loginNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the platform name used in the confirmation text. The positive button unbinds through
     * the SDK for types 1, 3 and 5 and through unbindGoogle for type 4; the negative button only
     * dismisses.
     */
    private void showUnbindDialog(final int bindType, final SHARE_MEDIA share_media) {
        String method = null;
        switch (bindType) {
            case 1:
                method = getResources().getString(R.string.user_info_wechat_account_unbind);
                break;
            case 3:
                method = getResources().getString(R.string.user_info_QQ_account_unbind);
                break;
            case 5:
                method = getResources().getString(R.string.user_info_Facebook_account_unbind1);
                break;
            case 4:
                method = getResources().getString(R.string.user_info_Google_account_unbind1);
                break;
        }

        // method fills the single placeholder in user_info_account_bind_login_android.
        String message = String.format(getResources().getString(R.string.user_info_account_bind_login_android), method);

        dialog = new CustomDialog.NormalDialogBuilder(this)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        switch (bindType) {
                            case 1:
                            case 3:
                            case 5:
                                // A null share_media skips the SDK call, so that choice unbinds
                                // nothing.
                                if (share_media != null) {
                                    UMShareAPI.get(getApplicationContext()).deleteOauth(
                                            ThirdPartBindActivity.this, share_media, unbindListener);
                                }

                                break;
                            case 4:
                                unbindGoogle();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * getResult throws ApiException when sign-in failed, and that path only shows a toast. A null
     * account also ends without a bind request.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                String personName = account.getDisplayName();
                String personId = account.getId();
                Uri personPhoto = account.getPhotoUrl();

                // These are the same Google row fields that unbindGoogle sets. They are set before
                // the request so onThirdPartBindResult applies its result to the Google row.
                this.currentNickname = personName;
                currentBindType = 4;
                currentStatusKey = "status_of_bind_google";
                currentBindButton = googleBindButton;
                currentNotBoundView = notBindGoogleView;
                currentBoundView = boundGoogleView;
                currentLoginNameView = googleLoginNameView;

                currentNicknameKey = "nickname_of_bind_google";
                currentUidKey = "uid_of_google";

                if (personPhoto != null)
                    Logger.debug("GoogleSignInAccount personPhoto",
                            personPhoto.toString());

                AccountManager am = AccountManager.getInstance();
                // The photo URL is sent as text when present and as null otherwise; gender is 0 in
                // both branches.
                if (personPhoto != null) {
                    Logger.debug("GoogleSignInAccount personPhoto",
                            personPhoto.toString());
                    am.requestThirdPartBind(personId, personName, 0, personPhoto.toString(), currentBindType, false);
                } else {
                    am.requestThirdPartBind(personId, personName, 0, null, currentBindType, false);
                }
            }

        } catch (ApiException e) {
            // Signed in failed
            ToastUtils.makeToast(getApplicationContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null UserInfo is ignored. A null phone or email shows the unbind text in the name view
     * without touching the row layout. A non-null one is masked, the row is shown as bound, and
     * the button is selected with the modify text.
     */
    private void updateAccountInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        phoneLoginNameView.setText(userInfo.getPhone() == null ? getResources().getString(R.string.user_info_unbind) : AccountUtils.maskPhoneNumber(userInfo.getPhone()));
        if(userInfo.getPhone() != null) {
            setBindViewsVisible(notBindPhoneView , boundPhoneView, phoneLoginNameView, true);
            phoneBindButton.setSelected(true);
            phoneBindButton.setText(R.string.user_info_account_modify);
        }

        emailLoginNameView.setText(userInfo.getEmail() == null ? getResources().getString(R.string.user_info_unbind) : AccountUtils.maskEmail(userInfo.getEmail()));
        if(userInfo.getEmail() != null) {
            setBindViewsVisible(notBindEmailView , boundEmailView, emailLoginNameView, true);
            emailBindButton.setSelected(true);
            emailBindButton.setText(R.string.user_info_account_modify);
        }
    }

    /**
     * Receives AccountManager results while registered and turns them into UI updates. Every
     * override calls super first except onUserInfoLoaded and onUserInfoRefreshed.
     */
    class AccountBindCallback extends LoginResultObserver {
        public AccountBindCallback(Context context) {
            super(context);
        }

        @Override
        public void onUserInfoLoaded(int errCode, UserInfo userinfo) {
            // Non-zero codes leave the rows as they are.
            if (errCode == 0) {
                updateAccountInfo(userinfo);
            }
        }

        @Override
        public void onLoginFailed(int errCode, String errMsg) {
            super.onLoginFailed(errCode, errMsg);
        }

        @Override
        public int getActionCode() {
            return super.getActionCode();
        }

        @Override
        public void onThirdPartBindResult(int errCode, int source) {
            super.onThirdPartBindResult(errCode, source);

            // 0 marks the current platform bound, and 1702, 1704 and 1707 all show the same toast.
            // Any other code changes nothing visible.
            if (errCode == 0) {
                updateBindStatus(true);
            } else if (errCode == 1702 || errCode == 1704
                    || errCode == 1707) {
                ToastUtils.makeToast(ThirdPartBindActivity.this.getApplicationContext(), R.string.user_info_bind_account_change_tips1, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUserInfoRefreshed(int errCode, UserInfo userInfo) {
            if (errCode == 0) {
                updateAccountInfo(userInfo);
            }
        }

        @Override
        public void onThirdPartUnbindResult(int errCode, int source) {
            super.onThirdPartUnbindResult(errCode, source);

            // Runs only for errCode 0 and relies on the current* fields that unbindListener or
            // unbindGoogle set before the request.
            if (errCode == 0) {
                // Example: after a QQ unbind succeeds, status_of_bind_qq becomes 1, the QQ button
                // is deselected, and its row shows the not-bound label.
                updateBindStatus(false);
            }

        }

        @Override
        public void onLoginSucceeded() {
            super.onLoginSucceeded();
        }

        @Override
        public void onLogoutResult(int errCode, String errMsg) {
            super.onLogoutResult(errCode, errMsg);
        }

        @Override
        public void onThirdPartBindingsLoaded(int errCode, ArrayList<ThirdPartBindingInfo> thirdPartBindingInfoList) {
            super.onThirdPartBindingsLoaded(errCode, thirdPartBindingInfoList);

            Logger.debug("status_of_bind_qq", String.valueOf(thirdPartBindingInfoList));

            // A null list skips both the save and the refresh.
            if (thirdPartBindingInfoList != null) {
                ThirdPartBindingSaver.saveBindings(thirdPartBindingInfoList);

                // refreshBindViews reads the stored status again after saving; then phone and
                // email are restored from UserInfo, because refreshBindViews marks them not bound.
                // subscribeOn the main thread runs this work on the UI thread, and the DESTROY
                // binding disposes of the chain together with the activity.
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                        refreshBindViews();
                        updateAccountInfo(AccountManager.getInstance().getUserInfo());

                        emitter.onNext(true);
                        emitter.onComplete();
                    }
                })
                        .compose(ThirdPartBindActivity.this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe();
            }

        }
    }

}
