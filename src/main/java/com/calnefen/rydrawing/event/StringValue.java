/*
 * Mutable box around one String, public and possibly null.
 */
package com.calnefen.rydrawing.event;

public class StringValue {

  public String value;

  public StringValue(String value) {
    this.value = value;
  }

}
