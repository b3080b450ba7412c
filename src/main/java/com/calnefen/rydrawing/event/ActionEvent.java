/*
 * Carries an action kind chosen from the TYPE_ constants, plus an optional name, on top of
 * EventBase's result code, data and extra.
 */
package com.calnefen.rydrawing.event;

/**
 * The no-argument constructor leaves type at 0, equal to TYPE_NONE, and name null.
 */
public class ActionEvent extends EventBase {
  /**
   * The named codes run 0 to 4, but setType and the int constructor accept any int unchecked.
   */
  public static final int TYPE_NONE = 0;
  public static final int TYPE_ADDED = 1;
  public static final int TYPE_CLEARED = 2;
  public static final int TYPE_MODIFIED = 3;
  public static final int TYPE_PEN_RESET = 4;

  private int type;
  private String name;

  public ActionEvent() {
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public ActionEvent(int type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
