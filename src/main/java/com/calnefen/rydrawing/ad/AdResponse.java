/*
 * Server reply to the ad query; AdManager acts only on data and logs the rest.
 */
package com.calnefen.rydrawing.ad;

class AdResponse {

  public AdInfo data;
  public int errorCode;

  public String errorMessage;

  public int status;

  @Override
  public String toString() {
    return "AdResponse{" +
        "status=" + status +
        ", errorCode=" + errorCode +
        ", errorMessage='" + errorMessage + '\'' +
        ", data=" + data +
        '}';
  }
}
