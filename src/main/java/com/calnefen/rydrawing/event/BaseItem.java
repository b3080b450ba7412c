package com.calnefen.rydrawing.event;

/**
 * A shared-note save request: the share sign, the note id and the operation number.
 */
public class BaseItem {

    public String sign;
    public String noteId;
    public int oprNo;

    public BaseItem(String sign, String noteId, int oprNo) {
        this.sign = sign;
        this.noteId = noteId;
        this.oprNo = oprNo;
    }
}
