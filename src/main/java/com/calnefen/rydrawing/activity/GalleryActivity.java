package com.calnefen.rydrawing.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.note.NoteActivityCallback;
import com.calnefen.rydrawing.base.BaseDeviceFragment;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.event.IntentHolder;
import com.calnefen.rydrawing.event.RxBus;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.fragment.GalleryFragment;
import com.calnefen.rydrawing.fragment.SettingFragment;
import com.calnefen.rydrawing.fragment.ShoppingFragment;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.privacy.PrivacyDialogHelper;
import com.calnefen.rydrawing.privacy.PrivacyPolicyChecker;
import com.calnefen.rydrawing.widget.CustomTabView;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import app.login.LoginService;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * The main screen: notes, notebooks (covers), store and "me" pages under a bottom tab bar. Board
 * events are handed to the pages in turn until one handles them. Extras: "n_s" (scan for the
 * board) and "n_s_d" (connect at once) go to the notes page; a new intent reaches the pages as an
 * IntentHolder. While resumed, the screen is attached to the note service, which takes up a pending
 * save of a shared note (left by postSaveRequest or by the login prompt, whose login returns here).
 */
@Route(path = NoteActivityCallback.GALLERY_PATH)
public class GalleryActivity extends BleBaseActivity {

    private static final String KEY_CURRENT_TAB = "current_tab";
    private static final String[] TAGS = {"tab_notes", "tab_notebooks", "tab_store", "tab_me"};
    private static final int TAB_NOTEBOOKS = 1;
    private static final long EXIT_INTERVAL = 2000;

