/*
 * Search history entry holding a keyword, a search time and a user id. Two entries count as equal
 * when they share a non-zero id, or when their text and user id both match. That rule is why
 * hashCode returns a constant.
 */
package com.calnefen.rydrawing.model;

import java.util.Date;

/**
 * 搜索历史记录实体
 */

public class SearchHistoryItem {


    /**
     * id
     */
    private long id;

    /**
     * 搜索关键字
     */
    private String text;

    /**
     * 搜索时间
     */
    private Date date;

    private String userId;

    public SearchHistoryItem() {
    }

    public SearchHistoryItem(long id, String text, Date date, String userId) {
        this.id = id;
        this.text = text;
        this.date = date;
        this.userId = userId;
    }

    public Date getDate() {
        return this.date;
    }

    public long getId() {
        return this.id;
    }

    public String getText() {
        return this.text;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchHistoryItem)) return false;
        SearchHistoryItem item = (SearchHistoryItem) o;
        // An id of 0 never matches by id. Entries with ids 0 and 0 fall back to comparing text and
        // user id, and in that case the argument's text and userId must be non-null.
        return (item.getId() != 0 && item.getId() == getId()) ||
                (item.getText().equals(getText()) && item.getUserId().equals(getUserId()));
    }

    @Override
    public int hashCode() {
        // Equal entries can match through either id or text plus user, so no field-based hash fits
        // both cases. A constant keeps equal entries in the same bucket.
        return 31;
    }

    @Override
    public String toString() {
        // The user id is left out of this text.
        return "SearchHistoryItem{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", date=" + date +
                '}';
    }
}
