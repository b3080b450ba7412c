// Stand-in for skin-support SkinCompatManager: loads a skin named in the assets' skins/ folder (strategy 0) or
// built into the app (strategy 1), remembers it, and tells the skinnable views. Resources of a loaded skin
// "x.skin" are the app's resources named <name>_x (see SkinCompatResources); no skin APK is parsed.
package skin.support;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

public class SkinCompatManager {
    public static final int SKIN_LOADER_STRATEGY_NONE = -1;
    public static final int SKIN_LOADER_STRATEGY_ASSETS = 0;
    public static final int SKIN_LOADER_STRATEGY_BUILD_IN = 1;
    private static final String PREF_NAME = "meta-data";
    private static final String KEY_SKIN_NAME = "skin-name";
    private static final String KEY_SKIN_STRATEGY = "skin-strategy";
    private static volatile SkinCompatManager sInstance;
    private final Context mAppContext;
    private final List<WeakReference<SkinCompatSupportable>> mObservers = new ArrayList<>();

    public interface SkinLoaderListener {
        void onStart();

        void onSuccess();

        void onFailed(String errMsg);
    }

    private SkinCompatManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public static SkinCompatManager init(Context context) {
        if (sInstance == null) {
            synchronized (SkinCompatManager.class) {
                if (sInstance == null) {
                    sInstance = new SkinCompatManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Only initialises the singleton here, whereas the library's withoutActivity also registers
     * activity lifecycle callbacks so that every activity's views are skinned with no further
     * setup.
     */
    public static SkinCompatManager withoutActivity(Application application) {
        return init(application);
    }

    public static SkinCompatManager getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mAppContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getCurSkinName() {
        return prefs().getString(KEY_SKIN_NAME, "");
    }

    /** Reapplies the skin saved by the last successful loadSkin. */
    public void loadSkin() {
        String skin = getCurSkinName();
        int strategy = prefs().getInt(KEY_SKIN_STRATEGY, SKIN_LOADER_STRATEGY_NONE);
        if (skin.isEmpty() || strategy == SKIN_LOADER_STRATEGY_NONE) {
            return;
        }
        loadSkin(skin, null, strategy);
    }

    /**
     * Runs synchronously on the calling thread and returns nothing, whereas the library loads the
     * skin in a background AsyncTask and returns that task; here every listener call arrives
     * before this method returns.
     */
    public void loadSkin(final String skinName, final SkinLoaderListener listener, final int strategy) {
        if (listener != null) {
            listener.onStart();
        }
        String error = null;
        if (strategy == SKIN_LOADER_STRATEGY_ASSETS) {
            try (InputStream in = mAppContext.getAssets().open("skins/" + skinName)) {
                in.read();
            } catch (Exception e) {
                error = "\u76ae\u80a4\u8d44\u6e90\u83b7\u53d6\u5931\u8d25"; // skin resource could not be read
            }
        } else if (strategy != SKIN_LOADER_STRATEGY_BUILD_IN) {
            error = "unknown strategy " + strategy;
        }
        if (error != null) {
            if (listener != null) {
                listener.onFailed(error);
            }
            return;
        }
        String suffix = skinName.endsWith(".skin") ? skinName.substring(0, skinName.length() - 5) : skinName;
        SkinCompatResources.getInstance().setSkinSuffix(mAppContext, suffix);
        prefs().edit().putString(KEY_SKIN_NAME, skinName).putInt(KEY_SKIN_STRATEGY, strategy).apply();
        notifyUpdateSkin();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void restoreDefaultTheme() {
        SkinCompatResources.getInstance().setSkinSuffix(mAppContext, null);
        prefs().edit().remove(KEY_SKIN_NAME).remove(KEY_SKIN_STRATEGY).apply();
        notifyUpdateSkin();
    }

    public void addObserver(SkinCompatSupportable observer) {
        synchronized (mObservers) {
            mObservers.add(new WeakReference<>(observer));
        }
    }

    private void notifyUpdateSkin() {
        final List<SkinCompatSupportable> views = new ArrayList<>();
        synchronized (mObservers) {
            for (Iterator<WeakReference<SkinCompatSupportable>> it = mObservers.iterator(); it.hasNext(); ) {
                SkinCompatSupportable view = it.next().get();
                if (view == null) {
                    it.remove();
                } else {
                    views.add(view);
                }
            }
        }
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                for (SkinCompatSupportable view : views) {
                    view.applySkin();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(apply);
        }
    }
}
