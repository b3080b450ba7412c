// Stand-in for the handwriting SDK's com.evtatec.iink.IRenderTarget (vendor SDK not available here).
package com.evtatec.iink;

import java.util.EnumSet;

/**
 * Where a Renderer asks for areas to be redrawn.
 */
public interface IRenderTarget
{
  enum LayerType
  {
    BACKGROUND,
    MODEL,
    TEMPORARY,
    CAPTURE
  }

  void invalidate(Renderer renderer, EnumSet<LayerType> layers);

  void invalidate(Renderer renderer, int x, int y, int width, int height, EnumSet<LayerType> layers);
}
