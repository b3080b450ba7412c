// Stand-in for the handwriting SDK's com.evtatec.iink.ContentBlock (vendor SDK not available here).
package com.evtatec.iink;

/**
 * A block of a content part, such as the root block or a text block.
 */
public class ContentBlock
{
  private final ContentPart part;
  private final ContentNode node;

  ContentBlock(ContentPart part, ContentNode node)
  {
    this.part = part;
    this.node = node;
  }

  public final String getId()
  {
    return node.id;
  }
}
