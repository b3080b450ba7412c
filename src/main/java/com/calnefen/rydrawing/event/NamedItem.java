package com.calnefen.rydrawing.event;

/**
 * Passes id, name and status to BaseItem unchanged, in that order.
 */
public class NamedItem extends BaseItem {

  public NamedItem(String id, String name, int status) {
    super(id, name, status);
  }

}
