// Stand-in for the handwriting SDK's com.evtatec.iink.MimeType (vendor SDK not available here).
package com.evtatec.iink;

/**
 * Import/export formats. The native engine exchanges them by ordinal, so the order is fixed.
 */
public enum MimeType
{
  TEXT(true, false),
  HTML(true, false),
  MATHML(true, false),
  LATEX(true, false),
  GRAPHML(true, false),
  MUSICXML(true, false),
  SVG(true, false),
  JIIX(true, false),
  JPEG(false, true),
  PNG(false, true),
  GIF(false, true),
  PDF(false, false),
  DOCX(false, false),
  PPTX(false, false),
  OFFICE_CLIPBOARD(false, false);

  private final boolean textual;
  private final boolean image;

  MimeType(boolean textual, boolean image)
  {
    this.textual = textual;
    this.image = image;
  }

  public final boolean isTextual()
  {
    return textual;
  }

  public final boolean isImage()
  {
    return image;
  }
}
