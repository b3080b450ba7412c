package com.calnefen.rydrawing.event;

/**
 * The no-argument constructor leaves type at 0, equal to TYPE_0, and name null.
 */
public class ActionEvent extends EventBase {
  public static final int TYPE_0 = 0;
  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_3 = 3;
  public static final int TYPE_4 = 4;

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
