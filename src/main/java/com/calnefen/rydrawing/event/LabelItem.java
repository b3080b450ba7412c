package com.calnefen.rydrawing.event;

/**
 * Passes id, text and type unchanged to BaseItem.
 */
public class LabelItem extends BaseItem {
  public LabelItem(String id, String text, int type) {
    super(id, text, type);
  }
}
