/*
 * Shows the recognition language list and lets the user pick the active language, download a
 * language resource or delete one. Each row is a RecoLanguage held in one shared list that is
 * given to LanguageAdapter; clicks, update checks and download callbacks change row states in that
 * list and then refresh the adapter. RecoLanguageManager supplies the languages, the current
 * locale and the saved versions, while the LangUpdateManager singleton checks for updates, fetches
 * a download URL and downloads through three listeners set in initListeners and cleared in
 * onDestroy. A single index, downloadPosition, ties the running download's callbacks to its row.
 * Select, download and delete actions are reported as MobclickAgent events.
 */
package com.calnefen.rydrawing.activity;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.hwr.RecoLanguageManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.update.LangResourceInfo;
import com.calnefen.rydrawing.update.LangUpdateInfo;
import com.calnefen.rydrawing.update.LangUpdateManager;
import com.calnefen.rydrawing.update.LanguageItem;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.languageview.LanguageAdapter;
import com.calnefen.rydrawing.widget.languageview.LanguageRecyclerView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers the activity with ARouter under this path, so other code can open it by the path
 * string instead of the class.
 */
@Route(path = "/hwr/language")
public class RecoLanguageActivity extends BaseActivity {

    public static final String TAG = "RecoLanguageActivity";

    /**
     * Set in initLanguageData and used for locale lookups, saved versions and changing the current
     * language.
     */
    private  RecoLanguageManager languageManager;
    /**
     * The same list object is handed to LanguageAdapter. Rows are changed in place, and the screen
     * only shows a change after one of the adapter notify calls.
     */
    private List<RecoLanguage> languages = new ArrayList<>();
    /**
     * Every download callback reads this index to find the row it updates, so it must be set
     * before a download request is sent.
     */
    private int downloadPosition;//下载资源的position
    private int currentPosition;//当前点击语言的position
    /**
     * Locale key such as "zh_CN" that is compared with row keys to choose between the paired
     * states 1/0 and 5/4. loadLanguageList reads it, so it must be set before that runs.
     */
    private String recoLanguageCode;//当前使用的识别语言
    private RelativeLayout titleLayout;
    private ImageView backButton;
    private TextView titleView;
    private LanguageRecyclerView languageRecyclerView;
    private LanguageAdapter languageAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Last percentage pushed to the adapter. onProgressUpdate skips repeat values so each percent
     * step causes only one notify.
     */
    private long lastProgress;

