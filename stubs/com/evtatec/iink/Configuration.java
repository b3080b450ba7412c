// Stand-in for the handwriting SDK's com.evtatec.iink.Configuration (vendor SDK not available here).
package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

/**
 * Engine parameters, stored in the native engine.
 */
public class Configuration implements IAutoCloseable
{
  long nativeRef;

  Configuration(long nativeRef)
  {
    this.nativeRef = nativeRef;
  }

  private void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(Configuration.class.getName() + " closed");
    }
  }

  public final void setString(String key, String value)
  {
    checkNotClosed();
    NativeFunctions.setString(nativeRef, key, value);
  }

  public final void setBoolean(String key, boolean value)
  {
    checkNotClosed();
    NativeFunctions.setBoolean(nativeRef, key, value);
  }

  public final void setStringArray(String key, String[] value)
  {
    checkNotClosed();
    NativeFunctions.setStringArray(nativeRef, key, value);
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
      NativeFunctions.destroyConfiguration(nativeRef);
      nativeRef = 0;
    }
  }
}
