package com.calnefen.note;

import android.content.Context;
import android.content.res.Configuration;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;

import common.framework.base.Destroyable;

/**
 * The note module's service, looked up through the router: cloud state, update check, ad and
 * board handling, and save requests for shared notes. As a Destroyable, implementations also
 * follow that interface's contract.
 */
public interface NoteActivityCallback extends Destroyable {
    String SERVICE_PATH = "/note/service";
    String GALLERY_PATH = "/note/gallery";
    String PEN_DEFAULT_PATH = "/note/pen/default";
    String SEARCH_DATE_PATH = "/note/search/date";
    String CATEGORY_CREATE_PATH = "/note/category/create";
    String DRAW_PATH = "/note/draw";

    void releaseCloud();

    void initCloud();

    void checkUpdate();

    void onConfigurationChanged(Configuration newConfig);

    void dismissAd(Context context);

    void disconnectDevice(boolean byUser);

    void postSaveRequest(String sign, String noteId, int oprNo, boolean sticky);

    void resumePendingSave(int unused);

    void attachActivity(BaseActivity activity);

    UserCloudCapacity getCloudCapacity();

    void reloadUserConfig();

    void syncCloud();
}
