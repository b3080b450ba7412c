/*
 * Drives the settings screen, which shows the account header, the device's connection, battery and
 * firmware-update state, the app version, a support red point, and a promotional banner built from
 * operation cards. initArguments creates the banner lists, subscribes to the device and red-point
 * events and reads the device state; initData wires the clicks, registers the connectivity
 * receiver and starts the banner load; onResume and onHiddenChanged then call refreshAll.
 * initArguments and initRefreshLayout use views bound in initView, so the base class must call
 * initView first. The Rx handlers fill firmwareCode and batteryLevel, which refreshDeviceUpdate
 * and onClick read later. bannerLoaded and bannerEverLoaded are shared by the card listener, the
 * network receiver, showBanner and onStart/onStop.
 */
package com.calnefen.rydrawing.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.activity.AppSettingActivity;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DeviceSettingActivity;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseDeviceFragment;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ExtraInfo;
import com.calnefen.rydrawing.model2.InfoRecord;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.operation.OperationCardInfo;
import com.calnefen.rydrawing.operation.OperationCardManager;
import com.calnefen.rydrawing.servlet.ResultData;
import com.calnefen.rydrawing.update.DfuUpdateInfo;
import com.calnefen.rydrawing.update.DfuUpdateManager;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.UrlUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.SlideTwinklingRefreshLayout;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.transform.CircleCropTransform;
import com.calnefen.web.WebService;
import com.umeng.analytics.MobclickAgent;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;
import common.module.event.RedPointEvent;
import app.login.LoginService;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingFragment extends BaseDeviceFragment implements View.OnClickListener {
    public static final String TAG = "SettingFragment";

    /**
     * Preference flag that defaults to true and is set to false for good on the first tap of the
     * account row. It picks the logged-out header icon: not_logged_in while true, logout_icon
     * after that.
     */
    private static final String loginIconKey = "N_S_N_L_O_I";
    /**
     * Preference key under which the first card's image link is saved on each banner load that is
     * not skipped.
     */
    private static final String FIRST_IMAGE_LINK_KEY = "first_image_link";

    /**
     * Registered on the host activity in initData and unregistered there in onDestroy.
     */
    private NetBroadcastReceiver netReceiver;

    /**
     * Retries the card load when connectivity changes. If loadImageAndLinkUrl returns true and the
     * banner was shown before but is hidden now, it shows the banner again with the images already
     * set on it.
     */
    public class NetBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network, so nothing is retried.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                return;
            }
            if (OperationCardManager.getInstance().loadImageAndLinkUrl()) {
                if (!bannerLoaded && bannerEverLoaded) {
                    showBanner(true);
                }
            }
        }
    }

    /**
     * Set in initDeviceManager, which initArguments calls before refreshDeviceState reads it.
     */
    private BleManager deviceManager;
    private RyDrawingManager rydrawingManager;
    private CustomDialog loginDialog;
    private ImageView headIcon, appSettingsIcon, deviceSettingsIcon, feedbackIcon, tutorialsIcon, supportIcon;
    private TextView appSettingTitle, deviceTitle, feedbackTitle, tutorialsTitle, supportTitle;
    private View helperLayout;
    private View adviceLayout;
    private View accountLayout;
    private View appSupportLayout;
    private TextView appUpdateText;
    private TextView deviceUpdateText;
    private TextView nickNameText;
    private ImageView deviceRedPoint;
    private ImageView updateRedPoint;
    private ImageView deviceBatteryIcon;
    private ImageView supportRedPoint,defaultBannerView;
    /**
     * Drawable shown in the header while logged out: chosen in initView from loginIconKey and
     * switched to logout_icon in onClick.
     */
    private int loginIconRes;
    private View deviceLayout, appUpdateLayout;
    /**
     * Holds 0 until an InfoRecord arrives. refreshDeviceUpdate compares it with the server's
     * versionCode.
     */
    private int firmwareCode;
    /**
     * Holds 0 until an ExtraInfo with resultCode 10000 arrives. It is sent as "battery_info" to
     * DeviceSettingActivity.
     */
    private int batteryLevel;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. The delayed device requests run through it.
     */
    private Handler mainHandler = new Handler();
    private ScrollView scrollView;
    private SlideTwinklingRefreshLayout refreshLayout;
    private Banner banner;
    /**
     * True only while the banner is visible. bannerEverLoaded becomes true the first time the
     * banner is shown and is never reset.
     */
    private boolean bannerLoaded;
    private boolean bannerEverLoaded;
    /**
     * Stays null until fetchUserHelpUrl succeeds. An empty value makes the support row show an
     * error and fetch again.
     */
    private String userHelpUrl;
    /**
     * imageUrls, linkUrls and titles are parallel lists created in initArguments. Entry i of each
     * comes from the same card, and they are only ever appended to.
     */
    private ArrayList<String> imageUrls;
    private ArrayList<String> linkUrls;
    private ArrayList<String> titles;

    /**
     * Per-position analytics events for banner pages 0 to 4. A click at position 5 or later sends
     * only the generic purchase event.
     */
    private String[] bannerEventNames = {"tap_banner1_times",
            "tap_banner2_times",
            "tap_banner3_times",
            "tap_banner4_times",
            "tap_banner5_times"};


    /**
     * Filled by ARouter.inject in onCreate. It can be null, so every use checks it first.
     */
    @Autowired(name = "/web/service")
    WebService webService;

    /**
     * Registered with OperationCardManager in loadBanner and cleared in onDestroy. It turns the
     * loaded cards into banner pages.
     */
    private OperationCardManager.OnLoadingListener loadingListener = new OperationCardManager.OnLoadingListener() {
        private OperationCardInfo.Data cards[];


        @Override
        public void onComplete() {
            // The load can finish after the host activity is gone, and the views must not be
            // touched then.
            if (activity.isDestroyed()) {
                return;
            }
            cards = OperationCardManager.getInstance().getCardInfo().data;
            // With no cards, the default banner replaces the banner only if the banner was never
            // shown. A banner shown earlier stays as it is.
            if (cards == null || cards.length == 0) {
                if (!bannerEverLoaded) {
                    showBanner(false);
                }
                return;
            }
            // The three lists are appended to and never cleared, so a second pass while the banner
            // is showing would add duplicate pages.
            if (bannerLoaded) {
                return;
            }
            // Reads cards[0] even when that card fails the filter below, so the saved link may not
            // match any banner page.
            String imageLink = OperationCardManager.getInstance().getCardInfo().data[0].image;
            SettingsManager.getDefault().putString2(FIRST_IMAGE_LINK_KEY, imageLink);
            for (int i = 0; i < cards.length; i++) {
                // A card needs an image, a link and a title. Skipping incomplete cards keeps the
                // lists aligned. For example, with cards A (complete), B (no link) and C
                // (complete), the lists get A and C, so page 1 opens C's link.
                if (!TextUtils.isEmpty(cards[i].image) && !TextUtils.isEmpty(cards[i].link) && !TextUtils.isEmpty(cards[i].title)) {
                    Logger.debug("OperationCardManager ", "imageUrl " + i + " : " + cards[i].image);
                    Logger.debug("OperationCardManager ", "urlFromServer " + i + " : " + cards[i].link);
                    Logger.debug("OperationCardManager ", "webTitle " + i + " : " + cards[i].title);
                    imageUrls.add(cards[i].image);
                    linkUrls.add(cards[i].link);
                    titles.add(cards[i].title);
                }
            }
            banner.setImages(imageUrls);
            // If every card was filtered out, the default banner is shown instead of an empty
            // banner.
            if (!ListUtils.isListEmpty(imageUrls)) {
                banner.start();
                showBanner(true);
            } else {
                showBanner(false);
            }
        }

        // Any load error falls back to the default banner, unless the activity is already
        // destroyed.
        @Override
        public void onError(Throwable throwable) {
            Log.d("OperationCardManager", "error");
            if (activity.isDestroyed()) {
                return;
            }
            showBanner(false);
        }
    };

    private OnBannerListener bannerListener = new OnBannerListener() {
        @Override
        public void OnBannerClick(int position) {
            // position indexes imageUrls, which lines up with linkUrls and titles, so it picks the
            // matching link and title.
            Logger.debug("onclick banner position", "" + position);
            // The click position is sent as the event value, with no attribute map.
            MobclickAgent.onEventValue(getContext(), "tap_settings_purchase",null, position);
            if(position < bannerEventNames.length) {
                MobclickAgent.onEvent(getContext(), bannerEventNames[position]);
            }
            if (!ListUtils.isListEmpty(linkUrls) && !ListUtils.isListEmpty(titles)) {
                if (webService != null) {
                    webService.openWebPage(linkUrls.get(position), titles.get(position));
                }
            }
        }
    };

    /**
     * Registered on the banner in initData. Every callback body is empty.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    /**
     * Builds the dialog once and reuses it, and shows it only if it is not already showing. The
     * login button forwards the host intent's "from_ac" extra (-1 if absent) to the login route.
     */
    private void showLoginDialog() {
        if(loginDialog == null){
            loginDialog = new CustomDialog.NormalDialogBuilder(getContext())
                    .setPositiveButton(R.string.login_view_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ARouter.getInstance().build("/login/login").withInt("from_ac", activity.getIntent().getIntExtra("from_ac", -1)).navigation(context);
                            loginDialog.dismiss();
                        }
                    }).setPositiveBackground(R.drawable.loading_btn_selector).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginDialog.dismiss();
                        }
                    }).setNegativeBackground(R.drawable.dialog_negative_btn_bg)
                    .setMessage(R.string.write_board_state_app_connect_connect_pop_up_windows).setMessageTextSize(R.dimen.x45).setMessageColor(R.color.black)
                    .create();
        }
        if(!loginDialog.isShowing()){
            loginDialog.show();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_setting;
    }

    /**
     * Returns null when the "/login/service" route yields no service.
     */
    private UserInfo getUserInfo() {
        LoginService loginService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        return loginService != null ? loginService.getUserInfo() : null;
    }

    /**
     * The lists must exist before any card load can add to them. initDeviceManager must run before
     * refreshDeviceState, which reads both managers.
     */
    @Override
    protected void initArguments(Bundle bundle) {
        imageUrls = new ArrayList<>();
        linkUrls = new ArrayList<>();
        titles = new ArrayList<>();
        initRefreshLayout();
        subscribeEvents();
        initDeviceManager();
        refreshDeviceState();
    }

    private void initDeviceManager() {
        deviceManager = BleManager.requireInstance();
        rydrawingManager = deviceManager.getDrawingManager();
    }

    /**
     * When connected, the battery and device details are requested only if getConnMode does not
     * return -1. When disconnected, the battery icon is replaced by the "not connected" text.
     */
    private void refreshDeviceState() {
        if (deviceManager.isConnected()) {
            BleDevice device = BleManager.requireInstance().getConnectedDevice();
            if (device != null && device.getConnMode(rydrawingManager.doesSupportSecurityConnection(), true) != -1) {
                requestDeviceInfo();
            }
        } else {
            deviceBatteryIcon.setVisibility(View.GONE);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceUpdateText.setText(R.string.settings_no_connect);
        }
    }

    /**
     * The listener is set before the load starts so the result reaches this fragment. A false
     * return shows the default banner right away.
     */
    private void loadBanner() {
        OperationCardManager.getInstance().setLoadingListener(loadingListener);
        if (!OperationCardManager.getInstance().loadImageAndLinkUrl()) {
            showBanner(false);
        }
    }

    /**
     * All three subscriptions end at DETACH and deliver on the main thread. The ExtraInfo and
     * InfoRecord handlers do nothing while the fragment is not active and visible, but red-point
     * events are applied at any time.
     */
    private void subscribeEvents() {
        RxManager.getInstance().<ExtraInfo>observeTag(ExtraInfo.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ExtraInfo>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull ExtraInfo extraInfo) throws Exception {
                        if (!isActiveVisible()) {
                            return;
                        }
                        // Only resultCode 10000 is handled. The battery level is kept for the device
                        // settings screen.
                        if (extraInfo.resultCode == 10000) {
                            batteryLevel = extraInfo.batteryLevel;
                            deviceUpdateText.setVisibility(View.GONE);
                            deviceBatteryIcon.setVisibility(View.VISIBLE);
                            // The battery icon replaces the status text, and its drawable is
                            // chosen from the reported level.
                            deviceBatteryIcon.setBackgroundResource(LanguageUtils.getBatteryIconResId(extraInfo.batteryLevel));
                        }
                    }
                });

        RxManager.getInstance().<InfoRecord>observeTag(InfoRecord.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<InfoRecord>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull InfoRecord record) throws Exception {
                        if (!isActiveVisible()) {
                            return;
                        }
                        // The firmware code is kept here. The firmware version and hardware model
                        // are passed on to the update check along with it.
                        firmwareCode = record.firmwareCode;
                        BleDevice device = BleManager.requireInstance().getConnectedDevice();
                        // An empty model name is sent when no device is connected.
                        String modelName = device != null ? device.getName() : "";
                        DfuUpdateInfo updateInfo = DfuUpdateManager.getInstance().getUpdateInfo();
                        // A cached result with returnCode 0 is reused. Otherwise the server is
                        // asked, and the red point is updated only if that check returns 0.
                        if (updateInfo == null || updateInfo.returnCode != 0) {
                            DfuUpdateManager.getInstance().checkUpdate(record.firmwareVersion, firmwareCode, record.hardwareModel,
                                    modelName, new DfuUpdateManager.OnCheckUpdateListener() {
                                        @Override
                                        public void onCheckComplete(DfuUpdateInfo updateInfo) {
                                            if (updateInfo.returnCode == 0) {
                                                refreshDeviceUpdate();
                                            }
                                        }
                                    });
                        } else {
                            refreshDeviceUpdate();
                        }
                    }
                });

        RxBus.getInstance().observe(RedPointEvent.class)
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DETACH))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RedPointEvent>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull RedPointEvent redPointEvent) throws Exception {
                        // State 1 shows the support red point, state 2 hides it, and any other
                        // state leaves it unchanged.
                        switch (redPointEvent.state) {
                            case 1:
                                supportRedPoint.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                supportRedPoint.setVisibility(View.GONE);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * The banner and the default banner both start hidden until the card load decides which one to
     * show. The support red point starts visible until refreshSupportEntry runs.
     */
    @Override
    protected void initView() {
        headIcon = (ImageView) rootView.findViewById(R.id.head_icon);
        deviceRedPoint = (ImageView) rootView.findViewById(R.id.device_red_point);
        deviceUpdateText = (TextView) rootView.findViewById(R.id.device_update_tv);
        deviceLayout = rootView.findViewById(R.id.device_layout);
        updateRedPoint = (ImageView) rootView.findViewById(R.id.update_red_point);
        appUpdateText = (TextView) rootView.findViewById(R.id.app_update_tv);
        appUpdateLayout = rootView.findViewById(R.id.app_update_layout);
        helperLayout = rootView.findViewById(R.id.helper_layout);
        deviceBatteryIcon = (ImageView) rootView.findViewById(R.id.device_battery_iv);
        nickNameText = (TextView) rootView.findViewById(R.id.nick_name);
        accountLayout = rootView.findViewById(R.id.account_layout);
        appSupportLayout = rootView.findViewById(R.id.app_support_layout);
        refreshLayout = (SlideTwinklingRefreshLayout) rootView.findViewById(R.id.parent_layout);
        supportRedPoint = (ImageView) rootView.findViewById(R.id.support_red_point);
        supportRedPoint.setVisibility(View.VISIBLE);
        adviceLayout = rootView.findViewById(R.id.advice_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.setting_scroll_view);
        banner = (Banner) rootView.findViewById(R.id.setting_banner);
        banner.setVisibility(View.GONE);
        defaultBannerView = rootView.findViewById(R.id.setting_banner_default_ll);
        defaultBannerView.setVisibility(View.GONE);
        // The flag defaults to true when the key was never written, so a first launch shows
        // not_logged_in.
        if (SettingsManager.getDefaultPrefs().getBoolean(loginIconKey, true)) {
            loginIconRes = R.drawable.not_logged_in;
        } else {
            loginIconRes = R.drawable.logout_icon;
        }
        headIcon.setImageResource(loginIconRes);
        //icon
        appSettingsIcon = rootView.findViewById(R.id.application_settings_icon);
        deviceSettingsIcon = rootView.findViewById(R.id.device_settings_icon);
        feedbackIcon = rootView.findViewById(R.id.feedback_icon);
        tutorialsIcon = rootView.findViewById(R.id.tutorials_icon);
        supportIcon = rootView.findViewById(R.id.support_icon);
        //title
        appSettingTitle = rootView.findViewById(R.id.tv_app_setting_title);
        deviceTitle = rootView.findViewById(R.id.tv_device_title);
        feedbackTitle = rootView.findViewById(R.id.tv_feedback_title);
        tutorialsTitle = rootView.findViewById(R.id.tv_tutorials_title);
        supportTitle = rootView.findViewById(R.id.tv_support_title);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Autowired webService from the "/web/service" route.
        ARouter.getInstance().inject(this);
    }

    /**
     * The banner gets its image loader and click listener before loadBanner runs, so the first
     * pages can display and respond to clicks.
     */
    @Override
    protected void initData() {
        deviceLayout.setOnClickListener(this);
        appUpdateLayout.setOnClickListener(this);
        helperLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        appSupportLayout.setOnClickListener(this);
        adviceLayout.setOnClickListener(this);
        defaultBannerView.setOnClickListener(this);
        //banner
        banner.setImageLoader(new BannerImageLoader())
                .setOnBannerListener(bannerListener);
        banner.setOnPageChangeListener(pageChangeListener);
        netReceiver = new NetBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on the host activity, and onDestroy unregisters it from the
        // same activity.
        getActivity().registerReceiver(netReceiver, intentFilter);
        if (webService != null) {
            webService.register(getActivity());
        }
        loadBanner();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.device_layout) {
            // A connected device opens device settings with the last known battery level.
            // Otherwise the connection screen opens.
            if (BleManager.requireInstance().isConnected()) {
                Intent intent = new Intent(context, DeviceSettingActivity.class);
                intent.putExtra("battery_info", batteryLevel);
                startActivity(intent);
            } else {
                startActivity(new Intent(context, ConnectionActivity.class));
            }
            MobclickAgent.onEvent(activity, "tap_device");
        } else if (v.getId() == R.id.app_update_layout) {
            startActivity(new Intent(context, AppSettingActivity.class));
            MobclickAgent.onEvent(context, "tap_rowrite_app");
        } else if (v.getId() == R.id.helper_layout) {
            MobclickAgent.onEvent(activity, "tap_tutorial");
            if (webService != null) {
                webService.openTutorial();
            }
        } else if (v.getId() == R.id.account_layout) {
            // The first tap switches the logged-out icon for good. The header shows it at the next
            // updateUserHeader.
            if (SettingsManager.getDefaultPrefs().getBoolean(loginIconKey, true)) {
                SettingsManager.getDefaultPrefs().edit().putBoolean(loginIconKey, false).commit();
                loginIconRes = R.drawable.logout_icon;
            }
            if (LoginHelper.isLogin()) {
                ARouter.getInstance()
                        .build("/login/userinfo")
                        .navigation(context);
                MobclickAgent.onEvent(activity, "tap_profile");
            } else {
                // When not logged in, the login screen is opened with from_ac 101 and keep_alive
                // set.
                ARouter.getInstance()
                        .build("/login/login")
                        .withInt("from_ac", 101)
                        .withBoolean("keep_alive", true)
                        .withBoolean("is_from_user_info", false)
                        .navigation(context);
                MobclickAgent.onEvent(activity, "tap_login");
            }
        } else if (v.getId() == R.id.app_support_layout) {
            // While the help URL is missing, a tap only shows a network error and starts another
            // fetch, so a later tap can succeed.
            if (TextUtils.isEmpty(userHelpUrl)) {
                Toast.makeText(getContext(), R.string.system_msg_networking_error, Toast.LENGTH_SHORT).show();
                refreshUserHelpUrl();
            } else {
                ARouter.getInstance()
                        .build("/web/contact/us")
                        .withString("URL", userHelpUrl)
                        .navigation(context);
            }
            MobclickAgent.onEvent(activity, "tap_chat");
        } else if (v.getId() == R.id.advice_layout) {
            MobclickAgent.onEvent(activity, "tap_feedback");
            ARouter.getInstance().build("/login/advice").navigation(context);
        } else if (v.getId() == R.id.setting_banner_default_ll) {
            Logger.debug("onclick banner position", "setting_banner_default_ll");
            AnalyticsTracker.requireInstance().trackEvent("tap_settings_purchase");
            if (webService != null) {
                webService.openPurchasePage();
            }
        }
    }

    /**
     * The loading listener is cleared first so a late card result cannot call into this fragment.
     * The receiver is removed only if initData registered it. super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        OperationCardManager.getInstance().setLoadingListener(null);
        if (netReceiver != null) {
            getActivity().unregisterReceiver(netReceiver);
        }
        if(webService != null){
            webService.unregister(getActivity());
        }
        if(refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
        }
        super.onDestroy();
    }

    /**
     * Refreshes everything when the fragment becomes active and visible again, for example when a
     * tab switch shows it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isActiveVisible()) {
            refreshAll();
        }
    }

    /**
     * Auto-play is started and stopped only while the banner is showing. The default view has
     * nothing to play.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (bannerLoaded) {
            banner.startAutoPlay();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bannerLoaded) {
            banner.stopAutoPlay();
        }

    }

    /**
     * Loads banner images with the fragment's own context rather than the one passed in, and skips
     * loading if that context is null. The same drawable is used as both placeholder and error
     * image.
     */
    public class BannerImageLoader extends ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            if (SettingFragment.this.context == null) {
                return;
            }
            GlideFacade
                    .getGlideRequests(SettingFragment.this.context)
                    .load(path)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.setting_fragment_banner)
                    .error(R.drawable.setting_fragment_banner)
                    .fitCenter()
                    .into(imageView);

        }
    }

    /**
     * Reloads the sizes from resources for the new configuration. One map of keys to dimension
     * resources is reused for each group of views and cleared between groups.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        adjustTitleSize();

        Map<Integer, Integer> orientMap = new HashMap<>();
        orientMap.put(0, R.dimen.x60);
        LayoutUtils.updateLayoutParams(getResources(), nickNameText, orientMap);

        orientMap.clear();
        orientMap.put(4, R.dimen.setting_fragment_banner_width);
        orientMap.put(5, R.dimen.setting_fragment_banner_height);
        orientMap.put(1, R.dimen.setting_fragment_banner_margin_top);
        LayoutUtils.updateLayoutParams(getResources(), banner, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), defaultBannerView, orientMap);

        orientMap.clear();
        orientMap.put(5, R.dimen.setting_line_height);
        LayoutUtils.updateLayoutParams(getResources(), appUpdateLayout, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), deviceLayout, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), helperLayout, orientMap);

        // The map is not cleared here, so the advice and support rows get the height entry (key 5)
        // plus the key 1 entry.
        orientMap.put(1, R.dimen.x42);
        LayoutUtils.updateLayoutParams(getResources(), adviceLayout, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), appSupportLayout, orientMap);

        orientMap.clear();
        orientMap.put(0, R.dimen.x102);
        LayoutUtils.updateLayoutParams(getResources(), appSettingsIcon, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), deviceSettingsIcon, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), feedbackIcon, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), tutorialsIcon, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), supportIcon, orientMap);

        orientMap.clear();
        orientMap.put(0, R.dimen.x72);
        LayoutUtils.updateLayoutParams(getResources(), appSettingTitle, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), deviceTitle, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), feedbackTitle, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), tutorialsTitle, orientMap);
        LayoutUtils.updateLayoutParams(getResources(), supportTitle, orientMap);

        orientMap.clear();
        orientMap.put(1, R.dimen.fragment_title_margin_top);
        LayoutUtils.updateLayoutParams(getResources(), accountLayout, orientMap);

        // A single layout pass applies all the updated parameters.
        rootView.requestLayout();

        // COMPLEX_UNIT_PX matches the pixel size read from resources.
        appSettingTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        deviceTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        feedbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        tutorialsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
        supportTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.note_setting_fragment_title_size));
    }

    /**
     * Returns false while the fragment is not active and visible, and true otherwise, including
     * for event types it ignores. The type 0 and type 4 branches act only on code 10000.
     */
    @Override
    public boolean onDeviceStatusEvent(DeviceEvent deviceEvent) {
        if (!isActiveVisible()) {
            return false;
        }
        switch (deviceEvent.getEventType()) {
            case 0:
                Logger.logInfo(TAG, "EVENT_CALLBACK_SECURITY_STATE resultCode = " + deviceEvent.getCode() + ", arg1" + deviceEvent.data);
                if (deviceEvent.getCode() == 10000) {
                    // data is cast to int, so for these events it must be an Integer, or the cast
                    // throws.
                    if ((int) deviceEvent.data == 0) {
                        rydrawingManager.requestVerifyUid(LoginHelper.getUid());
                    } else if ((int) deviceEvent.data == 255) {
                        BleDevice device = deviceManager.getConnectedDevice();
                        if (device != null) {
                            if (device.isNewDevice()) {
                                BleManager.requireInstance().clearBoundDevice();
                                if (BleManager.requireInstance().isConnected()) {
                                    BleManager.requireInstance().disconnect(false);
                                }
                                refreshDeviceStatus();
                            } else {
                                BleManager.showConnectedToast(getActivity());
                                refreshDeviceStatus();
                            }
                        }
                    }
                }
                break;
            case 4:
                Logger.logInfo(TAG, "EVENT_CALLBACK_VERIFY_UID resultCode = " + deviceEvent.getCode() + ", arg1" + deviceEvent.data);
                if (deviceEvent.getCode() == 10000) {
                    if ((int) deviceEvent.data == 0) {
                        BleManager.showConnectedToast(getActivity());
                        refreshDeviceStatus();
                    } else if ((int) deviceEvent.data == 1) {
                        BleManager.requireInstance().clearBoundDevice();
                        if (BleManager.requireInstance().isConnected()) {
                            BleManager.requireInstance().disconnect(false);
                        }
                        refreshDeviceStatus();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only status 0 with newState 2 or 0 is acted on. It returns false or true under the same
     * rule as onDeviceStatusEvent.
     */
    @Override
    public boolean onResultRecord(ResultRecord result) {
        if (!isActiveVisible()) {
            return false;
        }
        switch (result.status) {
            case 0:
                switch (result.newState) {
                    case 2:
                        // Without secure connection support, a new connection refreshes the status
                        // at once.
                        if (!rydrawingManager.doesSupportSecurityConnection()) {
                            refreshDeviceStatus();
                        } else {
                            BleDevice device = deviceManager.getConnectedDevice();
                            // With secure connection support, the status is refreshed only if
                            // getConnMode does not return -1. Otherwise the security state is
                            // requested after 20 ms.
                            if (device != null && device.getConnMode(true, deviceManager.isConnected()) != -1) {
                                refreshDeviceStatus();
                            } else {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.logInfo(TAG, "doesSupportSecurityConnection: requestSecurityState");
                                        rydrawingManager.requestSecurityState();
                                    }
                                }, 20);
                            }
                        }
                        // falls through: the device status is refreshed once more
                    case 0:
                        refreshDeviceStatus();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * refreshAll runs before adjustTitleSize, so the size is based on the nickname that
     * updateUserHeader has just set.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
        adjustTitleSize();
    }

    /**
     * Refreshes each section of the screen. The help URL is fetched last and arrives
     * asynchronously.
     */
    private void refreshAll() {
        refreshAppVersion();
        refreshDeviceUpdate();
        refreshConnectionState();
        refreshUserInfo();
        refreshSupportEntry();
        clearPendingState();
        refreshUserHelpUrl();
    }

    private void clearPendingState() {
    }

    /**
     * Prefixes the version name with "v": a version name of 2.3.1 is shown as "v2.3.1". The
     * app-update red point is always hidden.
     */
    private void refreshAppVersion() {
        appUpdateText.setText("v" + AppHolder.VERSION.getVersionName());
        updateRedPoint.setVisibility(View.GONE);
    }

    /**
     * When connected, only a battery request is posted, after 50 ms. The answer is not handled
     * here.
     */
    private void refreshConnectionState() {
        if (!BleManager.requireInstance().isConnected()) {
            deviceUpdateText.setText(R.string.settings_no_connect);
            deviceUpdateText.setVisibility(View.VISIBLE);
            deviceBatteryIcon.setVisibility(View.GONE);
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deviceManager.getDrawingManager().getBatteryInfo();
                }
            }, 50L);
        }
    }

    /**
     * With no connection, the firmware red point is always hidden, whatever update info is cached.
     */
    private void refreshDeviceUpdate() {
        if (!BleManager.requireInstance().isConnected()) {
            deviceRedPoint.setVisibility(View.GONE);
        } else {
            DfuUpdateInfo info = DfuUpdateManager.getInstance().getUpdateInfo();
            // A firmwareCode of 0 means no InfoRecord has arrived yet, so device info is
            // requested instead of showing the point. For example, with server versionCode 12:
            // firmware 0 requests info, 10 shows the red point, and 12 hides it.
            if (info != null && info.data != null && info.data.versionCode > firmwareCode) {
                if (firmwareCode == 0) {
                    deviceManager.getDrawingManager().getDeviceDescInfo();
                } else {
                    deviceRedPoint.setVisibility(View.VISIBLE);
                }
            } else {
                deviceRedPoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The support red point follows webService's unread flag and is hidden when webService is
     * null.
     */
    private void refreshSupportEntry() {
        if (webService != null && webService.hasUnreadSupportMessage()) {
            supportRedPoint.setVisibility(View.VISIBLE);
        } else {
            supportRedPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches on the IO scheduler and delivers on the main thread until DESTROY. Only errorCode 0
     * replaces userHelpUrl. Errors are logged and keep the previous value.
     */
    private void refreshUserHelpUrl() {
        LoginService loginService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        if (loginService != null) {
            loginService.fetchUserHelpUrl(LocaleUtils.getLanguage(), LanguageUtils.getRegion())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.FragmentEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultData<String>>() {
                    @Override
                    public void accept(ResultData<String> resultData) throws Exception {
                        if (resultData != null && resultData.getErrorCode() == 0) {
                            userHelpUrl = resultData.getData();
                            Logger.logInfo(TAG, "refreshUserHelpUrl: mUserHelpUrl = " + userHelpUrl);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.logInfo(TAG, "refreshUserHelpUrl: throwable = " + throwable.getMessage());
                    }
                });
        }
    }

    /**
     * Asks the login service to refresh, then draws the header at once from what getUserInfo
     * returns.
     */
    private void refreshUserInfo() {
        LoginService loginService = (LoginService) ARouter.getInstance().build("/login/service").navigation();
        if (loginService != null) {
            loginService.refreshUserInfo();
        }
        updateUserHeader();
    }

    /**
     * When logged in with a null UserInfo, nothing changes. A head URL is loaded only if it is
     * non-empty and passes UrlUtils.isHttpUrl. Otherwise the logged_in drawable is used.
     */
    private void updateUserHeader() {
        UserInfo userInfo = getUserInfo();
        if (LoginHelper.isLogin()) {
            if (userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.getHeadUrl()) && UrlUtils.isHttpUrl(userInfo.getHeadUrl())) {
                    GlideFacade.getGlideRequests(this)
                            .load(userInfo.getHeadUrl())
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.logout_icon)
                            .error(R.drawable.logged_in)
                            .transform(new CircleCropTransform())
                            .transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade(1000))
                            .into(headIcon);
                    Logger.debug("setThirdPartHeadIMG", "useGlide");
                } else {
                    headIcon.setImageResource(R.drawable.logged_in);
                    Logger.debug("setThirdPartHeadIMG", "R.drawable.logged_in");
                }
                // Only null counts as unbound: status 2 means present and 1 means null, so an
                // empty phone or email string still stores 2.
                if (userInfo.getPhone() != null) {
                    SettingsManager.getDefault().putInt2("status_of_bind_phone", 2);
                    SettingsManager.getDefault().putBoolean2("is_china_mainland_phone_login_show", true);
                } else {
                    SettingsManager.getDefault().putInt2("status_of_bind_phone", 1);
                }
                if (userInfo.getEmail() != null) {
                    SettingsManager.getDefault().putInt2("status_of_bind_mail", 2);
                } else {
                    SettingsManager.getDefault().putInt2("status_of_bind_mail", 1);
                }
                // An empty nickname leaves the text that was shown before.
                if(!TextUtils.isEmpty(userInfo.getProcessedNickname())) {
                    nickNameText.setText(userInfo.getProcessedNickname());
                }
            }
        } else {
            // The icon is set and shown. The default name replaces any earlier nickname.
            headIcon.setImageResource(loginIconRes);
            headIcon.setVisibility(View.VISIBLE);
            nickNameText.setText(getString(R.string.notelist_home_me_name));
        }
    }

    /**
     * The two requests are staggered, battery at 50 ms and device details at 100 ms, so they go
     * out one after the other.
     */
    private void requestDeviceInfo() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceManager.getDrawingManager().getBatteryInfo();
            }
        }, 50L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deviceManager.getDrawingManager().getDeviceDescInfo();
            }
        }, 100L);
    }

    /**
     * A nickname of 15 characters or more is shown at four fifths of the toolbar title size. For
     * example, a 50 px size becomes 40 px.
     */
    private void adjustTitleSize() {
        if (nickNameText.getText().length() >= 15) {
            nickNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size) * 4f / 5f);
        } else {
            nickNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toolbar_title_text_size));
        }
    }

    /**
     * Uses refreshLayout and scrollView, which initView must already have bound.
     */
    private void initRefreshLayout() {
        refreshLayout.setOverScrollRefreshShow(false);
        refreshLayout.initLayout();
        refreshLayout.setScrollView(scrollView);
    }

    /**
     * The update point is refreshed, then the battery or "not connected" text, then device info is
     * requested if still connected.
     */
    private void refreshDeviceStatus() {
        refreshDeviceUpdate();
        refreshConnectionState();
        refreshDeviceState();
    }

    /**
     * Switches between the banner and the default view. Hiding clears bannerLoaded but leaves
     * bannerEverLoaded true, which the receiver and the card listener check.
     */
    private void showBanner(boolean isShow) {
        if (isShow) {
            banner.setVisibility(View.VISIBLE);
            defaultBannerView.setVisibility(View.GONE);
            bannerLoaded = true;
            bannerEverLoaded = true;
        } else {
            banner.setVisibility(View.GONE);
            defaultBannerView.setVisibility(View.VISIBLE);
            bannerLoaded = false;
        }
    }
}