    private CustomTabView tabView;
    private View maskView;
    private final BaseDeviceFragment[] fragments = new BaseDeviceFragment[TAGS.length];
    private int currentTab;
    private long lastBackTime;
    private Observable<DeviceEvent> deviceEvents;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_activity_gallery);
        tabView = findViewById(R.id.tab_view);
        maskView = findViewById(R.id.view_mask);
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(KEY_CURRENT_TAB, 0);
        }
        initTabBar();
        final boolean firstStart = savedInstanceState == null;
        if (PrivacyPolicyChecker.getInstance().isPermissionConfirmed(this)) {
            start(firstStart);
        } else {
            // Confirming stores the consent and runs the consent-bound start of the process
            // before onConfirm; without consent the app closes.
            PrivacyDialogHelper.show(this, new PrivacyDialogHelper.PrivacyDialogListener() {
                @Override
                public void onConfirm() {
                    start(firstStart);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
    }

    private void start(boolean firstStart) {
        // The login status check opens the notes database, so it runs before the tabs load notes.
        if (firstStart) {
            checkLoginStatus();
        }
        initPages();
        subscribeDeviceEvents();
        attachOnResume();
    }

    /**
     * From consent on, each resume (the current one included) attaches the screen to the note
     * service until its pause, so a pending save of a shared note is taken up here.
     */
    private void attachOnResume() {
        final NoteActivityCallback noteService = (NoteActivityCallback) ARouter.getInstance()
                .build(NoteActivityCallback.SERVICE_PATH).navigation();
        lifecycle().filter(new Predicate<ActivityEvent>() {
                    @Override
                    public boolean test(ActivityEvent event) {
                        return event == ActivityEvent.RESUME;
                    }
                })
                .compose(this.<ActivityEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<ActivityEvent>() {
                    @Override
                    public void accept(ActivityEvent event) throws Exception {
                        noteService.attachActivity(GalleryActivity.this);
                    }
                });
    }

    private void initPages() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Made last to first: the notes pages each claim the board's sync results when made, and the
        // Notes page, shown at start, must have them (each claims them again when its tab is shown).
        for (int i = TAGS.length - 1; i >= 0; i--) {
            Fragment existing = manager.findFragmentByTag(TAGS[i]);
            if (existing instanceof BaseDeviceFragment) {
                fragments[i] = (BaseDeviceFragment) existing;
            } else {
                fragments[i] = createFragment(i);
                transaction.add(R.id.fl_content, fragments[i], TAGS[i]);
            }
            if (i == currentTab) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitNow();
    }

    private void initTabBar() {
        tabView.addTab(new CustomTabView.TabItem()
                .setText(getString(R.string.notelist_home_note_name))
                .setIconRes(R.drawable.note_tab_notes_normal)
                .setSelectedIconRes(R.drawable.note_tab_notes_selected)
                .setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
                .setSelectedTextColor(ContextCompat.getColor(this, R.color.tab_text_selected)));
        tabView.addTab(new CustomTabView.TabItem()
                .setText(getString(R.string.notebook_home_tab_name))
                .setIconRes(R.drawable.note_tab_notebooks_normal)
                .setSelectedIconRes(R.drawable.note_tab_notebooks_selected)
                .setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
                .setSelectedTextColor(ContextCompat.getColor(this, R.color.tab_text_selected)));
        tabView.addTab(new CustomTabView.TabItem()
                .setText(getString(R.string.notelist_home_store_name))
                .setIconRes(R.drawable.note_tab_store_normal)
                .setSelectedIconRes(R.drawable.note_tab_store_selected)
                .setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
                .setSelectedTextColor(ContextCompat.getColor(this, R.color.tab_text_selected)));
        tabView.addTab(new CustomTabView.TabItem()
                .setText(getString(R.string.notelist_home_me_name))
                .setIconRes(R.drawable.note_tab_me_normal)
                .setSelectedIconRes(R.drawable.note_tab_me_selected)
                .setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
                .setSelectedTextColor(ContextCompat.getColor(this, R.color.tab_text_selected)));
        tabView.setOnTabCheckListener(new CustomTabView.OnTabCheckListener() {
            @Override
            public void onTabChecked(int position) {
                showTab(position);
            }
        });
        tabView.setCurrentItem(currentTab);
    }

    private BaseDeviceFragment createFragment(int index) {
        boolean autoConnect = getIntent().getBooleanExtra(GalleryFragment.EXTRA_AUTO_CONNECT, false);
        switch (index) {
            case TAB_NOTEBOOKS:
                return com.calnefen.rydrawing.gallery.mvp.GalleryFragment.newInstance(autoConnect);
            case 2:
                return ShoppingFragment.newInstance();
            case 3:
                return SettingFragment.newInstance();
            default:
                return GalleryFragment.newInstance(autoConnect);
        }
    }

    private void showTab(int index) {
        if (index == currentTab || fragments[index] == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .hide(fragments[currentTab])
                .show(fragments[index])
                .commitAllowingStateLoss();
        currentTab = index;
    }

    /**
     * Board events go to the pages, the visible one first, until one returns true; only while the
     * gallery is in front, so a screen above it (connection, binding) handles its own board.
     */
    private void subscribeDeviceEvents() {
        deviceEvents = RxManager.getInstance().observeTag(DeviceEvent.class);
        deviceEvents.compose(this.<DeviceEvent>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DeviceEvent>() {
                    @Override
                    public void accept(DeviceEvent event) throws Exception {
                        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            return;
                        }
                        for (BaseDeviceFragment fragment : pagesInOrder()) {
                            if (fragment != null && fragment.onDeviceStatusEvent(event)) {
                                break;
                            }
                        }
                    }
                });
        RxBus.getInstance().observe(ResultRecord.class)
                .compose(this.<ResultRecord>bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ResultRecord>() {
                    @Override
                    public void accept(ResultRecord record) throws Exception {
                        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            return;
                        }
                        for (BaseDeviceFragment fragment : pagesInOrder()) {
                            if (fragment != null && fragment.onResultRecord(record)) {
                                break;
                            }
                        }
                    }
                });
    }

    private BaseDeviceFragment[] pagesInOrder() {
        BaseDeviceFragment[] ordered = new BaseDeviceFragment[fragments.length];
        ordered[0] = fragments[currentTab];
        int next = 1;
        for (int i = 0; i < fragments.length; i++) {
            if (i != currentTab) {
                ordered[next++] = fragments[i];
            }
        }
        return ordered;
    }

    /**
     * Without a session and without local notes the login screen opens (back there leaves the
     * app); with no board bound yet the connection screen opens (back there returns here).
     */
    private void checkLoginStatus() {
        LoginService loginService = (LoginService) ARouter.getInstance().build(LoginService.SERVICE_PATH).navigation();
        if (loginService == null) {
            return;
        }
        int status = loginService.getLoginStatus();
        if (status == 112 || status == 113) {
            ARouter.getInstance().build(LoginService.LOGIN_PATH)
                    .withInt("from_ac", 100)
                    .navigation(this);
        } else if (status % 2 == 1) {
            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("from_ac", 100);
            startActivity(intent);
        }
    }

    public void setTabVisible(boolean visible) {
        tabView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Lays the dimming mask over the tab bar while a page shows its floating menu.
     */
    public void setMaskTransparent(boolean show) {
        maskView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        RxBus.getInstance().post(new IntentHolder(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_TAB, currentTab);
    }

    @Override
    public void onBackPressed() {
        BaseDeviceFragment current = fragments[currentTab];
        if (current != null && current.onBackPressed()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastBackTime == 0 || now - lastBackTime > EXIT_INTERVAL) {
            lastBackTime = now;
            ToastUtils.makeToast(this, R.string.notelist_double_click_exit_android, Toast.LENGTH_SHORT).show();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (deviceEvents != null) {
            RxManager.getInstance().removeSubject(DeviceEvent.class, deviceEvents);
        }
        super.onDestroy();
    }
}
