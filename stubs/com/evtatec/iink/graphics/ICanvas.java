// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.ICanvas (vendor SDK not available here).
package com.evtatec.iink.graphics;

public interface ICanvas
{
}
