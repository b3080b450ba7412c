// Stand-in for the handwriting SDK's com.evtatec.iink.ContentPackage (vendor SDK not available here).
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

/**
 * A package file holding content parts.
 */
public class ContentPackage implements IAutoCloseable
{
  private final Engine engine;
  long nativeRef;

  ContentPackage(Engine engine, long nativeRef)
  {
    this.engine = engine;
    this.nativeRef = nativeRef;
  }

  private void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(ContentPackage.class.getName() + " closed");
    }
  }

  /**
   * Create a new part of the given type ("Text", "Diagram", ...) at the end of this package.
   */
  public final ContentPart createPart(String partType)
  {
    checkNotClosed();
    return new ContentPart(this, NativeFunctions.createPart(nativeRef, partType));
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
      NativeFunctions.destroyPackage(nativeRef);
      nativeRef = 0;
    }
  }
}
