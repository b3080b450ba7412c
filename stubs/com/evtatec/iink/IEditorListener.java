// Stand-in for the handwriting SDK's com.evtatec.iink.IEditorListener (vendor SDK not available here).
package com.evtatec.iink;

public interface IEditorListener
{
  void partChanging(Editor editor, ContentPart oldPart, ContentPart newPart);

  void partChanged(Editor editor);

  void contentChanged(Editor editor, String[] blockIds);

  void onError(Editor editor, String blockId, String message);
}
