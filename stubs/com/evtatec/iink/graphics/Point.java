// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.Point (vendor SDK not available here).
package com.evtatec.iink.graphics;

public class Point
{
  public float x;
  public float y;

  public Point()
  {
  }

  public Point(float x, float y)
  {
    this.x = x;
    this.y = y;
  }
}
