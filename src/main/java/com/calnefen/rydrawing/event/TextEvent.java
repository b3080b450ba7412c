/*
 * Event carrying text, plus an enabled flag that starts true.
 */
package com.calnefen.rydrawing.event;

public class TextEvent extends EventBase {

  public String text;
  public boolean enabled = true;

}
