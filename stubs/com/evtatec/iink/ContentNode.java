// Stand-in for the handwriting SDK's com.evtatec.iink.ContentNode (vendor SDK not available here).
package com.evtatec.iink;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the content tree the native editor builds: one block and its children.
 */
public class ContentNode
{
  final String id;
  final List<ContentNode> children = new ArrayList<ContentNode>();

  ContentNode(String id)
  {
    this.id = id;
  }
}
