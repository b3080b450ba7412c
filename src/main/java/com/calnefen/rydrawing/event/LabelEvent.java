/*
 * Event carrying a label string, null until setLabel is called.
 */
package com.calnefen.rydrawing.event;

public class LabelEvent extends EventBase {
  private String label;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
