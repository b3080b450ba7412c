package com.evtatec.iink;

import com.evtatec.util.IAutoCloseable;

import java.io.File;
import java.io.IOException;

/**
 * Class defining the engine used to create renderers and editors.
 */
public class Engine implements IAutoCloseable
{

  private Configuration configuration;

  /**
   * Handle to the native engine; zero means closed.
   */
  long nativeRef;

  /**
   * Create an engine.
   *
   * @param certificateBytes bytes constituting a valid application certificate.
   */
  private Engine(final byte[] certificateBytes)
  {
    // The native engine must exist first, since its configuration is read through the new handle.
    this.nativeRef = NativeFunctions.createEngine(certificateBytes);
    this.configuration = new Configuration(NativeFunctions.getConfiguration(nativeRef));
  }

  private final void checkNotClosed()
  {
    if (this.nativeRef == 0)
    {
      throw new IllegalStateException(Engine.class.getName() + " closed");
    }
  }

  /**
   * Create an engine.
   *
   * @param certificateBytes bytes constituting a valid application certificate.
   * @return an instance of an engine
   * @throws NullPointerException if the given certificate has a null value
   */
  public static final Engine create(final byte[] certificateBytes) throws IllegalArgumentException
  {
    // This is checked here because the private constructor hands the bytes straight to native
    // code.
    if (certificateBytes == null)
    {
      throw new NullPointerException("certificate is required");
    }

    return new Engine(certificateBytes);
  }

  /**
   * Close the engine and release held resources.
   * Note: No operation is permitted once an engine is closed.
   */
  @Override
  public final void close()
  {
    // The configuration is closed before the engine it was read from is destroyed. Both steps are
    // guarded, so a second close does nothing.
    if (this.configuration != null)
    {
      this.configuration.close();
      this.configuration = null;
    }

    if (this.nativeRef != 0)
    {
      NativeFunctions.destroyEngine(nativeRef);
      this.nativeRef = 0;
    }
  }

  /**
   * Create an editor instance.
   *
   * @param renderer a valid instance of a renderer
   * @return a valid instance of an editor bound to the engine and the renderer
   */
  public final Editor createEditor(final Renderer renderer)
  {
    this.checkNotClosed();

    // The renderer is not checked here; a null renderer fails in the Editor constructor.
    return new Editor(this, renderer);
  }

  /**
   * Create a content package.
   *
   * @param path Absolute path of the content package.
   * @return The created content package.
   * @throws IOException if creation of package has failed
   */
  public final ContentPackage createPackage(File path) throws IOException
  {
    this.checkNotClosed();

    // A null path throws NullPointerException; a relative path is made absolute against the
    // working directory.
    long contentPackageNativeRef = NativeFunctions.createPackage(this.nativeRef, path.getAbsolutePath());
    return new ContentPackage(this, contentPackageNativeRef);
  }

  /**
   * Create a renderer with a specific renderer target and the dpi of the screen on which it is rendered.
   *
   * @param dpiX the horizontal resolution of the screen in DPI. 96 is standard horizontal DPI for most software
   * @param dpiY the vertical resolution of the screen in DPI. 96 is standard vertical DPI for most software
   * @param renderTarget a valid instance of a renderTarget
   * @return a valid instance of a renderer
   * @throws NullPointerException if the given renderTarget has a null value
   */
  public final Renderer createRenderer(final float dpiX, final float dpiY, final IRenderTarget renderTarget)
  {
    // The null check comes before the closed check, so a null target gives NullPointerException
    // even on a closed engine.
    if (renderTarget == null)
    {
      throw new NullPointerException("renderTarget is required");
    }

    this.checkNotClosed();

    return new Renderer(this, dpiX, dpiY, renderTarget);
  }

  /**
   * Return the engine configuration instance.
   */
  public final Configuration getConfiguration()
  {
    this.checkNotClosed();

    // This is only reachable while the engine is open; close() also sets the field to null.
    return this.configuration;
  }

  /**
   * Get list of supported part types.
   */
  public final String[] getSupportedPartTypes()
  {
    this.checkNotClosed();

    return NativeFunctions.getSupportedPartTypes(nativeRef);
  }

  public final boolean isClosed()
  {
    return this.nativeRef == 0;
  }

  /**
   * Open a content package.
   *
   * @param path Absolute path of the content package.
   * @return The opened content package
   * @throws IOException Is thrown whenever the opening of package has failed
   */
  public final ContentPackage openPackage(File path) throws IOException
  {
    this.checkNotClosed();

    long contentPackageNativeRef = NativeFunctions.openPackage(this.nativeRef, path.getAbsolutePath());
    return new ContentPackage(this, contentPackageNativeRef);
  }

  /**
   * Create a content package.
   *
   * @param path Absolute path of the content package.
   * @return The created content package.
   * @throws IOException if creation of package has failed
   */
  public final ContentPackage createPackage(String path) throws IOException
  {
    this.checkNotClosed();

    // The string is passed unchanged, not made absolute as in the File overload.
    long contentPackageNativeRef = NativeFunctions.createPackage(this.nativeRef, path);
    return new ContentPackage(this, contentPackageNativeRef);
  }

  /**
   * Open a content package.
   *
   * @param path Absolute path of the content package.
   * @return The opened content package
   * @throws IOException Is thrown whenever the opening of package has failed
   */
  public final ContentPackage openPackage(String path) throws IOException
  {
    this.checkNotClosed();

    long contentPackageNativeRef = NativeFunctions.openPackage(this.nativeRef, path);
    return new ContentPackage(this, contentPackageNativeRef);
  }

}
