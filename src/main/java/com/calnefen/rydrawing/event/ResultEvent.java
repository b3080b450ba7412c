/*
 * Event pairing a message with an int code, both fixed at construction; CODE_SAVED and
 * CODE_DELETED are the named codes.
 */
package com.calnefen.rydrawing.event;

public class ResultEvent extends EventBase {

  public static final int CODE_SAVED = 1;
  public static final int CODE_DELETED = 2;

  private String message;
  private int code;

  public ResultEvent(String message, int code) {
    this.message = message;
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

}
