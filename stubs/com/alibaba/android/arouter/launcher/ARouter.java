// Stand-in for ARouter API (com.alibaba:arouter-api) ARouter: resolves paths through the generated
// com.alibaba.android.arouter.routes.ARouter$$Root/Group/Providers$$<module> tables instead of scanning dex files.
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.exception.NoRouteFoundException;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.service.DegradeService;
import com.alibaba.android.arouter.facade.template.IProvider;
import com.alibaba.android.arouter.facade.template.IProviderGroup;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.util.HashMap;
import java.util.Map;

public final class ARouter {
    private static final String TAG = "ARouter";
    private static final String ROUTE_ROOT_PAKCAGE = "com.alibaba.android.arouter.routes";
    /** Modules whose generated tables are registered (what the arouter-register plugin writes in). */
    private static final String[] MODULES = {"app"};

    private static volatile ARouter instance;
    private static volatile boolean hasInit = false;
    private static Context mContext;
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    // Warehouse
    private static final Map<String, Class<? extends IRouteGroup>> groupsIndex = new HashMap<>();
    private static final Map<String, RouteMeta> routes = new HashMap<>();
    private static final Map<Class<?>, IProvider> providers = new HashMap<>();
    private static final Map<String, RouteMeta> providersIndex = new HashMap<>();
    private static final Map<String, ISyringe> syringes = new HashMap<>();

    private ARouter() {
    }

    public static void init(Application application) {
        if (!hasInit) {
            mContext = application;
            loadRouterMap();
            hasInit = true;
        }
    }

    public static ARouter getInstance() {
        if (!hasInit) {
            throw new InitException("ARouter::Init::Invoke init(context) first!");
        }
        if (instance == null) {
            synchronized (ARouter.class) {
                if (instance == null) {
                    instance = new ARouter();
                }
            }
        }
        return instance;
    }

