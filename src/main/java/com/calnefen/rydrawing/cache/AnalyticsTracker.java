/*
 * Reports user actions to the Umeng analytics SDK as named events through MobclickAgent.onEvent,
 * always with the Context captured when the tracker was built. One shared instance is created
 * lazily by getInstance(Context), and requireInstance hands back that same instance to callers
 * that have no Context. Most methods send one fixed event name. Some methods only forward to
 * another method. trackSearchResult and trackBackgroundPaper pick the name from an int,
 * trackXdpiChanged attaches string attributes, and trackEvent sends any name it is given.
 */
package com.calnefen.rydrawing.cache;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

/**
 * Description:   Tracker class for umeng analyze
 */
public class AnalyticsTracker {
    /**
     * Shared tracker. It stays null until getInstance is first called, and the first caller's
     * Context is kept from then on.
     */
    private static AnalyticsTracker instance;
    /**
     * Context handed to every onEvent call. It is set once in the constructor and never replaced.
     */
    private Context context;

    /**
     * Builds a standalone tracker. It is not stored in the shared instance, so requireInstance
     * does not see it.
     */
    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared tracker only after getInstance(Context) has created it. Otherwise it
     * throws a RuntimeException.
     */
    public static AnalyticsTracker requireInstance() {
        if (instance == null) {
            throw new RuntimeException("You have to call initialize() first!!!");
        } else {
            return instance;
        }
    }

    /**
     * Creates the tracker on the first call only, inside a lock on the class. Later calls ignore
     * their context argument and return the tracker built with the first one.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                instance = new AnalyticsTracker(context);
            }
        }
        return instance;
    }

    /**
     * Refuse events for the location, camera and storage prompts. The matching allow events are
     * further down, next to the permission callbacks.
     */
    public void trackRefuseLocation() {
        MobclickAgent.onEvent(context, "tap_refuse_location");
    }

    public void trackRefusePhotograph() {
        MobclickAgent.onEvent(context, "tap_refuse_photograph");
    }

    public void trackRefuseStorage() {
        MobclickAgent.onEvent(context, "tap_refuse_storage");
    }

    public void trackEditNotebookSure() {
        MobclickAgent.onEvent(context, "edit_notebook_sure");
    }

    public void trackTapNotebook() {
        MobclickAgent.onEvent(context, "tap_notebook");
    }

    public void trackTapHomeImportantNote() {
        MobclickAgent.onEvent(context, "tap_home_important_note");
    }

    public void trackManageAllNotebook() {
        MobclickAgent.onEvent(context, "tap_manage_all_notebook");
    }

    public void trackCancelMergeNote() {
        MobclickAgent.onEvent(context, "tap_cancel_merge_note");
    }

    public void trackSureMergeNote() {
        MobclickAgent.onEvent(context, "tap_sure_merge_note");
    }

    public void trackEditNotebookDelete() {
        MobclickAgent.onEvent(context, "edit_notebook_delete");
    }

    public void trackTapNotebookName() {
        MobclickAgent.onEvent(context, "tap_notebook_name");
    }

    public void trackTapPaper() {
        MobclickAgent.onEvent(context, "tap_paper");
    }

    public void trackSearchResultAll() {
        MobclickAgent.onEvent(context, "tap_search_result_all");

    }

    public void trackSearchResultPageContent() {
        MobclickAgent.onEvent(context, "tap_search_result_page_content");
    }

    public void trackSearchResultPageName() {
        MobclickAgent.onEvent(context, "tap_search_result_page_name");
    }

    public void trackReturnNotebook() {
        MobclickAgent.onEvent(context, "return_notebook");
    }

    public void trackSaveNote() {
        MobclickAgent.onEvent(context, "tap_save_note");

    }

    public void trackTapSearchBar() {
        MobclickAgent.onEvent(context, "tap_search_bar");

    }

    /**
     * Alias: entering search is recorded as the same event as tapping the search bar.
     */
    public void trackSearchEntry() {
        trackTapSearchBar();
    }

    public void trackSearchCancel() {
        MobclickAgent.onEvent(context, "tap_search_cancel");
    }

    public void trackTapSearchHistory() {
        MobclickAgent.onEvent(context, "tap_search_history");
    }

    public void trackSortCalendarSearchButton() {
        MobclickAgent.onEvent(context, "tap_sort_calendar_search_button");
    }

    public void trackTapSortCalendar() {
        MobclickAgent.onEvent(context, "tap_sort_calendar");
    }

    public void trackSureSplit() {
        MobclickAgent.onEvent(context, "tap_sure_split");
    }

    public void trackTypeNotebookName() {
        MobclickAgent.onEvent(context, "type_notebook_name");
    }


    /**
     * Maps a SearchType constant to one of three result events. For example, 1 (SEARCH_PAGE_NAME)
     * sends "tap_search_result_page_name". Any value other than 0, 1 or 2 sends nothing.
     */
    public void trackSearchResult(@SearchType int type) {
        switch (type) {
            case SEARCH_ALL:
                trackSearchResultAll();
                break;
            case SEARCH_PAGE_NAME:
                trackSearchResultPageName();
                break;
            case SEARCH_PAGE_CONTENT:
                trackSearchResultPageContent();
                break;
            default:
                break;
        }
    }

    public void trackAddImportantNoteSuccessful() {
        // Goes through trackEvent with a literal name rather than calling onEvent directly. The
        // effect is the same.
        trackEvent("add_important_note_successful");
    }

    public void trackLongPressNotebook() {
        MobclickAgent.onEvent(context, "all_long_press_notebook");
    }

    public void trackLongPressPaper() {
        MobclickAgent.onEvent(context, "long_press_paper");
    }

