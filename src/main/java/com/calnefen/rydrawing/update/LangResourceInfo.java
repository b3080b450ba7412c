/*
 * Response carrying one LanguageItem plus error code, message and status.
 */
package com.calnefen.rydrawing.update;

public class LangResourceInfo {
    LanguageItem data;
    int errorCode;
    String errorMessage;
    int status;

    public LanguageItem getData() {
        return data;
    }
}
