/*
 * Shows a bottom-sheet dialog that offers ways to share one or more gallery items. The items are
 * grouped into tabs by output kind: page, JPG, PDF and PNG, or a single JPG tab in single mode.
 * showShareDialog must run first, because it stores the items, the activity and the listener that
 * onCreateDialog and the click handlers read. onCreateDialog builds the window, checks which
 * target apps are installed, builds the filtered option lists, and hands them to an outer pager of
 * groups, each holding an inner pager of four-slot pages. A tapped slot records selectedShareCode
 * and selectedGroupType, reports analytics from those two fields, passes the work to ShareUtils,
 * and then dismisses the dialog.
 */
package com.calnefen.rydrawing.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.kyleduo.switchbutton.SwitchButton;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.LifecycleHandler;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.LocaleUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NoteUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.ShareUtils;
import com.calnefen.rydrawing.util.UiUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.guideview.Guide.GuideListener;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.circlenavigator.CircleNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;

/**
 * Holds its data in plain fields rather than arguments, so the instance is retained across
 * configuration changes, and a system-recreated instance with no items closes itself in onCreate.
 */
public class ShareFragment extends DialogFragment {
    private static final String TAG = "ShareFragment";

    /**
     * Internal option codes; each ShareOption carries one, and bindItem and reportShareEvent
     * switch on it, so the values must stay distinct to remain valid case labels in both switches.
     */
    private static final int SHARE_CODE_MOMENTS=0;
    private static final int SHARE_CODE_WECHAT=1;
    private static final int SHARE_CODE_SHORT_VIDEO=2;
    private static final int SHARE_CODE_FULL_VIDEO=3;
    private static final int SHARE_CODE_FACEBOOK=4;
    private static final int SHARE_CODE_MESSENGER = 5;
    private static final int SHARE_CODE_INSTAGRAM = 6;
    private static final int SHARE_CODE_SAVE = 7;
    private static final int SHARE_CODE_MORE = 8;
    private static final int SHARE_CODE_LINK = 9;
    private static final int SHARE_CODE_QQ = 10;
    private static final int SHARE_CODE_WEIBO = 11;
    private static final int SHARE_CODE_WHATSAPP = 12;
    private static final int SHARE_CODE_EVERNOTE = 13;
    private static final int SHARE_CODE_YINXIANG = 14;
    private static final int SHARE_CODE_DOUYIN = 15;
    private static final int SHARE_CODE_KUAISHOU = 16;

    /**
     * Built in createDialog and returned from onCreateDialog; every share handler and
     * cancelClickListener dismisses through this reference.
     */
    private Dialog dialog;
    /**
     * Set only by showShareDialog and cleared in onDestroy; ShareUtils calls, analytics events and
     * the files-dir image paths all go through it.
     */
    private Activity activity;
    /**
     * Captured from getActivity() in onCreateDialog; the indicators, navigators and divider sizing
     * use it, and onDestroy clears it.
     */
    private Context context;

    private ImageView pointView;

    private RelativeLayout rootLayout;
    private MagicIndicator titleIndicator;
    private TextView cancelView;
    /**
     * Outer pager with one page per ShareGroup; setupTitleIndicator binds the tab strip to it.
     */
    private NoScrollViewPager pager;
    /**
     * Assigned by the ShareGroupPagerAdapter constructor and also used by ShareItemPagerAdapter,
     * so the group adapter must be created before any item page is inflated.
     */
    private LayoutInflater inflater;
    private ShareGroupPagerAdapter pagerAdapter;
    /**
     * Rebuilt by initShareGroups and read live by the title navigator's getCount and getTitleView,
     * while the group adapter keeps its own copy from setGroups.
     */
    private List<ShareGroup> shareGroups;

    // group types: 0 jpg, 1 png, 2 pdf, 3 page
    private int selectedGroupType;
    /**
     * Written by each slot's click handler together with selectedGroupType just before
     * reportShareEvent, which reads only these two fields.
     */
    private int selectedShareCode;

    /**
     * Created lazily by the delayed runnable in showSaveGuide; onDestroy dismisses it if it is
     * still showing.
     */
    private GuideView guideView;

    /**
     * Taken from the optional vararg of showShareDialog and false when none is given; when true,
     * only the JPG group is built, its save option is dropped and the tab strip is hidden.
     */
    private boolean isSingleJpgMode;
    private ShareListener listener;

    /**
     * Computed at the start of initShareGroups, before the build methods run, because those
     * methods read these flags to enable or drop platform options.
     */
    private boolean qqInstalled;
    private boolean whatsappInstalled;
    private boolean messengerInstalled;
    private boolean facebookInstalled;
    private boolean weiboInstalled;
    private boolean instagramInstalled;
    private boolean wechatInstalled;
    private boolean douyinInstalled;
    private boolean kuaishouInstalled;
    private boolean evernoteInstalled;
    private boolean yinxiangInstalled;

    /**
     * Set in initShareGroups from the first item's note size; the short-video option is enabled
     * only when this is false and at most one item is shared.
     */
    private boolean canSharePage;

    /**
     * Starts empty so onCreate can tell a fresh showShareDialog call, which replaces it, from a
     * system recreation that never received items.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();

    /**
     * Runs the delayed save-guide runnable; onDismiss clears its queue so the guide cannot appear
     * after the dialog is gone.
     */
    private Handler handler = new LifecycleHandler(this);

    /**
     * Callbacks handed to every ShareUtils call; this class itself invokes only onDismiss, from
     * its own onDismiss.
     */
    public interface ShareListener {
        void onShow();

        void onDismiss();

        void onResult(boolean success, String errMsg);

        void onCopyLine(boolean success, String link, String message);
    }

