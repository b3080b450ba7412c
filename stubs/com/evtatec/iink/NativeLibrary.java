// Stand-in for the handwriting SDK's com.evtatec.iink.NativeLibrary; the native engine libraries cannot be had here, so nothing is loaded.
package com.evtatec.iink;

/**
 * Loads the native engine before NativeFunctions is used. No engine library is present in this
 * build, so init() loads nothing and native calls stay unlinked.
 */
final class NativeLibrary
{
  private NativeLibrary()
  {
  }

  static void init()
  {
  }
}
