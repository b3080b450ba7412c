/*
 * Mutable box around one int, so it can travel as an event.
 */
package com.calnefen.rydrawing.event;

public class IntValue {
  public int value;
  public IntValue(int value) {
    this.value = value;
  }
}