    private static synchronized void loadRouterMap() {
        for (String module : MODULES) {
            try {
                ((IRouteRoot) Class.forName(ROUTE_ROOT_PAKCAGE + ".ARouter$$Root$$" + module).getConstructor().newInstance())
                        .loadInto(groupsIndex);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "no route root for module " + module);
            } catch (Exception e) {
                throw new IllegalStateException("ARouter init logistics center exception! [" + e.getMessage() + "]", e);
            }
            try {
                ((IProviderGroup) Class.forName(ROUTE_ROOT_PAKCAGE + ".ARouter$$Providers$$" + module).getConstructor().newInstance())
                        .loadInto(providersIndex);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "no provider table for module " + module);
            } catch (Exception e) {
                throw new IllegalStateException("ARouter init logistics center exception! [" + e.getMessage() + "]", e);
            }
        }
    }

    /** Fills @Autowired fields through the generated X$$ARouter$$Autowired class. */
    public void inject(Object thiz) {
        String className = thiz.getClass().getName();
        try {
            ISyringe syringe = syringes.get(className);
            if (syringe == null) {
                syringe = (ISyringe) Class.forName(className + "$$ARouter$$Autowired").getConstructor().newInstance();
                syringes.put(className, syringe);
            }
            syringe.inject(thiz);
        } catch (Exception e) {
            Log.e(TAG, "Autowired made a error, in class [" + className + "]", e);
        }
    }

    public Postcard build(String path) {
        // ARouter throws its HandlerException for a null or empty path and first passes the path
        // through any PathReplaceService; this stub throws IllegalArgumentException and uses the
        // path exactly as given.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("ARouter::Parameter is invalid!");
        }
        return new Postcard(path, extractGroup(path));
    }

    private static String extractGroup(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("ARouter::Extract the default group failed, the path must be start with '/' and contain more than 2 '/'!");
        }
        int end = path.indexOf('/', 1);
        if (end < 0) {
            throw new IllegalArgumentException("ARouter::Extract the default group failed! There's nothing between 2 '/'!");
        }
        // A path such as "//a" yields an empty group here. ARouter rejects an empty group with
        // HandlerException, but this stub goes on, and the route then fails in completion as not
        // found because no group is registered under "".
        return path.substring(1, end);
    }

    /** Returns the provider registered for a service interface, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T> T navigation(Class<? extends T> service) {
        // ARouter falls back to the interface's simple name when its full name has no provider
        // entry; this stub looks up the full name only and returns null otherwise.
        RouteMeta meta = providersIndex.get(service.getName());
        if (meta == null) {
            return null;
        }
        Postcard postcard = new Postcard(meta.getPath(), meta.getGroup());
        try {
            completion(postcard);
        } catch (NoRouteFoundException e) {
            return null;
        }
        return (T) postcard.getProvider();
    }

    public Object navigation(Context context, Postcard postcard, int requestCode) {
        try {
            completion(postcard);
        } catch (NoRouteFoundException ex) {
            Log.w(TAG, ex.getMessage());
            DegradeService degradeService = navigation(DegradeService.class);
            if (degradeService != null) {
                degradeService.onLost(context, postcard);
            }
            return null;
        }
        // ARouter runs interceptors before any navigation that is not a green channel, but this
        // stub goes straight to _navigation with no pretreatment or interception step.
        return _navigation(context, postcard, requestCode);
    }

    /** Fills the postcard from the route tables, loading a group table on first use. */
    private static synchronized void completion(Postcard postcard) {
        RouteMeta meta = routes.get(postcard.getPath());
        if (meta == null) {
            Class<? extends IRouteGroup> group = groupsIndex.get(postcard.getGroup());
            if (group == null) {
                throw new NoRouteFoundException("ARouter::There is no route match the path [" + postcard.getPath() + "], in group [" + postcard.getGroup() + "]");
            }
            try {
                group.getConstructor().newInstance().loadInto(routes);
            } catch (Exception e) {
                throw new IllegalStateException("ARouter::Fatal exception when loading group meta. [" + e.getMessage() + "]", e);
            }
            groupsIndex.remove(postcard.getGroup());
            meta = routes.get(postcard.getPath());
            if (meta == null) {
                throw new NoRouteFoundException("ARouter::There is no route match the path [" + postcard.getPath() + "], in group [" + postcard.getGroup() + "]");
            }
        }
        postcard.setDestination(meta.getDestination());
        postcard.setType(meta.getType());
        postcard.setPriority(meta.getPriority());
        postcard.setExtra(meta.getExtra());
        switch (meta.getType()) {
            case PROVIDER:
                Class<?> providerMeta = meta.getDestination();
                IProvider instance = providers.get(providerMeta);
                if (instance == null) {
                    try {
                        IProvider provider = (IProvider) providerMeta.getConstructor().newInstance();
                        provider.init(mContext);
                        providers.put(providerMeta, provider);
                        instance = provider;
                    } catch (Exception e) {
                        throw new IllegalStateException("Init provider failed! " + e.getMessage(), e);
                    }
                }
                postcard.setProvider(instance);
                break;
            default:
                break;
        }
    }

    private Object _navigation(Context context, final Postcard postcard, final int requestCode) {
        final Context currentContext = context == null ? mContext : context;
        switch (postcard.getType()) {
            case ACTIVITY:
                final Intent intent = new Intent(currentContext, postcard.getDestination());
                intent.putExtras(postcard.getExtras());
                int flags = postcard.getFlags();
                if (flags != 0) {
                    intent.setFlags(flags);
                }
                if (!(currentContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                Runnable start = new Runnable() {
                    @Override
                    public void run() {
                        // With a request code of 0 or more and a context that is not an Activity,
                        // ARouter only logs a warning and starts nothing; this stub starts the
                        // activity without a result instead.
                        if (requestCode >= 0 && currentContext instanceof Activity) {
                            ((Activity) currentContext).startActivityForResult(intent, requestCode);
                        } else {
                            currentContext.startActivity(intent);
                        }
                    }
                };
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    start.run();
                } else {
                    mHandler.post(start);
                }
                break;
            case PROVIDER:
                return postcard.getProvider();
            case FRAGMENT:
                try {
                    Object fragment = postcard.getDestination().getConstructor().newInstance();
                    // Only androidx fragments receive the extras as arguments here, whereas
                    // ARouter also sets them on framework android.app.Fragment instances.
                    if (fragment instanceof androidx.fragment.app.Fragment) {
                        ((androidx.fragment.app.Fragment) fragment).setArguments(postcard.getExtras());
                    }
                    return fragment;
                } catch (Exception ex) {
                    Log.e(TAG, "Fetch fragment instance error", ex);
                }
                break;
            default:
                return null;
        }
        return null;
    }
}
