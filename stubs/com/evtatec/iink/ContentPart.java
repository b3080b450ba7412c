// Stand-in for the handwriting SDK's com.evtatec.iink.ContentPart (vendor SDK not available here).
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

/**
 * One part of a content package, edited through an Editor.
 */
public class ContentPart implements IAutoCloseable
{
  private final ContentPackage contentPackage;
  long nativeRef;

  ContentPart(ContentPackage contentPackage, long nativeRef)
  {
    this.contentPackage = contentPackage;
    this.nativeRef = nativeRef;
  }

  final void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(ContentPart.class.getName() + " closed");
    }
  }

  @Override
  public final boolean isClosed()
  {
    return nativeRef == 0;
  }

  @Override
  public final void close()
  {
    if (nativeRef != 0)
    {
      NativeFunctions.destroyPart(nativeRef);
      nativeRef = 0;
    }
  }
}