    /**
     * No-op implementation so callers can override only the callbacks they care about.
     */
    public static class EmptyShareListener implements ShareListener {
        @Override
        public void onShow() {
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onResult(boolean success, String errMsg) {
        }

        @Override
        public void onCopyLine(boolean success, String link, String message) {
        }
    }

    /**
     * DialogFragment needs a public no-argument constructor so the system can recreate it, which
     * is why all inputs arrive through showShareDialog instead.
     */
    public ShareFragment(){
        shareGroups = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system after the process ended, the fragment has lost what
        // showShareDialog set, so it closes instead of building a dialog with no items.
        if (galleryItems.isEmpty()) {
            // Turning off showsDialog stops the base class from calling onCreateDialog, which in
            // non-single mode reads galleryItems.get(0) and would fail on the empty list.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Shared by the cancel text and the root layout; it dismisses only for those two view ids, so
     * any other view given this listener is ignored.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tv_cancel
                    || view.getId() == R.id.re_root) {
                dialog.dismiss();
            }
        }
    };

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps galleryItems, activity and listener alive across
        // configuration changes, since they are not saved in the Bundle.
        this.setRetainInstance(true);

        context = getActivity();
        // Must precede initShareGroups, which uses the pager, titleIndicator and pagerAdapter that
        // createDialog assigns.
        createDialog();

        initShareGroups();

        bindClickListeners();

