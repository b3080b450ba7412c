// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.Transform (vendor SDK not available here).
package com.evtatec.iink.graphics;

public class Transform
{
}
