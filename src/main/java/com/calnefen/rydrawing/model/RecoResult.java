/*
 * Holds one handwriting recognition result tied to a note's uuid: row id, recognition number, text
 * and language. It also has fields for the previous number and text. It is a plain bean with no
 * logic.
 */
package com.calnefen.rydrawing.model;

public class RecoResult {

    /**
     * ID
     */
    private Long id;

    /**
     * note 的 uuid
     */
    private String noteUuid;

    /**
     * 识别编号
     */
    private int recoNum;

    /**
     * 识别内容
     */
    private String recoText;

    /**
     * 识别语言
     */
    private String language;

    /**
     * 上一次的识别编号
     */
    private int lastRecoNum;

    /**
     * 上一次的识别内容
     */
    private String lastRecoText;

    /**
     * Leaves the previous-result fields unset: lastRecoNum is 0 and lastRecoText is null until
     * their setters run.
     */
    public RecoResult(Long id, String noteUuid, int recoNum, String recoText, String language) {
        this.id = id;
        this.noteUuid = noteUuid;
        this.recoNum = recoNum;
        this.recoText = recoText;
        this.language = language;
    }

    /**
     * Every reference field starts null and both numbers start at 0.
     */
    public RecoResult() {

    }

    public Long getId() {
        return this.id;
    }

    public String getLanguage() {
        return this.language;
    }

    public int getLastRecoNum() {
        return this.lastRecoNum;
    }

    public String getLastRecoText() {
        return this.lastRecoText;
    }

    public String getNoteUuid() {
        return this.noteUuid;
    }

    public int getRecoNum() {
        return this.recoNum;
    }

    public String getRecoText() {
        return this.recoText;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastRecoNum(int lastRecoNum) {
        this.lastRecoNum = lastRecoNum;
    }

    public void setLastRecoText(String lastRecoText) {
        this.lastRecoText = lastRecoText;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setRecoNum(int recoNum) {
        this.recoNum = recoNum;
    }

    public void setRecoText(String recoText) {
        this.recoText = recoText;
    }
}
