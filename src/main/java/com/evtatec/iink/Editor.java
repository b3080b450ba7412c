package com.evtatec.iink;

import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IAutoCloseable;
import com.evtatec.util.IPredicate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

/**
 * Class defining the editor of an input part.
 *
 * @see ContentPart
 */
public class Editor implements IAutoCloseable
{

  private Engine engine;
  private Renderer renderer;
  private ContentPart part;
  private ListenerList<IEditorListener> listeners;
  private ContentTree contentTree;

  /**
   * Handle to the native editor; zero means closed. Every public method except getEngine,
   * getRenderer, getPart and isClosed checks it before doing anything else.
   */
  long nativeRef;

  Editor(Engine engine, Renderer renderer)
  {
    this.engine = engine;
    this.renderer = renderer;
    // Passes this object to native code along with the engine and renderer handles. A null
    // renderer throws NullPointerException here, when its nativeRef is read.
    this.nativeRef = NativeFunctions.createEditor(engine.nativeRef, renderer.nativeRef, this);
    this.part = null;
    this.listeners = new ListenerList<IEditorListener>();
    // The tree starts empty and is only filled by the change callbacks below. Until one of them
    // runs, every lookup by id returns null.
    this.contentTree = new ContentTree();
  }

  private final void checkNotClosed()
  {
    // Zero is the marker that close() sets.
    if (this.nativeRef == 0)
    {
      throw new IllegalStateException(Editor.class.getName() + " closed");
    }
  }

