// Stand-in for the handwriting SDK's com.evtatec.iink.PointerEvent (vendor SDK not available here).
package com.evtatec.iink;

/**
 * One pointer event of a batch passed to Editor.pointerEvents.
 */
public class PointerEvent
{
  public PointerEventType eventType;
  public float x;
  public float y;
  public long t;
  public float f;
  public PointerType pointerType;
  public int pointerId;

  public PointerEvent(PointerEventType eventType, float x, float y, long t, float f, PointerType pointerType, int pointerId)
  {
    this.eventType = eventType;
    this.x = x;
    this.y = y;
    this.t = t;
    this.f = f;
    this.pointerType = pointerType;
    this.pointerId = pointerId;
  }
}
