// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.Style (vendor SDK not available here).
package com.evtatec.iink.graphics;

public class Style
{
}
