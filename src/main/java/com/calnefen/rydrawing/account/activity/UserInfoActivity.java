/*
 * Shows the signed-in user's profile: nickname, gender, cloud storage used against total, and four
 * icons for login and binding methods, each coloured when bound and grey when not. onCreate binds
 * the views, registers an AccountActivityCallback with CallbackRegistry and asks AccountManager
 * for fresh user info and third-party bindings. The callback is kept only between onStart and
 * onStop, and onStart also rebuilds the icon order and the storage line. Loaded or refreshed user
 * info rewrites the nickname and gender text, and loaded bindings are saved on a background thread
 * before the icons are redrawn on the main thread.
 */
package com.calnefen.rydrawing.account.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.account.AccountManager;
import com.calnefen.rydrawing.account.LoginResultObserver;
import com.calnefen.rydrawing.account.model.ThirdPartBindingInfo;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.account.mvp.login.LoginEntryActivity;
import com.calnefen.rydrawing.account.util.AccountUtils;
import com.calnefen.rydrawing.account.util.ThirdPartBindingSaver;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;
import com.calnefen.rydrawing.login.R;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.InputMethodLeakUtil;
import com.calnefen.rydrawing.util.KeywordHighlighter;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheet;
import com.calnefen.rydrawing.widget.actionsheet.ActionSheetCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * ARouter opens this screen by this path, so callers need the path and not the class.
 */
