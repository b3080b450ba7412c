package com.evtatec.iink;

import com.evtatec.iink.graphics.ICanvas;
import com.evtatec.iink.graphics.IStrokerFactory;
import com.evtatec.iink.graphics.Point;
import com.evtatec.iink.graphics.Transform;
import com.evtatec.util.IAutoCloseable;

/**
 * The {@code Renderer} class declares methods for rendering various parts of a document on any
 * {@link ICanvas}.
 */
public class Renderer implements IAutoCloseable
{
  /**
   * Native handle, where 0 means closed. It is package-private so that other classes in this
   * package can pass it to NativeFunctions.
   */
  long nativeRef;

  private ListenerList<IRendererListener> listeners;
  private IRenderTarget renderTarget;

  /**
   * Guard used by every method that reaches the native side. Once close has run, these methods
   * throw IllegalStateException instead of passing a zero handle.
   */
  private final void checkNotClosed()
  {
    if (nativeRef == 0)
    {
      throw new IllegalStateException(Renderer.class.getName() + " closed");
    }
  }

  Renderer(Engine engine, float xdpi, float ydpi, IRenderTarget renderTarget)
  {
    // The native renderer receives this object before the fields below are set. Anything that
    // reaches back into it during creation sees renderTarget and listeners as null.
    this.nativeRef = NativeFunctions.createRenderer(engine.nativeRef, xdpi, ydpi, renderTarget, this);
    this.renderTarget = renderTarget;
    this.listeners = new ListenerList<IRendererListener>();
  }

  /**
   * Constructor wrapping an existing native renderer.
   *
   * @param nativeRef    pointer to the native renderer
   * @param renderTarget the render target
   */
  Renderer(long nativeRef, IRenderTarget renderTarget)
  {
    // This instance owns the handle it wraps: close destroys it exactly as it would for a renderer
    // created by the other constructor.
    this.nativeRef = nativeRef;
    this.renderTarget = renderTarget;
    this.listeners = new ListenerList<IRendererListener>();
  }

  /**
   * Add listener for renderer events.
   *
   * @param listener the listener to add
   * @see {@link IRendererListener}
   */
  public final void addListener(IRendererListener listener)
  {
    // Does not check for closed, so listeners can still be added or removed after close.
    listeners.add(listener);
  }

  /**
   * Closes this resource, relinquishing any underlying resources.
   * This method can safely be called several times.
   */
  @Override
  public final void close()
  {
    // Zeroing the handle after the destroy call makes repeated closes no-ops and makes later
    // guarded calls throw. The handle is not zeroed if destroyRenderer throws.
    if (nativeRef != 0)
    {
      NativeFunctions.destroyRenderer(nativeRef);
      nativeRef = 0;
    }
  }

  /**
   *
   * @param drawId The id returned by {@link #drawModelAsync(int, int, int, int, ICanvas)}
   */
  public final void commitModelDraw(long drawId)
  {
    checkNotClosed();
    NativeFunctions.commitModelDraw(nativeRef, drawId);
  }

  /**
   * Draw background to the given Canvas
   * <p>
   * paint layer from top/left point
   *
   * @param left   x of the top left of draw zone
   * @param top    y of the top left of draw zone
   * @param right  width of drawing zone
   * @param bottom height of drawing zone
   * @param canvas Opaque backing store for graphics commands
   * @see ICanvas
   */
  public final void drawBackground(int left, int top, int right, int bottom, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawBackground(nativeRef, left, top, right, bottom, canvas);
  }

  /**
   * Draw captured strokes to the given Canvas
   * <p>
   * paint layer from top/left point
   *
   * @param left   x of the top left of draw zone
   * @param top    y of the top left of draw zone
   * @param right  width of drawing zone
   * @param bottom height of drawing zone
   * @param canvas Opaque backing store for graphics commands
   * @see ICanvas
   */
  public final void drawCaptureStrokes(int left, int top, int right, int bottom, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawCaptureStrokes(nativeRef, left, top, right, bottom, canvas);
  }

  /**
   * Draws the whole model to the given Canvas, using the current view transform.
   *
   * @param left   x of the top left of draw zone
   * @param top    y of the top left of draw zone
   * @param right  width of drawing zone
   * @param bottom height of drawing zone
   * @param canvas Opaque backing store for graphics commands
   */
  public final void drawModel(int left, int top, int right, int bottom, ICanvas canvas)
  {
    // Equivalent to drawModelAsync followed at once by commitModelDraw with its id. On a closed
    // renderer the first call throws, so the commit is never reached.
    commitModelDraw(this.drawModelAsync(left, top, right, bottom, canvas));
  }

  /**
   * Draws the model to the given Canvas; the draw must then be committed.
   * <p>
   * paint layer from top/left point
   *
   * @param left   x of the top left of draw zone
   * @param top    y of the top left of draw zone
   * @param right  width of drawing zone
   * @param bottom height of drawing zone
   * @param canvas Opaque backing store for graphics commands
   * @return the id to pass to {@link #commitModelDraw(long)}
   * @see ICanvas
   */
  public final long drawModelAsync(int left, int top, int right, int bottom, ICanvas canvas)
  {
    checkNotClosed();
    // The returned id must reach commitModelDraw on this same renderer.
    return NativeFunctions.drawModelAsync(nativeRef, left, top, right, bottom, canvas);
  }