    public void trackMoveNotebook() {
        MobclickAgent.onEvent(context, "move_notebook");
    }

    public void trackSetNotebookDefault() {
        MobclickAgent.onEvent(context, "set_notebook_default");
    }

    public void trackShareSuccess() {
        MobclickAgent.onEvent(context, "share_success");
    }

    public void trackTapAllNotebook() {
        MobclickAgent.onEvent(context, "tap_all_notebook");
    }

    /**
     * Alias that records the same event as trackManageAllNotebook.
     */
    public void trackNotebookManage() {
        trackManageAllNotebook();
    }

    /**
     * Permission callbacks forward to the allow or refuse events. For example, a granted storage
     * permission sends "tap_allow_storage" and a denied one sends "tap_refuse_storage".
     */
    public void onStoragePermissionGranted() {
        trackAllowStorage();
    }

    public void onStoragePermissionDenied() {
        trackRefuseStorage();
    }

    public void trackCameraPermissionGranted() {
        trackAllowPhotograph();
    }

    public void trackCameraPermissionDenied() {
        trackRefusePhotograph();
    }

    public void trackAllowLocation() {
        MobclickAgent.onEvent(context, "tap_allow_location");
    }

    public void trackAllowPhotograph() {
        MobclickAgent.onEvent(context, "tap_allow_photograph");
    }

    public void trackAllowStorage() {
        MobclickAgent.onEvent(context, "tap_allow_storage");
    }

    public void trackTapBackgroundCameraIcon() {
        MobclickAgent.onEvent(context, "tap_background_camera_icon");
    }

    public void trackBackgroundDelete() {
        MobclickAgent.onEvent(context, "tap_bakcground_delete");
    }

    public void trackBackgroundOk() {
        MobclickAgent.onEvent(context, "tap_background_ok");
    }

    public void trackBackgroundReedit() {
        MobclickAgent.onEvent(context, "tap_background_reedit");
    }

    public void trackBackgroundReset() {
        MobclickAgent.onEvent(context, "tap_background_reset");
    }

    public void trackBackgroundRotate90() {
        MobclickAgent.onEvent(context, "tap_background_rotate90");
    }

    public void trackCreateNote() {
        MobclickAgent.onEvent(context, "tap_create_note");
    }

    public void trackCreateNotebook() {
        MobclickAgent.onEvent(context, "tap_create_notebook");
    }

    public void trackCreateNotebookCancel() {
        MobclickAgent.onEvent(context, "create_notebook_cancel");
    }

    public void trackCreateNotebookSure() {
        MobclickAgent.onEvent(context, "create_notebook_sure");
    }

    public void trackSearchDeleteHistory() {
        MobclickAgent.onEvent(context, "tap_search_delete_history");
    }

    public void trackDeleteOk() {
        MobclickAgent.onEvent(context, "tap_delete_ok");
    }

    public void trackDeleteNotes() {
        MobclickAgent.onEvent(context, "tap_delete_notes");
    }

    public void trackDelete() {
        MobclickAgent.onEvent(context, "tap_delete");
    }

    public void trackNoteSyncSuccessful() {
        MobclickAgent.onEvent(context, "note_sync_successful");
    }

    /**
     * Event name used only by trackXdpiChanged.
     */
    private static final String XDPI_CHANGED_EVENT = "xdpi_changed";
    public void trackXdpiChanged(String prevScreen, String currentScreen, float prevXdpi, float currentXdpi) {
        // Sends four string attributes with the event. The floats are turned into text by
        // String.valueOf, so 320f is sent as "320.0".
        HashMap<String, String> argMap = new HashMap<>(6);
        argMap.put("prev_screen", prevScreen);
        argMap.put("curr_screen", currentScreen);
        argMap.put("prev_xdpi", String.valueOf(prevXdpi));
        argMap.put("curr_xdpi", String.valueOf(currentXdpi));
        MobclickAgent.onEvent(context, XDPI_CHANGED_EVENT, argMap);
    }

    public void trackChooseNotebookCover() {
        MobclickAgent.onEvent(context, "choose_notebook_cover");
    }

    /**
     * Indices 0 to 9 select "tap_background_paper" followed by that digit. Any other index, such
     * as -1 or 10, is reported as the event "unknown".
     */
    public void trackBackgroundPaper(int index) {
        String eventName;
        switch (index) {
            case 0:
                eventName = "tap_background_paper0";
                break;
            case 1:
                eventName = "tap_background_paper1";
                break;
            case 2:
                eventName = "tap_background_paper2";
                break;
            case 3:
                eventName = "tap_background_paper3";
                break;
            case 4:
                eventName = "tap_background_paper4";
                break;
            case 5:
                eventName = "tap_background_paper5";
                break;
            case 6:
                eventName = "tap_background_paper6";
                break;
            case 7:
                eventName = "tap_background_paper7";
                break;
            case 8:
                eventName = "tap_background_paper8";
                break;
            case 9:
                eventName = "tap_background_paper9";
                break;
            default:
                eventName = "unknown";
                break;
        }
        // Single send point, reached after the switch has chosen a name.
        MobclickAgent.onEvent(context, eventName);

    }

    /**
     * Sends an arbitrary event name unchanged, for events that have no dedicated method.
     */
    public void trackEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }


    /**
     * Values accepted by trackSearchResult, visible within the package only.
     */
    static final int SEARCH_ALL = 0;
    static final int SEARCH_PAGE_NAME = 1;
    static final int SEARCH_PAGE_CONTENT = 2;

    /**
     * Source-only marker for int parameters meant to hold the constants above. The compiler
     * discards it, and it lists no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface SearchType {

    }
}
