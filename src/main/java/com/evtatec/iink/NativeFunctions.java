/*
 * Declares the Java side of the JNI bridge to the native engine, as static native methods that
 * only classes in this package can reach. Native objects (engine, configuration, editor, renderer,
 * package, part, metadata) are passed around as long handles: create, open and get calls return a
 * handle, later calls take it as their first argument, and destroy calls release it. Renderer
 * shows the pattern: it keeps the handle from createRenderer, treats zero as closed, checks it
 * before each call, and zeroes it after destroyRenderer. The static initializer runs
 * NativeLibrary.init before any of these methods is used.
 */
package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Rectangle;
import com.evtatec.iink.graphics.Style;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.iink.text.IFontMetricsProvider;
import com.evtatec.util.IPredicate;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.Map;

class NativeFunctions
{
  static
  {
    // Runs once, when the class is first initialized, so NativeLibrary.init always comes before
    // the first native call made through this class.
    NativeLibrary.init();
  }

  static final native void destroyEngine(long engineRef);
  /**
   * Takes the certificate bytes and returns the engine handle that later calls receive as
   * engineRef.
   */
  static final native long createEngine(byte[] certificate);
  static final native void setFontMetricsProvider(long engineRef, IFontMetricsProvider provider);
  /**
   * Needs both an engine handle and a renderer handle, so the renderer must be created before the
   * editor.
   */
  static final native long createEditor(long engineRef, long rendererRef, Editor editor);
  /**
   * Renderer's constructor passes itself and its render target here, then stores the returned
   * handle as its nativeRef.
   */
  static final native long createRenderer(long engineRef, float xdpi, float ydpi, IRenderTarget callback, Renderer renderer);
  static final native long getConfiguration(long engineRef);
  static final native long createPackage(long engineRef, final String filePath) throws IOException;
  static final native long openPackage(long engineRef, final String filePath) throws IOException;
  static final native void setConfigurationListener(long engineRef, Configuration listener);
  static final native String getString(long configRef, final String key);
  /**
   * The methods ending in 2 take a fallback value for the key, while the plain getters take none.
   */
  static final native String getString2(long configRef, final String key, String defaultValue);
  static final native double getNumber(long configRef, final String key);
  static final native double getNumber2(long configRef, final String key, final double defaultValue);
  static final native boolean getBoolean(long configRef, final String key);
  static final native boolean getBoolean2(long configRef, final String key, boolean defaultValue);
  static final native String[] getStringArray(long configRef, String key);
  /**
   * Returns a handle to a nested section, which can be passed as configRef to the getters and
   * setters here.
   */
  static final native long getSection(long configRef, final String key);
  static final native void setString(long configRef, final String key, final String value);
  static final native void setNumber(long configRef, final String key, final double value);
  static final native void setBoolean(long configRef, final String key, final boolean value);
  static final native void setStringArray(long configRef, String key, String[] value);
  /**
   * Releases a configuration handle from getConfiguration or getSection.
   */
  static final native void destroyConfiguration(long nativeRef);
  static final native long getPartMetadata(long editorRef);
  static final native String getPartType(long editorRef);
  static final native String getPartId(long editorRef);
  static final native String getTheme(long editorRef);
  static final native String getPenStyle(long editorRef);
  static final native void setPenStyle(long editorRef, String penStyle);
  static final native String getPenStyleClasses(long editorRef);
  static final native void setPenStyleClasses(long editorRef, String penStyleClasses);
  /**
   * Each of these three calls returns mime types as int codes, for the type given.
   */
  static final native int[] getSupportedImportMimeTypes(long editorRef, String type);
  static final native int[] getSupportedExportMimeTypes(long editorRef, String type);
  static final native int[] getSupportedAddBlockDataMimeTypes(long editorRef, String type);
  static final native boolean canUndo(long editorRef);
  static final native boolean canRedo(long editorRef);
  static final native void undo(long editorRef);
  static final native void redo(long editorRef);
  /**
   * The predicate receives each style class name and decides whether that class appears in the
   * returned map.
   */
  static final native Map<String, Style> listStyleClasses(long nativeRef, IPredicate<String> classNameFilter);

