// Stand-in for the handwriting SDK's com.evtatec.util.IPredicate (vendor SDK not available here).
package com.evtatec.util;

/**
 * A filter the native engine applies; used here as a type only.
 */
public interface IPredicate<T>
{
}
