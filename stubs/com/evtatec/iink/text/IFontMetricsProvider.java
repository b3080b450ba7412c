// Stand-in for the handwriting SDK's com.evtatec.iink.text.IFontMetricsProvider (vendor SDK not available here).
package com.evtatec.iink.text;

/**
 * Gives the engine font metrics for laying out converted text.
 */
public interface IFontMetricsProvider
{
}