  /**
   * Draw temporary items
   *
   * @param left   x of the top left of draw zone
   * @param top    y of the top left of draw zone
   * @param right  width of drawing zone
   * @param bottom height of drawing zone
   * @param canvas Opaque backing store for graphics commands
   * @see ICanvas
   */
  public final void drawTemporaryItems(int left, int top, int right, int bottom, ICanvas canvas)
  {
    checkNotClosed();
    NativeFunctions.drawTemporaryItems(nativeRef, left, top, right, bottom, canvas);
  }

  /**
   * Gets the horizontal pixel density, in dpi
   *
   * @return the horizontal pixel density
   */
  public float getDpiX()
  {
    checkNotClosed();
    return NativeFunctions.getDpiX(nativeRef);
  }

  /**
   * Gets the vertical pixel density, in dpi
   *
   * @return the vertical pixel density
   */
  public float getDpiY()
  {
    checkNotClosed();
    return NativeFunctions.getDpiY(nativeRef);
  }

  /**
   * Retrieves the pixel size, in mm
   * <p>
   * The pixel size is correlated to the dpi, pixel size identifies the physical dimension
   * of a pixel in mm at the given dpi.
   *
   * @return Pixel size in mm
   */
  public float getPixelSize()
  {
    checkNotClosed();
    return NativeFunctions.getPixelSize(nativeRef);
  }

  /**
   * Gets the renderer render target the renderer has been created with.
   *
   * @return render target
   */
  public IRenderTarget getRenderTarget()
  {
    // Not guarded, so it keeps returning the target after close.
    return this.renderTarget;
  }

  /**
   * Gets the current view offset
   *
   * @return the view offset
   */
  public final Point getViewOffset()
  {
    checkNotClosed();
    return NativeFunctions.getViewOffset(nativeRef);
  }

  /**
   * Gets the view scale
   *
   * @return the view scale
   */
  public final float getViewScale()
  {
    checkNotClosed();
    return NativeFunctions.getViewScale(nativeRef);
  }

  /**
   * Gets the view transform
   *
   * @return the view transform
   */
  public Transform getViewTransform()
  {
    checkNotClosed();
    return NativeFunctions.getViewTransform(nativeRef);
  }

  /**
   * <p>Answers whether or not this resource is closed</p>
   *
   * @return {@code true} if this resource is closed, {@code false} otherwise.
   */
  public final boolean isClosed()
  {
    // Reads the same sentinel that close sets.
    return nativeRef == 0;
  }

  /**
   * Registers a custom stroker implementation.
   * <p>
   * This method allows a {@link Renderer} instance to use a custom stroker factory.
   *
   * @param strokerType the stroker to register
   * @param factory     the stroker factory to register
   */
  public final void registerStroker(String strokerType, IStrokerFactory factory)
  {
    checkNotClosed();
    NativeFunctions.registerStroker(nativeRef, strokerType, factory);
  }

  /**
   * Removes a registered listener for renderer events.
   *
   * @param listener the listener to remove
   * @see {@link IRendererListener}
   */
  public final void removeListener(IRendererListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Sets the view offset coordinates on the renderer
   *
   * @param x x offset in pixels
   * @param y y offset in pixels
   */
  public final void setViewOffset(float x, float y)
  {
    checkNotClosed();
    NativeFunctions.setViewOffset(nativeRef, x, y);
  }

  /**
   * Sets the view scale
   *
   * @param scale the scale to set
   * @throws IllegalArgumentException if the scale is zero or negative
   */
  public final void setViewScale(float scale) throws IllegalArgumentException
  {
    checkNotClosed();
    // The Java side does no range check. The IllegalArgumentException declared for zero or
    // negative scales can only come from the native call.
    NativeFunctions.setViewScale(nativeRef, scale);
  }

  /**
   * Unregisters a custom stroker implementation
   * <p>
   * This method allows a {@link Renderer} instance to stop using a custom stroker factory
   *
   * @param strokerType the stroker to unregister
   * @see {@link #registerStroker(String, IStrokerFactory)}
   */
  public final void unregisterStroker(String strokerType)
  {
    checkNotClosed();
    NativeFunctions.unregisterStroker(nativeRef, strokerType);
  }

  /**
   * Fans out to every registered listener, passing this renderer. It does not check for closed, so
   * it runs even after close.
   */
  final void viewTransformChanged()
  {
    listeners.forEach(new ListenerList.Consumer<IRendererListener>()
    {
      @Override
      public void accept(IRendererListener listener)
      {
        listener.viewTransformChanged(Renderer.this);
      }
    });
  }

  /**
   * Sets the view scale relative to the current one
   *
   * @param scale the scale to apply
   * @throws IllegalArgumentException if the new scale is zero or negative
   */
  public final void zoom(float scale) throws IllegalArgumentException
  {
    checkNotClosed();
    NativeFunctions.zoom(nativeRef, scale);
  }

  /**
   * Sets the view scale relative to the current one to apply at a given center coordinates
   *
   * @param center the center coordinates
   * @param scale  the scale to apply
   * @throws IllegalArgumentException the new scale is zero or negative
   */
  public final void zoomAt(Point center, float scale) throws IllegalArgumentException
  {
    checkNotClosed();
    // The closed check comes first, so a closed renderer throws IllegalStateException even when
    // center is null. On an open renderer a null center throws NullPointerException before the
    // native call.
    NativeFunctions.zoomAt(nativeRef, center.x, center.y, scale);
  }

}
