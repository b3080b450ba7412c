package com.calnefen.rydrawing.event;

public class EventBase {

  public static final int RESULT_FAILED = -10000;
  public static final int RESULT_SUCCESS = 10000;

  /**
   * Each event starts with the result code RESULT_SUCCESS. data and extra start null.
   */
  public int resultCode = RESULT_SUCCESS;
  public Object data;
  public Object extra;

}
