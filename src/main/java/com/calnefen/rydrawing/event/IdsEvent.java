/*
 * Event carrying ids; the single-id constructor wraps its value in a one-element array.
 */
package com.calnefen.rydrawing.event;

public class IdsEvent extends EventBase {

  private long[] ids;

  public IdsEvent(long id) {
    ids  = new long[]{id};
  }

  public long[] getIds() {
    return ids;
  }

  public IdsEvent(long[] ids) {
    this.ids = ids;
  }

}
