package com.calnefen.rydrawing.event;

/** Event类-判断状态 */
public class StateHolder {
  public static final int MODE_0 = 0;
  public static final int MODE_1 = 1;
  public int state;

  /**
   * The no-argument constructor leaves state at 0, equal to MODE_0.
   */
  public StateHolder() {
  }

  public int getState() {
    return state;
  }

  public StateHolder(int state) {
    this.state = state;
  }

  public void setState(int state) {
    this.state = state;
  }
}
