/*
 * Runs the notebook home screen: a looping pager of notebook covers with a line indicator and a
 * title, a connect button, cloud sync controls, a starred-notes popup, ads and first-run guides.
 * It is the View half of an MVP pair. Taps and device callbacks go to the presenter, and the
 * presenter drives the widgets, dialogs and activity launches through the GalleryContract.View
 * methods. Opening a notebook copies the tapped cover into a fake CoverView laid over the
 * activity's content, animates it open, and only then asks the presenter to open the category. On
 * resume that overlay is moved back onto the current page's cover and animated closed. Lifecycle
 * callbacks start auto-connect, sync polling, ads and guides.
 */
package com.calnefen.rydrawing.gallery.mvp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DebugActivity;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseDeviceFragment;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.rydrawing.gallery.BaseListAdapter.OnItemClickListener;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ResultRecord;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.AppConfig;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.KeywordHighlighter;
import com.calnefen.rydrawing.util.LayoutUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.category.manage.AllCategoryActivity;
import com.calnefen.rydrawing.widget.InterceptableRelativeLayout;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.coverview.CoverRect;
import com.calnefen.rydrawing.widget.coverview.CoverView;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.rydrawing.widget.guideview.Guide;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.popup.ConnectAnimPopupWindow;
import com.calnefen.rydrawing.widget.popup.StarNotePopup;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.DummyPagerTitleView;

/**
 * rootView, activity, context and presenter are inherited rather than declared here, and most
 * methods below assume initView has already filled the view fields.
 */
