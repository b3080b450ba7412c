// Stand-in for the handwriting SDK's com.evtatec.iink.ConversionState (vendor SDK not available here).
package com.evtatec.iink;

public enum ConversionState
{
  HANDWRITING,
  DIGITAL_PUBLISH,
  DIGITAL_EDIT
}
