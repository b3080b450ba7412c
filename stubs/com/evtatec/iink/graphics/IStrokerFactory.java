// Stand-in for the handwriting SDK's com.evtatec.iink.graphics.IStrokerFactory (vendor SDK not available here).
package com.evtatec.iink.graphics;

public interface IStrokerFactory
{
}
