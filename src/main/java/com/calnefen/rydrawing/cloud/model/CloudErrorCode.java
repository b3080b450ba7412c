/*
 * Numeric result codes for cloud sync: local cancellation, HTTP statuses, server business errors,
 * storage and note conflicts.
 */
package com.calnefen.rydrawing.cloud.model;

import com.calnefen.rydrawing.cloud.CloudConstants;

public interface CloudErrorCode extends CloudConstants {

    // for cloud
    int CANCEL_SILENCE = -10001;

    // for http
    int SERVER_ERROR = 500;
    /**
     * Plain HTTP 401, distinct from UNAUTHORIZED, which is a value in the 14xx range.
     */
    int UNAUTHORIZED_GATEWAY = 401;
    int SERVER_BUSY = 1500;
    int CONFLICT = 1409;
    int LOIN_TIMEOUT = 1402;
    int UNAUTHORIZED = 1401;
    int NO_ACCOUNT_INFO = 1312;

    // for CosService
    int UPLODD_BACKGROUND_FAIL = 2000;

    /**
     * Adjacent to NOTE_NOT_EXIST (1600), though declared under a different heading.
     */
    int NOTE_ALREADY_EXIST = 1601;

    // for note
    int NOTE_NOT_EXIST = 1600;
    int NOTE_UPDATE_CONFLICT = 1610;
    int NOTE_SERVER_DELETED = 1611;
    int NOTE_SERVER_DELETED_COMPLETELY = 1612;
    int NOTE_UPDATE_BASIC_INFO_CONFLICT = 1613;
    int NOTE_DELETE_BASIC_INFO_CONFLICT = 1614;
    int NOTE_UPDATE_SERVER_MODIFY_NEW = 1615;
    int NOTE_UPDATE_SUCCESS_PARENT_CHANGED = 1616;

    int NOTE_DELETE_FAILED = 1620;

    int NOTE_PARENT_DELETED = 1630;

    // for note category
    int NOTE_CATEGORY_NOT_EXIST = 1631;
    int NOTE_CATEGORY_ALREADY_EXIST = 1632;
    int NOTE_CATEGORY_MODIFIY_FAIL = 1633;
    int NOTE_CATEGORY_MODIFY_CONFLICT = 1634;

    // for note lock
    int NOTE_LOCKED = 1650;

    int STORAGE_LOW = 1700;


}
