/*
 * Collects the string keys under which user flags and settings are stored. They cover handwriting
 * setup, device binding, the note sort button, the watermark, one-time guide flags and cloud sync
 * options. A lookup matches the string value, not the field name. Editing a value therefore loses
 * access to anything saved under the old string.
 */
package com.calnefen.rydrawing.config;

public final class PreferenceKeys {

    private PreferenceKeys() {}

    public static final String handWritingInitedKey = "hand_writing_inited";
    public static final String handWritingTipsKey = "hwr_tips";

    public static final String hasBindDeviceKey = "has_bind_device";

    public static final String noteSortButtonClickedKey = "note_sort_btn_clicked";

    public static final String bindDeviceKey = "b_d";

    public static final String watermarkKey = "watermarke";

    /**
     * guides
     */
    public static final String guideShare = "guide_share";
    /**
     * Each guide key is its own entry, so showing or dismissing one guide leaves the others
     * untouched. Several values use the prefix "guid_" rather than "guide_", and lookups must use
     * the exact string.
     */
    public static final String guideBatch = "guide_batch";
    public static final String guideMergeGroup = "guide_merge_group";
    public static final String guideGroup = "guide_group";
    public static final String guideMerge = "guide_merge";
    public static final String guideClearCanvas = "guid_clear_canvas";
    public static final String guideHwr = "guid_HWR";
    public static final String guideHwrSalon = "guid_HWR_SALON";
    public static final String guideRealTimeHwr = "guid_real_time_HWR";
    public static final String guideDisplay = "guid_diplay";
    public static final String guideResetDrawing = "guid_reset_drawing";
    public static final String guideStampEditing = "guid_stamp_editing";
    public static final String guideSalonSlide = "guid_salon_slide";
    public static final String guideShareSave = "guide_share_save";
    public static final String guideConnectBoard = "guide_connect_board";
    public static final String guideSplitColorfulNote = "guide_spilt_colorful_note";
    public static final String guideLeftRightSlideNoteGallery = "guide_left_right_slide_note_gallery";
    public static final String guideLeftRightSlideNoteDetail = "guide_left_right_slide_note_detail";

    public static final String reportedPhoneInformationKey = "reported_phone_information";

    /**
     * cloud sync related
     */

    public static final String cloudAutoSyncKey = "cloud_auto_sync";
    /**
     * This is stored apart from cloudAutoSyncKey, so the Wi-Fi-only setting keeps its own value
     * whatever the auto-sync entry holds.
     */
    public static final String cloudAutoSyncOnlyWifiKey = "cloud_auto_sync_only_wifi";
    public static final String lastGlobalSyncTimeKey = "last_global_sync_time";
    public static final String cloudTipsHasShowedKey = "cloud_tips_has_showed";
    public static final String cloudServerNotSyncTipsHasShowedKey
            = "cloud_server_not_sync_tips_has_showed";
    public static final String cloudNeverRemindLocalNotSyncKey
            = "cloud_never_remind_local_not_sync";

}
