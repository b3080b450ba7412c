package com.calnefen.rydrawing.operation;

/**
 * Server reply of the banner-card query: the cards in display order.
 */
public class OperationCardInfo {

    public int status;

    public int errorCode;

    public String errorMessage;

    public Data[] data;

    /**
     * One banner card: its image URL, the page it opens and that page's title.
     */
    public static class Data {

        public String image;

        public String link;

        public String title;
    }
}