  /**
   * Builds Java ContentNode objects for the given ContentTree and returns the node it builds.
   */
  final static native ContentNode createContentNodes(long nativeRef, ContentTree contentTree);
  final static native void registerStroker(long nativeRef, String name, IStrokerFactory factory);
  final static native void unregisterStroker(long nativeRef, String name);
  final static native String hitBlock(long nativeRef, float x, float y);
  final static native String addBlock(long nativeRef, float x, float y, String data, int mimeType, String layerid);
  /**
   * Takes the id returned by drawModelAsync; Renderer.drawModel calls drawModelAsync and then this
   * method, in that order.
   */
  final static native void commitModelDraw(long nativeRef, long drawId);
  final static native void removeBlock(long nativeRef, String id);
  final static native String doExport1(long nativeRef, String type, int mimeTypes);
  final static native void doExport2(long nativeRef, String path, String partId, int mimeTypes, IImageDrawer imageDrawer);
  final static native void doExport3(long nativeRef, String partId, WritableByteChannel stream, int mimeTypes, IImageDrawer imageDrawer);
  /**
   * Returns a draw id rather than finishing the draw, so the caller must pass that id to
   * commitModelDraw.
   */
  final static native long drawModelAsync(long nativeRef, int left, int top, int right, int bottom, ICanvas canvas);
  final static native float getPixelSize(long nativeRef);
  final static native float getDpiX(long nativeRef);
  final static native float getDpiY(long nativeRef);
  final static native void drawBackground(long nativeRef, int left, int top, int right, int bottom, ICanvas canvas);
  final static native void drawCaptureStrokes(long nativeRef, int left, int top, int right, int bottom, ICanvas canvas);
  final static native void drawTemporaryItems(long nativeRef, int left, int top, int right, int bottom, ICanvas canvas);

  final static native void setTheme(long nativeRef,String theme);
  final static native void waitForIdle(long nativeRef);
  final static native void injectJson(long nativeRef,String jiix);
  final static native void copy(long nativeRef,String selector);
  final static native void doImport(long nativeRef,int type, String data, String mimeType);
  /**
   * This call and the three after it can throw IOException when package storage fails.
   */
  final static native void saveToTemp(long nativeRef) throws IOException;
  final static native void saveAs(long nativeRef,final String filePath) throws IOException;
  final static native void save(long nativeRef) throws IOException;
  final static native void extractObject(long nativeRef,String partId, String objectName) throws IOException;
  /**
   * Parts are handles too: createPart and both getters return one, and indexOfPart and setPart
   * take one.
   */
  final static native long createPart(long nativeRef,String partType);
  final static native long getPartByIndex(long nativeRef,int index);
  final static native long getPartById(long nativeRef,String id);
  final static native int getPartCount(long nativeRef);
  final static native int indexOfPart(long nativeRef, long part);
  final static native void setPart(long nativeRef, long part);
  final static native Rectangle getPartViewBox(long nativeRef);
  /**
   * Sends a batch of pointer events in one call; the flag marks them as temporary.
   */
  final static native void pointerEvents(long nativeRef, final PointerEvent[] events, boolean temporary);
  /**
   * Unlike move, up and cancel, pointerDown returns a String.
   */
  final static native String pointerDown(long nativeRef, float x, float y, long timeMS, float force, int pointerType, int pointerId);
  final static native void pointerMove(long nativeRef, float x, float y, long timeMS, float force, int pointerType, int pointerId);
  final static native void pointerUp(long nativeRef, float x, float y, long timeMS, float force, int pointerType, int pointerId);
  final static native void pointerCancel(long nativeRef, int pointerId);
  final static native void setPackageMetadata(long nativeRef,long metadataRef);
  final static native String addImage(long nativeRef,float x, float y, String content, int type);
  final static native void clear(long nativeRef);
  /**
   * Takes a Point offset to clamp; the method returns nothing.
   */
  final static native void clampViewOffset(long nativeRef,Point offset);
  final static native void setViewSize(long nativeRef,int w, int h);
  final static native void setViewOffset(long nativeRef,float x, float y);
  final static native Point getViewOffset(long nativeRef);
  /**
   * Renderer documents an IllegalArgumentException for a zero or negative scale, and the same for
   * zoom and zoomAt when the resulting scale would be zero or negative.
   */
  final static native void setViewScale(long nativeRef,float scale);
  final static native float getViewScale(long nativeRef);
  final static native void zoomAt(long nativeRef,float x, float y, float value);
  final static native void zoom(long nativeRef,float value);
  final static native Transform getViewTransform(long nativeRef);
  final static native void convert(long nativeRef,String selector, int targetMimeType);
  final static native int[] getSupportedTargetConversionStates(long nativeRef,String selector);
  final static native void paste(long nativeRef,float x, float y);
  final static native boolean isEmpty(long nativeRef,String selector);
  final static native String[] getSupportedAddBlockTypes(long nativeRef);
  final static native int getPossibleUndoCount(long nativeRef);
  final static native int getUndoStackIndex(long nativeRef);
  final static native void setPartMetadata(long nativeRef,long metadataRef);
  final static native long getPackageMetadata(long nativeRef);
  /**
   * Each destroy call releases the native object behind the handle, so that handle must not be
   * passed to any call afterwards.
   */
  final static native void destroyPart(long nativeRef);
  final static native void destroyEditor(long nativeRef);
  final static native void destroyPackage(long nativeRef);
  final static native void destroyParameterSet(long nativeRef);

  /**
   * Renderer.close calls this only while its handle is non-zero and then sets the handle to 0, so
   * closing twice never destroys the renderer twice.
   */
  final static native void destroyRenderer(long nativeRef);
  final static native boolean isIdle(long nativeRef);
  final static native boolean isScrollAllowed(long nativeRef);
  final static native String[] getSupportedPartTypes(long nativeRef);
}
