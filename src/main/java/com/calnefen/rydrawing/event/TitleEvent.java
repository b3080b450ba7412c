/*
 * Carries a title; it does not extend EventBase, so no result code.
 */
package com.calnefen.rydrawing.event;

public class TitleEvent {
  public String title;

  public TitleEvent(String title) {
    this.title = title;
  }
}
