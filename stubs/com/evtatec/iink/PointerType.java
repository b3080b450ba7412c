// Stand-in for the handwriting SDK's com.evtatec.iink.PointerType (vendor SDK not available here).
package com.evtatec.iink;

public enum PointerType
{
  PEN,
  TOUCH,
  ERASER
}