    /**
     * Posts a full list refresh to the main handler, so the adapter is touched on the main thread
     * whichever thread calls this.
     */
    private void postLanguagesChanged() {
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                languageAdapter.notifyLanguagesChanged();
            }
        });
    }

    /**
     * Reads the current language's locale before building the rows, because loadLanguageList
     * compares every key with recoLanguageCode.
     */
    private void initLanguageData() {
        languageManager = RecoLanguageManager.requireInstance();
        recoLanguageCode = languageManager.getLocaleForName(languageManager.resolveCurrentLanguage());

        // checkUpdate comes after the rows exist, because its result is applied to those rows by
        // updateLanguageStates through the check-update listener.
        loadLanguageList();

        //检查当前所有支持的识别语言更新情况
        LangUpdateManager.getInstance().checkUpdate();

        // If a download is already running when the screen opens, its row is marked 3 and
        // downloadPosition points at it, so later progress and completion callbacks update the
        // right row. The loop does not break, so with duplicate keys the last match wins.
        if (LangUpdateManager.getInstance().isDownloading()) {
            String curDownloading = LangUpdateManager.getInstance().getCurrentDownloadLangKey();
            for (RecoLanguage language : languages) {
                if (language.getKey().equals(curDownloading)) {
                    language.setState(3);
                    downloadPosition = languages.indexOf(language);
                    Logger.logInfo(TAG, "curDownloadResposition :" + downloadPosition + "lang:" + language.getKey());
                }
            }
        }
        // Built after the list has its final states, so the first bind shows the marked download
        // row.
        languageAdapter = new LanguageAdapter(this, languages);

    }

    /**
     * Wires the row clicks, the three LangUpdateManager listeners, the recycler view and the back
     * button. It needs languageAdapter from initLanguageData and layoutManager from findViews,
     * so it must run after both.
     */
    private void initListeners() {
        languageAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each clickable view carries the row's language key in its tag. The row and its
                // index are looked up from that key, not from the view's adapter position.
                String cliickKey = view.getTag().toString();
                RecoLanguage language = findLanguage(cliickKey);
                currentPosition = languages.indexOf(language);

                // Deletion is only carried out after the user confirms in the dialog.
                // deleteLanguage then resets the row and may change the current language.
                if (view.getId() == R.id.rl_reco_item_delete) {
                    new CustomDialog.NormalDialogBuilder(RecoLanguageActivity.this)
                            .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                            .setMessage(R.string.app_setting_recognition_language_delete_doublecheck)
                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteLanguage(cliickKey);
                                    dialog.dismiss();
                                }
                            }).create().show();
                } else if (view.getId() == R.id.iv_reco_lan_res_status) {
                    Logger.logInfo(TAG, "curposition:" + currentPosition + "language.state" + language.getState());
                    int state = language.getState();
                    // Only rows in state 2 or 4 start a download. Taps on the download icon in any
                    // other state do nothing.
                    if (state == 2 || state == 4) {
                        if (NetworkUtils.isNetworkAvailable(RecoLanguageActivity.this)) {
                            // Only one download may run at a time, because all callbacks share the
                            // single downloadPosition.
                            if (LangUpdateManager.getInstance().isDownloading()) {
                                Toast.makeText(getApplicationContext(),
                                        R.string.app_setting_recognition_language_downloading,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // On Wi-Fi the download starts at once. On other networks a
                                // confirmation dialog runs first, and its OK button goes through
                                // downloadLanguage with the same steps.
                                if (NetworkUtils.isWifiConnected(RecoLanguageActivity.this)) {
                                    Logger.logInfo(TAG, "getLangUpdateInfoHasUrl :version:" + language.getVersion() + " key: "+ language.getKey());
                                    // downloadPosition is set, and the row is marked 3 with
                                    // progress 0, before the request, so the URL and download
                                    // callbacks find this row.
                                    downloadPosition = currentPosition;
                                    language.setState(3);
                                    updateProgress(0);
                                    // Asks for the URL of the newest version that the update info
                                    // lists for this key. getLatestVersion returns "" if the key
                                    // is not listed. The reply arrives through the get-URL
                                    // listener below.
                                    LangUpdateManager.getInstance().getLangUpdateInfoHasUrl(getLatestVersion(language.getKey()), language.getKey());
                                } else {
                                    new CustomDialog.NormalDialogBuilder(RecoLanguageActivity.this)
                                            .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                                            .setMessage(R.string.app_setting_recognition_language_download_data)
                                            .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // downloadLanguage does not set downloadPosition
                                                    // itself, so it is set here before that call.
                                                    downloadPosition = currentPosition;
                                                    downloadLanguage(cliickKey);
                                                    dialog.dismiss();
                                                }
                                            }).create().show();
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.cloud_storage_sync_content1,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }

                } else if (view.getId() == R.id.rl_reco_lan_item) {
                    // Selecting a row moves it from 4 to 5 or from 0 to 1. It then saves the
                    // choice, recomputes recoLanguageCode and lets updateLanguageStates move the
                    // previously selected row back.
                    if (language.getState() == 4) {
                        language.setState(5);
                    } else if (language.getState() == 0) {
                        language.setState(1);
                    }
                    languageManager.setCurrentLanguage(language.getName());
                    recoLanguageCode = languageManager.getLocaleForName(language.getName());
                    // opt 0 marks this as a select event in reportLanguageEvent.
                    reportLanguageEvent(recoLanguageCode,0);
                    updateLanguageStates();
                }
            }
        });

        //设置状态监听
        LangUpdateManager.getInstance().setDownloadResourceListener(new LangUpdateManager.LangUpdateEventListener() {
            // Download listener: completion saves the new version, errors roll the row back, and
            // progress drives the row's progress display.
            @Override
            public void onComplete() {
                Logger.logInfo(TAG, "下载结束");
                onDownloadComplete();
            }

            @Override
            public void onError(Throwable e) {
                Logger.logInfo(TAG, "下载失败");
                BaseApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppHolder.getAppContext(),
                                R.string.app_setting_recognition_language_download_failure,
                                Toast.LENGTH_LONG).show();
                        // A failed download restores the row from what is stored. With no saved
                        // version it goes back to 2 and cannot be deleted. With a saved version,
                        // for example "1.0", it goes to 4 and stays deletable, because the old
                        // resource is still there.
                        RecoLanguage language = languages.get(downloadPosition);
                        String savedVerison = RecoLanguageManager.requireInstance().getSavedVersion(language.getKey());
                        if (savedVerison.isEmpty()) {
                            language.setState(2);
                            language.setDeleteable(false);
                        } else {
                            language.setState(4);
                            language.setDeleteable(true);
                        }
                        languageAdapter.notifyLanguageChanged(downloadPosition);
                    }
                });

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onProgress(long current, long total, boolean isDownload) {
                // Raw byte counts are forwarded; onProgressUpdate turns them into a percentage on
                // the main thread.
                onProgressUpdate(current, total);
            }

            @Override
            public void onStart() {
                Logger.logInfo(TAG, "onStart");
            }
        });

        //设置url
        LangUpdateManager.getInstance().setGetUrlEventListener(new LangUpdateManager.LangUpdateEventListener() {
            // Get-URL listener: handles the reply to getLangUpdateInfoHasUrl by starting the real
            // download or resetting the row.
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {
                LangResourceInfo langResourceInfo = LangUpdateManager.getInstance().getLangResourceInfo();
                Logger.logInfo(TAG, "setGetUrlEventListener onComplete ");
                // A missing info object, data or URL counts as a failure. The row goes back to 2,
                // not deletable, whatever version was saved before.
                if (langResourceInfo == null
                        || langResourceInfo.getData() == null
                        || langResourceInfo.getData().getUrl() == null) {

                    BaseApplication.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppHolder.getAppContext(),
                                    R.string.app_setting_recognition_language_download_failure,
                                    Toast.LENGTH_LONG).show();
                            RecoLanguage language = languages.get(downloadPosition);
                            language.setState(2);
                            language.setDeleteable(false);
                            languageAdapter.notifyLanguageChanged(downloadPosition);
                        }
                    });

                } else {
                    Logger.logInfo(TAG, "setGetUrlEventListener onComplete URL:" + langResourceInfo.getData().getUrl());
                    // Starts the download with the resource data just received. Its progress and
                    // completion come back through the download listener set above.
                    LangUpdateManager.getInstance().doDownloadResource(LangUpdateManager.getInstance().getLangResourceInfo().getData());
                    // The download event is reported with the language code from the server reply,
                    // not with the clicked row's key.
                    reportLanguageEvent(langResourceInfo.getData().getLang(),1);
                }

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed URL request resets the row the same way as a reply without a URL.
                BaseApplication.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppHolder.getAppContext(),
                                R.string.app_setting_recognition_language_download_failure,
                                Toast.LENGTH_LONG).show();
                        RecoLanguage language = languages.get(downloadPosition);
                        language.setState(2);
                        language.setDeleteable(false);
                        languageAdapter.notifyLanguageChanged(downloadPosition);
                    }
                });
            }

            @Override
            public void onProgress(long current, long total, boolean isDownload) {

            }
        });

        //检查更新监听
        LangUpdateManager.getInstance().setCheckUpdateEventListener(new LangUpdateManager.LangUpdateEventListener() {
            @Override
            public void onStart() {

            }

            // Check-update listener: both completion and error recompute every row. If no update
            // info is available, updateLanguageStates falls back to swapping only the
            // selection-related states.
            @Override
            public void onComplete() {

                updateLanguageStates();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(Throwable e) {
                updateLanguageStates();

            }

            @Override
            public void onProgress(long current, long total, boolean isDownload) {

            }
        });


        // layoutManager is created in findViews, which is why findViews must run before this
        // method.
        languageRecyclerView.setLayoutManager(layoutManager);
        languageRecyclerView.setAdapter(languageAdapter);
        languageRecyclerView.setListener(new LanguageRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }
        });
        // Goes through the overridden finish, so leaving by this button also returns RESULT_OK.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RecoLanguageActivity.this.finish();
            }
        });
    }



    /**
     * load the language list
     */
    private void loadLanguageList() {
        // Cleared first so a second call rebuilds the rows instead of adding them again.
        languages.clear();
        for (RecoLanguage language : RecoLanguageManager.requireInstance().getLanguages()) {
            // The three built-in keys take the manager's version, are never deletable and only get
            // state 1 or 0, depending on whether the key equals recoLanguageCode.
            if ("zh_CN".equals(language.getKey()) || "en_US".equals(language.getKey()) || "en_GB".equals(language.getKey())) {
                languages.add(
                        new RecoLanguage(
                                language.getKey(), language.getName(), language.getVersion(),
                                recoLanguageCode.equals(language.getKey()) ? 1 : 0,
                                false, language.getLogoId()
                        )
                );
            } else {
                // Other languages use the locally saved version. For example, a saved "" gives
                // state 2. A saved "1.2" gives 1 for the current key and 0 for any other.
                String localVersion = languageManager.getSavedVersion(language.getKey());
                // Rows with no saved version get state 2 and are not
                // deletable. All other rows get 1 or 0 from recoLanguageCode and can be deleted.
                boolean noSavedVersion = localVersion.isEmpty();
                languages.add(
                        new RecoLanguage(
                                language.getKey(), language.getName(), localVersion, noSavedVersion ? 2 : recoLanguageCode.equals(language.getKey()) ? 1 : 0,
                                !noSavedVersion, language.getLogoId()
                        )
                );
            }
        }
    }

    /**
     * Must run right after setContentView: it creates the layoutManager and looks up the views
     * that initListeners and onConfigurationChanged use.
     */
    private void findViews() {
        layoutManager = new LinearLayoutManager(this);
        backButton = (ImageView) findViewById(R.id.btn_reco_lan);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_reco_lan_title);
        titleView = (TextView) findViewById(R.id.title_reco_lan);
        languageRecyclerView=findViewById(R.id.rv_reco_lang);
    }

    /**
     * Recomputes every row's state and deletable flag from recoLanguageCode and the latest update
     * info, then posts one full refresh.
     */
    private void updateLanguageStates() {
        LangUpdateInfo langUpdateInfo = LangUpdateManager.getInstance().getLangUpdateInfo();
        // Without update info, only the selection is re-applied. The current row goes from 0 to 1
        // or from 4 to 5, and every other row goes from 1 to 0 or from 5 to 4. Rows in 2 or 3 keep
        // their state.
        if (langUpdateInfo == null || langUpdateInfo.getData() == null) {
            for (RecoLanguage language : languages) {
                if (recoLanguageCode.equalsIgnoreCase(language.getKey())) {
                    if (language.getState() == 0) {
                        language.setState(1);
                    }

                    if (language.getState() == 4) {
                        language.setState(5);
                    }
                } else {
                    if (language.getState() == 1) {
                        language.setState(0);
                    }
                    if (language.getState() == 5) {
                        language.setState(4);
                    }
                }
            }
        } else {
            Logger.logInfo(TAG, "curRecoLanguageCode :" + recoLanguageCode);
            for (RecoLanguage language : languages) {
                //中英文不参只显示 using和not using 不参与其他状态变化
                if ("zh_CN".equals(language.getKey()) || "en_US".equals(language.getKey()) || "en_GB".equals(language.getKey())) {
                    // Built-in rows are reset to 1 or 0 on every call and never become deletable,
                    // whatever the update info says.
                    language.setState(recoLanguageCode.equalsIgnoreCase(language.getKey()) ? 1 : 0);
                    language.setDeleteable(false);
                } else {
                    // A row in state 3 is skipped so an update check cannot overwrite a download
                    // that is in progress.
                    if (language.getState() == 3) {
                        continue;
                    }
                    // The row is matched to the first item with the same lang key. An empty local
                    // version gives 2. A local version equal to the server's (case-insensitive)
                    // gives 1 or 0. Any other version gives 5 or 4. For example, local "1.0" with
                    // server "1.1" on the current language gives 5. Rows with no matching item
                    // keep their state.
                    for (LanguageItem item : langUpdateInfo.getData()) {
                        if (language.getKey().equals(item.getLang())) {
                            if (language.getVersion().isEmpty()) {
                                language.setState(2);
                                language.setDeleteable(false);
                            } else {
                                language.setDeleteable(true);
                                if (language.getVersion().equalsIgnoreCase(item.getVersion())) {
                                    language.setState(recoLanguageCode.equalsIgnoreCase(language.getKey()) ? 1 : 0);
                                } else {
                                    language.setState(recoLanguageCode.equalsIgnoreCase(language.getKey()) ? 5 : 4);
                                }
                            }

                            break;
                        }
                    }
                }
            }
        }



        // Posted to the main handler so the adapter is refreshed on the main thread even when this
        // runs from a LangUpdateManager callback.
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                languageAdapter.notifyLanguagesChanged();
            }
        });
    }

    /**
     * After a download, the row at downloadPosition becomes 0 and deletable, and takes the newest
     * version from the update info. That version is saved through the manager so loadLanguageList
     * sees it the next time the screen opens.
     */
    private void onDownloadComplete() {
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RecoLanguage language = languages.get(downloadPosition);
                language.setState(0);
                language.setDeleteable(true);
                language.setVersion(getLatestVersion(language.getKey()));
                languageAdapter.notifyLanguageChanged(downloadPosition);
                languageManager.setSavedVersion(language.getKey(), language.getVersion());
            }
        });

    }

    /**
     * Clears the saved version first. If the deleted row was the current selection (state 1 or 5),
     * the manager picks another language and recoLanguageCode is read again before all rows are
     * recomputed.
     */
    private void deleteLanguage(String key) {
        RecoLanguage language = findLanguage(key);
        languageManager.setSavedVersion(language.getKey(), "");
        if (language.getState() == 1 || language.getState() == 5) {
            languageManager.autoSelectLanguage();
            recoLanguageCode = languageManager.getLocaleForName(languageManager.resolveCurrentLanguage());
        }
        // The deleted row ends in 2 with an empty version, so a later update check also keeps it
        // at 2.
        language.setState(2);
        language.setDeleteable(false);
        language.setVersion("");
        reportLanguageEvent(key,2);
        updateLanguageStates();
    }

    /**
     * Marks the row as downloading, shows 0 progress and requests the URL of its newest version.
     * The caller must set downloadPosition first.
     */
    private void downloadLanguage(String key) {
        RecoLanguage language = findLanguage(key);
        language.setState(3);
        updateProgress(0);
        LangUpdateManager.getInstance().getLangUpdateInfoHasUrl(getLatestVersion(language.getKey()), language.getKey());
    }

    /**
     * Returns the version of the first update item whose lang equals the key. It returns "" when
     * there is no update info, no data or no matching item.
     */
    private String getLatestVersion(String lang) {
        LangUpdateInfo langUpdateInfo = LangUpdateManager.getInstance().getLangUpdateInfo();
        if (langUpdateInfo != null && langUpdateInfo.getData() != null) {
            for (LanguageItem item : langUpdateInfo.getData()) {
                Logger.logInfo(TAG, "getLatestLangVersion LANG：" + item.getLang() + " v:" + item.getVersion() + "cur lang:" + lang);
                if (item.getLang().equals(lang)) {
                    return item.getVersion();
                }
            }
        }

        return "";
    }


    /**
     * Returns the first row with an equal key, or null when no row matches.
     */
    private RecoLanguage findLanguage(String key) {
        RecoLanguage temp = null;
        for (RecoLanguage language : languages) {
            if (language.getKey().equals(key)) {
                temp = language;
                break;
            }
        }
        return temp;
    }

    /**
     * Every finish, including the one from the back button, reports RESULT_OK to the caller,
     * whether or not anything changed.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }


    /**
     * Turns a key like "de_DE" into the tag "de-DE", so getCountry gives "DE", which is sent as
     * the event value. The download and select variants below do the same with other event ids.
     */
    public void reportDeleteEvent(String lang) {
        Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
        String country = locale.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language_delete",country);
    }

    public void reportDownloadEvent(String lang) {
        Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
        String country = locale.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language_download",country);
    }

    public void reportSelectEvent(String lang) {
        Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
        String country = locale.getCountry();
        MobclickAgent.onEvent(this, "tap_recognition_language",country);
    }

    /**
     * Re-reads dimension resources for the new configuration. The map is reused: the title layout
     * gets only the height, then width is added so the back button gets both, and the map is
     * cleared afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Map<Integer, Integer> map = new HashMap<>();

        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.back_edge);
        LayoutUtils.updateLayoutParams(getResources(), titleLayout, map);
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.back_edge);
        LayoutUtils.updateLayoutParams(getResources(), backButton, map);
        map.clear();

        // getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX to
        // avoid scaling it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.rec_lang_title_text));

        // Setting the same adapter again makes the RecyclerView rebuild its rows, so they pick up
        // resources for the new configuration.
        languageRecyclerView.setAdapter(languageAdapter);

    }

    /**
     * findViews must run first so layoutManager and the views exist. initLanguageData must run
     * before initListeners, which attaches listeners to the adapter it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_reco_language2);
        findViews();
        initLanguageData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listeners are removed so the LangUpdateManager singleton stops calling into this
        // destroyed activity and its list.
        LangUpdateManager.getInstance().setCheckUpdateEventListener(null);
        LangUpdateManager.getInstance().setGetUrlEventListener(null);
        LangUpdateManager.getInstance().setDownloadResourceListener(null);
    }

    /**
     * Sends two events: a generic one by country, then one chosen by the language key. opt 0 is
     * select, 1 is download and 2 is delete. In the first switch any other value counts as select.
     */
    private void reportLanguageEvent(String recoLanguageCode, int opt) {
        switch (opt) {
            default: //select
                reportSelectEvent(recoLanguageCode);
                break;
            case 1: //download
                reportDownloadEvent(recoLanguageCode);
                break;
            case 2: //delete
                reportDeleteEvent(recoLanguageCode);
                break;
        }

        // zh_CN, en_GB and en_US only report selection; their download and delete cases send
        // nothing.
        switch (recoLanguageCode) {
            case "zh_CN":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_chinese");
                        break;
                    case 1: //download
                        break;
                    case 2: //delete
                        break;
                }
                break;
            case "zh_HK":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_traditional");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_traditional_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_traditional_delete");
                        break;
                }
                break;
            case "en_GB":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_uk");
                        break;
                    case 1: //download
                        break;
                    case 2: //delete
                        break;
                }
                break;
            case "en_US":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_us");
                        break;
                    case 1: //download
                        break;
                    case 2: //delete
                        break;
                }
                break;
            case "ja_JP":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_japanese");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_japanese_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_japanese_delete");
                        break;
                }
                break;
            case "de_DE":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_german");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_german_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_german_delete");
                        break;
                }
                break;
            case "it_IT":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_italian");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_italian_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_italian_delete");
                        break;
                }
                break;
            case "fr_FR":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_french");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_french_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_french_delete");
                        break;
                }
                break;
            case "es_ES":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_spanish");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_spanish_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_spanish_delete");
                        break;
                }
                break;
            case "nl_NL":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_dutch");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_dutch_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_dutch_delete");
                        break;
                }
                break;

            case "fi_FI":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_finnish");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_finnish_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_finnish_delete");
                        break;
                }
                break;

            case "da_DK":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_danish");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_danish_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_danish_delete");
                        break;
                }
                break;

            case "sv_SE":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_swedish");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_swedish_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_swedish_delete");
                        break;
                }
                break;

            case "no_NO":
                switch (opt) {
                    case 0: //select
                        MobclickAgent.onEvent(this, "tap_recognition_language_norge");
                        break;
                    case 1: //download
                        MobclickAgent.onEvent(this, "tap_recognition_language_norge_download");
                        break;
                    case 2: //delete
                        MobclickAgent.onEvent(this, "tap_recognition_language_norge_delete");
                        break;
                }
                break;

            // Unlisted keys build the event id from the lowercase country plus a suffix. For
            // example, "pt_BR" with opt 1 gives "tap_recognition_language_br_download". opt 0, or
            // any value outside 0 to 2, adds no suffix.
            default:
                String opts = "";
                switch (opt) {
                    case 0: //select

                        break;
                    case 1: //download
                        opts = "_download";
                        break;
                    case 2: //delete
                        opts = "_delete";
                        break;
                }
                MobclickAgent.onEvent(this, "tap_recognition_language_" + Locale.forLanguageTag(recoLanguageCode.replace('_', '-')).getCountry().toLowerCase()+opts);
                break;
        }
    }

    /**
     * Posts a refresh of one row to the main handler so it can be called off the main thread.
     */
    private void refreshItem(int position) {
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                languageAdapter.notifyLanguageChanged(position);
            }
        });
    }

    /**
     * Converts byte counts to a whole percentage on the main thread. For example, 512 of 2048
     * gives 25. The adapter is only notified when that value differs from lastProgress.
     */
    private void onProgressUpdate(long persize, long totalsize) {
        BaseApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                long progress = persize * 100 / totalsize;
                if (lastProgress != progress) {
                    Logger.logInfo(TAG, "setDownloadResourceListener onProgress: " + progress + "%");
                    languageAdapter.setProgress(progress);
                    languageAdapter.notifyProgressChanged(downloadPosition, 1);
                    lastProgress = progress;
                }
            }
        });

    }

    /**
     * Runs directly, without posting, because it is called from click handlers that are already on
     * the main thread. It shows 0 progress on the row at downloadPosition before the request goes
     * out.
     */
    private void updateProgress(int progress) {
        languageAdapter.setProgress(progress);
        languageAdapter.notifyProgressChanged(downloadPosition, 1);
    }

}
