/*
 * Event record with a language name and key, recognized text, a status (starting at STATUS_OK) and
 * old and new state ints. The int constructor sets only status.
 */
package com.calnefen.rydrawing.model2;

import com.calnefen.rydrawing.event.EventBase;

public class ResultRecord extends EventBase {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    public String languageName;
    public String languageKey;
    public String text;
    public int status = STATUS_OK;
    public int newState;
    public int oldState;

    public ResultRecord() {
    }

    public ResultRecord(int status) {
        this.status = status;
    }
}
