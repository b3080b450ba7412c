// Stand-in for the handwriting SDK's com.evtatec.iink.IEditorListener2 (vendor SDK not available here).
package com.evtatec.iink;

public interface IEditorListener2 extends IEditorListener
{
  void selectionChanged(Editor editor, String[] blockIds);

  void activeBlockChanged(Editor editor, String blockId);
}
