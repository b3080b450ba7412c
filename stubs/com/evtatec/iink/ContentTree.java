// Stand-in for the handwriting SDK's com.evtatec.iink.ContentTree (vendor SDK not available here).
package com.evtatec.iink;

/**
 * Java-side copy of the editor's block tree, looked up by block id.
 */
class ContentTree
{
  private ContentNode root;

  ContentTree()
  {
  }

  final ContentNode getRoot()
  {
    return root;
  }

  final void setRoot(ContentNode root)
  {
    this.root = root;
  }

  final ContentNode getNodeById(String id)
  {
    return id == null ? null : find(root, id);
  }

  private static ContentNode find(ContentNode node, String id)
  {
    if (node == null)
    {
      return null;
    }
    if (id.equals(node.id))
    {
      return node;
    }
    for (ContentNode child : node.children)
    {
      ContentNode found = find(child, id);
      if (found != null)
      {
        return found;
      }
    }
    return null;
  }
}