        return dialog;
    }

    /**
     * Drops the listener and activity references so a retained instance does not hold them,
     * releases UMShareAPI for the activity first, and closes a still-visible guide.
     */
    @Override
    public void onDestroy() {
        listener = null;
        if(activity != null) {
            UMShareAPI.get(activity).release();
            activity=null;
        }
        context = null;

        if(guideView != null && guideView.isShowing()){
            guideView.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removing all pending messages cancels a save guide still waiting out its 300 ms delay,
        // so it never shows over a closed dialog.
        handler.removeCallbacksAndMessages(null);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * The install flags must be set before the build methods below, and the groups list is cleared
     * first so a repeated call does not append duplicates.
     */
    private void initShareGroups() {
        wechatInstalled = isAppInstalled("com.tencent.mm");
        facebookInstalled = isAppInstalled("com.facebook.katana");
        instagramInstalled = isAppInstalled("com.instagram.android");
        messengerInstalled = isAppInstalled("com.facebook.orca");
        qqInstalled = isAppInstalled("com.tencent.mobileqq");
        weiboInstalled = isAppInstalled("com.sina.weibo");
        whatsappInstalled = isAppInstalled("com.whatsapp");
        evernoteInstalled = isAppInstalled("com.evernote");
        yinxiangInstalled = isAppInstalled("com.yinxiang");
        douyinInstalled = isAppInstalled("com.ss.android.ugc.aweme");
        kuaishouInstalled = isAppInstalled("com.smile.gifmaker");
        shareGroups.clear();

        if (!isSingleJpgMode) {
            // Requires at least one gallery item; the size check on the first item's note decides
            // whether the short-video option can appear.
            canSharePage = NoteUtils.isSizeWithinLimit(galleryItems.get(0).getNote());

            // Tabs are added in the order page (type 3), JPG (0), PDF (2), PNG (1); logShareTap
            // maps tab indexes 0 to 3 in exactly this order, so reordering these calls would
            // mislabel the analytics.
            shareGroups.add(new ShareGroup(3,
                    getResources().getString(R.string.social_share_page), buildPageOptions()));

            shareGroups.add(new ShareGroup(0,
                    getResources().getString(R.string.social_share_jpg), buildImageOptions()));

            shareGroups.add(new ShareGroup(2,
                    getResources().getString(R.string.social_share_pdf), buildPdfOptions()));

            // PNG reuses buildImageOptions; only the group type differs, and that type is what the
            // handlers pass on to ShareUtils.
            shareGroups.add(new ShareGroup(1,
                    getResources().getString(R.string.social_share_png), buildImageOptions()));
        } else {
            shareGroups.add(new ShareGroup(0,
                    getResources().getString(R.string.social_share_jpg), buildImageOptions()));
            // With a single group the tab strip is pointless, so it is hidden, but
            // setupTitleIndicator still runs below to bind it.
            titleIndicator.setVisibility(View.GONE);
        }

        // The adapter copies the list before setAdapter so that its count is already correct for
        // the first layout pass.
        pagerAdapter.setGroups(shareGroups);
        pager.setAdapter(pagerAdapter);
        setupTitleIndicator();
    }

    /**
     * Option order here is display order: slots are filled four per page by index. For example,
     * one item, canSharePage true, and only the chat app under the WeChat codes installed leaves
     * full video, wechat, moments, link and more, which is five options spread over two pages.
     */
    private List<ShareOption> buildPageOptions() {
        List<ShareOption> options = new ArrayList<>();
        options.clear();

        ShareOption option2 = new ShareOption();
        // Enabled only for a single item whose note failed the size check, so it and the
        // full-video option both appear only when canSharePage is false.
        option2.setOption(SHARE_CODE_SHORT_VIDEO, (!canSharePage)&&(galleryItems.size() <= 1));
        options.add(option2);

        ShareOption option3 = new ShareOption();
        // Video export works from the first item's note, so this option is offered only when at
        // most one item is shared.
        option3.setOption(SHARE_CODE_FULL_VIDEO, (galleryItems.size() <= 1));
        options.add(option3);

        ShareOption option1_1 = new ShareOption();
        option1_1.setOption(SHARE_CODE_WECHAT, wechatInstalled);
        options.add(option1_1);

        ShareOption option0 = new ShareOption();
        option0.setOption(SHARE_CODE_MOMENTS, wechatInstalled);
        options.add(option0);

        ShareOption option10 = new ShareOption();
        option10.setOption(SHARE_CODE_QQ, qqInstalled);
        options.add(option10);

        ShareOption option11 = new ShareOption();
        option11.setOption(SHARE_CODE_WEIBO, weiboInstalled);
        options.add(option11);

        ShareOption option15 = new ShareOption();
        option15.setOption( SHARE_CODE_DOUYIN, douyinInstalled);
        options.add(option15);

        ShareOption option16 = new ShareOption();
        option16.setOption( SHARE_CODE_KUAISHOU, kuaishouInstalled);
        options.add(option16);

        ShareOption option4 = new ShareOption();
        option4.setOption( SHARE_CODE_FACEBOOK, facebookInstalled);
        options.add(option4);

        ShareOption option12 = new ShareOption();
        option12.setOption( SHARE_CODE_WHATSAPP, whatsappInstalled);
        options.add(option12);

        ShareOption option5 = new ShareOption();
        option5.setOption(SHARE_CODE_MESSENGER, messengerInstalled);
        options.add(option5);

        ShareOption option13 = new ShareOption();
        option13.setOption( SHARE_CODE_EVERNOTE, evernoteInstalled);
        options.add(option13);

        ShareOption option14 = new ShareOption();
        option14.setOption( SHARE_CODE_YINXIANG, yinxiangInstalled);
        options.add(option14);

        // 链接
        ShareOption optionLink = new ShareOption();
        // The link option has no install or count condition, so the page tab always offers it.
        optionLink.setOption(SHARE_CODE_LINK, true);
        options.add(optionLink);

        ShareOption optionMore = new ShareOption();
        // System share from the page tab is offered only when at most one item is shared.
        optionMore.setOption(SHARE_CODE_MORE, (galleryItems.size() <= 1)?true:false);
        options.add(optionMore);

        return filterEnabledOptions(options);
    }

    /**
     * Both PDF options are unconditional, so this list always holds exactly save and more, which
     * fit on one page.
     */
    private List<ShareOption> buildPdfOptions() {
        List<ShareOption> options = new ArrayList<>();
        options.clear();

        // 保存
        ShareOption optionSave = new ShareOption();
        optionSave.setOption(SHARE_CODE_SAVE, true);
        options.add(optionSave);

        ShareOption optionMore = new ShareOption();
        optionMore.setOption(SHARE_CODE_MORE, true);
        options.add(optionMore);

        return filterEnabledOptions(options);
    }

    /**
     * Every platform target needs at most one item and its app installed, so with several items
     * only save (outside single mode) and more remain.
     */
    private List<ShareOption> buildImageOptions() {
        List<ShareOption> options = new ArrayList<>();
        options.clear();

        // 保存
        ShareOption optionSave = new ShareOption();
        // In single JPG mode the save option is dropped, leaving only platform targets and more.
        optionSave.setOption(SHARE_CODE_SAVE, !isSingleJpgMode);
        options.add(optionSave);

        ShareOption option1 = new ShareOption();
        option1.setOption(SHARE_CODE_WECHAT, (galleryItems.size()<=1) && wechatInstalled);
        options.add(option1);

        ShareOption option0 = new ShareOption();
        option0.setOption(SHARE_CODE_MOMENTS, (galleryItems.size()<=1) && wechatInstalled);
        options.add(option0);

        ShareOption optionqq = new ShareOption();
        optionqq.setOption(SHARE_CODE_QQ, (galleryItems.size()<=1) && qqInstalled);
        options.add(optionqq);

        ShareOption optionweibo = new ShareOption();
        optionweibo.setOption(SHARE_CODE_WEIBO, (galleryItems.size()<=1)&& weiboInstalled);
        options.add(optionweibo);

        // fb
        ShareOption option2 = new ShareOption();
        option2.setOption(SHARE_CODE_FACEBOOK,   (galleryItems.size() <= 1) && facebookInstalled);
        options.add(option2);

        ShareOption whatsappShare = new ShareOption();
        whatsappShare.setOption(SHARE_CODE_WHATSAPP,   (galleryItems.size() <= 1) && whatsappInstalled);
        options.add(whatsappShare);

        // messenger
        ShareOption option3 = new ShareOption();
        option3.setOption(SHARE_CODE_MESSENGER, (galleryItems.size()<=1)&& messengerInstalled);
        options.add(option3);

        // ins
        ShareOption option4 = new ShareOption();
        option4.setOption(SHARE_CODE_INSTAGRAM,  (galleryItems.size() <= 1) && instagramInstalled);
        options.add(option4);

        ShareOption optionEvernote = new ShareOption();
        optionEvernote.setOption(SHARE_CODE_EVERNOTE,    (galleryItems.size() <= 1)&&evernoteInstalled);
        options.add(optionEvernote);

        ShareOption optionYinXiangNote = new ShareOption();
        optionYinXiangNote.setOption(SHARE_CODE_YINXIANG,  (galleryItems.size() <= 1)&& yinxiangInstalled);
        options.add(optionYinXiangNote);

        // 更多
        ShareOption option5 = new ShareOption();
        // The more option is always enabled, so an image group never ends up with an empty option
        // list.
        option5.setOption(SHARE_CODE_MORE, true);
        options.add(option5);
        return filterEnabledOptions(options);
    }

    /**
     * One tab of the dialog; type uses the same numbering as selectedGroupType, and options holds
     * only entries that survived filterEnabledOptions.
     */
    private class ShareGroup {
        private int type;
        private String title;
        private List<ShareOption> options;

        public ShareGroup() {
        }

        public ShareGroup(int type, String title, List<ShareOption> options) {
            this.type = type;
            this.title = title;
            this.options = options;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setOptions(List<ShareOption> options) {
            this.options = options;
        }
    }

    /**
     * One share target; code is a SHARE_CODE_* value and enabled decides whether
     * filterEnabledOptions keeps it.
     */
    private class ShareOption {
        private int code;

        private boolean enabled;

        public ShareOption() {
        }

        public void setCode(int code) {
            this.code = code;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Sets code and enabled together so that each build step is a single call.
         */
        public void setOption(int code, boolean enabled) {
            this.code = code;
            this.enabled = enabled;
        }
    }

    // keep enabled options only
    private List<ShareOption> filterEnabledOptions(List<ShareOption> options) {
        // Builds a new list and keeps the original order, which fixes each option's slot; an input
        // with nothing enabled yields an empty list.
        List<ShareOption> validOptions = new ArrayList<>();

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).isEnabled()) {
                validOptions.add(options.get(i));
            }
        }
        return validOptions;
    }

    /**
     * Pages of the outer pager, one per ShareGroup; views removed in destroyItem are kept and
     * reused by instantiateItem.
     */
    class ShareGroupPagerAdapter extends PagerAdapter {

        private List<ShareGroup> groups;
        private LinkedList<View> recycledViews;

        public ShareGroupPagerAdapter() {
            groups = new ArrayList<>();
            recycledViews = new LinkedList<>();
            // Sets the outer class's inflater, which the item adapters also use.
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View convertView;
            GroupViewHolder holder;

            if (recycledViews != null
                    && recycledViews.size() > 0) {
                // A recycled view keeps its GroupViewHolder as its tag, so no lookups are
                // repeated, but every binding below must be redone because the view may have shown
                // another group.
                convertView = recycledViews.removeFirst();
                holder = (GroupViewHolder) convertView.getTag();
            } else {
                // Inflated without a parent because the page is added to the container explicitly
                // further down.
                convertView = inflater.inflate(R.layout.note_item_share, null, false);
                holder = new GroupViewHolder();
                holder.itemPager = (ViewPager) convertView.findViewById(R.id.vp_share_item_viewpager);
                holder.itemIndicator = (MagicIndicator) convertView.findViewById(R.id.mi_share_item_bottomindicator);
                holder.saveContainer = (LinearLayout) convertView.findViewById(R.id.ll_share_save);
                holder.saveSwitch = (SwitchButton) convertView.findViewById(R.id.cb_share_save);
                holder.saveHint = (TextView) convertView.findViewById(R.id.tv_share_save_hint);
                convertView.setTag(holder);
            }

            // A new item adapter per instantiation means inner pages are never shared between
            // groups.
            ShareItemPagerAdapter itemAdapter = new ShareItemPagerAdapter();

            final ShareGroup group = groups.get(position);

            // Restores this group type's stored save flag without firing a listener, then replaces
            // any listener left on a recycled switch so it writes to this group's type.
            holder.saveSwitch.setCheckedImmediatelyNoEvent(ShareUtils.isShareSaved(group.type));
            holder.saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is stored for every change, but an analytics event is sent only
                    // when the switch is turned on.
                    ShareUtils.setShareSaved(group.type, isChecked);
                    if(isChecked) {
                        MobclickAgent.onEvent(getActivity(), "tap_allow_others_save");
                    }
                }
            });

            // Only the page group (type 3) lets the user change the switch, and only there is the
            // one-time save guide offered.
            if (group.type == 3) {
                holder.saveSwitch.setEnabled(true);
                holder.saveHint.setEnabled(true);

                showSaveGuide(holder.saveSwitch);
            } else {
                holder.saveSwitch.setEnabled(false);
                holder.saveHint.setEnabled(false);
            }

            itemAdapter.setGroup(group);

            // Page count is ceil(n / 4) for n options. For example, 5 options gives (5 - 1) / 4 +
            // 1 = 2, 4 gives 3 / 4 + 1 = 1, and 0 gives -1 / 4 + 1 = 1 because Java integer
            // division truncates toward zero.
            int count = (group.options.size() - 1) / 4 + 1;
            // Count and group must be set before setAdapter, because the pager asks getCount and
            // instantiates pages right away.
            itemAdapter.setCount(count);
            holder.itemPager.setAdapter(itemAdapter);

            // Dots appear only when the options span more than one page.
            if (count > 1) {
                CircleNavigator circleNavigator = new CircleNavigator(context);
                circleNavigator.setCircleCount(count);
                circleNavigator.setCircleColor(Color.parseColor("#5283F0"));
                // Tapping a dot does nothing; the inner pager changes pages only by swiping, and
                // the bound indicator follows.
                circleNavigator.setCircleClickListener(new CircleNavigator.OnCircleClickListener() {
                    @Override
                    public void onClick(int index) {
                    }
                });

                holder.itemIndicator.setNavigator(circleNavigator);
                holder.itemIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the indicator's space, so single-page and
                // multi-page groups lay out at the same height.
                holder.itemIndicator.setVisibility(View.INVISIBLE);
            }

            // Binding makes the dots track the inner pager's scroll and selection.
            ViewPagerHelper.bind(holder.itemIndicator, holder.itemPager);

            container.addView(convertView);

            return convertView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);

            // The removed view is queued for reuse by the next instantiateItem on this adapter.
            recycledViews.add(view);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page,
            // which the guide's onDismiss relies on to refresh the switches.
            return POSITION_NONE;
        }

        final class GroupViewHolder {
            ViewPager itemPager;
            MagicIndicator itemIndicator;
            LinearLayout saveContainer;
            SwitchButton saveSwitch;
            TextView saveHint;
        }

        private void setGroups(List<ShareGroup> groups) {
            this.groups.clear();
            // Copies rather than keeps the caller's list, so later changes to shareGroups do not
            // affect the adapter until setGroups is called again.
            this.groups.addAll(groups);
        }
    }

    /**
     * Pages of four option slots for one group; page p shows options 4p to 4p + 3.
     */
    class ShareItemPagerAdapter extends PagerAdapter {

        private ShareGroup group;
        private int count;

        private LinkedList<View> recycledViews;

        public ShareItemPagerAdapter() {
            recycledViews = new LinkedList<>();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View convertView;
            ItemViewHolder holder;

            if (recycledViews != null
                    && recycledViews.size() > 0) {
                convertView = recycledViews.removeFirst();
                holder = (ItemViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.note_item_share_item, null, false);
                holder = new ItemViewHolder();
                holder.firstIcon = (ImageView) convertView.findViewById(R.id.iv_item_0);
                holder.firstLabel = (TextView) convertView.findViewById(R.id.tv_item_0);
                holder.secondIcon = (ImageView) convertView.findViewById(R.id.iv_item_1);
                holder.secondLabel = (TextView) convertView.findViewById(R.id.tv_item_1);
                holder.thirdIcon = (ImageView) convertView.findViewById(R.id.iv_item_2);
                holder.thirdLabel = (TextView) convertView.findViewById(R.id.tv_item_2);
                holder.fourthIcon = (ImageView) convertView.findViewById(R.id.iv_item_3);
                holder.fourthLabel = (TextView) convertView.findViewById(R.id.tv_item_3);
                convertView.setTag(holder);
            }

            // For the "de" language the four labels take the share_fragment_item_text_size
            // dimension; for other languages the layout's size is kept.
            if(LocaleUtils.getLanguage().equals("de")){
                holder.firstLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getDimen(activity,R.dimen.share_fragment_item_text_size));
                holder.secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(activity,R.dimen.share_fragment_item_text_size));
                holder.thirdLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(activity,R.dimen.share_fragment_item_text_size));
                holder.fourthLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,UiUtils.getDimen(activity,R.dimen.share_fragment_item_text_size));
            }

            // For example, page 1 binds options 4 to 7; with 5 options, slots 5, 6 and 7 fall past
            // the end and are cleared by bindItem.
            bindItem(holder.firstIcon, holder.firstLabel, position * 4);
            bindItem(holder.secondIcon, holder.secondLabel, position * 4 + 1);
            bindItem(holder.thirdIcon, holder.thirdLabel, position * 4 + 2);
            bindItem(holder.fourthIcon, holder.fourthLabel, position * 4 + 3);

            container.addView(convertView);

            return convertView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);

            recycledViews.add(view);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Must be called before the adapter is attached, since bindItem reads group.options for
         * every slot.
         */
        private void setGroup(ShareGroup group) {
            this.group = group;
        }

        public void setCount(int count) {
            this.count = count;
        }

        private void bindItem(ImageView icon, TextView label, int position) {
            // Slots beyond the end of the option list, or with a null option, are cleared and get
            // no click handler.
            if (position >= group.options.size()
                    || group.options.get(position) == null) {
                icon.setImageDrawable(null);
                label.setText("");
                icon.setOnClickListener(null);
                return;
            }
            // Each handler sets selectedShareCode and selectedGroupType before calling
            // reportShareEvent, because reportShareEvent reads only those fields. It dismisses the
            // dialog after starting the share. The number passed as the fifth argument to
            // shareToPlatform uses its own numbering, not the SHARE_CODE_* value; for example,
            // SHARE_CODE_QQ passes 7. Image-path shares always use the first gallery item's file
            // under the files dir's "RoWrite" folder.
            switch (group.options.get(position).code) {
                case SHARE_CODE_MOMENTS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.circle_of_friends_share));
                    label.setText(getResources().getString(R.string.social_share_moment));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_MOMENTS;
                            // group here is the adapter's field, fixed by setGroup before binding,
                            // so the type reported is that of the tab the slot belongs to.
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // Depends on activity being set by showShareDialog and on the list
                            // having a first item.
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 0, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_QQ:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_qq));
                    // The label is the installed app's own name, read through getAppLabel, rather
                    // than a string resource.
                    label.setText(getAppLabel("com.tencent.mobileqq"));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_QQ;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 7, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_WECHAT:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.wechat_share));
                    label.setText(getResources().getString(R.string.social_share_friend));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_WECHAT;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 1, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_SHORT_VIDEO:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ten_seconds_video));
                    label.setText(getResources().getString(R.string.social_share_10s_video));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_SHORT_VIDEO;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // The true flag distinguishes the short-video export from the full
                            // export, which passes false.
                            ShareUtils.exportVideo(activity, galleryItems.get(0).getNote(), listener, true);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_FULL_VIDEO:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ten_seconds_video));
                    label.setText(getResources().getString(R.string.social_share_original_video));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_FULL_VIDEO;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.exportVideo(activity, galleryItems.get(0).getNote(), listener, false);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_FACEBOOK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
                    label.setText(getResources().getString(R.string.social_share_facebook));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_FACEBOOK;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 2, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_MESSENGER:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.mess));
                    label.setText(getResources().getString(R.string.social_share_messenger));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_MESSENGER;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 3, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_INSTAGRAM:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_instagram));
                    label.setText(getResources().getString(R.string.social_share_instagram));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_INSTAGRAM;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 5, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_EVERNOTE:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_evernote));
                    label.setText(getResources().getString(R.string.social_share_evernote));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_EVERNOTE;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 10, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_LINK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_link));
                    label.setText(getResources().getString(R.string.social_share_copy_link));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_LINK;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // Copying a link passes no image path, only the group type and the
                            // items.
                            ShareUtils.copyShareLink(activity, group.type, listener, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_YINXIANG:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_yinxiang));
                    label.setText(getResources().getString(R.string.social_share_yinxiangnote));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_YINXIANG;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 11, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_DOUYIN:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.circle_of_dou_yin));
                    label.setText(getResources().getString(R.string.social_share_dou_yin));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_DOUYIN;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // The SHARE_CODE_DOUYIN target goes through shareVideosByKit, while
                            // SHARE_CODE_KUAISHOU goes through shareVideosByDefault.
                            ShareUtils.shareVideosByKit(activity, galleryItems, group.type, listener);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_KUAISHOU:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.circle_of_kuai_shou));
                    label.setText(getResources().getString(R.string.social_share_kuai_shou));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger.logInfo(TAG,"++++++TYPE_KUAISHOU");
                            selectedShareCode = SHARE_CODE_KUAISHOU;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareVideosByDefault(activity, galleryItems, group.type, listener);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_WEIBO:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_weibo));
                    label.setText(getActivity().getResources().getString(R.string.social_share_weibo));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_WEIBO;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 8, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_SAVE:
                    // The label depends on the group: the PDF tab gets the PDF save text, and the
                    // image tabs get a count-based or a single-image text.
                    if (group.type == 2) {
                        label.setText(getResources().getString(R.string.social_share_save_pdf));
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ten_seconds_video));
                    } else {
                        if (galleryItems.size() > 1) {
                            // The item count is formatted as a string into the resource text; for
                            // example, 3 items substitutes "3".
                            label.setText(String.format(getResources().getString(R.string.social_share_save_multi_img_android), galleryItems.size() + ""));
                        } else {
                            label.setText(getResources().getString(R.string.social_share_save_img));
                        }
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.ten_seconds_video));
                    }
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_SAVE;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // Saving goes through exportAndSave with the whole item list, so,
                            // unlike the platform targets, it works for several items.
                            ShareUtils.exportAndSave(activity, galleryItems, group.type, listener);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_WHATSAPP:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_whatsapp));
                    label.setText(getAppLabel("com.whatsapp"));
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_WHATSAPP;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            ShareUtils.shareToPlatform(activity, activity.getFilesDir().getAbsolutePath() + "/RoWrite/"
                                    + galleryItems.get(0).getNote().getImageFileName(), group.type, listener, 9, galleryItems);
                            dialog.dismiss();
                        }
                    });
                    break;
                case SHARE_CODE_MORE:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.more_select));
                    // The label names the output format for types 0, 1 and 2, and the page tab
                    // (type 3) uses the generic text.
                    if (group.type == 0) {
                        label.setText(getResources().getString(R.string.social_share_jpg_more));
                    } else if (group.type == 1) {
                        label.setText(getResources().getString(R.string.social_share_png_more));
                    } else if (group.type == 2) {
                        label.setText(getResources().getString(R.string.social_share_pdf_more_android));
                    } else {
                        label.setText(getResources().getString(R.string.social_share_more));
                    }
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedShareCode = SHARE_CODE_MORE;
                            selectedGroupType = group.type;
                            reportShareEvent();
                            // System sharing hands over the whole item list with the group type.
                            ShareUtils.shareBySystem(activity, galleryItems, group.type, listener);
                            dialog.dismiss();
                        }
                    });
                    break;
            }
        }

        private final class ItemViewHolder {
            ImageView firstIcon;
            TextView firstLabel;
            ImageView secondIcon;
            TextView secondLabel;
            ImageView thirdIcon;
            TextView thirdLabel;
            ImageView fourthIcon;
            TextView fourthLabel;
        }
    }

    /**
     * One equally weighted title per group, a fixed-width underline indicator, and spacers between
     * titles, bound to the outer pager.
     */
    private void setupTitleIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(context);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return shareGroups.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(Color.parseColor("#BEBEBE"));
                colorTransitionPagerTitleView.setSelectedColor(Color.parseColor("#5283F0"));
                // Titles are read from shareGroups at the index the navigator asks for, so the
                // list must not shrink while the strip is shown.
                colorTransitionPagerTitleView.setText(shareGroups.get(index).title);
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.alertview_textSize_actionsheet_msg));

                colorTransitionPagerTitleView.setWidth((int)context.getResources().getDimension(R.dimen.x222));
                colorTransitionPagerTitleView.setHeight((int)context.getResources().getDimension(R.dimen.x50));
                colorTransitionPagerTitleView.setPadding(0,0,0,(int)context.getResources().getDimension(R.dimen.x14));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tab index, not the group type, goes to logShareTap, then the outer
                        // pager jumps to that tab.
                        logShareTap(index);
                        pager.setCurrentItem(index);
                    }
                });
                badgePagerTitleView.setInnerPagerTitleView(colorTransitionPagerTitleView);
                return badgePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setColors(Color.parseColor("#5283F0"));
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineWidth((int)context.getResources().getDimension(R.dimen.x53));
                linePagerIndicator.setLineHeight((int)context.getResources().getDimension(R.dimen.x3));
                return linePagerIndicator;
            }

            @Override
            public float getTitleWeight(Context context, int index) {
                // Equal weights share the strip's width evenly between the tabs.
                return 1.0f;
            }
        });
        titleIndicator.setNavigator(commonNavigator);

        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        // Dividers are drawn only between titles, not before the first or after the last.
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        ColorDrawable dividerDrawable=new ColorDrawable(){
            // 分隔线宽高
            @Override public int getIntrinsicWidth() {
             // The size is given through intrinsic-size overrides because a ColorDrawable
             // otherwise reports none, and LinearLayout sizes its dividers from these values.
             return  ConvertUtils.dipToPx(context,13);
            }
            @Override public int getIntrinsicHeight() {
                return  ConvertUtils.dipToPx(context,2);
            }
        };

        titleContainer.setDividerDrawable(dividerDrawable);
        // Binding lets the underline and title colors follow the outer pager's scroll.
        ViewPagerHelper.bind(titleIndicator, pager);
    }

    private void createDialog() {
        // A plain Dialog with the BottomDialog style is built here instead of being inflated by
        // the fragment, and all view lookups below go through it.
        dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.note_fragment_share_detail2);
        // Touching outside the window cancels the dialog, which still ends in onDismiss and the
        // listener callback.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimPopup);
        WindowManager.LayoutParams wl = window.getAttributes();
        // Anchors the window to the bottom edge and stretches it to the full width.
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);

        rootLayout = dialog.findViewById(R.id.re_root);
        cancelView = dialog.findViewById(R.id.tv_cancel);
        pager = dialog.findViewById(R.id.vp_share);
        titleIndicator = dialog.findViewById(R.id.mi_share_titleindicator);

        // Created here so its constructor sets inflater before initShareGroups attaches it to the
        // pager.
        pagerAdapter = new ShareGroupPagerAdapter();

        pointView = new ImageView(context);
        Drawable drawable = getResources().getDrawable(R.drawable.note_share_point_selector);
        pointView.setBackground(drawable);

        // A transparent window background lets only the layout's own background show around the
        // sheet.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void bindClickListeners() {
        // Both views share one listener, which dismisses only when the id is one of these two.
        cancelView.setOnClickListener(cancelClickListener);
        rootLayout.setOnClickListener(cancelClickListener);
    }

    // position is the tab index: 0 page, 1 jpg, 2 pdf, 3 png
    private void logShareTap(int position) {
        String eventName;
        switch (position) {
            case 0:
                eventName = "tap_video";
                break;
            case 1:
                eventName = "tap_jpg";
                break;
            case 2:
                eventName = "tap_pdf";
                break;
            case 3:
                eventName = "tap_png";
                break;
            default:
                eventName = "";
                break;
        }

        // An index outside 0 to 3 yields an empty name, so nothing is tracked; for example, index
        // 5 sends no event.
        if (!TextUtils.isEmpty(eventName)) {
            AnalyticsTracker.requireInstance().trackEvent(eventName);
        }
    }

    private void showSaveGuide(final View anchor) {
        // The guide is shown once; the flag is written when the delayed runnable runs, so a dialog
        // closed within the 300 ms delay leaves the guide for the next time.
        if(isFlagSet("guide_share_save")) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is stored before the guide is built so that a later call returns early.
                SettingsManager.getDefault().putBoolean("guide_share_save", true);

                // Anchored to the save switch with the root layout as the target, so the highlight
                // points at the switch inside the sheet.
                guideView = new GuideView(anchor, 10, activity, true, new GuideListener() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss() {
                        // When the guide closes, the group pages are rebuilt through
                        // POSITION_NONE, rebinding each switch and its state.
                        pagerAdapter.notifyDataSetChanged();
                    }
                })
                        .setTarget(rootLayout)
                        .setAlignment(0)
                        .setRadius(45)
                        .setPadding(2)
                        .setMargin(2)
                        .show();

                // Removes any further queued posts of this same runnable instance.
                handler.removeCallbacks(this);
            }
        }, 300);
    }

    private boolean isFlagSet(String key) {
        // A missing key counts as unset, so the guide shows on first use.
        return SettingsManager.getDefault().getBoolean(key, false);
    }

    // 检测应用是否安装
    private boolean isAppInstalled(String pkgName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            packageInfo = packageManager.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logInfo("ShareFragment","isInstallApp: "+e.getMessage());
        }

        return packageInfo != null;
    }
    // 获取应用名称
    public   String getAppLabel(String pkgName){
        PackageManager pm = null;
        ApplicationInfo ai = null;
        try {
            pm = AppHolder.getAppContext().getPackageManager();
            ai = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return (String) pm.getApplicationLabel(ai);
        }

        return (String) pm.getApplicationLabel(ai);
    }

    /**
     * Events come from a nested switch on group type, then share code; pairs with no case send
     * nothing. For example, tapping the friends target on the JPG tab gives type 0 and code 1,
     * which sends "tap_jpg_friends" and "tap_jpg_share_times", while the PDF tab reports only save
     * and more.
     */
    private void reportShareEvent() {
        switch (selectedGroupType) {
            // The page tab (type 3), where most targets also add the shared
            // "tap_video_share_times" counter.
            case 3:
                switch (selectedShareCode) {
                    case SHARE_CODE_MOMENTS:
                        MobclickAgent.onEvent(activity, "tap_video_moments");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_WECHAT:
                        MobclickAgent.onEvent(activity, "tap_video_friends");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_SHORT_VIDEO:
                        // Both video exports share "tap_export_video" and add an event naming the
                        // length.
                        MobclickAgent.onEvent(activity, "tap_export_video");
                        MobclickAgent.onEvent(activity, "tap_10s_video");
                        break;
                    case SHARE_CODE_FULL_VIDEO:
                        MobclickAgent.onEvent(activity, "tap_export_video");
                        MobclickAgent.onEvent(activity, "tap_original_video");
                        break;
                    case SHARE_CODE_FACEBOOK:
                        MobclickAgent.onEvent(activity, "tap_video_more");
                        MobclickAgent.onEvent(activity, "tap_video_facebook");
                        break;
                    case SHARE_CODE_LINK:
                        MobclickAgent.onEvent(activity, "tap_video_copy_link");
                        break;
                    case SHARE_CODE_QQ:
                        MobclickAgent.onEvent(activity, "tap_video_qq");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_WEIBO:
                        MobclickAgent.onEvent(activity, "tap_video_weibo");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_EVERNOTE:
                        MobclickAgent.onEvent(activity, "tap_video_evernote");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_YINXIANG:
                        MobclickAgent.onEvent(activity, "tap_video_yinxiang");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_DOUYIN:
                        MobclickAgent.onEvent(activity, "tap_video_douyin");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_KUAISHOU:
                        MobclickAgent.onEvent(activity, "tap_video_kuaishou");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_MESSENGER:
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        MobclickAgent.onEvent(activity, "tap_video_messenger");
                        break;
                    case SHARE_CODE_INSTAGRAM:
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                    case SHARE_CODE_SAVE:
                        // do nothing
                        break;
                    case SHARE_CODE_MORE:
                        MobclickAgent.onEvent(activity, "tap_video_more");
                        MobclickAgent.onEvent(activity, "tap_video_share_times");
                        break;
                }
                break;
            // The JPG tab; its save and more events do not add the share-times counter.
            case 0:
                switch (selectedShareCode) {
                    case SHARE_CODE_MOMENTS:
                        MobclickAgent.onEvent(activity, "tap_jpg_moments");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_WECHAT:
                        MobclickAgent.onEvent(activity, "tap_jpg_friends");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_SHORT_VIDEO:
                    case SHARE_CODE_FULL_VIDEO:
                        MobclickAgent.onEvent(activity, "tap_export_video");
                        break;
                    case SHARE_CODE_FACEBOOK:
                        MobclickAgent.onEvent(activity, "tap_jpg_facebook");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_QQ:
                        MobclickAgent.onEvent(activity, "tap_jpg_qq");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_WEIBO:
                        MobclickAgent.onEvent(activity, "tap_jpg_weibo");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_WHATSAPP:
                        MobclickAgent.onEvent(activity, "tap_jpg_whatsapp");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_EVERNOTE:
                        MobclickAgent.onEvent(activity, "tap_jpg_evernote");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_YINXIANG:
                        MobclickAgent.onEvent(activity, "tap_jpg_yinxiang");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_MESSENGER:
                        MobclickAgent.onEvent(activity, "tap_jpg_messenger");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_INSTAGRAM:
                        MobclickAgent.onEvent(activity, "tap_jpg_instagram");
                        MobclickAgent.onEvent(activity, "tap_jpg_share_times");
                        break;
                    case SHARE_CODE_SAVE:
                        MobclickAgent.onEvent(activity, "tap_jpg_save");
                        break;
                    case SHARE_CODE_MORE:
                        MobclickAgent.onEvent(activity, "tap_jpg_more");
                        break;
                }
                break;
            // The PNG tab has no moments or video cases, because the image option list never
            // includes video and moments taps are not counted here.
            case 1:
                switch (selectedShareCode) {
                    case SHARE_CODE_WECHAT:
                        MobclickAgent.onEvent(activity, "tap_png_friends");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_QQ:
                        MobclickAgent.onEvent(activity, "tap_png_qq");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_WEIBO:
                        MobclickAgent.onEvent(activity, "tap_png_weibo");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_WHATSAPP:
                        MobclickAgent.onEvent(activity, "tap_png_whatsapp");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_EVERNOTE:
                        MobclickAgent.onEvent(activity, "tap_png_evernote");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_YINXIANG:
                        MobclickAgent.onEvent(activity, "tap_png_yinxiang");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_FACEBOOK:
                        MobclickAgent.onEvent(activity, "tap_png_facebook");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_MESSENGER:
                        MobclickAgent.onEvent(activity, "tap_png_messenger");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_INSTAGRAM:
                        MobclickAgent.onEvent(activity, "tap_png_instagram");
                        MobclickAgent.onEvent(activity, "tap_png_share_times");
                        break;
                    case SHARE_CODE_SAVE:
                        MobclickAgent.onEvent(activity, "tap_png_save");
                        break;
                    case SHARE_CODE_MORE:
                        MobclickAgent.onEvent(activity, "tap_png_more");
                        break;
                }
                break;
            // The PDF tab offers only save and more, so only those two codes are handled.
            case 2:
                switch (selectedShareCode) {
                    case SHARE_CODE_SAVE:
                        MobclickAgent.onEvent(activity, "tap_pdf_save");
                        break;
                    case SHARE_CODE_MORE:
                        MobclickAgent.onEvent(activity, "tap_pdf_more");
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Entry point that replaces a direct show() call. The fields must be set before super.show,
     * because the resulting onCreate and onCreateDialog read them. When the vararg is absent or
     * empty, isSingleJpgMode keeps its current value.
     */
    public void showShareDialog(List<GalleryItem> items, Activity act, FragmentManager manager, String tag,ShareListener li, boolean ... singleMode) {
        galleryItems = items;
        activity = act;
        listener = li;

        if (singleMode != null && singleMode.length > 0) {
            isSingleJpgMode = singleMode[0];
        }

        // ShareUtils is told whether single mode is on before any share can start.
        ShareUtils.setUseAppName(isSingleJpgMode);

        if (isSingleJpgMode) {
            // A preset only; every click handler overwrites selectedGroupType before
            // reportShareEvent reads it.
            selectedGroupType = 1;
        }

        // Commits the fragment transaction, which leads to onCreate and onCreateDialog with the
        // fields set above.
        super.show(manager, tag);
    }
}
