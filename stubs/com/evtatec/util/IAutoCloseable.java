// Stand-in for the handwriting SDK's com.evtatec.util.IAutoCloseable (vendor SDK not available here).
package com.evtatec.util;

/**
 * A resource backed by a native object, released by close().
 */
public interface IAutoCloseable extends AutoCloseable
{
  boolean isClosed();

  @Override
  void close();
}
