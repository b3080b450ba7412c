// Stand-in for the handwriting SDK's com.evtatec.iink.PointerEventType (vendor SDK not available here).
package com.evtatec.iink;

public enum PointerEventType
{
  DOWN,
  MOVE,
  UP,
  CANCEL
}
