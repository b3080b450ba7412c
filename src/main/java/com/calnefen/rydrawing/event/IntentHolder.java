/*
 * Wraps one Intent, fixed at construction, behind a read-only getter.
 */
package com.calnefen.rydrawing.event;

import android.content.Intent;

public class IntentHolder {

  private Intent intent;

  public IntentHolder(Intent intent) {
    this.intent = intent;
  }

  public Intent getIntent() {
    return intent;
  }
}
