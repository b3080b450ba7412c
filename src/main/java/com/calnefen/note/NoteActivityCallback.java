package com.calnefen.note;

import android.content.Context;
import android.content.res.Configuration;

import com.calnefen.rydrawing.base.BaseActivity;
import com.calnefen.rydrawing.cloud.model.UserCloudCapacity;

import common.framework.base.Destroyable;

/**
 * Lifecycle callbacks (resume, pause, view teardown, configuration change) plus note actions. As a
 * Destroyable, implementations also follow that interface's contract.
 */
public interface NoteActivityCallback extends Destroyable {
    String SERVICE_PATH = "/note/service";
    String GALLERY_PATH = "/note/gallery";
    String PEN_DEFAULT_PATH = "/note/pen/default";
    String SEARCH_DATE_PATH = "/note/search/date";
    String CATEGORY_CREATE_PATH = "/note/category/create";
    String DRAW_PATH = "/note/draw";

    void onResume();

    void onPause();

    void onDestroyView();

    void onConfigurationChanged(Configuration newConfig);

    void attachContext(Context context);

    void setEditable(boolean editable);

    void openNote(String uuid, String password, int characterId, boolean closable);

    void setPenColor(int colorIndex);

    void attachActivity(BaseActivity activity);

    UserCloudCapacity getCloudCapacity();

    void refresh();

    void syncCloud();
}