@Route(path = "/login/userinfo")
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UserInfoActivity";
    /**
     * Bundle key that records whether the gender action sheet was open, so it can be reopened
     * after recreation.
     */
    private static final String GENDER_DIALOG_KEY = "KEY_GENDER_DIALOG";

    /**
     * Login type codes as stored under the "login_type" setting; setBindIcon maps each to its icon
     * pair.
     */
    private static final int WECHAT_BIND_TYPE = 1;
    private static final int QQ_BIND_TYPE = 3;
    private static final int GOOGLE_BIND_TYPE = 4;
    private static final int FACEBOOK_BIND_TYPE = 5;
    private static final int PHONE_BIND_TYPE = 6;
    private static final int MAIL_BIND_TYPE = 7;

    // stored value of "status_of_bind_*" when the account is bound
    private static final int BOUND_STATE = 2;

    private TextView mNickTv;
    private TextView mSexTv;

    private View mNickLayout;
    private View mSexLayout;
    private View mLogoutLayout;

    private ImageView mBackBtn;
    /**
     * The four icon slots show loginTypes entries 0 to 3 in order, so slot 0 is always the current
     * login method.
     */
    private ImageView mBindIcon0;
    private ImageView mBindIcon1;
    private ImageView mBindIcon2;
    private ImageView mBindIcon3;
    private TextView storageText;
    private View accountCancellationLayout;

    private RelativeLayout accountBindLayout;

    private ActionSheet actionSheet;

    private AccountActivityCallback accountListener;

    private List<Integer> loginTypes; //当前登录方式排在首位的登录方式
    private List<Integer> allLoginTypes;//全部的登录方式

    /**
     * Takes used and total storage from AccountManager's cached user info when there is one;
     * otherwise it asks the "/note/service" ARouter service for its capacity, and falls back to an
     * empty UserCloudCapacity when that service is absent.
     */
    private void updateStorageText() {
        UserInfo info = AccountManager.getInstance().getUserInfo();
        UserCloudCapacity cloudCapacity = null;
        if (info != null) {
            cloudCapacity = new UserCloudCapacity();
            cloudCapacity.setTotalSpace(info.getTotalStorage());
            cloudCapacity.setUsedSpace(info.getUsedStorage());
        } else {
            // Only reached when no user info is cached, for example before the first user info
            // request has returned.
            NoteActivityCallback activityCallback = (NoteActivityCallback) (com.alibaba.android.arouter.launcher.ARouter.getInstance()
                    .build("/note/service").navigation());
            if (activityCallback != null) {
                cloudCapacity = activityCallback.getCloudCapacity();
            } else {
                cloudCapacity = new UserCloudCapacity();
            }
        }
        // The used size is formatted once and reused, because the same string is passed below as
        // the part of the summary to highlight; the total uses "500MB" as its second argument
        // where the used size uses an empty string.
        String usedString = ConvertUtils.formatFileSize(cloudCapacity.getUsedSpace(), "");
        String storageSummary = String.format(getResources().getString(R.string.cloud_storage_sync_content13),
                usedString + "/" + ConvertUtils.formatFileSize(cloudCapacity.getTotalSpace(), "500MB"));
        // The summary reads as "used/total" inside the resource text, and only the used part is
        // coloured with the theme colour.
        storageText.setText(new KeywordHighlighter(this, storageSummary, usedString,
                R.color.color_theme).highlight().getSpannable());
    }

    /**
     * Registers the callback before sending both requests, so their results reach this screen
     * through onUserInfoLoaded and onThirdPartBindingsLoaded.
     */
    private void registerCallbackAndRefresh() {
        accountListener = new AccountActivityCallback(this);
        CallbackRegistry.register(accountListener);

        AccountManager.getInstance().requestUserInfo();
        AccountManager.getInstance().requestThirdPartBindings();
    }

    /**
     * Builds the icon order: the current login method first, then every other type from
     * getAllLoginTypes in that list's order.
     */
    private void loadLoginTypes() {
        loginTypes = new ArrayList<>();

        Logger.debug("status_of_bind_qq",
                "login_type :" + SettingsManager.getDefault().getInt("login_type"));

        // -1 means no login type is stored; the "account" intent extra then decides: an address
        // that passes the email check gives mail (7), anything else gives phone (6).
        if (SettingsManager.getDefault().getInt("login_type", -1) == -1) {
            if (AccountUtils.isValidEmail(getIntent().getStringExtra("account"))) {
                loginTypes.add(MAIL_BIND_TYPE);
            } else {
                loginTypes.add(PHONE_BIND_TYPE);
            }
        } else {
            loginTypes.add(SettingsManager.getDefault().getInt("login_type"));
        }
        if (ListUtils.sizeOf(loginTypes) == 0) {
            return;
        }
        // Example: stored type 3 (QQ) gives [3, 6, 7, 1, 5, 4], so the slots show QQ, phone, mail,
        // WeChat. A stored code outside the list is kept first and all six others follow, and its
        // slot gets no image from setBindIcon.
        List<Integer> src = getAllLoginTypes();
        for (Integer i : src) {
            if (!i.equals(loginTypes.get(0))) {
                Logger.debug("status_of_bind_qq", "source " + i);
                loginTypes.add(i);
            }
        }
        refreshBindIcons();
    }

    private void bindViews() {
        mNickLayout = findViewById(R.id.nick_layout);
        mNickLayout.setOnClickListener(this);

        mSexLayout = findViewById(R.id.sex_layout);
        mSexLayout.setOnClickListener(this);

        mLogoutLayout = findViewById(R.id.logout_layout);
        mLogoutLayout.setOnClickListener(this);

        mBackBtn = findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(this);

        mNickTv = findViewById(R.id.nick_tv);
        mSexTv = findViewById(R.id.sex_tv);
        accountBindLayout = findViewById(R.id.account_bind_layout);
        accountBindLayout.setOnClickListener(this);
        accountCancellationLayout = findViewById(R.id.account_cancellation_layout);
        accountCancellationLayout.setOnClickListener(this);

        mBindIcon0 = findViewById(R.id.bind_item_icon_0);
        mBindIcon1 = findViewById(R.id.bind_item_icon_1);
        mBindIcon2 = findViewById(R.id.bind_item_icon_2);
        mBindIcon3 = findViewById(R.id.bind_item_icon_3);
        storageText = findViewById(R.id.cloud_storage_sync_content13);
    }

    /**
     * The sheet lists male at index 0 and female at index 1; the chosen index maps to sex codes
     * "1" and "2", the same codes formatSex reads.
     */
    private void showGenderDialog() {
        actionSheet = new ActionSheet(null, null,
                getString(R.string.common_cancel), null,
                new String[]{getString(R.string.user_info_male),
                        getString(R.string.user_info_female)}, this,
                ActionSheet.Style.ActionSheet, new ActionSheetCallback() {
            @Override
            public void onItemClick(Object object, int index) {
                // Nothing is sent without a network; a toast explains why the choice had no
                // effect.
                if (!NetworkUtils.isNetworkAvailable(UserInfoActivity.this)) {
                    ToastUtils.makeToast(UserInfoActivity.this,
                            R.string.system_msg_no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                AccountManager am = AccountManager.getInstance();
                if (am.getUserInfo() == null) {
                    return;
                }
                // The update is built from an empty UserInfo with the current nickname copied in,
                // so the request carries the existing name along with the new sex. The visible
                // text changes only when user info comes back through the callback or on the next
                // onResume.
                UserInfo it = new UserInfo();

                if (index == 0) {
                    it.setSex(String.valueOf(1));
                    it.setNickname(am.getUserInfo().getNickname());
                    am.requestUpdateUserInfo(it);
                } else if (index == 1) {
                    it.setSex(String.valueOf(2));
                    it.setNickname(am.getUserInfo().getNickname());
                    am.requestUpdateUserInfo(it);
                }
            }
        });
        actionSheet.show();
    }

    /**
     * Redraws the four slots from loginTypes and the stored "status_of_bind_*" values; it does
     * nothing while loginTypes is empty.
     */
    private void refreshBindIcons() {

        if (ListUtils.sizeOf(loginTypes) == 0) {
            return;
        }
        setBindIcon(mBindIcon0, loginTypes.get(0));
        // Indices 0 to 3 exist whenever loadLoginTypes has run, because it adds the current type
        // and then every other type from getAllLoginTypes, giving at least six entries.
        setBindIcon(mBindIcon1, loginTypes.get(1));
        setBindIcon(mBindIcon2, loginTypes.get(2));
        setBindIcon(mBindIcon3, loginTypes.get(3));
    }

    /**
     * "0" and any unrecognised code both show the unknown label. Callers must not pass null,
     * because a switch on a null String throws NullPointerException; updateUserInfo replaces null
     * with "0".
     */
    private String formatSex(String sex) {
        switch (sex) {
            case "0":
                return getResources().getString(R.string.user_info_sex_unknow);
            case "1":
                return getResources().getString(R.string.user_info_male);
            case "2":
                return getResources().getString(R.string.user_info_female);
            default:
                return getResources().getString(R.string.user_info_sex_unknow);
        }
    }

    /**
     * Overridden with an empty body, so nothing from the base class runs here for this screen.
     */
    @Override
    protected void finishIfNotFinishing() {

    }

    /**
     * Returns a new list on each call, also kept in allLoginTypes. Its order decides which three
     * types fill slots 1 to 3 after the current one.
     */
    public List<Integer> getAllLoginTypes() {
        allLoginTypes = new ArrayList<>();
        allLoginTypes.add(PHONE_BIND_TYPE);
        allLoginTypes.add(MAIL_BIND_TYPE);
        allLoginTypes.add(WECHAT_BIND_TYPE);
        allLoginTypes.add(QQ_BIND_TYPE);
        allLoginTypes.add(FACEBOOK_BIND_TYPE);
        allLoginTypes.add(GOOGLE_BIND_TYPE);
        return allLoginTypes;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_btn) {
            finish();
        } else if (view.getId() == R.id.nick_layout) {
            // the nickname screen starts from the current name (its "nick" extra)
            Intent intent = new Intent(UserInfoActivity.this, ChangeNameActivity.class);
            UserInfo info = AccountManager.getInstance().getUserInfo();
            // ChangeNameActivity gets an empty string rather than null when no user info or
            // nickname is cached.
            intent.putExtra("nick", info == null || info.getNickname() == null ? "" : info.getNickname());
            startActivity(intent);
        } else if (view.getId() == R.id.sex_layout) {
            showGenderDialog();
        } else if (view.getId() == R.id.account_bind_layout) {
            Intent intent = new Intent(UserInfoActivity.this, ThirdPartBindActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.logout_layout) {
            // Logs out before opening the login entry screen, and this screen finishes itself so
            // that back cannot return to a signed-out profile.
            AccountManager.getInstance().logout(true);
            Intent intent = new Intent(UserInfoActivity.this, LoginEntryActivity.class);
            intent.putExtra("from_ac", 100);
            intent.putExtra("is_from_user_info", true);
            intent.putExtra("keep_alive", false);
            // CLEAR_TOP removes activities above an existing LoginEntryActivity instance instead
            // of stacking another one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            MobclickAgent.onEvent(this, "tap_sign_out");
        } else if (view.getId() == R.id.account_cancellation_layout) {
            Intent intent = new Intent(UserInfoActivity.this, AccountCancellationActivity.class);
            startActivity(intent);
            MobclickAgent.onEvent(this, "tap_account_cancellation");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity_user_info);
        bindViews();
        registerCallbackAndRefresh();
    }

    @Override
    protected void onDestroy() {
        CallbackRegistry.unregister(accountListener);
        InputMethodLeakUtil.fixInputMethodManagerLeak(this);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reopens the gender sheet if it was showing when the state was saved; it defaults to
        // false when the key is absent.
        boolean showGenderDialog = savedInstanceState.getBoolean(GENDER_DIALOG_KEY,
                false);
        if (showGenderDialog) {
            showGenderDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from AccountManager's cached user info, which covers changes made on other
        // screens (such as ChangeNameActivity) while this one was paused; the call does nothing
        // when no info is cached.
        updateUserInfo(AccountManager.getInstance().getUserInfo());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves true only when a sheet exists and is showing; a sheet that was never created
        // counts as closed.
        outState.putBoolean(GENDER_DIALOG_KEY, actionSheet != null && actionSheet.isShowing());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removing the callback before adding it means the registration from onCreate is replaced,
        // not duplicated, on the first start.
        CallbackRegistry.unregister(accountListener);
        CallbackRegistry.register(accountListener);
        // Login types and storage are rebuilt on every start, so settings changed on the binding
        // screen show up on return.
        loadLoginTypes();
        updateStorageText();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After stop, results are no longer delivered to this screen; onStart registers again and
        // onResume rereads the cached user info.
        CallbackRegistry.unregister(accountListener);
    }

    /**
     * Each type reads its own "status_of_bind_*" setting: BOUND_STATE selects the coloured icon
     * and any other value the grey one. An unknown type leaves the view's current image as it is.
     */
    private void setBindIcon(ImageView iconView, int src) {
        switch (src) {
            case QQ_BIND_TYPE:
                Logger.debug("status_of_bind_qq",
                        SettingsManager.getDefault().getInt("status_of_bind_qq") + "");
                if (SettingsManager.getDefault().getInt("status_of_bind_qq")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_qq);
                    Logger.debug("status_of_bind_qq", "true");
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_qq);
                    Logger.debug("status_of_bind_qq", "false");
                }
                break;
            case MAIL_BIND_TYPE:
                if (SettingsManager.getDefault().getInt("status_of_bind_mail")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_mail);
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_mail);
                }
                break;
            case PHONE_BIND_TYPE:
                if (SettingsManager.getDefault().getInt("status_of_bind_phone")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_phone);
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_phone);
                }
                break;
            case WECHAT_BIND_TYPE:
                if (SettingsManager.getDefault().getInt("status_of_bind_wechat")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_wechat);
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_wechat);
                }
                break;
            case GOOGLE_BIND_TYPE:
                if (SettingsManager.getDefault().getInt("status_of_bind_google")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_google);
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_google);
                }
                break;
            case FACEBOOK_BIND_TYPE:
                if (SettingsManager.getDefault().getInt("status_of_bind_facebook")
                        == BOUND_STATE) {
                    iconView.setImageResource(R.drawable.icon_little_facebook);
                } else {
                    iconView.setImageResource(R.drawable.icon_gray_facebook);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null userInfo leaves both text views as they are, which is the normal case on resume
     * before any info has loaded.
     */
    private void updateUserInfo(UserInfo userInfo) {
        if (userInfo == null) {
            return;
        }

        mNickTv.setText(userInfo.getProcessedNickname());

        String sex = userInfo.getSex();
        // A missing sex is treated as "0" so that formatSex shows the unknown label and never
        // switches on null.
        if (sex == null) {
            sex = "0";
        }

        mSexTv.setText(formatSex(sex));
    }

    /**
     * Inner class, so it can call the activity's updateUserInfo and refreshBindIcons directly; it
     * is passed to the superclass as its Context.
     */
    class AccountActivityCallback extends LoginResultObserver {
        public AccountActivityCallback(Context ctx) {
            super(ctx);
        }

        @Override
        public void onUserInfoLoaded(int status, UserInfo userInfo) {
            // Only status 0 is treated as success; other results keep the text on screen as it is.
            if (status != 0) {
                return;
            }

            updateUserInfo(userInfo);
        }

        @Override
        public void onLogoutResult(int status, String value) {
            super.onLogoutResult(status, value);
        }

        @Override
        public void onThirdPartBindingsLoaded(int status,
                                              final ArrayList<ThirdPartBindingInfo> bindings) {
            super.onThirdPartBindingsLoaded(status, bindings);
            // A null list is ignored, and the icons stay as last drawn. bindUntilEvent(DESTROY)
            // drops the chain when the activity is destroyed, so refreshBindIcons never runs on a
            // destroyed screen.
            if (bindings != null) {
                // save the bindings off the main thread, then refresh the icons on it
                io.reactivex.Completable.create(new io.reactivex.CompletableOnSubscribe() {
                    @Override
                    public void subscribe(io.reactivex.CompletableEmitter emitter) throws Exception {
                        ThirdPartBindingSaver.saveBindings(bindings);
                        emitter.onComplete();
                    }
                }).compose(UserInfoActivity.this.bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                // Runs on the main thread after saveBindings has completed, so the
                                // icon views are touched only from the UI thread.
                                refreshBindIcons();
                            }
                        });

            }
        }


        @Override
        public void onUserInfoRefreshed(int status, UserInfo userInfo) {
            // Same rule as onUserInfoLoaded: a non-zero status leaves the profile text as it is.
            if (status != 0) {
                return;
            }

            updateUserInfo(userInfo);
        }
    }
}
