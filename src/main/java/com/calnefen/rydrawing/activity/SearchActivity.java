/*
 * Runs the note search screen, which switches between a search-history panel and a tabbed results
 * panel. Typing non-blank text, pressing the keyboard's search action or tapping a history entry
 * leads into showSearchResult. That method animates from history to results and reaches switchTab
 * through the throttled selectTab. switchTab creates SearchResultFragment instances lazily in a
 * four-slot array that fragmentIndex addresses, and keeps their shared query in step. History
 * entries are kept in memory by SearchHistoryLayout and written back to the greenDAO table on
 * every onStop, replacing the current user's rows.
 */
package com.calnefen.rydrawing.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.base.db.DatabaseHelper;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.SearchHistoryItemDao;
import com.calnefen.rydrawing.fragment.SearchResultFragment;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ClickThrottle;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.SearchHistoryLayout;
import com.calnefen.rydrawing.widget.SearchView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class SearchActivity extends BleBaseActivity implements View.OnClickListener, SearchResultFragment.OnResultsChangedListener {

    /**
     * Smallest gap in milliseconds between two tab switches; selectTab delays a switch that comes
     * sooner.
     */
    private static final int SEARCH_DELAY_MS = 250;
    private static final String SELECT_TAB_KEY = "KEY_SELECT_TAB";
    private static final String QUERY_KEY = "KEY_QUERY";
    private static final String TAG = SearchActivity.class.getName();
    public static final String PARENT_UUID_KEY = "KEY_PARENT_UUID";

    private CompositeDisposable disposables;
    private MagicIndicator magicIndicator;
    private SearchView searchView;
    private ImageView dateSearchIcon;
    private View divider;
    private TextView cancelButton;
    private LinearLayout searchHistoryLayout;
    private LinearLayout searchResultLayout;
    private SearchHistoryLayout historyLayout;
    private TextView deleteButton;
    private boolean isDeleteMode;
    private FragmentContainerHelper magicIndicatorHelper;
    private List<String> tabTitles = new ArrayList<>();
    private String query = "";

    /**
     * Position in the tab strip, not the fragment slot; fragmentIndex converts it.
     */
    private int currentTab;
    private long lastSwitchTime;
    private TextWatcher textWatcher;
    private ViewGroup rootView;
    /**
     * True while the results panel is shown; the show methods check it so that each transition
     * runs only once per change of panel.
     */
    private boolean isSearching;
    private String parentUuid;
    private FrameLayout menuMaskLayout;
    /**
     * Slots are indexed by fragmentIndex, so slot 0 is used only when a parent uuid was passed and
     * the extra first tab exists.
     */
    private SearchResultFragment[] fragments = new SearchResultFragment[4];

    /**
     * No-op unless results are showing, so a blank text field that is edited again does not replay
     * the animation.
     */
    private void showSearchHistory() {
        if (!isSearching) {
            return;
        }
        isSearching = false;
        // call beginDelayedTransition() before hiding/showing views
        TransitionSet enterTransitionSet = new TransitionSet();
        Transition alphaTransition1 = new Fade(Fade.OUT);
        alphaTransition1.addTarget(searchResultLayout);
        enterTransitionSet.addTransition(alphaTransition1);
        Slide changeBounds1 = new Slide();
        changeBounds1.setSlideEdge(Gravity.END);
        changeBounds1.addTarget(searchResultLayout);
        enterTransitionSet.addTransition(changeBounds1);

        Transition alphaTransition2 = new Fade(Fade.IN);
        alphaTransition2.addTarget(searchHistoryLayout);
        enterTransitionSet.addTransition(alphaTransition2);
        Slide changeBounds2 = new Slide();
        changeBounds2.setSlideEdge(Gravity.START);
        changeBounds2.addTarget(searchHistoryLayout);
        enterTransitionSet.addTransition(changeBounds2);

        // The transition must start before the visibility changes below so that it captures the
        // old state; results fade and slide out to the end edge while history comes in from the
        // start edge.
        TransitionManager.beginDelayedTransition(rootView, enterTransitionSet);

        searchResultLayout.setVisibility(View.GONE);
        searchHistoryLayout.setVisibility(View.VISIBLE);
        // Reloads the history views, which may have gained entries while the results were shown.
        historyLayout.refreshViews();
    }

    @Nullable
    private List<SearchHistoryItem> loadSearchHistory() {
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return null;
        }
        QueryBuilder<SearchHistoryItem> builder = daoSession.getSearchHistoryItemDao()
                .queryBuilder();
        String uid = LoginHelper.isLogin() ? LoginHelper.getUid() : "";
        return builder.where(SearchHistoryItemDao.Properties.UserId.eq(uid))
                .orderDesc(SearchHistoryItemDao.Properties.Date)
                .build()
                .list();
    }

    private void hideDateViews() {
        dateSearchIcon.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    /**
     * Must run after initViews because it fills historyLayout and reads deleteButton; it also
     * fills tabTitles, which initTabs reads.
     */
    private void initData() {
        disposables = new CompositeDisposable();
        List<SearchHistoryItem> list = loadSearchHistory();
        historyLayout.setData(list);
        // With no history there is nothing to delete, so the button is hidden and delete mode is
        // cleared.
        if (list == null || list.isEmpty()) {
            deleteButton.setVisibility(View.GONE);
            isDeleteMode = false;
        }

        parentUuid = getIntent().getStringExtra(PARENT_UUID_KEY);
        // Inside a parent (a uuid was passed), the date-search entry is hidden and an extra first
        // tab is added. That gives four tabs instead of three, which is what fragmentIndex
        // accounts for.
        if (parentUuid != null) {
            hideDateViews();
        }

        tabTitles.clear();
        if (parentUuid != null) {
            tabTitles.add(getResources().getString(R.string.notelist_search_bar_result_this_title));
        }
        tabTitles.add(getString(R.string.notelist_search_bar_result_all_title_android));
        tabTitles.add(getString(R.string.notelist_search_bar_result_page_name_title_android));
        tabTitles.add(getString(R.string.notelist_search_bar_result_page_content_title_android));

        initTabs();
    }

    private void bindListeners() {
        deleteButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        historyLayout.setItemListener(new SearchHistoryLayout.ItemListener() {

            @Override
            public void onItemClick(int position, View view) {
                // Taps on history items are ignored in delete mode. Removal then goes through
                // onDeleteClick instead.
                if (!isDeleteMode) {
                    AnalyticsTracker.requireInstance().trackTapSearchHistory();
                    SearchHistoryItem item = historyLayout.getItem(position);
                    item.setDate(new Date());
                    historyLayout.moveItemToFront(position, item);
                    searchView.setText(item.getText());
                    searchView.hideKeyboard();
                }
            }

            @Override
            public void onDeleteClick(int position, View viewUnderDrag, ViewGroup root) {
                // Once the last entry is removed, the button is hidden and delete mode is left by
                // toggling it through onClick.
                historyLayout.removeItem(position);

                if (historyLayout.getData() == null || historyLayout.getData().isEmpty()) {
                    deleteButton.setVisibility(View.GONE);
                    onClick(deleteButton);
                }
            }

        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's search action triggers a search; returning false for other
                // actions lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(textView.getText().toString());
                    return true;
                }
                return false;
            }
        });

        textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit with non-blank text searches at once with the untrimmed text, which
                // showSearchResult trims; clearing the field returns to history.
                if (editable.toString().trim().length() > 0) {
                    search(String.valueOf(editable));
                } else {
                    showSearchHistory();
                }
            }
        };
        searchView.addTextWatcher(textWatcher);
        // Touches on the mask layer are passed to the current results fragment; see
        // dispatchFragmentTouch.
        menuMaskLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return dispatchFragmentTouch(v, ev);
            }
        });

        dateSearchIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsTracker.requireInstance().trackTapSortCalendar();
                ARouter.getInstance().build("/note/search/date").navigation();
            }
        });
    }

    /**
     * Builds the tab strip from tabTitles, so the titles must be set before this runs. Adjust mode
     * with a weight of 1 per title makes the tabs share the width equally.
     */
    private void initTabs() {
        final CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                // 获取颜色
                TypedArray typedArray = context.obtainStyledAttributes(new int[]{
                        android.R.attr.textColorSecondary,
                        android.R.attr.textColorPrimary
                });
                int normalColor = typedArray.getColor(0, Color.TRANSPARENT);
                int selectedColor = typedArray.getColor(1, Color.TRANSPARENT);
                // The TypedArray is recycled as soon as the colors are read, because the array is
                // pooled.
                typedArray.recycle();

                simplePagerTitleView.setNormalColor(normalColor);
                simplePagerTitleView.setSelectedColor(selectedColor);
                simplePagerTitleView.setText(tabTitles.get(index));
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(R.dimen.text_size_title));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, "simplePagerTitleView onClick: index = " + index);
                        // Analytics gets the tab position, not the fragment slot.
                        AnalyticsTracker.requireInstance().trackSearchResult(index);
                        selectTab(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                TypedArray typedArray = context.obtainStyledAttributes(new int[]{
                        android.R.attr.textColorPrimary
                });
                int color = typedArray.getColor(0, Color.TRANSPARENT);
                typedArray.recycle();
                indicator.setColors(color);
                // MODE_EXACTLY draws the underline at the fixed dimension width instead of the
                // title's width.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineWidth(context.getResources().getDimensionPixelSize(R.dimen.tab_indicator_width));
                indicator.setLineHeight(context.getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
                return indicator;
            }

            @Override
            public float getTitleWeight(Context context, int index) {
                return 1;
            }
        });

        commonNavigator.setAdjustMode(true);
        magicIndicator.setNavigator(commonNavigator);
    }

    /**
     * Shows the fragment for tabPosition and hides the one for currentTab, creating the target on
     * first use. Example with no parent uuid: moving from tab 0 to tab 2 uses slots 1 and 3, and
     * because 2 > 0 the old fragment slides out left and the new one comes in from the right.
     */
    private void switchTab(int tabPosition) {
        Log.i(TAG, "onTabSelected: " + tabPosition);

        int prevPosition = fragmentIndex(currentTab);
        int position = fragmentIndex(tabPosition);
        SearchResultFragment targetFragment = fragments[position];
        TransitionInflater transitionInflater = TransitionInflater.from(this);
        // A new fragment is created with the current query and subscribes to that fragment's query
        // subject. Whenever a fragment reports a changed query, the activity stores it and pushes
        // it to every fragment created so far.
        if (targetFragment == null) {
            targetFragment = SearchResultFragment.newInstance(position, query, parentUuid);
            fragments[position] = targetFragment;
            targetFragment.setOnResultListener(this);
            Disposable disposable = targetFragment.getQuerySubject().subscribe(new Consumer<String>() {

                @Override
                public void accept(String updatedQuery) {
                    query = updatedQuery;
                    for (SearchResultFragment fragment : fragments) {
                        if (fragment != null) {
                            fragment.updateQuery(query, true);
                        }
                    }
                }
            });
            // Kept in the composite so that onDestroy ends all the subscriptions together.
            disposables.add(disposable);
        }
        // The first showing adds the fragment to the container with the current query; an already
        // added fragment only gets the query updated.
        if (!targetFragment.isAdded()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fl_container, targetFragment)
                    .commit();
        } else {
            targetFragment.setQuery(query);
        }

        magicIndicatorHelper.handlePageSelected(tabPosition);
        // Slide transitions are set only on API 23 and up, and only when the position changes;
        // reselecting the current tab hides and shows the same fragment without an animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (tabPosition > currentTab) {
                fragments[prevPosition].setExitTransition(transitionInflater.inflateTransition(R.transition.slide_out_to_left));
                fragments[position].setEnterTransition(transitionInflater.inflateTransition(R.transition.slide_in_from_right));
            } else if (tabPosition < currentTab) {
                fragments[prevPosition].setExitTransition(transitionInflater.inflateTransition(R.transition.slide_out_to_right));
                fragments[position].setEnterTransition(transitionInflater.inflateTransition(R.transition.slide_in_from_left));
            }
        }
        getSupportFragmentManager()
                .beginTransaction()
                .hide(fragments[prevPosition])
                .show(fragments[position])
                .commit();
        // Updated last, because the lines above read currentTab as the previous position.
        currentTab = tabPosition;
    }

    private void initViews() {
        // Every view lookup depends on this layout being set first; the helper created afterwards
        // drives the indicator's selection from switchTab.
        setContentView(R.layout.note_activity_search);
        rootView = (ViewGroup) findViewById(R.id.rootview);
        deleteButton = (TextView) findViewById(R.id.tv_search_delete_btn);
        historyLayout = (SearchHistoryLayout) findViewById(R.id.cslayout);
        dateSearchIcon = (ImageView) findViewById(R.id.iv_date_search);
        magicIndicator = (MagicIndicator) findViewById(R.id.miSrchTitle);
        searchResultLayout = (LinearLayout) findViewById(R.id.search_result);
        searchHistoryLayout = (LinearLayout) findViewById(R.id.search_history);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        searchView = (SearchView) findViewById(R.id.search_view);
        divider = findViewById(R.id.divider);
        menuMaskLayout = (FrameLayout) findViewById(R.id.menu_mask_layout);

        magicIndicatorHelper = new FragmentContainerHelper(magicIndicator);
    }

    /**
     * Adds a history entry for the current user, or for an empty user id when logged out, dated
     * now, and shows the delete button, since the list is no longer empty.
     */
    private void addHistoryItem(String value) {
        SearchHistoryItem item = new SearchHistoryItem();
        item.setText(value);
        item.setDate(new Date());
        item.setUserId(LoginHelper.isLogin() ? LoginHelper.getUid() : "");
        historyLayout.addItem(item);
        if (deleteButton.getVisibility() == View.GONE) {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    private void saveHistoryToDb() {
        ArrayList<SearchHistoryItem> data = historyLayout.getData();
        Logger.i(TAG, "savHistoryDataToDb: " + data.toString());
        DaoSession daoSession = DatabaseHelper.getInstance().getSession();
        if (daoSession == null) {
            return;
        }
        AbstractDao<SearchHistoryItem, Long> historyItemDao = daoSession.getSearchHistoryItemDao();

        // The current user's entries are replaced with the in-memory list. Entries of other user
        // ids are kept.
        String uid = LoginHelper.isLogin() ? LoginHelper.getUid() : "";
        // The delete query runs without detaching entities, so cached instances of these rows stay
        // in the session while the same list is inserted again.
        historyItemDao.queryBuilder()
                .where(SearchHistoryItemDao.Properties.UserId.eq(uid))
                .buildDelete()
                .executeDeleteWithoutDetachingEntities();
        // insertInTx writes the whole list in one database transaction.
        historyItemDao.insertInTx(data);
    }

    private void search(final String query) {
        showSearchResult(query, currentTab);
    }

    /**
     * Handles the keyboard's search action with the trimmed text; blank input does nothing. If
     * results are already showing and the current fragment exists, that fragment gets the new
     * query directly and the panel is not re-entered. In every non-blank case the query is added
     * to history.
     */
    private void performSearch(String query) {
        searchView.hideKeyboard();
        query = query.trim();
        if (!TextUtils.isEmpty(query)) {
            if (!isSearching || fragments[fragmentIndex(currentTab)] == null) {
                search(query);
            } else {
                fragments[fragmentIndex(currentTab)].updateQuery(query, true);
            }
            addHistoryItem(query);
        }
    }

    /**
     * Maps a tab position to a fragment slot. Without a parent uuid the "this" tab is missing, so
     * tab 0 maps to slot 1; with one, tab 0 maps to slot 0.
     */
    private int fragmentIndex(int currentTab) {
        return parentUuid == null ? currentTab + 1 : currentTab;
    }

    /**
     * Throttles tab switches to one per SEARCH_DELAY_MS. Example: a tap 100 ms after the last
     * switch is posted to run 150 ms later, and the timestamp is updated only when the switch
     * actually runs.
     */
    private void selectTab(final int tabPosition) {
        long timeGap = System.currentTimeMillis() - lastSwitchTime;
        if (timeGap < SEARCH_DELAY_MS) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    lastSwitchTime = System.currentTimeMillis();
                    switchTab(tabPosition);
                }
            }, SEARCH_DELAY_MS - timeGap);
        } else {
            lastSwitchTime = System.currentTimeMillis();
            switchTab(tabPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving while results are shown records the current query as a history entry.
        if (isSearching && !TextUtils.isEmpty(query)) {
            addHistoryItem(query);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Clicks that ClickThrottle reports as rapid are dropped, including the calls this class
        // makes to onClick on its own.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        if (view.getId() == R.id.tv_search_delete_btn) {
            ViewGroup.LayoutParams layoutParams = deleteButton.getLayoutParams();
            // The delete button toggles delete mode. Leaving it restores the square trash icon at
            // search_icon_size. Entering it swaps the icon for the "complete" text, sized to wrap
            // its width and fill the bar's height.
            if (isDeleteMode) {
                isDeleteMode = false;
                deleteButton.setText("");
                deleteButton.setBackgroundResource(R.drawable.trash);
                layoutParams.height = layoutParams.width = getResources().getDimensionPixelSize(R.dimen.search_icon_size);
                deleteButton.setLayoutParams(layoutParams);
            } else {
                AnalyticsTracker.requireInstance().trackSearchDeleteHistory();
                isDeleteMode = true;
                deleteButton.setText(R.string.common_complete);
                deleteButton.setBackground(null);
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                deleteButton.setGravity(Gravity.CENTER_VERTICAL);
                deleteButton.setLayoutParams(layoutParams);
            }
            // The history layout switches its item behavior to match; onItemClick also checks
            // isDeleteMode.
            historyLayout.setDeleteMode(isDeleteMode);
        } else if (view.getId() == R.id.btn_cancel) {
            AnalyticsTracker.requireInstance().trackSearchCancel();
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: views first, then data that fills them, then listeners, and finally
        // fragment restoration from saved state.
        initViews();
        initData();
        bindListeners();

        checkProcessRestart(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Both the view's own watcher and this activity's watcher are removed before the
        // subscriptions to fragment queries are disposed.
        searchView.detachTextWatcher();
        searchView.removeTextWatcher(textWatcher);
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A saved non-empty query reopens the results panel on the saved tab. This runs after
        // onCreate, so checkProcessRestart has already refilled the fragment slots.
        int tabPosition = savedInstanceState.getInt(SELECT_TAB_KEY);
        query = savedInstanceState.getString(QUERY_KEY);
        if (!TextUtils.isEmpty(query)) {
            showSearchResult(query, tabPosition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each existing fragment is stored by the FragmentManager under its slot number as the
        // key; checkProcessRestart reads the same keys "0" to "3" back.
        if (fragments[0] != null) {
            getSupportFragmentManager()
                    .putFragment(outState, String.valueOf(0), fragments[0]);
        }
        if (fragments[1] != null) {
            getSupportFragmentManager()
                    .putFragment(outState, String.valueOf(1), fragments[1]);
        }
        if (fragments[2] != null) {
            getSupportFragmentManager()
                    .putFragment(outState, String.valueOf(2), fragments[2]);
        }
        if (fragments[3] != null) {
            getSupportFragmentManager()
                    .putFragment(outState, String.valueOf(3), fragments[3]);
        }
        outState.putInt(SELECT_TAB_KEY, currentTab);
        outState.putString(QUERY_KEY, query);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved after the base onStop, on every stop, not only when the activity finishes.
        saveHistoryToDb();
    }

    /**
     * Dims the screen behind an open menu with a half-transparent mask, or clears the mask.
     */
    public void setMaskVisible(boolean maskVisible) {
        @ColorRes int colorRes = maskVisible ? R.color.half_transparent : R.color.transparent;
        menuMaskLayout.setBackgroundColor(getResources().getColor(colorRes));
    }

    /**
     * Enters the results panel with the trimmed query and selects tabPosition. The first time
     * results are shown, any delete mode is left and history slides and fades out to the left
     * while results come in from the right. Later calls only change the tab and the query.
     */
    private void showSearchResult(String query, int tabPosition) {
        this.query = query.trim();
        if (!isSearching) {
            if (isDeleteMode) {
                onClick(deleteButton);
            }
            isSearching = true;
            // call beginDelayedTransition() before hiding/showing views
            TransitionSet enterTransitionSet = new TransitionSet();
            Transition alphaTransition1 = new Fade(Fade.OUT);
            alphaTransition1.addTarget(searchHistoryLayout);
            enterTransitionSet.addTransition(alphaTransition1);
            Slide changeBounds1 = new Slide();
            changeBounds1.setSlideEdge(Gravity.LEFT);
            changeBounds1.addTarget(searchHistoryLayout);
            enterTransitionSet.addTransition(changeBounds1);

            Transition alphaTransition2 = new Fade(Fade.IN);
            alphaTransition2.addTarget(searchResultLayout);
            enterTransitionSet.addTransition(alphaTransition2);
            Slide changeBounds2 = new Slide();
            changeBounds2.setSlideEdge(Gravity.RIGHT);
            changeBounds2.addTarget(searchResultLayout);
            enterTransitionSet.addTransition(changeBounds2);

            TransitionManager.beginDelayedTransition(rootView, enterTransitionSet);

            searchHistoryLayout.setVisibility(View.GONE);
            searchResultLayout.setVisibility(View.VISIBLE);
        }
        Log.i(TAG, "enterSearchResult: tabPosition = " + tabPosition);
        selectTab(tabPosition);
    }

    @Override
    public void onResultsChanged(int resultCount, List<GalleryItem> paths) {
        if (paths.size() > 0) {
            magicIndicator.setVisibility(View.VISIBLE);
        } else {
            magicIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refills the four fragment slots from the keys written in onSaveInstanceState; a slot stays
     * null when no fragment had been saved under its key.
     */
    private void checkProcessRestart(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            fragments[0] = (SearchResultFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, String.valueOf(0));
            fragments[1] = (SearchResultFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, String.valueOf(1));
            fragments[2] = (SearchResultFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, String.valueOf(2));
            fragments[3] = (SearchResultFragment) getSupportFragmentManager()
                    .getFragment(savedInstanceState, String.valueOf(3));
        }
    }

    /**
     * Returns false when the current tab's fragment has not been created; otherwise the fragment
     * decides whether it consumes the touch.
     */
    public boolean dispatchFragmentTouch(View listMask, MotionEvent ev) {
        SearchResultFragment fragment = fragments[fragmentIndex(currentTab)];
        return fragment != null && fragment.onTouchOutside(listMask, ev);
    }
}
