/*
 * Decides whether to show a popup image ad or a floating ad, using ad records cached in settings
 * and a server query by region. For the popup, showPopAdIfNeed checks the network and handlePopAd
 * either loads the cached image through Glide or asks the server. showAdByNet keeps whichever
 * record has the higher version, and showPopAdView builds an AdView overlay on the current
 * activity. For the float, the server record is compared with the cache and checkAndShowFloatAd
 * only reports through the listener; this class builds no view for it, and exposes the image URL
 * through getFloatAdUrl. Results reach the caller through OnLoadingListener, and the static adView
 * records whether a popup is attached.
 */
package com.calnefen.rydrawing.ad;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.rydrawing.account.GlideFacade;
import com.calnefen.rydrawing.base.ActivityTracker;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.base.BaseApplication;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.net.RyHttpClient;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;
import com.calnefen.rydrawing.util.LanguageUtils;
import com.calnefen.rydrawing.util.Logger;
import com.calnefen.rydrawing.util.NetworkUtils;
import com.calnefen.rydrawing.util.SettingsManager;
import com.calnefen.rydrawing.util.ShareUtils;
import com.calnefen.rydrawing.cache.AnalyticsTracker;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtils;
import com.calnefen.rydrawing.widget.dialog.CustomDialog;
import com.calnefen.web.WebService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class AdManager {

  /**
   * These type values are sent as advertiseFlag in the server query and passed back through
   * OnLoadingListener.
   */
  public static final int AD_TYPE_POP = 0;           // 弹窗广告
  public static final int AD_TYPE_FLOAT = 1;         // 悬浮球广告
  private static final String TAG = "AdManager";
  /**
   * Created lazily by getDefault; the context of the first caller decides mContext.
   */
  private static AdManager instance;
  private ActivityTracker mApplication;
  /**
   * Progress dialog for the share and export flow. init creates it, loadingListener.onShow shows
   * it, and onDismiss nulls it so the next init makes a new one.
   */
  private CustomDialog.ProgressDialog2 mMergeDialog;
  private Context mContext;
  /**
   * Static so that isShowAd and onConfigurationChanged work without an instance; null when no
   * popup is attached, and reset by dismiss.
   */
  private static AdView adView;
  /**
   * Single receiver of shown, dismiss and error events; setOnLoadingListener replaces it, and each
   * notify method skips it while it is null.
   */
  public OnLoadingListener onLoadingListener;

  /**
   * Callbacks for the popup's download and share buttons; toasts are posted to the main handler so
   * they run on the main thread even when called from elsewhere.
   */
  ShareFragment.ShareListener loadingListener = new ShareFragment.ShareListener() {
    @Override
    public void onCopyLine(boolean success, String link, String result) {
      BaseApplication.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ToastUtils.makeToast(mContext, result, Toast.LENGTH_LONG).show();
          // Only a successful copy puts the link on the clipboard; the result text is toasted
          // either way.
          if (success) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(
                Context.CLIPBOARD_SERVICE);
            clipboard.setText(link);
          }
        }
      });
    }

    @Override
    public void onDismiss() {
      // Dismissing and dropping the dialog lets a later init build a fresh one bound to the
      // activity current at that time.
      if (mMergeDialog != null && mMergeDialog.isShowing()) {
        mMergeDialog.dismiss();
        mMergeDialog = null;
      }
      Logger.error(TAG, "onDismiss");

    }

    @Override
    public void onResult(boolean success, String result) {
      BaseApplication.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          ToastUtils.makeToast(mContext, result, Toast.LENGTH_LONG).show();
        }

      });
    }

    @Override
    public void onShow() {

      // The dialog exists only if init ran earlier; without it the share flow shows no progress
      // message.
      if (mMergeDialog != null)
      {
        mMergeDialog.setMessage(
            AppHolder.getAppContext().getResources().getString(R.string.split_drawing_generating));
        mMergeDialog.show();
      }
      Logger.error(TAG, "onShow");
    }
  };

  private AdManager(Context context) {
    // Keeping the application context means this long-lived singleton holds no activity.
    this.mContext = context.getApplicationContext();
    mApplication = AppHolder.getApp();
  }

  /**
   * Times are compared in seconds and both ends of the window are excluded. The version check
   * reads ad_float_local_version directly, which handleCloseFloatAd raises; for example, once
   * version 5 is closed, it stays hidden until the server sends version 6.
   */
  private void checkAndShowFloatAd(AdInfo adInfo, boolean isNet) {
    long now = System.currentTimeMillis() / 1000;
    long localVersion = SettingsManager.getDefault().getLong("ad_float_local_version");
    //当对应的国家 and 时间在区间内 and 这个版本的广告未展示过，则显示
    if (LanguageUtils.getRegion().equalsIgnoreCase(adInfo.country)
        && now > adInfo.startTime && now < adInfo.endTime &&
        (localVersion < adInfo.version)) {
      notifyOnShown(AD_TYPE_FLOAT);
      adInfo.showCount++;
      SettingsManager.getDefault().putInt2("ad_float_show_count", adInfo.showCount);
      // The analytics event is sent only for a newly saved server record, not for a cached one.
      if (isNet) {
        AnalyticsTracker.requireInstance().trackEvent("show_float_ads_times");
      }
    } else {
      // Any failed condition reports a dismiss; passing needUpdate false leaves the stored local
      // version unchanged.
      handleCloseFloatAd(adInfo, false);
    }
  }

  /**
   * Display also depends on AdInfo.isNeedShow. showPopAd only starts the image load, and
   * glideListener decides what happens when the load finishes.
   */
  private void checkAndShowPopAd(AdInfo adInfo, RequestListener<Bitmap> glideListener) {
    if (LanguageUtils.getRegion().equals(adInfo.country)) {
      if (adInfo.isNeedShow()) {
        showPopAd(adInfo, glideListener);
      }
    }
  }

  /**
   * Draws src and then the watermark at the given offset onto a new bitmap the size of src.
   * RGB_565 keeps no alpha, so the result is opaque. Returns null when src is null.
   */
  private Bitmap createWaterMaskBitmap(Bitmap src, Bitmap watermark, int paddingLeft,
      int paddingTop) {
    if (src == null) {
      return null;
    }
    Bitmap bitmap;
    Canvas canvas;
    Paint paint;
    paint = BitmapUtils.createDefaultPaint();
    //创建一个新的和SRC长度宽度一样的位图
    bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.RGB_565);
    canvas = new Canvas(bitmap);
    canvas.drawBitmap(src, 0, 0, paint);
    canvas.drawBitmap(watermark, paddingLeft, paddingTop, paint);
    canvas.save();
    canvas.restore();
    return bitmap;
  }

  /**
   * Places the watermark 30 px in from the right and bottom edges; for example, a 1080x1920 src
   * with a 200x100 watermark gives left 850 and top 1790. src must be non-null here, because its
   * size is read before the null check.
   */
  private Bitmap createWaterMaskRightBottom(final Bitmap src, final Bitmap watermark) {
    return createWaterMaskBitmap(src, watermark, src.getWidth() - watermark.getWidth() - 30,
        src.getHeight() - watermark.getHeight() - 30);
  }

  /**
   * Not synchronized; after the first call the context argument is ignored.
   */
  public static AdManager getDefault(Context context) {
    if (instance == null) {
      instance = new AdManager(context);
    }
    return instance;
  }

  /**
   * Builds the popup record from the ad_* settings keys written by savePopAdInfoToDisk and
   * showPopAdView.
   */
  private AdInfo getPopAdInfoFromCache() {
    AdInfo adInfo = new AdInfo();
    SettingsManager store = SettingsManager.getDefault();
    adInfo.version = store.getLong("ad_net_version");
    adInfo.localVersion =
        store.getLong("ad_local_version") == -1 ? -2
            : store.getLong("ad_local_version");//内部存储为-1时设置为-2
    adInfo.urlImgNet = store.getString("ad_url_img");
    adInfo.country = store.getString("ad_current_country");
    adInfo.urlJump = store.getString("ad_url_jump");
    adInfo.startTime = store.getLong("ad_start_time");
    adInfo.endTime = store.getLong("ad_end_time");
    adInfo.frequency = store.getInt("ad_frequency");
    adInfo.showCount = store.getInt("ad_show_count");
    adInfo.title = store.getString("ad_title");
    return adInfo;
  }

  /**
   * Does nothing when urlJump is empty. The page opens through the WebService that ARouter
   * provides at /web/service, and is skipped if no provider is found.
   */
  private void gotoWebPage(AdInfo adInfo) {
    if (!TextUtils.isEmpty(adInfo.urlJump)) {
      WebService webService = (WebService) ARouter.getInstance()
          .build("/web/service")
          .navigation();
      if (webService != null) {
        webService.openWebPage(adInfo.urlJump, adInfo.title);
      }
    }
  }

  //获取网络广告再处理
  private void handleFloatAd() {
    // Queries the server for the current region and delivers the response on the main thread; a
    // null data field is ignored. Errors are only logged, so the listener gets no callback for
    // them.
    Logger.debug(TAG, "handleFloatAd: download AD");
    RyHttpClient client = RyHttpClient.getInstance();
    AdService service = client.getService(AdService.class);
    Observable<AdResponse> observable = service.requestAdInfo(LanguageUtils.getRegion(), AD_TYPE_FLOAT);

    observable.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<AdResponse>() {
          @Override
          public void accept(AdResponse adResponse) throws Exception {
            Logger.logInfo(TAG, "handleFloatAd: adResponse = " + adResponse);
            AdInfo adInfo = adResponse.data;
            if (adInfo != null) {
              showAdByNet(adInfo, AD_TYPE_FLOAT);
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            Logger.error(TAG, "throwable: " + throwable.getMessage());
          }
        });
  }

  /**
   * A cached popup is used only when its country matches the current region (ignoring case) and
   * isNeedShow allows it. Otherwise a dismiss is reported first and the server is asked, which may
   * still lead to a show later.
   */
  private void handlePopAd() {
    AdInfo adInfo = getPopAdInfoFromCache();
    if (!LanguageUtils.getRegion().equalsIgnoreCase(adInfo.country) || !adInfo.isNeedShow()) {
      notifyOnDismiss(AD_TYPE_POP);
      RyHttpClient client = RyHttpClient.getInstance();
      AdService service = client.getService(AdService.class);
      Observable<AdResponse> observable = service.requestAdInfo(LanguageUtils.getRegion(), AD_TYPE_POP);

      observable.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<AdResponse>() {
            @Override
            public void accept(AdResponse adResponse) throws Exception {
              Logger.logInfo(TAG, "handlePopAd: adResponse = " + adResponse);
              AdInfo adInfo = adResponse.data;
              if (adInfo != null) {
                showAdByNet(adInfo, AD_TYPE_POP);
              }
            }
          }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
              Logger.error(TAG, "throwable: " + throwable.getMessage());
            }
          });
    } else {
      // Loads the cached image; if the load fails, the cached record is overwritten with the field
      // values of a new AdInfo.
      showPopAd(adInfo, new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model,
            Target<Bitmap> target,
            boolean isFirstResource) {
          //图片加载失败
          savePopAdInfoToDisk(new AdInfo());
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model,
            Target<Bitmap> target,
            DataSource dataSource,
            boolean isFirstResource) {
          showPopAdView(adInfo, resource);
          return false;
        }
      });
    }
  }

  /**
   * Needs a current activity; with none it returns early and adView keeps its old value.
   */
  private void init() {
    BaseActivity activity = mApplication.getCurrentActivity();
    if (activity == null) {
      return;
    }
    // getInstance is static, so calling it through adView works even while adView is null. Each
    // call creates a new AdView with a translucent black backdrop.
    adView = adView.getInstance(activity).setBackViewColor(Color.parseColor("#b3000000"));
    // The dialog is created once and kept across popups until loadingListener.onDismiss clears it.
    if (mMergeDialog == null) {
      mMergeDialog = new CustomDialog.ProgressDialog2(activity, true);
      mMergeDialog.setCancelable(false);
    }
  }

  /**
   * True only while an AdView exists and its overlay is VISIBLE.
   */
  public static boolean isShowAd() {
    return adView != null && adView.isShow();
  }

  private void notifyOnDismiss(int type) {
    if (onLoadingListener != null) {
      onLoadingListener.onDismiss(type);
    }
  }

  private void notifyOnError() {
    if (onLoadingListener != null) {
      onLoadingListener.onError();
    }
  }

  private void notifyOnShown(int type) {
    if (onLoadingListener != null) {
      onLoadingListener.onShown(type);
    }
  }

  /**
   * Forwarded only while a popup is visible, so the overlay's sizes can be reapplied for the new
   * configuration.
   */
  public static void onConfigurationChanged(Configuration newConfig) {
    if (isShowAd()) {
      adView.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Replaces country with the current region before saving, so the cached country matches the
   * region at save time. ad_float_local_version is not written here; handleCloseFloatAd owns that
   * key. Always returns 1.
   */
  private int saveFloatAdInfoToDisk(AdInfo adInfo) {
    SettingsManager store = SettingsManager.getDefault();
    adInfo.country = LanguageUtils.getRegion();
    store.putLong2("ad_float_net_version", adInfo.version);
    store.putString2("ad_float_url_img", adInfo.urlImgNet);
    store.putString2("ad_float_url_jump", adInfo.urlJump);
    store.putLong2("ad_float_start_time", adInfo.startTime);
    store.putLong2("ad_float_end_time", adInfo.endTime);
    store.putString2("ad_float_current_country", adInfo.country);
    store.putInt2("ad_float_frequency", adInfo.frequency);
    store.putInt2("ad_float_show_count", adInfo.showCount);
    store.putString2("ad_float_title", adInfo.title);
    return 1;
  }

  /**
   * Popup counterpart of saveFloatAdInfoToDisk, using the ad_* keys; ad_local_version is written
   * by showPopAdView. An image load failure passes a new AdInfo here, replacing the cached record
   * with default values.
   */
  private int savePopAdInfoToDisk(AdInfo adInfo) {
    SettingsManager store = SettingsManager.getDefault();
    adInfo.country = LanguageUtils.getRegion();
    store.putLong2("ad_net_version", adInfo.version);
    store.putString2("ad_url_img", adInfo.urlImgNet);
    store.putString2("ad_url_jump", adInfo.urlJump);
    store.putLong2("ad_start_time", adInfo.startTime);
    store.putLong2("ad_end_time", adInfo.endTime);
    store.putString2("ad_current_country", adInfo.country);
    store.putInt2("ad_frequency", adInfo.frequency);
    store.putInt2("ad_show_count", adInfo.showCount);
    store.putString2("ad_title", adInfo.title);
    return 1;
  }

  /**
   * Keeps whichever record has the higher version. For example, with cache 3 and server 4, the
   * server copy is saved and used; with cache 4 and server 4, the cached copy is used, which keeps
   * its stored showCount.
   */
  private void showAdByNet(final AdInfo adInfo, int adType) {
    if (adType == AD_TYPE_POP) {
      RequestListener<Bitmap> bitmapListener = new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model,
            Target<Bitmap> target, boolean isFirstResource) {
          //图片加载失败
          savePopAdInfoToDisk(new AdInfo());
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model,
            Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
          showPopAdView(adInfo, resource);
          return false;
        }
      };
      AdInfo cachedInfo = getPopAdInfoFromCache();
      if (cachedInfo.version < adInfo.version) {
        savePopAdInfoToDisk(adInfo);
        checkAndShowPopAd(adInfo, bitmapListener);
      } else {
        checkAndShowPopAd(cachedInfo, bitmapListener);
      }
    } else if (adType == AD_TYPE_FLOAT) {
      // isNet is true only for a newly saved server record, and it decides whether the analytics
      // event is sent.
      AdInfo cachedInfo = getFloatAdInfoFromCache();
      if (cachedInfo.version < adInfo.version) {
        saveFloatAdInfoToDisk(adInfo);
        checkAndShowFloatAd(adInfo, true);
      } else {
        checkAndShowFloatAd(cachedInfo, false);
      }
    }
  }

  private void showPopAd(AdInfo adInfo, RequestListener<Bitmap> glideListener) {
    // submit() loads without binding to a view; the bitmap arrives only through glideListener.
    GlideFacade.getGlideRequests(mContext).asBitmap().load(adInfo.urlImgNet)
        .listener(glideListener).submit();
  }

  private void showPopAdView(final AdInfo adInfo, final Bitmap bitmap) {
    // The listener of Glide's submit() is called on a Glide thread; the view is built on the main
    // thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      BaseApplication.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          showPopAdView(adInfo, bitmap);
        }
      });
      return;
    }
    // A second load that completes while a popup is visible is dropped and not counted.
    if (isShowAd()) {
      return;
    }
    // The count and the seen version are stored before the view is built, so they are saved even
    // when init finds no activity.
    adInfo.showCount ++;
    SettingsManager.getDefault().putInt2("ad_show_count", adInfo.showCount);
    adInfo.localVersion = adInfo.version;
    SettingsManager.getDefault().putLong2("ad_local_version", adInfo.localVersion);
    notifyOnShown(AD_TYPE_POP);
    init();
    // adView stays null when there was no current activity.
    if (adView == null) {
      return;
    }
    Logger.logInfo(TAG, "showPopAdView: adView = " + adView);
    // adView.init must run before setBitmap and show, because those use the views it inflates.
    adView.init();
    adView.setBitmap(bitmap);
    adView.show();
    adView.setOnClickListener(new AdView.OnClickListener() {
      @Override
      public void onAdImageClick() {
        AnalyticsTracker.requireInstance().trackEvent("tap_popup_details");
        gotoWebPage(adInfo);
      }

      @Override
      public void onCloseBtnClick() {
        AnalyticsTracker.requireInstance().trackEvent("tap_popup_close_button");
        // The listener hears the dismiss before the overlay is removed.
        notifyOnDismiss(AD_TYPE_POP);
        dismiss();
      }

      @Override
      public void onDownloadBtnClick() {
        AnalyticsTracker.requireInstance().trackEvent("tap_poster_download_times");
        // Export and share both pass a one-item list whose note carries the file name ad.jpg.
        final ArrayList<GalleryItem> galleryItems = new ArrayList<>(1);
        GalleryItem galleryItem = new GalleryItem();
        Note note = new Note();
        note.setImageFileName("ad.jpg");
        galleryItem.setNote(note);
        galleryItems.add(galleryItem);
        ShareUtils.setUseAppName(true);
        ShareUtils
            .exportAndSave(mApplication.getCurrentActivity(), galleryItems,
                1,
                loadingListener);
      }

      @Override
      public void onShareBtnClick() {
        AnalyticsTracker.requireInstance().trackEvent("tap_poster_share_times");
        ShareFragment shareFragment = new ShareFragment();
        final ArrayList<GalleryItem> galleryItems = new ArrayList<>(1);
        GalleryItem galleryItem = new GalleryItem();
        Note note = new Note();
        note.setImageFileName("ad.jpg");
        galleryItem.setNote(note);
        galleryItems.add(galleryItem);
        shareFragment
            .showShareDialog(galleryItems, mApplication.getCurrentActivity(),
                mApplication.getCurrentActivity().getSupportFragmentManager(),
                "ad_fragment",
                loadingListener, true);
      }
    });
  }

  /**
   * Removes the overlay and clears the static adView, so isShowAd turns false and a new popup can
   * be shown.
   */
  public void dismiss() {
    if (adView != null) {
      Logger.logInfo(TAG, "dismiss: adView = " + adView);
      adView.dismiss();
      adView = null;
    }
  }

  /**
   * Float counterpart of getPopAdInfoFromCache, reading the ad_float_* keys.
   */
  public AdInfo getFloatAdInfoFromCache() {
    AdInfo adInfo = new AdInfo();
    SettingsManager store = SettingsManager.getDefault();
    adInfo.version = store.getLong("ad_float_net_version");
    adInfo.localVersion =
        store.getLong("ad_float_local_version") == -1 ? -2
            : store.getLong("ad_float_local_version");//内部存储为-1时设置为-2
    adInfo.urlImgNet = store.getString("ad_float_url_img");
    adInfo.country = store.getString("ad_float_current_country");
    adInfo.urlJump = store.getString("ad_float_url_jump");
    adInfo.startTime = store.getLong("ad_float_start_time");
    adInfo.endTime = store.getLong("ad_float_end_time");
    adInfo.frequency = store.getInt("ad_float_frequency");
    adInfo.showCount = store.getInt("ad_float_show_count");
    adInfo.title = store.getString("ad_float_title");
    return adInfo;
  }

  public String getFloatAdUrl() {
    return getFloatAdInfoFromCache().urlImgNet;
  }

  /**
   * Close made by the user: sends the analytics event, reports a dismiss and marks the cached
   * version as seen so checkAndShowFloatAd will not show it again.
   */
  public void handleCloseFloatAd() {
    AnalyticsTracker.requireInstance().trackEvent("tap_float_ads_close_button");
    handleCloseFloatAd(getFloatAdInfoFromCache(), true);
  }

  /**
   * Opens the jump URL of the cached float ad.
   */
  public void handleFloatAdContentClick() {
    AnalyticsTracker.requireInstance().trackEvent("tap_float_ads_details");
    gotoWebPage(getFloatAdInfoFromCache());
  }

  public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
    this.onLoadingListener = onLoadingListener;
  }

  /**
   * Without a network only onError is reported; with one, the server result arrives
   * asynchronously.
   */
  public void showFloatAdIfNeed() {
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyOnError();
      return;
    }
    handleFloatAd();
  }

  public void showPopAdIfNeed() {
    // The check runs before the cache is read, so even a cached popup is not shown while offline.
    if (!NetworkUtils.isNetworkAvailable(mContext)) {
      notifyOnError();
      return;
    }
    handlePopAd();
  }

  /**
   * onError comes only from the network checks in showFloatAdIfNeed and showPopAdIfNeed; onShown
   * and onDismiss carry AD_TYPE_POP or AD_TYPE_FLOAT.
   */
  public interface OnLoadingListener {

    void onDismiss(int type);

    void onError();

    void onShown(int type);
  }

  /**
   * Always reports a dismiss. With needUpdate, the stored local version is raised to this version
   * and is never lowered.
   */
  public void handleCloseFloatAd(AdInfo adInfo, boolean needUpdate) {
    notifyOnDismiss(AD_TYPE_FLOAT);
    if (needUpdate) {
      if (adInfo.localVersion < adInfo.version) {//如果没有执行过这个版本的广告
        adInfo.localVersion = adInfo.version;
        SettingsManager.getDefault()
            .putLong2("ad_float_local_version", adInfo.localVersion);
      }
    }
  }
}
