package com.calnefen.rydrawing.event;

/**
 * Passes sign, noteId and oprNo unchanged to BaseItem.
 */
public class LabelItem extends BaseItem {
  public LabelItem(String sign, String noteId, int oprNo) {
    super(sign, noteId, oprNo);
  }
}
