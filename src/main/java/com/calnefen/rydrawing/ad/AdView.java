/*
 * Builds a full-screen popup overlay inside an activity's content view and routes its buttons to
 * an OnClickListener. Callers create it with getInstance and set the backdrop colour. They then
 * call init to inflate and attach the layout hidden, setBitmap and show to reveal it, and dismiss
 * to detach it. init must run before the methods that touch the inflated views, and after dismiss
 * the instance cannot be initialised again because its activity reference is cleared.
 */
package com.calnefen.rydrawing.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.LayoutUtils;

import java.util.HashMap;
import java.util.Map;

public class AdView {
    /**
     * Cleared by dismiss; init and onConfigurationChanged need it to be set.
     */
    private Activity context;
    private View mAdView;
    private RelativeLayout mRlRoot;
    private ViewGroup mAndroidContentView;
    /**
     * Applied only in init, so setBackViewColor must be called first.
     */
    private int mBackViewColor;
    private ImageView mImgContent;
    private ImageView mImgClose;
    private ImageView mImgDownload;
    private ImageView mImgShare;
    private OnClickListener mOnClickListener;
    private View mToolLayout;

    private AdView(Activity context) {
        this.context = context;
    }

    /**
     * Returns a new instance on every call; nothing is shared between calls.
     */
    public static AdView getInstance(Activity context) {
        return new AdView(context);
    }

    private void initListeners() {
        // Returning true consumes each touch that reaches the overlay, so the layout beneath
        // cannot be touched while it shows.
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button forwards only if a listener is set; clicks made before
                // setOnClickListener are ignored.
                if (mOnClickListener != null) {
                    mOnClickListener.onCloseBtnClick();
                }
            }
        });
        mImgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onDownloadBtnClick();
                }
            }
        });
        mImgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onShareBtnClick();
                }
            }
        });
        mImgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onAdImageClick();
                }
            }
        });
    }

    public interface OnClickListener {
        void onCloseBtnClick();

        void onDownloadBtnClick();

        void onShareBtnClick();

        void onAdImageClick();
    }

    public void dismiss() {
        // Nulling context releases the activity, but it also means init cannot be called again on
        // this instance.
        mAndroidContentView.removeView(mAdView);
        context = null;
    }

    public AdView init() {
        // The overlay is added to the activity's content frame after its existing children, so it
        // draws above the activity's own layout.
        mAndroidContentView = (ViewGroup) context.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // Inflating with a null parent ignores the root's XML layout params; the MATCH_PARENT
        // params built below are used instead.
        mAdView = LayoutInflater.from(context)
                .inflate(R.layout.note_dialog_ad_content_layout, null);
        // 初始化布局
        mRlRoot = mAdView.findViewById(R.id.ad_rl_root);
        mImgContent = mAdView.findViewById(R.id.ad_img_content);
        mImgClose = mAdView.findViewById(R.id.ad_img_close);
        mImgDownload = mAdView.findViewById(R.id.ad_img_download);
        mImgShare = mAdView.findViewById(R.id.ad_img_share);
        mToolLayout = mAdView.findViewById(R.id.ad_tool_layout);
        // 给布局设置背景颜色
        mRlRoot.setBackgroundColor(mBackViewColor);
        ViewGroup.LayoutParams rlRootParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置AdView一开始不可见，调用show()后再显示
        mAdView.setVisibility(View.GONE);
        mAndroidContentView.addView(mAdView, rlRootParams);
        initListeners();
        return this;
    }

    public boolean isShow() {
        return mAdView != null && mAdView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reapplies dimen resources for the new configuration to the close button, content image, tool
     * bar and share and download buttons. One map is reused and cleared between views.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = context.getResources();
        // key为布局参数类型，value为对应的dimen资源id
        Map<Integer, Integer> map = new HashMap<>();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_ad_view_close_btn_width);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_ad_view_close_btn_height);
        LayoutUtils.updateLayoutParams(resources, mImgClose, map);
        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_ad_view_content_image_width);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_ad_view_content_image_height);
        LayoutUtils.updateLayoutParams(resources, mImgContent, map);
        map.clear();
        map.put(LayoutUtils.ParamType.TOP_MARGIN, R.dimen.note_ad_view_tool_layout_top);
        LayoutUtils.updateLayoutParams(resources, mToolLayout, map);
        map.clear();
        map.put(LayoutUtils.ParamType.WIDTH, R.dimen.note_ad_view_tool_btn_width);
        map.put(LayoutUtils.ParamType.HEIGHT, R.dimen.note_ad_view_tool_btn_height);
        LayoutUtils.updateLayoutParams(resources, mImgShare, map);
        // The map is not cleared before this line, so the download button gets the share button's
        // width and height plus this right margin.
        map.put(LayoutUtils.ParamType.RIGHT_MARGIN, R.dimen.note_ad_view_content_image_horizontal_margin);
        LayoutUtils.updateLayoutParams(resources, mImgDownload, map);
    }

    /**
     * Takes an ARGB colour int and returns this for chaining; it takes effect only if called
     * before init.
     */
    AdView setBackViewColor(@ColorInt int color) {
        mBackViewColor = color;
        return this;
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap leaves the current image unchanged.
        if (bitmap != null) {
            mImgContent.setImageBitmap(bitmap);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Requires init to have run first; isShow turns true after this call.
     */
    public void show() {
        mAdView.setVisibility(View.VISIBLE);
    }

}
