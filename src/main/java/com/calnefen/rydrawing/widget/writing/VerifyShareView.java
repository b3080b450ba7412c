/*
 * Shows the available share actions as icon-and-label slots in a ViewPager, four per page, and
 * reports a tap through ShareItemListener with the ITEM_ constant of the tapped slot. Construction
 * inflates the layout, checks whether two packages are installed, builds the list of ShareItem
 * entries and drops those whose selected flag is false, then hands a copy of that list to
 * ShareItemAdapter. The adapter builds each page from one inflated row and binds slot k of page p
 * to list entry p*4+k. A page transformer slides pages to the right of the current one leftwards,
 * and a configuration change re-attaches the adapter so the pages are rebuilt.
 */
package com.calnefen.rydrawing.widget.writing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  分页显示的分享选项视图
 */
public class VerifyShareView extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the ITEM_ constant of the tapped slot, not the slot's index in the pager.
     */
    public interface ShareItemListener {
        void onShareItemClick(int position);
    }

    /**
     * These values identify share actions and are stored in ShareItem.position and matched in
     * bindItem; the order of slots on screen follows the list built in initShareItems, not these
     * numbers.
     */
    public static final int ITEM_COPY = 0;
    public static final int ITEM_WECHAT = 1;
    public static final int ITEM_PDF = 2;
    public static final int ITEM_TEXT = 3;
    public static final int ITEM_RESERVED = 4;
    public static final int ITEM_EVERNOTE = 5;

    /**
     * One candidate share action: position holds an ITEM_ constant, and selected decides whether
     * removeHiddenItems keeps it.
     */
    private class ShareItem {
        public ShareItem(){

        }

        private int position;
        private boolean selected;

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setState(int position, boolean selected) {
            this.position = position;
            this.selected = selected;
        }
    }

    private ViewPager         viewPager;
    private List<ShareItem>   shareItems;
    private ShareItemAdapter  adapter;
    private ShareItemListener listener;
    /**
     * Install results set in initPager and read only when initShareItems builds the list, so a
     * package installed later does not add its slot to this view.
     */
    private boolean hasWechat;
    private boolean hasEvernote;

    public VerifyShareView(Context context) {
        this(context, null);
    }

    public VerifyShareView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        initPager();
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.note_verify_share_layout, this, true);

        viewPager = findViewById(R.id.view_pager_verify);
    }

    /**
     * Asks PackageManager for the package; NameNotFoundException means it is not installed and
     * yields false, any other outcome yields true.
     */
    private boolean isAppInstalled(String packageName){
        PackageInfo packageInfo;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Rebuilds the list in display order COPY, WECHAT, EVERNOTE, PDF, TEXT; COPY, PDF and TEXT are
     * always selected, and the other two depend on the install checks. Example: with neither
     * package installed, three entries remain, which fit on one page.
     */
    private void initShareItems() {
        shareItems.clear();
        ShareItem shareItem = new ShareItem();
        shareItem.setState(ITEM_COPY, true);
        shareItems.add(shareItem);

        shareItem = new ShareItem();
        shareItem.setState(ITEM_WECHAT, hasWechat);
        shareItems.add(shareItem);

        shareItem = new ShareItem();
        shareItem.setState(ITEM_EVERNOTE, hasEvernote);
        shareItems.add(shareItem);

        shareItem = new ShareItem();
        shareItem.setState(ITEM_PDF, true);
        shareItems.add(shareItem);

        shareItem = new ShareItem();
        shareItem.setState(ITEM_TEXT, true);
        shareItems.add(shareItem);


        removeHiddenItems();
    }

    /**
     * Filters into a temporary list and then refills shareItems in place, keeping the relative
     * order and the same list object.
     */
    private void removeHiddenItems() {
        List<ShareItem> tempList = new ArrayList<>();
        for (int i = 0; i < shareItems.size(); i++) {
            if (shareItems.get(i).isSelected()) {
                tempList.add(shareItems.get(i));
            }
        }

        shareItems.clear();
        shareItems.addAll(tempList);
    }

    /**
     * Must run after initView, because it uses viewPager.
     */
    private void initPager() {
        hasWechat = isAppInstalled("com.tencent.mm");
        hasEvernote = isAppInstalled("com.evernote");

        shareItems = new ArrayList<>();
        initShareItems();

        // The adapter copies the list, so later changes to shareItems do not reach the pager
        // unless a new adapter is built.
        adapter = new ShareItemAdapter(shareItems);
        viewPager.setAdapter(adapter);
        // position is the page's offset from the current page, in page widths, and only pages to
        // its right (position > 0) are moved. Example: a page at 0.5 is shifted left by half of
        // the x143 dimension, and a page at 1 by the whole dimension.
        viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position > 0) {
                    float delta = UiUtils.getDimen(getContext(), R.dimen.x143);
                    page.setTranslationX(-delta * position);
                }

            }
        });
        // Keeps one page on each side of the current one built.
        viewPager.setOffscreenPageLimit(1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Setting the adapter again makes the ViewPager drop its pages and instantiate them anew,
        // so icons and labels are reloaded under the new configuration; the top padding is
        // likewise reread.
        viewPager.setAdapter(adapter);
        viewPager.setPadding(viewPager.getPaddingLeft(), getResources().getDimensionPixelSize(R.dimen.note_verify_view_pager_margin_top),
                viewPager.getPaddingRight(), viewPager.getPaddingBottom());
    }

    /**
     * Holds the eight slot views of one page; instantiateItem stores it as the page view's tag.
     */
    public final class ItemHolder {
        public ImageView icon0;
        public TextView  label0;
        public ImageView icon1;
        public TextView  label1;
        public ImageView icon2;
        public TextView  label2;
        public ImageView icon3;
        public TextView  label3;
    }

    /**
     * Maps the filtered share list onto pages of four slots each.
     */
    class ShareItemAdapter extends PagerAdapter {

        private List<ShareItem>  items = new ArrayList<>();
        private LayoutInflater inflater;

        public ShareItemAdapter(List<ShareItem> items) {
            this.items.clear();
            this.items.addAll(items);
            this.inflater = LayoutInflater.from(getContext());
        }

        /**
         * Fills one slot from list entry position and makes the icon (not the label) report that
         * entry's ITEM_ constant on click. An index past the end of the list leaves the slot as
         * inflated.
         */
        private void bindItem(ImageView icon, TextView label, final  int position) {
            if (position >= items.size() || items.get(position) == null) {
                return;
            }

            // Switches on the ITEM_ constant stored in the entry, not on the slot index.
            switch (items.get(position).position) {
                case ITEM_COPY:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.copy));
                    label.setText(getResources().getString(R.string.drawboard_recognition_copy));
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onShareItemClick(ITEM_COPY);
                            }
                        }
                    });
                    break;
                case ITEM_WECHAT:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.copy_wechat));
                    label.setText(getResources().getString(R.string.drawboard_recognition_copy_wechat));
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onShareItemClick(ITEM_WECHAT);
                            }
                        }
                    });
                    break;
                case ITEM_PDF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.pdf));
                    label.setText(getResources().getString(R.string.drawboard_recognition_pdf));
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onShareItemClick(ITEM_PDF);
                            }
                        }
                    });
                    break;
                case ITEM_TEXT:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.txt));
                    label.setText(getResources().getString(R.string.drawboard_recognition_txt));
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onShareItemClick(ITEM_TEXT);
                            }
                        }
                    });
                    break;
                case ITEM_EVERNOTE:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.share_evernote));
                    label.setText(getResources().getString(R.string.drawboard_recognition_copy_Evernote));
                    icon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onShareItemClick(ITEM_EVERNOTE);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (items.size() == 0) {
                return 1;
            }
            return (items.size() - 1) / 4 + 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh, and the view is added to container below rather than by
            // the inflater.
            View view = inflater.inflate(R.layout.note_verify_share_item, null, false);
            ImageView icon0 = view.findViewById(R.id.verify_iv_item_0);
            TextView label0 = view.findViewById(R.id.verify_tv_item_0);
            ImageView icon1 = view.findViewById(R.id.verify_iv_item_1);
            TextView label1 = view.findViewById(R.id.verify_tv_item_1);
            ImageView icon2 = view.findViewById(R.id.verify_iv_item_2);
            TextView label2 = view.findViewById(R.id.verify_tv_item_2);
            ImageView icon3 = view.findViewById(R.id.verify_iv_item_3);
            TextView label3 = view.findViewById(R.id.verify_tv_item_3);


            ItemHolder holder = new ItemHolder();
            view.setTag(holder);

            holder.icon0 = icon0;
            holder.label0 = label0;
            holder.icon1 = icon1;
            holder.label1 = label1;
            holder.icon2 = icon2;
            holder.label2 = label2;
            holder.icon3 = icon3;
            holder.label3 = label3;

            // Page p starts at entry p*4. On page 1 of a 5-entry list the slots take entries 4 to
            // 7, and bindItem skips 5, 6 and 7.
            final int index = position * 4;
            bindItem(icon0, label0, index);
            bindItem(holder.icon1, holder.label1, index + 1);
            bindItem(holder.icon2, holder.label2, index + 2);
            bindItem(holder.icon3, holder.label3, index + 3);

            // The page view itself is returned as the key, which isViewFromObject compares by
            // identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes a data-set change rebuild all pages instead of
            // keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View v) {

    }

    public void setOnShareViewListener(ShareItemListener listener) {
        this.listener = listener;
    }
}
