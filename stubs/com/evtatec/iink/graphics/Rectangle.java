// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.Rectangle (vendor SDK not available here).
package com.evtatec.iink.graphics;

public class Rectangle
{
  public float x;
  public float y;
  public float width;
  public float height;
}
