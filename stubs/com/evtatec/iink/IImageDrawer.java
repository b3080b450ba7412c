// Stand-in for the handwriting SDK's com.evtatec.iink.IImageDrawer (vendor SDK not available here).
package com.evtatec.iink;

/**
 * Draws images for exports to image formats.
 */
public interface IImageDrawer
{
}