  final void activeBlockChanged(String id)
  {
    // Once the editor is closed, the tree keeps its last state, but listeners are still notified.
    if (this.nativeRef != 0)
    {
      // The Java-side tree is rebuilt before listeners are notified, so a listener that looks a
      // block up by id sees the new state.
      contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, contentTree));
    }

    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>()
    {
      @Override
      public void accept(IEditorListener listener)
      {
        // Only listeners that implement the extended interface receive this event; plain
        // IEditorListener instances are skipped.
        if (listener instanceof IEditorListener2)
        {
          ((IEditorListener2)listener).activeBlockChanged(Editor.this, id);
        }
      }
    });
  }

  /**
   * Add a new block.
   *
   * @param x x-abscissa of the new block bounding box top left in the view coordinates' system, in pixels
   * @param y y-ordinate of the new block bounding box top left in the view coordinates' system, in pixels
   * @param type the type of the new block, such as "Text", "Raw Content", etc.
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final ContentBlock addBlock(final float x, final float y, final String type)
  {
    this.checkNotClosed();

    // -1 and the empty string stand for no mime type and no data; real ordinals start at 0.
    String id = NativeFunctions.addBlock(this.nativeRef, x, y, type, -1, "");
    // The id is resolved through the Java-side tree. If that tree does not hold it, null is
    // returned instead of a block.
    ContentNode node = this.contentTree.getNodeById(id);

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Add a new block with data.
   *
   * @param x x-abscissa of the new block bounding box top left in the view coordinates' system, in pixels
   * @param y y-ordinate of the new block bounding box top left in the view coordinates' system, in pixels
   * @param type the type of the new block, such as "Text", "Raw Content", etc.
   * @param mimeType the mime type of the input data
   * @param data the input data
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final ContentBlock addBlock(final float x, final float y, final String type, final MimeType mimeType, final String data)
  {
    this.checkNotClosed();

    // A null mimeType throws NullPointerException from ordinal() before any native call is made.
    String id = NativeFunctions.addBlock(this.nativeRef, x, y, type, mimeType.ordinal(), data);
    ContentNode node = this.contentTree.getNodeById(id);

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Add a new image block.
   *
   * @param x x-abscissa of the new block bounding box top left in the view coordinates' system, in pixels
   * @param y y-ordinate of the new block bounding box top left in the view coordinates' system, in pixels
   * @param file the file to import the supported image from
   * @param mimeType the mime type of the input data
   * @throws NullPointerException if the file is null
   * @throws IllegalArgumentException if the mime type is not an image one
   * @throws IOException if the file is not found
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final ContentBlock addImage(final float x, final float y, final File file, MimeType mimeType) throws NullPointerException, IllegalArgumentException, IOException
  {
    this.checkNotClosed();

    // The checks run in this order, so a null file is reported before a null or non-image mime
    // type.
    if (file == null)
    {
      throw new NullPointerException("Input file required");
    }
    else if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    else if (!mimeType.isImage())
    {
      throw new IllegalArgumentException("Needs image input format");
    }

    // Native code receives the absolute path, so a relative file resolves against the current
    // working directory.
    String id = NativeFunctions.addImage(this.nativeRef, x, y, file.getAbsolutePath(), mimeType.ordinal());
    ContentNode node = this.contentTree.getNodeById(id);

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Add an editor listener.
   */
  public final void addListener(IEditorListener listener)
  {
    this.checkNotClosed();

    // There is no duplicate check, so a listener added twice receives each event twice.
    this.listeners.add(listener);
  }

  /**
   * Return true if the editor can perform a redo operation.
   */
  public final boolean canRedo()
  {
    this.checkNotClosed();

    return NativeFunctions.canRedo(this.nativeRef);
  }

  /**
   * Return true if the editor can perform an undo operation.
   */
  public final boolean canUndo()
  {
    this.checkNotClosed();

    return NativeFunctions.canUndo(this.nativeRef);
  }

  /**
   * Clamp a view offset, using the registered offset constraints.
   */
  public void clampViewOffset(Point inOutViewOffset)
  {
    this.checkNotClosed();

    NativeFunctions.clampViewOffset(this.nativeRef, inOutViewOffset);
  }

  /**
   * Clear all content, without waiting until editor is idle.
   */
  public final void clear()
  {
    this.checkNotClosed();

    NativeFunctions.clear(this.nativeRef);
  }

  /**
   * Close the editor and release its resources.
   * Note: No operation is permitted once an editor is closed.
   */
  @Override
  public void close()
  {
    // A second call does nothing. Listeners, the part and the content tree are left as they are.
    if (this.nativeRef != 0)
    {
      NativeFunctions.destroyEditor(nativeRef);
      // From here on, checkNotClosed throws for every guarded method.
      this.nativeRef = 0;
    }
  }

  final void contentChanged(final String[] blockIds)
  {
    // This uses the same rebuild-then-notify order as activeBlockChanged, but every listener
    // receives this event.
    if (this.nativeRef != 0)
    {
      contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, contentTree));
    }

    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>()
    {
      @Override
      public void accept(IEditorListener listener)
      {
        listener.contentChanged(Editor.this, blockIds);
      }
    });
  }

  /**
   * Convert the given content block to a specific state.
   * If an invalid conversion is asked, nothing is performed.
   *
   * @param block a content block, or null to convert the whole document.
   * @param state the new state of the block.
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void convert(ContentBlock block, ConversionState state)
  {
    this.checkNotClosed();

    int newState;
    // A null state throws NullPointerException here, as any switch on a null enum does.
    switch (state)
    {
      case HANDWRITING:
        // Each state is sent as a single bit at its ordinal position; for example, ordinal 2
        // becomes 1 << 2 = 4. getSupportedTargetConversionStates decodes the same encoding.
        newState = 1 << ConversionState.HANDWRITING.ordinal();
        break;

      case DIGITAL_PUBLISH:
        newState = 1 << ConversionState.DIGITAL_PUBLISH.ordinal();
        break;

      case DIGITAL_EDIT:
        newState = 1 << ConversionState.DIGITAL_EDIT.ordinal();
        break;

      default:
        // Any other enum constant maps to 0, with no bit set.
        newState = 0;
    }

    // A null block sends a null id, which selects the whole document.
    NativeFunctions.convert(this.nativeRef, block == null ? null : block.getId(), newState);
  }

  /**
   * Copy the selection to the clipboard
   *
   * @param selectionBlock If not null, apply the operation to this block, otherwise apply it to the current selection
   * @throws IllegalStateException if editor is not in a proper state, such as having no selection
   * @throws IllegalArgumentException if selectionBlock is given, but is not in the selection
   */
  public final void copy(ContentBlock selectionBlock) throws IllegalStateException, IllegalArgumentException
  {
    this.checkNotClosed();

    // A null id applies the copy to the current selection.
    NativeFunctions.copy(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId());
  }

  /**
   * Export the selected content block.
   *
   * @param selectionBlock a content block, or null to export the whole document.
   * @param mimeType the mime type of the data to export to
   * @return the exported data
   * @throws NullPointerException if the mime type has a null value
   * @throws IllegalArgumentException if the mime type is not a textual one
   * @throws IllegalStateException if editor is not in a proper state
   * @throws UnsupportedOperationException if the requested format is not supported for export
   * @throws IOException
   */
  public final String export_(ContentBlock selectionBlock, MimeType mimeType) throws NullPointerException, IllegalArgumentException, IllegalStateException, UnsupportedOperationException, IOException
  {
    this.checkNotClosed();

    // Only textual types are accepted because the result comes back as a String; other formats go
    // through the file or stream overloads.
    if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }
    else if (!mimeType.isTextual())
    {
      throw new IllegalArgumentException("Needs textual output format");
    }

    return NativeFunctions.doExport1(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId(), mimeType.ordinal());
  }

  /**
   * Export the selected content block into files.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection to export the whole document.
   * @param file a descriptor to the output file to write the result into
   * @param imageDrawer the image drawer implementation. Note that this can be null for some exports
   * @throws NullPointerException if the given file has a null value
   * @throws IllegalArgumentException if the mime type is not inferable from the file extension
   * @throws IOException
   */
  public final void export_(ContentBlock selectionBlock, File file, IImageDrawer imageDrawer) throws NullPointerException, IllegalArgumentException, IOException
  {
    this.checkNotClosed();

    if (file == null)
    {
      throw new NullPointerException("Output file required");
    }

    // -1 means no mime type was given, so the format is taken from the file extension.
    NativeFunctions.doExport2(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId(), file.getAbsolutePath(), -1, imageDrawer);
  }

  /**
   * Export the selected content block into files.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection to export the whole document.
   * @param file a descriptor to the output file to write the result into
   * @param mimeType the mime type of the data to export to
   * @param imageDrawer the image drawer implementation. Note that this can be null for some exports
   * @throws NullPointerException if the given file or mime type have a null value
   * @throws IllegalStateException if editor is not in a proper state
   * @throws UnsupportedOperationException if the requested format is not supported for export
   * @throws IOException
   */
  public final void export_(ContentBlock selectionBlock, File file, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
  {
    this.checkNotClosed();

    if (file == null)
    {
      throw new NullPointerException("Output file required");
    }
    else if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }

    // Unlike the String-returning export, there is no textual check here, so binary types are
    // passed on as well.
    NativeFunctions.doExport2(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId(), file.getAbsolutePath(), mimeType.ordinal(), imageDrawer);
  }

  /**
   * Export the selected content block into files.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection to export the whole document.
   * @param filePath a path to the output file to write the result into
   * @param imageDrawer the image drawer implementation. Note that this can be null for some exports
   * @throws NullPointerException if the given filePath has a null value
   * @throws IllegalArgumentException if the mime type is not inferable from the file path
   * @throws IOException
   */
  public final void export_(ContentBlock selectionBlock, String filePath, IImageDrawer imageDrawer) throws NullPointerException, IllegalArgumentException, IOException
  {
    this.checkNotClosed();

    if (filePath == null)
    {
      throw new NullPointerException("Output file required");
    }

    // The path is passed unchanged, not made absolute as in the File overloads, so it must already
    // be valid where native code resolves it.
    NativeFunctions.doExport2(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId(), filePath, -1, imageDrawer);
  }

  /**
   * Export the selected content block into files.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection to export the whole document.
   * @param filePath the path to the output file to write the result into
   * @param mimeType the mime type of the data to export to
   * @param imageDrawer the image drawer implementation. Note that this can be null for some exports
   * @throws NullPointerException if the given filePath or mime type have a null value
   * @throws IllegalStateException if editor is not in a proper state
   * @throws UnsupportedOperationException if the requested format is not supported for export
   * @throws IOException
   */
  public final void export_(ContentBlock selectionBlock, String filePath, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
  {
    this.checkNotClosed();

    if (filePath == null)
    {
      throw new NullPointerException("Output file required");
    }
    else if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }

    NativeFunctions.doExport2(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId(), filePath, mimeType.ordinal(), imageDrawer);
  }

  /**
   * Export the selected content block into streams.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection to export the whole document.
   * @param outputStream the output stream to write the result into
   * @param mimeType the mime type of the data to export to
   * @param imageDrawer the image drawer implementation. Note that this can be null for some exports
   * @throws NullPointerException if the given outputStream or mimeType have a null value
   * @throws IllegalStateException if editor is not in a proper state
   * @throws UnsupportedOperationException if the requested format is not supported for export
   * @throws IOException
   */
  public final void export_(ContentBlock selectionBlock, OutputStream outputStream, MimeType mimeType, IImageDrawer imageDrawer) throws NullPointerException, IllegalStateException, UnsupportedOperationException, IOException
  {
    this.checkNotClosed();

    if (outputStream == null)
    {
      throw new NullPointerException("Output stream required");
    }
    else if (mimeType == null)
    {
      throw new NullPointerException("Mime type required");
    }

    // Textual formats are produced as a string and encoded as UTF-8. All other formats are
    // streamed by native code through a channel.
    if (mimeType.isTextual())
    {
      String output = NativeFunctions.doExport1(this.nativeRef, selectionBlock != null ? selectionBlock.getId() : null, mimeType.ordinal());

      // Closing this writer in the finally block also closes outputStream, so after a textual
      // export the caller's stream is closed, even when writing fails.
      OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
      try
      {
        writer.write(output);
        writer.flush();
      }
      finally
      {
        writer.close();
      }
    }
    else
    {
      // The channel is not closed here, so in this branch outputStream stays open for the caller.
      WritableByteChannel output = Channels.newChannel(outputStream);
      NativeFunctions.doExport3(this.nativeRef, selectionBlock != null ? selectionBlock.getId() : null, output, mimeType.ordinal(), imageDrawer);
    }
  }

  /**
   * Find the content block for the given block identifier.
   * @param id a block identifier
   * @return the content block for the given block identifier
   */
  public final ContentBlock getBlockById(String id)
  {
    this.checkNotClosed();

    // Each call wraps the node in a new ContentBlock bound to the part that is current at the time
    // of the call.
    ContentNode node = this.contentTree.getNodeById(id);

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Return the engine.
   */
  public final Engine getEngine()
  {
    // There is no closed check, so the engine is still returned after close().
    return this.engine;
  }

  /**
   * Return the part being edited, or null if there is none.
   */
  public final ContentPart getPart()
  {
    return this.part;
  }

  /**
   * Get the style currently associated with the pen.
   */
  public final String getPenStyle()
  {
    this.checkNotClosed();

    return NativeFunctions.getPenStyle(this.nativeRef);
  }

  /**
   * Get the style CSS classes currently associated with the pen.
   */
  public final String getPenStyleClasses()
  {
    this.checkNotClosed();

    return NativeFunctions.getPenStyleClasses(this.nativeRef);
  }

  /**
   * Return the maximum number of item pairs in the editor undo stack.
   */
  public final int getPossibleUndoCount()
  {
    this.checkNotClosed();

    return NativeFunctions.getPossibleUndoCount(this.nativeRef);
  }

  /**
   * Return the renderer.
   */
  public final Renderer getRenderer()
  {
    return this.renderer;
  }

  /**
   * Return the root content block, or null if there is none.
   */
  public final ContentBlock getRootBlock()
  {
    this.checkNotClosed();

    ContentNode node = this.contentTree.getRoot();

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Return data mime types that can be used for a given block type.
   *
   * @param blockType the block type for which we need all supported mime types
   * @return an array of supported mime types
   */
  public final MimeType[] getSupportedAddBlockDataMimeTypes(String blockType)
  {
    this.checkNotClosed();

    int[] formats = NativeFunctions.getSupportedAddBlockDataMimeTypes(this.nativeRef, blockType);
    // Native values are indices into MimeType.values(), so native code and the enum must agree on
    // declaration order. An index outside it throws ArrayIndexOutOfBoundsException.
    int merlinFormatCount = formats.length;
    MimeType[] supportedFormats = new MimeType[merlinFormatCount];
    for (int i = 0; i < merlinFormatCount; ++i)
    {
      supportedFormats[i] = MimeType.values()[formats[i]];
    }
    return supportedFormats;
  }

  /**
   * Return the list of supported block types.
   *
   * @return an array of the supported block types
   */
  public final String[] getSupportedAddBlockTypes()
  {
    this.checkNotClosed();

    return NativeFunctions.getSupportedAddBlockTypes(this.nativeRef);
  }

  /**
   * Return list of supported mime types to export to.
   *
   * @param selectionBlock a content block, or null to export the selection, or null if there is no selection
   * @return an array of supported mime types
   */
  public final MimeType[] getSupportedExportMimeTypes(ContentBlock selectionBlock)
  {
    this.checkNotClosed();

    // The same index decoding as getSupportedAddBlockDataMimeTypes applies.
    int[] formats = NativeFunctions.getSupportedExportMimeTypes(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId());
    int merlinFormatCount = formats.length;
    MimeType[] supportedFormats = new MimeType[merlinFormatCount];
    for (int i = 0; i < merlinFormatCount; ++i)
    {
      supportedFormats[i] = MimeType.values()[formats[i]];
    }
    return supportedFormats;
  }

  /**
   * Return the list of supported import mime types for a given selection.
   *
   * @param selectionBlock a content block, or null to import the whole document.
   * @return an array of supported mime types
   */
  public final MimeType[] getSupportedImportMimeTypes(ContentBlock selectionBlock)
  {
    this.checkNotClosed();

    int[] formats = NativeFunctions.getSupportedImportMimeTypes(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId());
    int merlinFormatCount = formats.length;
    MimeType[] supportedFormats = new MimeType[merlinFormatCount];
    for (int i = 0; i < merlinFormatCount; ++i)
    {
      supportedFormats[i] = MimeType.values()[formats[i]];
    }
    return supportedFormats;
  }

  /**
   * Return the list of possible target conversion states for a given selection.
   * Returns an empty list in case no conversion is possible.
   *
   * @param selectionBlock a content block, or null to convert the whole document.
   * @return an array of possible target conversion states
   */
  public final ConversionState[] getSupportedTargetConversionStates(ContentBlock selectionBlock)
  {
    this.checkNotClosed();

    // Each value is expected to be a single bit as produced by convert, for example 1 <<
    // DIGITAL_EDIT.ordinal().
    int[] states = NativeFunctions.getSupportedTargetConversionStates(this.nativeRef, selectionBlock == null ? null : selectionBlock.getId());
    int conversionStatesCount = states.length;
    ConversionState[] supportedStates = new ConversionState[conversionStatesCount];
    for (int i = 0; i < conversionStatesCount; ++i)
    {
      if (states[i] == (1 << ConversionState.HANDWRITING.ordinal()))
      {
        supportedStates[i] = ConversionState.HANDWRITING;
      }
      else if (states[i] == (1 << ConversionState.DIGITAL_PUBLISH.ordinal()))
      {
        supportedStates[i] = ConversionState.DIGITAL_PUBLISH;
      }
      else if (states[i] == (1 << ConversionState.DIGITAL_EDIT.ordinal()))
      {
        supportedStates[i] = ConversionState.DIGITAL_EDIT;
      }
    }
    return supportedStates;
  }

  /**
   * Return the theme of the editor as a string formatted using CSS.
   * Change the theme by using @code{setTheme} to update the style of text and decorations.
   */
  public final String getTheme()
  {
    this.checkNotClosed();

    return NativeFunctions.getTheme(this.nativeRef);
  }

  /**
   * Return the current undo stack index.
   */
  public final int getUndoStackIndex()
  {
    this.checkNotClosed();

    return NativeFunctions.getUndoStackIndex(this.nativeRef);
  }

  /**
   * Return the block at the given x, y coordinates in the view coordinates' system
   * @param x x-abscissa of the point to hit
   * @param y y-ordinate of the point to hit
   * @return the content block for the given point
   */
  public final ContentBlock hitBlock(final float x, final float y)
  {
    this.checkNotClosed();

    // Null is returned when nothing is hit or the id is not in the Java-side tree.
    String id = NativeFunctions.hitBlock(this.nativeRef, x, y);
    ContentNode node = this.contentTree.getNodeById(id);

    return node == null ? null : new ContentBlock(this.part, node);
  }

  /**
   * Import a mime type.
   *
   * @param mimeType the mime type definition
   * @param data the data to import
   * @param selectionBlock a content block, or null to import in the whole document.
   * @throws IllegalStateException if editor is not in a proper state, such as having a non empty selection
   */
  public final void import_(final MimeType mimeType, final String data, final ContentBlock selectionBlock) throws IllegalStateException
  {
    this.checkNotClosed();

    // A null mimeType throws NullPointerException from ordinal(); a null block imports into the
    // whole document.
    NativeFunctions.doImport(this.nativeRef, mimeType.ordinal(), data, selectionBlock == null ? null : selectionBlock.getId());
  }

  public final boolean isClosed()
  {
    return this.nativeRef == 0;
  }

  /**
   * Check whether a content block is empty or not.
   * @param block the content block to be checked
   * @return true if block is empty, false otherwise
   */
  public final boolean isEmpty(ContentBlock block)
  {
    this.checkNotClosed();

    // A null block throws NullPointerException from getId().
    return NativeFunctions.isEmpty(this.nativeRef, block.getId());
  }

  /**
   * Return true if the engine is idle, meaning it has nothing more to recognize.
   */
  public final boolean isIdle()
  {
    this.checkNotClosed();

    return NativeFunctions.isIdle(this.nativeRef);
  }

  /**
   * Return true if the scroll operation is allowed on the editor.
   */
  public final boolean isScrollAllowed()
  {
    this.checkNotClosed();

    return NativeFunctions.isScrollAllowed(this.nativeRef);
  }

  /**
   * Parse theme and return the list of style class names available in theme
   * Can be filtered by passing a filter. Function will be called for each style class name present in theme.
   *
   * @param filter a function used to filter style classes
   * @return style classes as a map<string, style>
   */
  public final Map<String, Style> listStyleClasses(IPredicate<String> filter)
  {
    this.checkNotClosed();

    return NativeFunctions.listStyleClasses(this.nativeRef, filter);
  }

  final void onError(final String blockId, final String what)
  {
    // Errors do not change content, so no tree rebuild happens before notifying.
    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>()
    {
      @Override
      public void accept(IEditorListener listener)
      {
        listener.onError(Editor.this, blockId, what);
      }
    });
  }

  final void partChanged()
  {
    // The tree is emptied first so that, on a closed editor, no nodes of the previous part stay
    // reachable.
    this.contentTree.setRoot(null);

    if (this.nativeRef != 0)
    {
      contentTree.setRoot(NativeFunctions.createContentNodes(this.nativeRef, contentTree));
    }

    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>()
    {
      @Override
      public void accept(IEditorListener listener)
      {
        listener.partChanged(Editor.this);
      }
    });
  }

  final void partChanging(final ContentPart oldPart, final ContentPart newPart)
  {
    // This is fired while this.part still holds the old part; setPart assigns the new one only
    // afterwards.
    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>()
    {
      @Override
      public void accept(IEditorListener listener)
      {
        listener.partChanging(Editor.this, oldPart, newPart);
      }
    });
  }

  /**
   * Paste data from the clipboard to a content block.
   *
   * @param x x-abscissa of the new block or destination block bounding box top left in the view coordinates' system, in pixels
   * @param y y-ordinate of the new block or destination block bounding box top left in the view coordinates' system, in pixels
   * @throws IllegalStateException if editor is not in a proper state
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void paste(float x, float y) throws IllegalStateException
  {
    this.checkNotClosed();

    NativeFunctions.paste(this.nativeRef, x, y);
  }

  /**
   * Signal the editor that a pointer has been canceled, see https://developer.mozilla.org/en-US/docs/Web/API/Pointer_events
   *
   * @param pointerId the identifier of the pointer down event
   */
  public final void pointerCancel(final int pointerId)
  {
    this.checkNotClosed();

    NativeFunctions.pointerCancel(this.nativeRef, pointerId);
  }

  /**
   * Signal the editor that a pointer has performed a down operation, see https://developer.mozilla.org/en-US/docs/Web/API/Pointer_events
   *
   * @param x abscissas of the pointer in the view coordinates' system, in pixels
   * @param y ordinates of the pointer in the view coordinates' system, in pixels
   * @param t timestamp of the event, in milliseconds
   * @param f pressure of the event, between 0 and 1
   * @param pointerType device type that initiated the event
   * @param pointerId the identifier of the pointer down event

   * @return the new stroke identifier, or null when no stroke has been added
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final String pointerDown(final float x, final float y, final long t, final float f, final PointerType pointerType, final int pointerId)
  {
    this.checkNotClosed();

    // A null pointerType throws NullPointerException from ordinal().
    return NativeFunctions.pointerDown(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
  }

  /**
   * Signal the editor that a set of pointer events must be processed in order, see https://developer.mozilla.org/en-US/docs/Web/API/Pointer_events
   *
   * @param pointerEvents pointer events
   * @param temporary specify if the previous received event must be removed.
   *                  Convenient to make difference between same kind of gestures. For example, palm rejection can be done this way:
   *                  If a 'palm detected' event has been received after a pointer up,
   *                  the 'pointerEvents' call will remove any previous event.
   *                  If the pointerEvents contains down event, given temporary flag will be ignored: this most recent
   *                  event is considered more important than palm detection.
   */
  public final void pointerEvents(final PointerEvent[] pointerEvents, final boolean temporary)
  {
    this.checkNotClosed();

    NativeFunctions.pointerEvents(this.nativeRef, pointerEvents, temporary);
  }

  /**
   * Signal the editor that a pointer has performed a move operation, see https://developer.mozilla.org/en-US/docs/Web/API/Pointer_events
   *
   * @param x x-abscissas of the pointer in the view coordinates' system, in pixels
   * @param y y-ordinates of the pointer in the view coordinates' system, in pixels
   * @param t the timestamp of the event, in milliseconds
   * @param f the pressure of the event, between 0 and 1
   * @param pointerType the device type that initiated the event
   * @param pointerId the identifier of the pointer down event
   */
  public final void pointerMove(final float x, final float y, final long t, final float f, final PointerType pointerType, final int pointerId)
  {
    this.checkNotClosed();

    NativeFunctions.pointerMove(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
  }

  /**
   * Signal the editor that a pointer has performed an up operation, see https://developer.mozilla.org/en-US/docs/Web/API/Pointer_events
   *
   * @param x abscissas of the pointer in the view coordinates' system, in pixels
   * @param y ordinates of the pointer in the view coordinates' system, in pixels
   * @param t the timestamp of the event, in milliseconds
   * @param f the pressure of the event, between 0 and 1
   * @param pointerType the device type that initiated the event
   * @param pointerId the identifier of the pointer down event
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void pointerUp(final float x, final float y, final long t, final float f, final PointerType pointerType, final int pointerId)
  {
    this.checkNotClosed();

    NativeFunctions.pointerUp(this.nativeRef, x, y, t, f, pointerType.ordinal(), pointerId);
  }

  /**
   * Perform one redo.
   *
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void redo()
  {
    this.checkNotClosed();

    NativeFunctions.redo(this.nativeRef);
  }

  /**
   * Remove a content block.
   *
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void removeBlock(ContentBlock block)
  {
    this.checkNotClosed();

    // A null block throws NullPointerException from getId().
    NativeFunctions.removeBlock(this.nativeRef, block.getId());
  }

  /**
   * Remove an editor listener.
   */
  public final void removeListener(IEditorListener listener)
  {
    this.checkNotClosed();

    // Only one registration is removed, because ListenerList removes the first match by identity.
    this.listeners.remove(listener);
  }

  final void selectionChanged(final String[] blockIds)
  {
    // Only listeners that implement the extended interface receive selection events.
    this.listeners.forEach(new ListenerList.Consumer<IEditorListener>() {
      @Override
      public void accept(IEditorListener listener)
      {
        if (listener instanceof IEditorListener2)
        {
          ((IEditorListener2)listener).selectionChanged(Editor.this, blockIds);
        }
      }
    });
  }

  /**
   * Assign a custom font metrics Provider to this editor instance.
   */
  public final void setFontMetricsProvider(IFontMetricsProvider provider)
  {
    this.checkNotClosed();

    NativeFunctions.setFontMetricsProvider(this.nativeRef, provider);
  }

  /**
   * Set a part to be edited.
   * Use null as parameter value to stop edit mode and release any part attached
   */
  public final void setPart(ContentPart part)
  {
    this.checkNotClosed();

    if (part != null)
    {
      // The new part is checked before any state changes, so passing a closed part leaves the
      // editor untouched.
      part.checkNotClosed();
    }

    // Setting the same part again, including null twice, sends no events and makes no native call.
    if (part == this.part)
    {
      return;
    }

    // Order matters: listeners see the old part during partChanging, then the field and the native
    // part are switched, then partChanged rebuilds the tree for the new part.
    this.partChanging(this.part, part);
    this.part = part;
    // A zero handle detaches the native editor from any part.
    NativeFunctions.setPart(this.nativeRef, part == null ? 0 : part.nativeRef);
    this.partChanged();
  }

  /**
   * Set the style associated with the pen.
   *
   * @param style pen style formatted using CSS
   */
  public final void setPenStyle(String style)
  {
    this.checkNotClosed();

    NativeFunctions.setPenStyle(this.nativeRef, style);
  }

  /**
   * Set the style CSS classes associated with the pen.
   *
   * @param styleClasses a space separated list of style CSS classes
   */
  public final void setPenStyleClasses(String styleClasses)
  {
    this.checkNotClosed();

    NativeFunctions.setPenStyleClasses(this.nativeRef, styleClasses);
  }

  /**
   * Update the theme of the editor.
   * Can be used to update the style of text and decorations.
   */
  public final void setTheme(String css)
  {
    this.checkNotClosed();

    NativeFunctions.setTheme(this.nativeRef, css);
  }

  /**
   * Set the size of the renderer view.
   *
   * @param width the new width in pixels
   * @param height the new height in pixels
   */
  public void setViewSize(int width, int height)
  {
    this.checkNotClosed();

    // The sizes are passed on without any range check.
    NativeFunctions.setViewSize(this.nativeRef, width, height);
  }

  /**
   * Perform one undo.
   *
   * @see IEditorListener#contentChanged(Editor, String[])
   */
  public final void undo()
  {
    this.checkNotClosed();

    NativeFunctions.undo(this.nativeRef);
  }

  /**
   * Wait until engine is idle, meaning it has nothing more to recognize.
   */
  public final void waitForIdle()
  {
    this.checkNotClosed();

    NativeFunctions.waitForIdle(this.nativeRef);
  }

}
