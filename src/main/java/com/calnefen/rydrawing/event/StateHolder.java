package com.calnefen.rydrawing.event;

/** Event类-判断状态 */
public class StateHolder {
  public static final int INTO_MERGE = 0;
  public static final int EXIT_MERGE = 1;
  public int state;

  /**
   * The no-argument constructor leaves state at 0, equal to INTO_MERGE.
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