public class GalleryFragment extends BaseDeviceFragment<GalleryPresenter> implements
        GalleryContract.View, View.OnClickListener {
    public static final String TAG = "GalleryMvpFragment";

    private ImageView searchButton;
    private TextView categoryTitleView;
    private TextView titleView;
    private ViewPager categoryViewPager;
    private ImageView defaultImage;
    private TextView starredNotesView;
    private View connectLayout;
    private ImageView connectButton;
    private ImageView connectRedPoint;
    private RelativeLayout starInfoLayout;
    private MagicIndicator magicIndicator;
    private CategoryPagerAdapter categoryAdapter;
    private View categoryTitleLayout;
    /**
     * Non-null only while the animated cover overlay is attached to the activity's content view.
     * showCover will not start a second overlay while it is set, and removeFakeCover clears it.
     */
    private CoverView fakeCoverView;
    private ImageView cloudSyncButton;
    private SmoothProgressBar progressBar;
    /**
     * Holds the host activity when that activity implements AnimationEndListener, otherwise null.
     * It is set in onActivityCreated, and each cover animation event is forwarded to it.
     */
    private CoverView.AnimationEndListener coverViewListener;

    /**
     * Bound to the main looper so delayed guide runnables touch views on the UI thread. Its
     * pending callbacks are dropped in onDestroy and when the fragment is hidden.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The first guide waits 800 ms. After any guide is dismissed the delay drops to 200 ms, so the
     * next guide in the chain follows quickly.
     */
    private long guideDelay = 800L;
    /**
     * The guide currently on screen. showGuides does nothing while it is showing, and
     * guideListener sets it back to null on dismiss.
     */
    private GuideView guideView;

    /**
     * The sync dialog from showSyncDialog. Its dismiss listener sets this back to null, so a
     * non-null value means that dialog has not been dismissed yet.
     */
    private Dialog dialog;

    /**
     * Built on the first showLoginDialog call and reused after that.
     */
    private CustomDialog loginDialog;

    // Float ad view;
    private WindowManager windowManager;
    /**
     * Stays hidden until the float ad image has loaded. The Glide listener in initAds shows it,
     * and a float-ad dismiss hides it again.
     */
    private View floatAdLayout;
    private View floatAdCloseButton;
    private ImageView floatAdImage;

    /**
     * Handles taps coming from the pager's pages: notebook covers, the placeholder page, a
     * notebook's settings, and the add page.
     */
    private CategoryPagerAdapter.OnCategoryClickListener coverViewClickListener
            = new CategoryPagerAdapter.OnCategoryClickListener() {

        @Override
        public void onCategoryClick(CoverView coverView, Category category) {
            // Only the opening animation starts here. presenter.onCategoryClicked runs later, from
            // onBookOpened in prepareCover.
            showCover(coverView, category.getId());
        }

        @Override
        public void onPlaceholderClick() {
            presenter.onNotebookManageClicked();
        }

        @Override
        public void onSettingsClick(Category category) {
            // Turns the Category into its index in the adapter's category list, which is the index
            // the presenter and the info screen work with.
            int realIndex = categoryAdapter.indexOfCategory(category);
            presenter.openCategoryInfo(category, realIndex);
        }

        @Override
        public void onAddClick() {
            AnalyticsTracker.requireInstance().trackCreateNotebook();
            presenter.onAddNotebookClicked();
        }
    };

    /**
     * Translates pager positions for the indicator and keeps the title in step with the selected
     * page.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The indicator counts from zero, while the first logical page sits at adapter
            // position 1 (setCategories picks 1 by default). Subtracting one aligns the two, so
            // adapter position 1 lights indicator slot 0.
            int logicPosition = categoryAdapter.getLoopedPosition(position) - 1;
            magicIndicator.onPageSelected(logicPosition);
            updateCategoryTitle(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            magicIndicator.onPageScrollStateChanged(state);

            // Once scrolling settles, a page whose looped position differs from its adapter
            // position is swapped for that looped position. Passing false skips the smooth scroll,
            // so the jump is not seen. Doing this only at idle avoids cutting into a drag that is
            // still running.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int currentItem = categoryViewPager.getCurrentItem();
                int targetItem = categoryAdapter.getLoopedPosition(currentItem);
                if (currentItem != targetItem) {
                    categoryViewPager.setCurrentItem(targetItem, false);
                }
            }
        }

        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {

            // Uses the same minus-one shift as onPageSelected so the indicator line moves in step
            // with the finger.
            magicIndicator.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    };

    /**
     * Chains the first-run guides. A dismiss clears guideView, shortens the delay and calls
     * showGuides again, which shows the next guide not yet marked as seen.
     */
    private Guide.GuideListener guideListener = new Guide.GuideListener() {
        @Override
        public void onDismiss() {
            guideView = null;
            guideDelay = 200L;
            showGuides();
        }

        @Override
        public void onShow() {

        }
    };

    private ConnectAnimPopupWindow popupWindow;
    private StarNotePopup starNotesPopup;

    /**
     * Stores the flag in the arguments bundle under "n_s_d".
     */
    public static GalleryFragment newInstance(boolean noSleepDfu) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean("n_s_d", noSleepDfu);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onDeviceStatusEvent(DeviceEvent event) {
        // The presenter's boolean result is passed back to the caller unchanged.
        return presenter.onSecurityEvent(event);
    }

    @Override
    public boolean onDeviceResult(ResultRecord resultRecord) {
        return presenter.onDeviceStateChanged(resultRecord);
    }

    /**
     * Needs initView to have run already, because categoryViewPager is used here. The adapter is
     * attached before categories are requested so the pager has an adapter to fill.
     */
    @Override
    protected void initArguments(Bundle args) {
        emptyInit();

        // Guides are offered on both paths: right away when this returns true, or later from the
        // Runnable passed to the permission callback.
        boolean hasPermission = LanguageUtils.requestStoragePermissionWithCallback(activity, new Runnable() {
            @Override
            public void run() {
                showGuides();
            }
        });

        if (hasPermission) {
            showGuides();
        }

        categoryAdapter = new CategoryPagerAdapter(getContext());
        categoryAdapter.setOnCategoryClickListener(coverViewClickListener);
        categoryViewPager.setAdapter(categoryAdapter);
        // Requests the category list with argument 0. The pages are built when setCategories is
        // called.
        presenter.loadCategories(0);

        initAds();
    }

    private void emptyInit() {
    }

    /**
     * Schedules the connect-button guide on first run. It returns true when a guide was queued,
     * which stops showGuides from queuing a second one. The seen flag is written only when the
     * runnable actually runs, so a guide removed before it appears is offered again the next time.
     */
    private boolean showConnectGuide() {
        String keyConnectBoard = "guide_connect_board";
        boolean connectBoardFirstOpen = !SettingsManager.getDefault().getBoolean(keyConnectBoard, false);
        if (connectBoardFirstOpen) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The guide is anchored on the connect button, and guideListener runs the
                    // chain when it is dismissed.
                    guideView = new GuideView(connectButton, 12,
                            getActivity(), true, guideListener).show();
                    SettingsManager.getDefault().putBoolean2(keyConnectBoard, true);
                }
            }, guideDelay);
        }
        return connectBoardFirstOpen;
    }

    /**
     * Guides come in a fixed order: the connect guide first, then the slide guide, one at a time.
     * Each later one is triggered by the previous one's dismiss.
     */
    private void showGuides() {
        if (guideView != null && guideView.isShowing()) return;
        // A page made behind another tab offers its guides once it is shown (onHiddenChanged).
        if (isHidden()) return;

        // A queued connect guide ends this call. The slide guide comes after that guide is
        // dismissed.
        if (showConnectGuide()) return;
        showSlideGuide();
    }

    /**
     * Same first-run pattern as showConnectGuide, but the guide is anchored on the whole decor
     * view and its own settings key records it as seen.
     */
    private boolean showSlideGuide() {
        String keyLeftRightSlideNoteGallery = "guide_left_right_slide_note_gallery";
        boolean gestureGuideFirstOpen = !SettingsManager.getDefault().getBoolean(keyLeftRightSlideNoteGallery, false);
        if (gestureGuideFirstOpen) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed runnable can fire after the fragment is detached or the window
                    // is gone. In that case it returns without writing the seen flag.
                    if (getActivity() == null) return;
                    if (getActivity().getWindow() == null) return;

                    guideView = new GuideView(getActivity().getWindow().getDecorView(),
                            13, getActivity(), true, guideListener, false, false)
                            .show();
                    SettingsManager.getDefault().putBoolean2(keyLeftRightSlideNoteGallery, true);
                }
            }, guideDelay);
        }

        return gestureGuideFirstOpen;
    }

    /**
     * Finds the cover widget of the page currently shown. It returns null when the adapter has no
     * view for that position or the view's tag is not a ViewHolder.
     */
    @Nullable
    private CoverView getTargetCoverView() {
        final View target = categoryAdapter.getView(categoryViewPager.getCurrentItem());
        if (target != null) {
            Object tag = target.getTag();
            if (tag != null && tag instanceof CategoryPagerAdapter.ViewHolder) {
                CategoryPagerAdapter.ViewHolder viewHolder = (CategoryPagerAdapter.ViewHolder) tag;
                return viewHolder.cover;
            }
        } else {
            Logger.logInfo(TAG, "getTargetCoverView: child is null");
        }

        return null;
    }

    /**
     * Looks up each widget from rootView. setupDebugLongClick runs last because it needs
     * titleView.
     */
    @Override
    protected void initView() {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        titleView = rootView.findViewById(R.id.tv_gallery_title_rowrite);
        connectButton = rootView.findViewById(R.id.tv_connect_btn);
        connectRedPoint = rootView.findViewById(R.id.connect_red_point);
        searchButton = rootView.findViewById(R.id.tv_search_btn);
        categoryViewPager = rootView.findViewById(R.id.vp_category);
        defaultImage = rootView.findViewById(R.id.iv_default);
        categoryTitleView = rootView.findViewById(R.id.tv_category_title);
        starredNotesView = rootView.findViewById(R.id.tv_starred_notes);
        starInfoLayout = rootView.findViewById(R.id.rl_star_info);
        magicIndicator = rootView.findViewById(R.id.indicator);
        connectLayout = rootView.findViewById(R.id.fl_connect);
        categoryTitleLayout = rootView.findViewById(R.id.layout_category_title);
        cloudSyncButton = rootView.findViewById(R.id.btn_cloud_sync);
        progressBar = rootView.findViewById(R.id.cloud_progress_bar);
        floatAdLayout = rootView.findViewById(R.id.floatAdLayout);
        floatAdCloseButton = rootView.findViewById(R.id.ivFloatClose);
        floatAdImage = rootView.findViewById(R.id.ivFloatContent);
        setupDebugLongClick();
    }

    /**
     * Registers this screen's callbacks on the shared AdManager. Pop ads are only counted for
     * analytics. A float ad loads its image with Glide and shows its container only after the
     * image is ready.
     */
    private void initAds() {
        AdManager adManager = AdManager.getDefault(getActivity());
        adManager.setOnLoadingListener(new AdManager.OnLoadingListener() {
            @Override
            public void onShown(int type) {
                Logger.error(TAG, "AdManager onShown: type = " + type);
                if (type == AdManager.AD_TYPE_POP) {
                    AnalyticsTracker.requireInstance().trackEvent("show_popup_times");
                } else if (type == AdManager.AD_TYPE_FLOAT) {
                    // The float ad URL is read from AdManager when the ad is shown. RESOURCE disk
                    // caching stores the decoded image, not the source data.
                    if (floatAdImage != null) {
                        String url = AdManager.getDefault(getActivity()).getFloatAdUrl();
                        Logger.logInfo(TAG, "AdManager: onShown: url = " + url);
                        GlideFacade.getGlideRequests(GalleryFragment.this)
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(
                                            @Nullable GlideException e,
                                            Object model,
                                            Target<Drawable> target,
                                            boolean isFirstResource) {
                                        // Returning false lets Glide go on with its normal failure
                                        // handling. The container stays hidden because it is shown
                                        // only on success.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            Drawable resource,
                                            Object model,
                                            Target<Drawable> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {

                                        // The container is shown only once the drawable is ready,
                                        // so an empty frame never appears. Returning false still
                                        // lets Glide put the drawable into floatAdImage.
                                        if (floatAdLayout != null) {
                                            floatAdLayout.setVisibility(View.VISIBLE);
                                        }

                                        return false;
                                    }
                                })
                                .into(floatAdImage);
                    }
                }
            }

            @Override
            public void onDismiss(int type) {
                Logger.error(TAG, "AdManager onDismiss");
                if (type == AdManager.AD_TYPE_FLOAT) {
                    floatAdLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * In debug builds only, a long press on the title opens the debug screen. Otherwise no
     * long-click listener is set.
     */
    private void setupDebugLongClick() {
        if (!AppConfig.isDebugMode()) return;

        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(context, DebugActivity.class);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    protected void initData() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSearchClick();
                Intent intent = new Intent(getContext(), SearchActivity.class);
                startActivity(intent);
                getContext().startActivity(intent);
            }
        });

        // Adjust mode spreads the items across the indicator's width. The count follows
        // getRealCount, so each real category gets one slot.
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return categoryAdapter.getRealCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                // Dummy titles draw nothing, so only the line indicator shows.
                return new DummyPagerTitleView(context);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // Loop mode lets the line wrap from the last slot to the first, matching the
                // looping pager.
                indicator.setLoopMode(true);
                indicator.setColors(Color.BLACK);
                indicator.setRoundRadius(3f);
                indicator.setLineHeight(context.getResources().getDimensionPixelSize(R.dimen.note_gallery_indicator_height));
                return indicator;
            }
        });
        magicIndicator.setBackground(getResources().getDrawable(R.drawable.note_indicator_backgroud, null));
        magicIndicator.setNavigator(commonNavigator);
        // From here on, page changes drive both the indicator and the category title.
        categoryViewPager.addOnPageChangeListener(pageChangeListener);

        super.initData();

        // These listeners all lead to onClick below, which picks the action by view id.
        searchButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        starredNotesView.setOnClickListener(this);
        cloudSyncButton.setOnClickListener(this);
        categoryTitleLayout.setOnClickListener(this);
        floatAdCloseButton.setOnClickListener(this);
        floatAdImage.setOnClickListener(this);

        // Called after every listener is in place, so the view can react to what the presenter
        // subscribes to.
        presenter.subscribeAll();
    }

    /**
     * Goes through the same click path as a real tap, which ends in presenter.onSyncClicked.
     */
    @Override
    public void performConnectClick() {
        connectButton.performClick();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseActivity baseActivity = activity;
        // The cast is guarded by instanceof, so a host that does not implement the listener simply
        // gets null and no forwarded events.
        coverViewListener = baseActivity instanceof CoverView.AnimationEndListener
                ? (CoverView.AnimationEndListener) baseActivity : null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the screens started with the GalleryPresenter request codes are handed to
        // the presenter.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the pages and reselects one. A negative selectIndex selects adapter position 1, the
     * first logical page. Otherwise the category index is converted with toAdapterPosition.
     */
    @Override
    public void setCategories(List<Category> categories, int selectIndex) {
        categoryAdapter.setData(categories);
        // Setting the adapter again makes the pager rebuild its pages from the new data. The
        // navigator is notified next so the indicator's slot count matches.
        categoryViewPager.setAdapter(categoryAdapter);
        magicIndicator.getNavigator().notifyDataSetChanged();

        int selectPosition;
        if (selectIndex < 0) {
            selectPosition = 1;
        } else {
            selectPosition = categoryAdapter.toAdapterPosition(selectIndex);
        }

        categoryViewPager.setCurrentItem(selectPosition);
        // Called directly so the indicator and the title are refreshed even if the pager does not
        // report a selection for this position.
        pageChangeListener.onPageSelected(selectPosition);
    }

    @Override
    public void scrollToFirstCategory() {
        // Only acts while the fragment is active and visible. The jump has no animation.
        if (isActiveVisible()) {
            int secondPosition = categoryAdapter.toAdapterPosition(0);
            categoryViewPager.setCurrentItem(secondPosition, false);
        }
    }

    @Override
    public void openConnection() {
        startActivity(new Intent(getContext(), ConnectionActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_gallery_categories;
    }

    @Override
    public void setCoverBitmap(Bitmap bitmap) {
        categoryAdapter.setCoverBitmap(bitmap);
    }

    /**
     * Stops the spin from showConnecting, enables the button again and shows the linked or
     * disconnected icon based on the result. The red dot is always hidden.
     */
    @Override
    public void onConnectFinished(boolean success) {
        connectButton.clearAnimation();
        connectButton.setEnabled(true);
        connectButton.setImageResource(success ? R.drawable.gallery_title_link : R.drawable.gallery_title_disconnect);
        showConnectRedPoint(false);
    }

    @Override
    public void setCategoryTitle(String category) {
        categoryTitleView.setText(category);
    }

    /**
     * The visibility checks keep progressiveStart and progressiveStop from running again when the
     * bar is already in the requested state. Hiding uses INVISIBLE, so the bar keeps its layout
     * space.
     */
    @Override
    public void showSyncProgress(boolean show) {
        if (show) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }
        } else {
            if (progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.progressiveStop();
            }
        }
    }

    @Override
    public void dismissSyncDialog() {
        // presenter.onSyncCancelled is called only if the dialog was still showing. dismiss also
        // fires the listener that clears the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            presenter.onSyncCancelled();
        }
    }

    /**
     * Does nothing while the fragment is not active and visible. Clearing the old animation first
     * means a repeated call restarts the spin instead of stacking a second one.
     */
    @Override
    public void showConnecting() {
        if (!isActiveVisible()) return;

        connectButton.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_drawable);
        // A linear interpolator keeps the animation at a steady rate.
        animation.setInterpolator(new LinearInterpolator());
        connectButton.setImageResource(R.drawable.gallery_title_link);
        connectButton.startAnimation(animation);
        showConnectRedPoint(false);
    }

    /**
     * The connect button spins while an automatic reconnect runs.
     */
    @Override
    public void setAutoConnecting(boolean autoConnecting) {
        if (autoConnecting) {
            showConnecting();
        } else {
            // Only the spin is stopped. The icon stays as it was until onConnectFinished or
            // updateConnectIcon sets it.
            connectButton.clearAnimation();
        }
    }

    @Override
    public void showConnectRedPoint(boolean show) {
        // INVISIBLE keeps the dot's space, so the toolbar does not shift when it toggles.
        connectRedPoint.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isSyncDialogShowing() {
        // True only for the dialog built by showSyncDialog. The network dialog is kept in a local
        // variable and is not counted.
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void showNetworkDialog() {
        // This local dialog shadows the field, so dismissSyncDialog never reaches it. It cannot be
        // cancelled, which leaves the two buttons as the only way to close it.
        Dialog dialog = new CustomDialog.NormalDialogBuilder(context)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.cloud_storage_sync_content1)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cloud_storage_sync_content2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The positive button opens the system wireless settings screen.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean isViewActive() {
        return isActiveVisible();
    }

    @Override
    public void startLogin() {
        // Navigates through ARouter to the "/login/login" route with two boolean extras, using the
        // host activity as the context.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/login/login")
                .withBoolean("keep_alive", true)
                .withBoolean("is_from_user_info", false)
                .navigation(activity);
    }

    /**
     * Shows the starred notes in a popup at the bottom of the screen. A popup that is already
     * showing is dismissed first, so only one exists at a time.
     */
    private void showStarNotesPopup() {
        List<Note> notes = presenter.getNotes();

        if (starNotesPopup != null && starNotesPopup.isShowing()) {
            starNotesPopup.dismiss();
        }

        starNotesPopup = new StarNotePopup(getContext(), notes);
        starNotesPopup.updateNotes(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The click position indexes the same list the popup was built with, so it matches
                // even if the presenter's list changes later.
                Note note = notes.get(position);
                Intent intent = new Intent(getActivity(), SalonActivity.class);
                intent.putExtra("KEY_IS_STAR_NOTES", true);
                intent.putExtra("KEY_NOTE_UUID", note.getUuid());
                // Launched with REQUEST_CATEGORY_EDIT, so the result reaches the presenter through
                // onActivityResult.
                startActivityForResult(intent, GalleryPresenter.REQUEST_CATEGORY_EDIT);
                starNotesPopup.dismiss();
            }
        });

        starNotesPopup.showAtBottom(activity.getWindow().getDecorView());
    }

    @Override
    public void updateConnectIcon(boolean connected) {
        connectButton.setImageResource(connected ? R.drawable.gallery_title_link : R.drawable.gallery_title_disconnect);
    }

    @Override
    public void updateStarredNotes() {
        // The starred row is shown only on a notebook page with at least one note. The text is the
        // label followed by the count, for example the label then 3 for three notes. Add and
        // placeholder pages always hide it.
        if (categoryAdapter.isCategoryPosition(categoryViewPager.getCurrentItem())) {
            if (presenter.getNoteCount() > 0) {
                starredNotesView.setText(getString(R.string.notebook_home_key_notes) + presenter.getNoteCount());
                starInfoLayout.setVisibility(View.VISIBLE);
            } else {
                starInfoLayout.setVisibility(View.GONE);
            }
        } else {
            starInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setConnectEnabled(boolean clickable) {
        connectButton.setEnabled(clickable);
    }

    @Override
    public void openSearch() {
        startActivity(new Intent(getContext(), SearchActivity.class));
    }

    /**
     * The index is used directly as a pager position and is not converted with toAdapterPosition.
     */
    @Override
    public void setCurrentPage(int index) {
        categoryViewPager.setCurrentItem(index);
    }

    @Override
    public void openNoteGallery(long categoryId) {
        Intent intent = new Intent(getContext(), NoteGalleryActivity.class);
        intent.putExtra("KEY_CATEGORY_ID", categoryId);
        startActivityForResult(intent, GalleryPresenter.REQUEST_CATEGORY_EDIT);
        // An enter animation of 0 means only this screen's fade-out plays, while the cover overlay
        // stays on top.
        activity.overridePendingTransition(0, R.anim.note_alpha_out);
    }

    @Override
    public void openCategoryInfo(Category category, int realIndex) {
        Intent intent = new Intent(getContext(), CategoryInfoActivity.class);
        intent.putExtra("k_c", category);
        intent.putExtra("k_s_i", realIndex);
        // Result code REQUEST_NOTE_RESULT tells the presenter the result came from editing an
        // existing category.
        startActivityForResult(intent, GalleryPresenter.REQUEST_NOTE_RESULT);
    }

    /**
     * With zero pages the message is empty. The dialog is stored in a field so that
     * isSyncDialogShowing and dismissSyncDialog can reach it.
     */
    @Override
    public void showSyncDialog(int totalSize, final int totalPages) {
        String message = totalPages > 0 ?
                String.format(getResources().getString(
                        R.string.write_board_state_sync_alert_info_mutil_pages_android), totalPages) : "";

        // OK dismisses and starts syncing with the same totals. Cancel dismisses, tells the
        // presenter, and shows the red dot on the connect button.
        dialog = new CustomDialog.NormalDialogBuilder(context)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.syncNow(totalSize, totalPages);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.onSyncCancelled();
                        showConnectRedPoint(true);
                    }
                })
                .create();

        dialog.setCancelable(false);
        // Both buttons end in dismiss, so this listener always clears the field. That keeps
        // isSyncDialogShowing and dismissSyncDialog from reaching a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GalleryFragment.this.dialog = null;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dismisses any popup already showing before creating a new one anchored at the bottom of the
     * decor view.
     */
    @Override
    public void showConnectPopup(boolean isSuccess) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = new ConnectAnimPopupWindow(getContext(), isSuccess);
        popupWindow.showAtBottom(getActivity().getWindow().getDecorView());
    }

    @Override
    public void openAllCategories() {
        Intent intent = new Intent(getContext(), AllCategoryActivity.class);
        intent.putExtra("k_s_i", -1);
        // The result comes back under REQUEST_CATEGORY_DELETE.
        startActivityForResult(intent, GalleryPresenter.REQUEST_CATEGORY_DELETE);
    }

    @Override
    public void openCreateCategory(int realSelectedCategory) {
        // Uses the same screen as openCategoryInfo but passes no category extra. The result comes
        // back under REQUEST_CATEGORY_RESULT.
        Intent intent = new Intent(getContext(), CategoryInfoActivity.class);
        intent.putExtra("k_s_i", realSelectedCategory);
        startActivityForResult(intent, GalleryPresenter.REQUEST_CATEGORY_RESULT);
    }

    @Override
    public void setStarredNotesText(String starNotes) {
        starredNotesView.setText(starNotes);
    }

    @Override
    public void showToast(String text, int duration) {
        ToastUtils.makeToast(getActivity(), text, duration).show();
    }

    @Override
    public void showToast(int text, int duration) {
        ToastUtils.makeToast(getActivity(), text, duration).show();
    }

    @Override
    public void showDefaultImage(boolean show) {
        defaultImage.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBoardConnected() {
        // Shows the success popup and a connected toast together.
        showConnectPopup(true);
        BleManager.showConnectedToast(getActivity());
    }

    @Override
    public void showLoginDialog() {
        // Built only once. Later calls show the same instance again, and the isShowing check keeps
        // it from being shown twice.
        if (loginDialog == null) {
            loginDialog = new CustomDialog.NormalDialogBuilder(getContext())
                    .setPositiveButton(R.string.login_view_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startLogin();
                            // The field is read when the button is tapped, and by then it has
                            // already been assigned.
                            loginDialog.dismiss();
                        }
                    })
                    .setPositiveBackground(R.drawable.loading_btn_selector)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginDialog.dismiss();
                        }
                    })
                    .setNegativeBackground(R.drawable.dialog_negative_btn_bg)
                    .setMessage(R.string.write_board_state_app_connect_connect_pop_up_windows)
                    .setMessageTextSize(R.dimen.x45)
                    .setMessageColor(R.color.black)
                    .create();
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    @Override
    public void onFragmentAttach(Context context) {
        super.onFragmentAttach(context);
        Logger.debug(TAG, "onFragmentAttach: ");
    }

    @Override
    public BaseFragment getFragment() {
        return this;
    }

    @Override
    public boolean isLazyLoad() {
        // Reports true while the cover animation can still be interrupted. In every other case the
        // base class decides.
        if (isCoverInterruptible()) {
            return true;
        } else {
            return super.isLazyLoad();
        }
    }

    /**
     * Picks one action per view id. Search, connect and sync buttons only notify the presenter,
     * and the two float-ad views hand the tap to AdManager.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_starred_notes) {
            AnalyticsTracker.requireInstance().trackTapHomeImportantNote();
            showStarNotesPopup();
        } else if (v.getId() == R.id.tv_search_btn) {
            presenter.onSearchClick();
        } else if (v.getId() == R.id.tv_connect_btn) {
            presenter.onSyncClicked();
        } else if (v.getId() == R.id.btn_cloud_sync) {
            presenter.onRefresh();
        } else if (v.getId() == R.id.layout_category_title) {
            // The tag is the pager position stored by updateCategoryTitle. It stays null until a
            // page has been selected, and then nothing happens.
            Object tag = categoryTitleView.getTag();
            if (tag != null && tag instanceof Integer) {
                int position = (int) tag;
                // Only notebook pages open the info screen. Taps on the add or placeholder title
                // are ignored.
                if (categoryAdapter.isCategoryPosition(position)) {
                    int realIndex = categoryAdapter.getCategoryIndex(position);
                    Category category = categoryAdapter.getCategory(realIndex);
                    presenter.openCategoryInfo(category, realIndex);
                    AnalyticsTracker.requireInstance().trackTapNotebookName();
                }
            }
        } else if (v.getId() == R.id.ivFloatClose) {
            AdManager adManager = AdManager.getDefault(getActivity());
            adManager.handleCloseFloatAd();
        }  else if (v.getId() == R.id.ivFloatContent) {
            AdManager adManager = AdManager.getDefault(getActivity());
            adManager.handleFloatAdContentClick();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending guide runnables are dropped so they do not run against a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo(TAG, "onPause: ");
        // The presenter is stopped on every pause. It is restarted in onHiddenChanged when the
        // fragment is shown again.
        presenter.onStop();
    }

    private void updatePresenterState() {
        autoConnectIfActive();
    }

    /**
     * Returning to this screen, for example from the note gallery, tries to auto-connect and then
     * closes a book overlay left open by showCover.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "onResume: ");

        updatePresenterState();
        closeBookAnimation();
    }

    /**
     * Order matters here: prepareCover creates the overlay, it is added to the content view,
     * moveCoverToView gives it start and end rectangles, and only then does the open animation
     * begin.
     */
    private void showCover(CoverView coverView, Long categoryId) {
        if (fakeCoverView != null) return;

        prepareCover(categoryId);

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(fakeCoverView);

        moveCoverToView(coverView);
        fakeCoverView.startOpenAnim();
    }

    /**
     * The overlay's listener turns touch off while it animates and back on when it opens. It tells
     * the presenter to open the category only after the book is fully open. The overlay stays
     * attached while the opened screen is in front, and onBookClosed detaches it.
     */
    private void prepareCover(final Long categoryId) {
        fakeCoverView = new CoverView(getContext());

        fakeCoverView.setOnAnimationEndListener(new CoverView.AnimationEndListener() {

            @Override
            public void onBookClosed() {
                removeFakeCover();
            }

            @Override
            public void onBookAnimationStart() {
                if (coverViewListener != null) {
                    coverViewListener.onBookAnimationStart();
                }

                setTouchEnabled(false);
            }

            @Override
            public void onBookOpened() {
                if (coverViewListener != null) {
                    coverViewListener.onBookOpened();
                }

                setTouchEnabled(true);
                presenter.onCategoryClicked(categoryId);
            }
        });
    }

    /**
     * The overlay takes the tapped cover's drawables and animates between the cover's rectangle
     * and the visible content area. Both rectangles are in the content view's coordinates.
     */
    private void moveCoverToView(CoverView coverView) {
        ViewGroup rootView = activity.findViewById(android.R.id.content);

        CoverRect localRect = getViewRect(rootView, coverView);
        CoverRect windowRect = getWindowRect(rootView);

        fakeCoverView.setCoverDrawable(coverView.getCoverDrawable());
        fakeCoverView.setContentDrawable(coverView.getContentDrawable());
        fakeCoverView.prepareAnimation(localRect, windowRect);
    }

    /**
     * getLocalVisibleRect gives the visible part in the view's own coordinates. A fully visible
     * 1080x1920 content view gives 0, 0, 1080, 1920.
     */
    private CoverRect getWindowRect(ViewGroup rootView) {
        Rect windowRect = new Rect();
        rootView.getLocalVisibleRect(windowRect);
        return new CoverRect(
                windowRect.left, windowRect.top, windowRect.right, windowRect.bottom);
    }

    /**
     * Window positions are made relative to the content view. For example, a root at (0, 72) and a
     * 300x400 cover at (100, 472) give the rectangle 100, 400, 400, 800.
     */
    private CoverRect getViewRect(ViewGroup rootView, CoverView coverView) {
        int[] rootPosition = new int[2];
        rootView.getLocationInWindow(rootPosition);

        int[] viewPosition = new int[2];
        coverView.getLocationInWindow(viewPosition);

        viewPosition[0] -= rootPosition[0];
        viewPosition[1] -= rootPosition[1];

        return new CoverRect(
                viewPosition[0],
                viewPosition[1],
                viewPosition[0] + coverView.getWidth(),
                viewPosition[1] + coverView.getHeight());
    }

    private void updateCategoryTitle(int page) {
        // The page position is stored on the title so onClick can later find which category was
        // tapped.
        categoryTitleView.setTag(page);

        if (categoryAdapter.isCategoryPosition(page)) {
            int realIndex = categoryAdapter.getCategoryIndex(page);
            Category categoryInfo = categoryAdapter.getCategory(realIndex);
            categoryTitleView.setText(categoryInfo.getName());
            categoryTitleView.setVisibility(View.VISIBLE);
            // The star row is shown here for now, but updateStarredNotes at the end makes the
            // final choice, hiding it when there are no starred notes.
            starInfoLayout.setVisibility(View.VISIBLE);
        } else {
            if (categoryAdapter.isAddPosition(page)) {
                categoryTitleView.setText(R.string.notebook_create_notebook);
                categoryTitleView.setVisibility(View.VISIBLE);
            } else if (categoryAdapter.isPlaceholderPosition(page)) {
                // Builds the placeholder title as the all-notebooks label, a space, then the
                // count. The count part is coloured with the theme colour, and plain text is used
                // if the highlighter returns null.
                StringBuilder savedKeywordBuilder = new StringBuilder(getString(R.string.notebook_home_all_notebooks));
                savedKeywordBuilder.append(" ");
                savedKeywordBuilder.append(presenter.getCategoryCount().toString());

                KeywordHighlighter keywordHighlighter = new KeywordHighlighter(
                        getContext(),
                        savedKeywordBuilder.toString(),
                        presenter.getCategoryCount().toString(),
                        R.color.color_theme)
                        .highlight();
                if (keywordHighlighter != null) {
                    categoryTitleView.setText(keywordHighlighter.getSpannable());
                } else {
                    categoryTitleView.setText(savedKeywordBuilder);
                }
                categoryTitleView.setVisibility(View.VISIBLE);
            }

            starInfoLayout.setVisibility(View.GONE);
        }
        updateStarredNotes();
    }

    /**
     * True only while an overlay exists and reports itself interruptible. isLazyLoad and
     * interruptCover use this.
     */
    public boolean isCoverInterruptible() {
        return fakeCoverView != null && fakeCoverView.isInterruptible();
    }

    /**
     * Marks a running overlay as interrupted. closeBookAnimation clears the mark after it handles
     * the overlay.
     */
    private void interruptCover() {
        if (isCoverInterruptible()) {
            fakeCoverView.setInterrupted(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.logInfo(TAG, "onConfigurationChanged: ");
        // Open popups are dismissed because they were placed for the old layout.
        if (this.starNotesPopup != null && this.starNotesPopup.isShowing()) {
            this.starNotesPopup.dismiss();
        }
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }

        // Keys: 0-3 = left/top/right/bottom margin, 4 = width, 5 = height
        Resources resources = getResources();
        // One map is reused for every view. Clearing it before each group keeps keys from the
        // previous view from leaking in.
        Map<Integer, Integer> margins = new HashMap<>();
        margins.clear();
        margins.put(5, R.dimen.gallery_fragment_title_height);
        // Each call applies the dimension resources for the new configuration to the view's layout
        // params.
        LayoutUtils.updateLayoutParams(resources, rootView.findViewById(R.id.rl_title), margins);

        margins.clear();
        margins.put(1, R.dimen.gallery_fragment_top_align2);
        margins.put(0, R.dimen.gallery_fragment_title_left);
        LayoutUtils.updateLayoutParams(resources, titleView, margins);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size));

        // 调整标题栏布局
        margins.clear();
        margins.put(4, R.dimen.gallery_fragment_title_item_edge);
        margins.put(5, R.dimen.gallery_fragment_title_item_edge);
        margins.put(1, R.dimen.gallery_fragment_top_align);
        margins.put(2, R.dimen.gallery_fragment_search_right);
        LayoutUtils.updateLayoutParams(resources, searchButton, margins);

        // The map is not cleared here, so connectLayout gets the search button's width, height and
        // top margin, and only the right margin changes.
        margins.put(2, R.dimen.gallery_fragment_connect_right);
        LayoutUtils.updateLayoutParams(resources, connectLayout, margins);

        margins.clear();
        margins.put(4, R.dimen.note_gallery_indicator_width);
        margins.put(5, R.dimen.note_gallery_indicator_height);
        margins.put(1, R.dimen.note_gallery_indicator_margin_top);
        LayoutUtils.updateLayoutParams(resources, magicIndicator, margins);

        margins.clear();
        margins.put(1, R.dimen.gallery_category_title_margin_top);
        LayoutUtils.updateLayoutParams(resources, categoryTitleLayout, margins);

        margins.clear();
        margins.put(1, R.dimen.gallery_category_starred_text_top);
        LayoutUtils.updateLayoutParams(resources, starInfoLayout, margins);

        margins.clear();
        margins.put(5, R.dimen.gallery_viewpager_height);
        margins.put(1, R.dimen.gallery_viewpager_margin_top);
        LayoutUtils.updateLayoutParams(resources, categoryViewPager, margins);

        margins.clear();
        margins.put(1, R.dimen.gallery_category_starred_text_top);
        LayoutUtils.updateLayoutParams(resources, starredNotesView, margins);
        starredNotesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.gallery_category_starred_text_size));

        categoryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.gallery_category_title_text_size));

        // Float ad
        {
            margins.clear();
            margins.put(4, R.dimen.note_gallery_float_ad_close_width);
            margins.put(5, R.dimen.note_gallery_float_ad_close_height);
            LayoutUtils.updateLayoutParams(resources, floatAdCloseButton, margins);

            margins.clear();
            margins.put(4, R.dimen.note_gallery_float_ad_image_width);
            // Both width and height come from the image-width dimension, so the ad image is laid
            // out square.
            margins.put(5, R.dimen.note_gallery_float_ad_image_width);
            LayoutUtils.updateLayoutParams(resources, floatAdImage, margins);

            margins.clear();
            margins.put(3, R.dimen.note_gallery_float_ad_margin_bottom);
            LayoutUtils.updateLayoutParams(resources, floatAdLayout, margins);
        }

        // A guide that is showing is laid out again so it stays lined up with its anchor.
        if (guideView != null) {
            guideView.updateLayout();
        }

        // Reloads the cover bitmap for the current page's category index, then marks any running
        // cover animation as interrupted.
        presenter.loadCoverBitmap(categoryAdapter.getCategoryIndex(categoryViewPager.getCurrentItem()));
        interruptCover();
    }

    /**
     * Hiding pauses the presenter. Showing resumes it, gives both ad kinds a chance to appear and
     * offers the guides.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(TAG, "onHiddenChanged: hidden = " + hidden);

        // autoConnectIfActive returns early unless the fragment is active and visible, so this
        // does nothing on the hide path in that state.
        autoConnectIfActive();
        // Sync polling runs only while the fragment is visible.
        presenter.setSyncPolling(!hidden);
        if (hidden) {
            presenter.onStop();
            // Guides still waiting to appear are dropped; they are offered again when shown.
            handler.removeCallbacksAndMessages(null);
        } else {
            // The presenter is resumed before the ads and guides are offered.
            presenter.onResumed();

            showPopAd();
            showFloatAd();
            showGuides();
        }
    }

    /**
     * AdManager decides whether a float ad is due. When it appears, the onShown callback from
     * initAds loads its image.
     */
    private void showFloatAd() {
        AdManager adManager = AdManager.getDefault(getActivity());
        adManager.showFloatAdIfNeed();
    }

    /**
     * AdManager decides whether a pop ad is due. When it appears, the onShown callback from
     * initAds records it.
     */
    private void showPopAd() {
        AdManager adManager = AdManager.getDefault(getActivity());
        adManager.showPopAdIfNeed();
    }

    /**
     * Used when coming back from an opened notebook. The overlay is moved onto the current page's
     * cover and closed with an animation, and onBookClosed then removes it. If no cover view is
     * found, the overlay is removed at once with no animation.
     */
    private void closeBookAnimation() {
        Logger.logInfo(TAG, "startCloseBookAnimation: 1");
        if (isCoverShowing()) {
            Logger.logInfo(TAG, "startCloseBookAnimation: 2");
            final CoverView coverView = getTargetCoverView();
            if (coverView != null) {
                Logger.logInfo(TAG, "startCloseBookAnimation: coverView not null");
                // A cover that is already laid out has valid size and position, so the close
                // animation can start right away.
                if (coverView.isLaidOut()) {
                    Logger.logInfo(TAG, "startCloseBookAnimation: isLaidOut");
                    // View layout has finished.
                    moveCoverToView(coverView);
                    fakeCoverView.startCloseAnim();
                } else {
                    Logger.logInfo(TAG, "startCloseBookAnimation: 3");

                    // Otherwise the close waits for the next layout pass. The listener removes
                    // itself so it runs only once.
                    coverView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Logger.logInfo(TAG, "startCloseBookAnimation: 4");
                            moveCoverToView(coverView);
                            fakeCoverView.startCloseAnim();
                            coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            } else {
                Logger.logInfo(TAG, "startCloseBookAnimation: coverView is null");
                // No animation is possible, so removal happens now, notifying the host and turning
                // touch back on.
                removeFakeCover();
            }

            // The null check is needed because removeFakeCover may have just cleared the overlay.
            if (fakeCoverView != null && fakeCoverView.isInterrupted()) {
                Logger.logInfo(TAG, "startCloseBookAnimation: mFakeCoverView isInterrupted");
                fakeCoverView.setInterrupted(false);
            }
        }
    }

    /**
     * Asks the presenter to reconnect the device, only while the fragment is active and visible.
     */
    private void autoConnectIfActive() {
        if (!isActiveVisible()) {
            return;
        }

        // The presenter decides whether a reconnect is needed.
        presenter.autoConnect();
    }

    private boolean isCoverShowing() {
        // True only between the overlay finishing its open animation and its removal, so a closing
        // animation is not started twice.
        return fakeCoverView != null && fakeCoverView.isOpened();
    }

    private void closeBookAfterLayout() {
        if (isCoverShowing()) {
            final CoverView coverView = getTargetCoverView();
            if (coverView != null) {
                coverView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        moveCoverToView(coverView);
                        fakeCoverView.startCloseAnim();
                        coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    @Override
    public boolean hasPermissions(String[] permissions) {
        // Checks through the AndPermission library, using this fragment as the context.
        return com.yanzhenjie.permission.AndPermission.hasPermissions(this, permissions);
    }

    public void onResult(int resultCode, Intent data) {
    }

    /**
     * Notifies the host, turns touch back on, then detaches the overlay and clears the field, so
     * showCover can run again. It is safe to call when no overlay exists.
     */
    private void removeFakeCover() {
        if (coverViewListener != null) {
            coverViewListener.onBookClosed();
        }

        setTouchEnabled(true);

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        if (fakeCoverView != null) {
            rootView.removeView(fakeCoverView);
            fakeCoverView = null;
        }
    }

    private void setTouchEnabled(boolean enabled) {
        // Touch blocking only works when the root layout is an InterceptableRelativeLayout. Any
        // other root ignores the request. Intercepting events while disabled keeps taps from
        // reaching pages during the cover animation.
        if (rootView instanceof InterceptableRelativeLayout) {
            InterceptableRelativeLayout layout = (InterceptableRelativeLayout) rootView;
            layout.setInterceptEvent(!enabled);
        }
    }
}
