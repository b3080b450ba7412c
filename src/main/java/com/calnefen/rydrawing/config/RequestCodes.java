/*
 * Groups integer codes into bands: file and camera requests at 50001–50003, base results at
 * 1000–1001, page actions at 30000–30020 in steps of one, a cancel result at 30040, and open and
 * close events at 40000 and 50000.
 */
package com.calnefen.rydrawing.config;

public final class RequestCodes {

    private RequestCodes() {}

    public static final int requestFileImport = 50001;
    public static final int requestFileExport = 50002;

    public static final int requestCamera = 50003;

    public static final int resultBase = 1000;
    public static final int resultSecondary = 1001;

    public static final int pageLoadStart = 30000;
    public static final int pageLoadSuccess = 30001;
    public static final int pageLoadFailed = 30002;
    public static final int pageRefresh = 30003;
    public static final int pageSave = 30004;
    public static final int pageDelete = 30005;
    public static final int pageRename = 30006;
    public static final int pageShare = 30007;
    public static final int pageMove = 30008;
    public static final int pageCopy = 30009;
    public static final int pageExport = 30010;
    public static final int pageImport = 30011;
    public static final int pagePrint = 30012;
    public static final int pageSort = 30013;
    public static final int pageFilter = 30014;

    public static final int pageSelect = 30015;
    public static final int pageExpand = 30016;
    public static final int pageCollapse = 30017;
    public static final int pageReset = 30018;
    public static final int pageSync = 30019;
    public static final int pageBackup = 30020;
    /**
     * This sits past the page range and leaves 30021–30039 free. New page codes can be added there
     * without moving resultCancel.
     */
    public static final int resultCancel = 30040;

    public static final int eventOpen = 40000;
    /**
     * eventClose is 50000, one below requestFileImport. No two codes in this class share a value.
     */
    public static final int eventClose = 50000;
}
