package com.calnefen.rydrawing.event;

public class EventBase {

  public static final int MIN_PRIORITY = -10000;
  public static final int DEFAULT_PRIORITY = 10000;

  /**
   * Each event starts at DEFAULT_PRIORITY. data and extra start null.
   */
  public int priority = DEFAULT_PRIORITY;
  public Object data;
  public Object extra;

}
