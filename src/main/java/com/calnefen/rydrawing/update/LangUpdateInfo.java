/*
 * Response carrying the list of available LanguageItem entries plus error code, message and
 * status.
 */
package com.calnefen.rydrawing.update;

import java.util.List;

public class LangUpdateInfo {
    List<LanguageItem> data;
    int errorCode;
    String errorMessage;
    int status;

    public List<LanguageItem> getData() {
        return data;
    }
}
