package com.calnefen.rydrawing.event;

/**
 * Passes sign, noteId and oprNo to BaseItem unchanged, in that order.
 */
public class NamedItem extends BaseItem {

  public NamedItem(String sign, String noteId, int oprNo) {
    super(sign, noteId, oprNo);
  }

}
