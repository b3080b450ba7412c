// Stand-in for the handwriting SDK's com.evtatec.iink.IRendererListener (vendor SDK not available here).
package com.evtatec.iink;

public interface IRendererListener
{
  void viewTransformChanged(Renderer renderer);
}
