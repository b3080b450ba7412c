package com.calnefen.rydrawing.ad;

/**
 * One advertisement as the ad query returns it (times in epoch seconds). showCount and
 * localVersion are kept on the client only: localVersion is the version last shown.
 */
public class AdInfo {

  public long version;

  public String country;

  public String urlImgNet;

  public String urlJump;

  public long startTime;

  public long endTime;

  public int frequency;

  public String title;

  public int showCount;

  public long localVersion;

  /**
   * True while now lies inside the ad's time window and this version has not been shown yet.
   */
  public boolean isNeedShow() {
    long now = System.currentTimeMillis() / 1000;
    return now > startTime && now < endTime && localVersion < version;
  }
}
