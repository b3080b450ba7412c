/*
 * Converts raw pixel data in many source formats into one reusable output buffer of 32-bit pixels.
 * That buffer is either an int array of ARGB values or a byte array with four bytes per pixel. The
 * constructor stores the geometry and derives a byte row pitch from the pitch mode. It copies
 * whatever masks, palette or tables the layout code calls for, then sizes the buffer; setSize
 * resizes it later. Each convert call runs convertRegion over the whole image, which picks a loop
 * by the format code, writes into the shared buffer and updates alphaSeen and byteOutput.
 * allocateBuffer must run before the full-size array is made, since it fixes the element type.
 */
package app.image.pixel;

public class PixelConverter {

    /**
     * Becomes true as soon as a converted pixel is found not fully opaque; nothing in this class
     * ever sets it back to false.
     */
    private boolean alphaSeen;
    private int paletteCount;
    /**
     * Palette index treated as fully transparent; read only by the variant 2 loop of format 13.
     */
    private int transparentIndex;
    private boolean hasTransparency;
    private int format, width, height, layout, flags;
    /**
     * stride counts source elements per row (ints, shorts or bytes, by format), and bitsPerIndex
     * is the index width used by format 12.
     */
    private int pitchMode, pixelCount, bitsPerIndex, stride, channelCount;
    private boolean hasAlpha, byteOutput;
    /**
     * Chooses among the three format 13 loops: 1 for opaque, 2 for a single transparent index,
     * anything else for per-entry palette alpha.
     */
    private int variant;
    private int[] tableA, tableB;
    private int[] palette;
    private int[] lookupA;
    /**
     * Bit masks of a packed 16-bit pixel, filled only for layout 1 and read by formats 8 and 9.
     */
    private int redMask, greenMask, blueMask, alphaMask;
    /**
     * Each shift is the mask's trailing zero count and each scale is the largest value the
     * channel's bit count can hold.
     */
    private int redShift, redScale, greenShift, greenScale;
    private int blueShift, blueScale, alphaShift, alphaScale;
    /**
     * Byte distance between source rows for the byte-based formats; the int, short and indexed
     * formats step by stride instead.
     */
    private int rowStride;
    /**
     * Holds either an int[] or a byte[]; convertRegion casts it to whichever its format expects,
     * so a mismatch throws ClassCastException.
     */
    private Object buffer;
    private int bytesPerRow;
    private boolean ready;

    public PixelConverter(int format, int width, int height, int layout, int flags,
                          int reserved, int pitchMode, int pixelCount, int bitsPerIndex, int stride,
                          int[] channelBits, int[] masks, int paletteSize, int[] paletteColors,
                          int transparent, boolean transparency, int[] firstTable, int[] secondTable,
                          int channelCount, boolean hasAlpha, boolean byteOutput, int variant) {

        this.format = format;
        this.width = width;
        this.height = height;
        this.layout = layout;
        this.flags = flags;
        this.pitchMode = pitchMode;
        this.pixelCount = pixelCount;
        this.bitsPerIndex = bitsPerIndex;
        this.stride = stride;
        this.channelCount = channelCount;
        this.hasAlpha = hasAlpha;
        this.byteOutput = byteOutput;
        this.variant = variant;

        // Pitch mode 1 doubles the stride and mode 3 quadruples it, so a stride of 640 gives 1280
        // or 2560. Any other mode leaves rowStride at 0.
        if (pitchMode == 0) rowStride = stride;
        else if (pitchMode == 1) rowStride = stride << 1;
        else if (pitchMode == 3) rowStride = stride << 2;

        int i;
        // Layout codes other than 1, 2 and 3 copy nothing, and the related fields keep their
        // defaults.
        switch (layout) {
            case 1:
                lookupA = new int[pixelCount];
                for (i = 0; i < pixelCount; i++)
                    lookupA[i] = channelBits[i];

                // i is reused as a cursor over masks, which are taken in red, green, blue order,
                // plus alpha only when hasAlpha. masks therefore needs three or four entries.
                i = 0;
                redMask = masks[i++];
                greenMask = masks[i++];
                blueMask = masks[i++];
                if (hasAlpha) alphaMask = masks[i++];

                // Example: a red mask of 0xF800 with 5 red bits gives a shift of 11 and a scale of
                // 31. A 6-bit green channel gives a scale of 63.
                redShift = countTrailingZeros(redMask);
                redScale = (1 << channelBits[0]) - 1;
                greenShift = countTrailingZeros(greenMask);
                greenScale = (1 << channelBits[1]) - 1;
                blueShift = countTrailingZeros(blueMask);
                blueScale = (1 << channelBits[2]) - 1;
                if (hasAlpha) {
                    alphaShift = countTrailingZeros(alphaMask);
                    alphaScale = (1 << channelBits[3]) - 1;
                }
                break;

            case 2:
                // The palette is copied at paletteSize length, so paletteColors must hold at least
                // that many entries or the copy throws ArrayIndexOutOfBoundsException.
                paletteCount = paletteSize;
                transparentIndex = transparent;
                hasTransparency = transparency;
                palette = new int[paletteCount];
                for (i = 0; i < paletteCount; i++)
                    palette[i] = paletteColors[i];
                break;

            // Both tables are copied at pixelCount length, so each source array must hold at least
            // pixelCount entries.
            case 3:
                tableA = new int[pixelCount];
                for (i = 0; i < pixelCount; i++)
                    tableA[i] = firstTable[i];
                tableB = new int[pixelCount];
                for (i = 0; i < pixelCount; i++)
                    tableB[i] = secondTable[i];
                break;
        }

        ready = true;
        // Every output pixel takes four bytes. multiplyExact throws ArithmeticException on
        // overflow instead of wrapping to a small or negative size.
        bytesPerRow = Math.multiplyExact(this.width, 4);
        // allocateBuffer only sets the element type through a one-element placeholder, and the
        // next statement replaces it with a full-size array of the same kind. A 100x50 image gets
        // 5000 ints or 20000 bytes. A format allocateBuffer does not list leaves buffer null here,
        // which yields a byte array.
        this.allocateBuffer();
        buffer = (buffer instanceof int[]) ? new int[Math.multiplyExact(this.width, this.height)]
                : new byte[Math.multiplyExact(bytesPerRow, this.height)];
    }

    public void setSize(int newWidth, int newHeight) {
        // Both strides are rounded down to a multiple of the new width, so a stride of 100 with a
        // new width of 30 becomes 90. A new width of 0 throws ArithmeticException on the division.
        stride = stride / newWidth * newWidth;
        rowStride = rowStride / newWidth * newWidth;
        width = newWidth;
        height = newHeight;
        bytesPerRow = Math.multiplyExact(width, 4);
        // For a format allocateBuffer does not list, the previous buffer's element type is kept.
        // Format 2 follows byteOutput as the last conversion left it.
        this.allocateBuffer();
        buffer = (buffer instanceof int[]) ? new int[Math.multiplyExact(width, height)]
                : new byte[Math.multiplyExact(bytesPerRow, height)];
    }

    /**
     * Drops the tables and the buffer so they can be collected. setSize reallocates only the
     * buffer, not the palette, lookup or tables.
     */
    public void release() {
        lookupA = null;
        palette = null;
        tableA = null;
        tableB = null;
        buffer = null;
    }

    /**
     * The returned object is the converter's own buffer, not a copy, so the next convert or
     * setSize call overwrites or replaces what the caller holds.
     */
    public Object convert(Object source, boolean premultiplied) {
        this.convertRegion(source, premultiplied, 0, 0, width, height);
        return buffer;
    }

    /**
     * Offsets are in pixels. Destination rows are regionWidth long, so the destination start is
     * top * regionWidth + left; for the full image this matches the image width.
     */
    void convertRegion(Object source, boolean premultiplied, int left, int top, int regionWidth, int regionHeight) {
        switch (format) {

            // Copies int pixels and forces the top byte to 0xff, making every output pixel fully
            // opaque whatever the source alpha was.
            case 1: {
                int[] inSrc = (int[]) source;
                int[] outDst = (int[]) buffer;
                int dstBase = top * regionWidth + left;
                int srcBase = top * stride + left;
                for (int y = 0; y < regionHeight; ++y) {
                    int dst = dstBase;
                    int idx = srcBase;
                    for (int x = 0; x < regionWidth; ++x) {
                        outDst[dst++] = inSrc[idx++] | 0xff000000;
                    }
                    srcBase += stride;
                    dstBase += regionWidth;
                }
                break;
            }

            // The premultiplied branch works on byte arrays and the other branch on int arrays.
            // The buffer type chosen by allocateBuffer from byteOutput must therefore match the
            // flag passed in.
            case 2: {
                if (premultiplied) {
                    int srcStride = rowStride;
                    int outRowBytes = regionWidth << 2;
                    // Addition binds tighter than the shift, so this is the last byte of the
                    // region's last pixel. Example: left 2 and regionWidth 3 give (5 << 2) - 1 =
                    // 19. Each row is then walked from right to left in steps of four.
                    int srcRow = top * srcStride + (left + regionWidth << 2) - 1;
                    int dstRow = top * outRowBytes + (left + regionWidth << 2) - 1;
                    byte[] srcBytes = (byte[]) source;
                    byte[] dstBytes = (byte[]) buffer;
                    for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                        for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                             srcIdx -= 4, bufIdx -= 4, --count) {
                            // The byte at offset 3 of each pixel is alpha. Java bytes are signed,
                            // so opaque 0xff compares as (byte) 0xff, which is -1.
                            byte alpha = srcBytes[srcIdx];
                            dstBytes[bufIdx] = alpha;
                            // Only non-opaque pixels pass their three colour bytes through
                            // AlphaMath.multiply; opaque pixels are copied unchanged.
                            if (alpha != (byte) 0xff) {
                                dstBytes[bufIdx - 1] = AlphaMath.multiply(alpha, srcBytes[srcIdx - 1]);
                                dstBytes[bufIdx - 2] = AlphaMath.multiply(alpha, srcBytes[srcIdx - 2]);
                                dstBytes[bufIdx - 3] = AlphaMath.multiply(alpha, srcBytes[srcIdx - 3]);
                                alphaSeen = true;
                            } else {
                                dstBytes[bufIdx - 1] = srcBytes[srcIdx - 1];
                                dstBytes[bufIdx - 2] = srcBytes[srcIdx - 2];
                                dstBytes[bufIdx - 3] = srcBytes[srcIdx - 3];
                            }
                        }
                    }
                    // Records that this call produced byte output, so the next allocateBuffer for
                    // format 2 picks a byte array.
                    byteOutput = true;
                } else {
                    // Plain int copy with no alpha change. dstStart and dstEnd bound one
                    // destination row and both move on by regionWidth per row.
                    int srcStride = stride;
                    int srcRow = top * srcStride + left;
                    int dstStart = top * regionWidth + left;
                    int dstEnd = regionWidth + dstStart;
                    int[] inPixels = (int[]) source;
                    int[] outPixels = (int[]) buffer;
                    for (int yy = 0; yy < regionHeight; ++yy) {
                        int idx = srcRow;
                        for (int yx = dstStart; yx < dstEnd; ++yx)
                            outPixels[yx] = inPixels[idx++];
                        srcRow += srcStride;
                        dstStart += regionWidth;
                        dstEnd += regionWidth;
                    }
                    byteOutput = false;
                }
                break;
            }

            // Same four-byte layout as format 2, with alpha at offset 3, but source and
            // destination are always byte arrays.
            case 3: {
                int srcStride = rowStride;
                int outRowBytes = regionWidth << 2;
                int srcRow = top * srcStride + (left + regionWidth << 2) - 1;
                int dstRow = top * outRowBytes + (left + regionWidth << 2) - 1;
                byte[] srcBytes = (byte[]) source;
                byte[] dstBytes = (byte[]) buffer;
                if (premultiplied) {
                    for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                        for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                             srcIdx -= 4, bufIdx -= 4, --count) {
                            byte alpha = srcBytes[srcIdx];
                            dstBytes[bufIdx] = alpha;
                            dstBytes[bufIdx - 1] = srcBytes[srcIdx - 1];
                            dstBytes[bufIdx - 2] = srcBytes[srcIdx - 2];
                            dstBytes[bufIdx - 3] = srcBytes[srcIdx - 3];
                            // The premultiplied path copies bytes unchanged and only notes whether
                            // any alpha below 0xff appeared.
                            if (alpha != (byte) 0xff) alphaSeen = true;
                        }
                    }
                    byteOutput = true;
                    break;
                }
                // The other path passes every colour byte through AlphaMath.divide with its alpha,
                // including opaque pixels.
                for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                    for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                         srcIdx -= 4, bufIdx -= 4, --count) {
                        byte alpha = srcBytes[srcIdx];
                        dstBytes[bufIdx] = alpha;
                        dstBytes[bufIdx - 1] = AlphaMath.divide(alpha, srcBytes[srcIdx - 1]);
                        dstBytes[bufIdx - 2] = AlphaMath.divide(alpha, srcBytes[srcIdx - 2]);
                        dstBytes[bufIdx - 3] = AlphaMath.divide(alpha, srcBytes[srcIdx - 3]);
                    }
                }
                byteOutput = false;
                break;
            }

            // Output alpha is forced to 0xff (-1 as a byte), and the source byte at offset 3 is
            // ignored.
            case 4: {
                int srcStride = rowStride;
                int outRowBytes = regionWidth << 2;
                int srcRow = top * srcStride + (left + regionWidth << 2) - 1;
                int dstRow = top * outRowBytes + (left + regionWidth << 2) - 1;
                byte[] srcBytes = (byte[]) source;
                byte[] dstBytes = (byte[]) buffer;
                for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                    for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                         srcIdx -= 4, bufIdx -= 4, --count) {
                        dstBytes[bufIdx] = -1;
                        // The first and third colour bytes swap places: source offset 2 goes to
                        // output offset 0 and source offset 0 to output offset 2, while the middle
                        // byte stays put.
                        dstBytes[bufIdx - 3] = srcBytes[srcIdx - 1];
                        dstBytes[bufIdx - 2] = srcBytes[srcIdx - 2];
                        dstBytes[bufIdx - 1] = srcBytes[srcIdx - 3];
                    }
                }
                break;
            }

            // Expands three-byte source pixels to four-byte output pixels, keeping byte order and
            // adding 0xff at offset 3.
            case 5: {
                int srcStride = rowStride;
                int outRowBytes = regionWidth << 2;
                // Source pixels are three bytes wide, so the row end is 3 * (left + regionWidth) -
                // 1. Example: left 0 and regionWidth 4 give source byte 11 and output byte 15.
                int srcRow = top * srcStride + 3 * (left + regionWidth) - 1;
                int dstRow = top * outRowBytes + ((left + regionWidth) << 2) - 1;
                byte[] srcBytes = (byte[]) source;
                byte[] dstBytes = (byte[]) buffer;
                for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                    for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                         srcIdx -= 3, bufIdx -= 4, --count) {
                        dstBytes[bufIdx] = -1;
                        dstBytes[bufIdx - 1] = srcBytes[srcIdx];
                        dstBytes[bufIdx - 2] = srcBytes[srcIdx - 1];
                        dstBytes[bufIdx - 3] = srcBytes[srcIdx - 2];
                    }
                }
                break;
            }

            // The source carries alpha at offset 0 and colours at offsets 1 to 3. The output moves
            // alpha to offset 3 and shifts the colours down one place in the same order: [A,x,y,z]
            // becomes [x,y,z,A].
            case 6: {
                int srcStride = rowStride;
                int outRowBytes = regionWidth << 2;
                int srcRow = top * srcStride + (left + regionWidth << 2) - 1;
                int dstRow = top * outRowBytes + (left + regionWidth << 2) - 1;
                byte[] srcBytes = (byte[]) source;
                byte[] dstBytes = (byte[]) buffer;
                if (premultiplied) {
                    for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                        for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                             srcIdx -= 4, bufIdx -= 4, --count) {
                            // Reading starts at the pixel's last byte, so c1 is source offset 3
                            // and alpha is source offset 0.
                            byte c1 = srcBytes[srcIdx];
                            byte c2 = srcBytes[srcIdx - 1];
                            byte c3 = srcBytes[srcIdx - 2];
                            byte alpha = srcBytes[srcIdx - 3];
                            dstBytes[bufIdx] = alpha;
                            if (alpha != (byte) 0xff) {
                                dstBytes[bufIdx - 1] = AlphaMath.multiply(alpha, c1);
                                dstBytes[bufIdx - 2] = AlphaMath.multiply(alpha, c2);
                                dstBytes[bufIdx - 3] = AlphaMath.multiply(alpha, c3);
                                alphaSeen = true;
                            } else {
                                dstBytes[bufIdx - 1] = c1;
                                dstBytes[bufIdx - 2] = c2;
                                dstBytes[bufIdx - 3] = c3;
                            }
                        }
                    }
                    byteOutput = true;
                    break;
                }
                for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                    for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                         srcIdx -= 4, bufIdx -= 4, --count) {
                        byte c1 = srcBytes[srcIdx];
                        byte c2 = srcBytes[srcIdx - 1];
                        byte c3 = srcBytes[srcIdx - 2];
                        byte alpha = srcBytes[srcIdx - 3];
                        dstBytes[bufIdx] = alpha;
                        dstBytes[bufIdx - 1] = c1;
                        dstBytes[bufIdx - 2] = c2;
                        dstBytes[bufIdx - 3] = c3;
                    }
                }
                byteOutput = false;
                break;
            }

            // Same rotation as format 6, from [A,x,y,z] to [x,y,z,A], but here the premultiplied
            // flag only decides whether colours are divided, never multiplied.
            case 7: {
                int srcStride = rowStride;
                int outRowBytes = regionWidth << 2;
                int srcRow = top * srcStride + (left + regionWidth << 2) - 1;
                int dstRow = top * outRowBytes + (left + regionWidth << 2) - 1;
                byte[] srcBytes = (byte[]) source;
                byte[] dstBytes = (byte[]) buffer;
                if (premultiplied) {
                    for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                        for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                             srcIdx -= 4, bufIdx -= 4, --count) {
                            byte r = srcBytes[srcIdx];
                            byte g = srcBytes[srcIdx - 1];
                            byte b = srcBytes[srcIdx - 2];
                            byte a = srcBytes[srcIdx - 3];
                            // In the premultiplied path bytes pass through unchanged; the alpha
                            // test only updates alphaSeen.
                            if (a != (byte) 0xff) alphaSeen = true;
                            dstBytes[bufIdx] = a;
                            dstBytes[bufIdx - 1] = r;
                            dstBytes[bufIdx - 2] = g;
                            dstBytes[bufIdx - 3] = b;
                        }
                    }
                    byteOutput = true;
                    break;
                }
                for (; regionHeight > 0; --regionHeight, srcRow += srcStride, dstRow += outRowBytes) {
                    for (int srcIdx = srcRow, bufIdx = dstRow, count = regionWidth; count > 0;
                         srcIdx -= 4, bufIdx -= 4, --count) {
                        byte r = srcBytes[srcIdx];
                        byte g = srcBytes[srcIdx - 1];
                        byte b = srcBytes[srcIdx - 2];
                        byte a = srcBytes[srcIdx - 3];
                        dstBytes[bufIdx] = a;
                        // Colours are divided by alpha only when alpha is below 0xff; opaque
                        // pixels are copied as they are.
                        if (a != (byte) 0xff) {
                            dstBytes[bufIdx - 1] = AlphaMath.divide(a, r);
                            dstBytes[bufIdx - 2] = AlphaMath.divide(a, g);
                            dstBytes[bufIdx - 3] = AlphaMath.divide(a, b);
                        } else {
                            dstBytes[bufIdx - 1] = r;
                            dstBytes[bufIdx - 2] = g;
                            dstBytes[bufIdx - 3] = b;
                        }
                    }
                }
                byteOutput = false;
                break;
            }

            // Turns 16-bit grey samples into opaque four-byte pixels, with the grey byte repeated
            // in offsets 0 to 2 and 0xff at offset 3.
            case 11: {
                int srcStride = stride;
                int outRowBytes = regionWidth << 2;
                // The source start adds left shifted by one, that is twice left, to the row start.
                int srcBase = top * srcStride + (left << 1);
                int dstBase = top * outRowBytes + (left << 2);
                short[] inData = (short[]) source;
                byte[] outData = (byte[]) buffer;
                for (int yy = regionHeight; yy > 0; --yy) {
                    int src = srcBase;
                    int dst = dstBase;
                    for (int yx = regionWidth; yx > 0; --yx) {
                        // The sample is masked to an unsigned 16-bit value, and dividing by 257
                        // maps 0..65535 onto 0..255. Example: 32896 / 257 = 128 and 65535 / 257 =
                        // 255.
                        int value = (inData[src++] & 0xffff) / 257;
                        byte m = (byte) value;
                        outData[dst++] = m;
                        outData[dst++] = m;
                        outData[dst++] = m;
                        outData[dst++] = -1;
                    }
                    srcBase += srcStride;
                    dstBase += outRowBytes;
                }
                break;
            }

            // Unpacks 16-bit packed pixels with the layout 1 masks, shifts and scales, and writes
            // opaque four-byte pixels from right to left.
            case 8:
            case 9: {
                int scaleR = redScale, scaleG = greenScale, scaleB = blueScale;
                int maskR = redMask, maskG = greenMask, maskB = blueMask;
                int shiftR = redShift, shiftG = greenShift, shiftB = blueShift;
                int srcStride = stride;
                int outRowBytes = regionWidth << 2;
                int srcBase = top * srcStride + left + regionWidth - 1;
                int dstBase = (top * outRowBytes) + ((left + regionWidth) << 2) - 1;
                short[] inShort = (short[]) source;
                byte[] outByte = (byte[]) buffer;
                while (regionHeight > 0) {
                    int srcBit = srcBase;
                    int dstBit = dstBase;
                    for (int count = regionWidth; count > 0; --count) {
                        // The short is sign-extended to int, and the masks then keep only each
                        // channel's bits.
                        int pixel = inShort[srcBit--];
                        outByte[dstBit--] = -1;
                        // Output byte order is alpha at offset 3, then red, green and blue at
                        // offsets 2, 1 and 0. Each field is passed to AlphaMath.divide together
                        // with its channel scale.
                        outByte[dstBit--] = AlphaMath.divide(scaleR, (pixel & maskR) >> shiftR);
                        outByte[dstBit--] = AlphaMath.divide(scaleG, (pixel & maskG) >> shiftG);
                        outByte[dstBit--] = AlphaMath.divide(scaleB, (pixel & maskB) >> shiftB);
                    }
                    --regionHeight;
                    srcBase += srcStride;
                    dstBase += outRowBytes;
                }
                break;
            }

            // Expands 8-bit grey to an opaque four-byte pixel by repeating the grey byte three
            // times and adding 0xff.
            case 10: {
                int srcStride = stride;
                int outRowBytes = regionWidth << 2;
                int srcBase = top * srcStride + left;
                int dstBase = top * outRowBytes + (left << 2);
                byte[] inData = (byte[]) source;
                byte[] outData = (byte[]) buffer;
                while (regionHeight > 0) {
                    int srcBit = srcBase;
                    int dstBit = dstBase;
                    for (int count = regionWidth; count > 0; --count) {
                        byte grayValue = inData[srcBit++];
                        outData[dstBit++] = grayValue;
                        outData[dstBit++] = grayValue;
                        outData[dstBit++] = grayValue;
                        outData[dstBit++] = -1;
                    }
                    --regionHeight;
                    srcBase += srcStride;
                    dstBase += outRowBytes;
                }
                break;
            }

            // Reads bits-wide palette indices packed most-significant-first within each byte and
            // writes an opaque ARGB int per pixel.
            case 12: {
                int bits = bitsPerIndex;
                int[] pal = palette;
                int outBase = top * regionWidth + left;
                int srcRow = top * stride;
                byte[] indexData = (byte[]) source;
                int[] outPixel = (int[]) buffer;
                while (regionHeight > 0) {
                    int outBit = outBase;
                    for (int x = 0; x < regionWidth; x++) {
                        // shift places the index at the bottom of its byte. Example with 4 bits: x
                        // = 2 reads byte 1 shifted by 4 (the high nibble), and x = 3 reads byte 1
                        // shifted by 0 (the low nibble).
                        int shift = 8 - (x * bits & 7) - bits;
                        // The byte's sign extension from the arithmetic shift is removed by the (1
                        // << bits) - 1 mask. With 4 bits that mask is 0xF.
                        int paletteIndex = indexData[srcRow + (x * bits) / 8] >> shift & ((1 << bits) - 1);
                        outPixel[outBit++] = paletteColor(pal, paletteIndex) | 0xFF000000;
                    }
                    srcRow += stride;
                    outBase += regionWidth;
                    --regionHeight;
                }
                break;
            }

            // One byte per palette index, masked to 0..255, with rows walked from right to left.
            // The three variants differ only in how alpha is produced.
            case 13: {
                int varType = variant;
                int[] palAlpha = palette;
                int transIndex = transparentIndex;
                int indexStride = stride;
                int indexBase = top * indexStride + left + regionWidth - 1;
                int outBase = top * regionWidth + left + regionWidth - 1;
                byte[] indexData = (byte[]) source;
                int[] outArgb = (int[]) buffer;
                // Variant 1 ignores palette alpha and forces every pixel opaque.
                if (varType == 1) {
                    while (regionHeight > 0) {
                        int idxBit = indexBase;
                        int outBit = outBase;
                        for (int count = regionWidth; count > 0; --count) {
                            int palIdx = indexData[idxBit--] & 0xff;
                            outArgb[outBit--] = 0xFF000000 | paletteColor(palAlpha, palIdx);
                        }
                        --regionHeight;
                        indexBase += indexStride;
                        outBase += regionWidth;
                    }
                    break;
                }
                // Variant 2 writes 0, transparent black, for the transparent index and sets
                // alphaSeen; every other index becomes opaque.
                if (varType == 2) {
                    while (regionHeight > 0) {
                        int idxBit = indexBase;
                        int outBit = outBase;
                        for (int count = regionWidth; count > 0; --count) {
                            int palIdx = indexData[idxBit--] & 0xff;
                            if (palIdx != transIndex) {
                                outArgb[outBit--] = 0xFF000000 | paletteColor(palAlpha, palIdx);
                            } else {
                                alphaSeen = true;
                                outArgb[outBit--] = 0;
                            }
                        }
                        --regionHeight;
                        indexBase += indexStride;
                        outBase += regionWidth;
                    }
                } else {
                    // Any other variant keeps each palette entry's own alpha. When premultiplied
                    // is set, colours are multiplied unless alpha is 255.
                    while (regionHeight > 0) {
                        int idxBit = indexBase;
                        int outBit = outBase;
                        for (int count = regionWidth; count > 0; --count) {
                            int palIdx = indexData[idxBit--] & 0xff;
                            int argb = paletteColor(palAlpha, palIdx);
                            int alpha = (argb >> 24) & 0xFF;
                            int r, g, b;
                            if (premultiplied) {
                                if (alpha == 255) {
                                    outArgb[outBit--] = argb;
                                } else {
                                    r = AlphaMath.multiply(alpha, (argb >> 16) & 0xFF);
                                    g = AlphaMath.multiply(alpha, (argb >> 8) & 0xFF);
                                    b = AlphaMath.multiply(alpha, argb & 0xFF);
                                    // Each product is masked to 8 bits before packing, so every
                                    // channel fills exactly one byte of the ARGB int.
                                    outArgb[outBit--] = (alpha << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
                                }
                                // byteOutput is set once per pixel, so after the loop it reflects
                                // the premultiplied flag. The output array stays int[] either way.
                                byteOutput = true;
                            } else {
                                // Fully transparent entries become 0, dropping whatever colour
                                // bits the palette entry held.
                                if (alpha == 0) outArgb[outBit--] = 0;
                                else outArgb[outBit--] = argb;
                                byteOutput = false;
                            }
                        }
                        --regionHeight;
                        indexBase += indexStride;
                        outBase += regionWidth;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Sets buffer to a one-element array whose type tells the caller which full-size array to
     * build. Formats not listed here leave buffer unchanged.
     */
    void allocateBuffer() {
        byte[] buf;

        switch (format) {
            case 3: case 5: case 6: case 7:
            case 8: case 9: case 10: case 11: case 4:
                buf = new byte[1];
                buffer = buf;
                break;

            // Format 2 depends on byteOutput, which convertRegion sets from the premultiplied
            // flag. The buffer type therefore follows the most recent conversion.
            case 2:
                if (byteOutput) { buf = new byte[1]; buffer = buf; }
                else { buffer = new int[1]; }
                break;

            case 1: case 13: case 12:
                int[] ints = new int[1];
                buffer = ints;
                break;
        }
    }

    /**
     * An index outside the palette yields 0 instead of throwing. The opaque loops then OR in
     * 0xFF000000, which turns it into opaque black.
     */
    private static int paletteColor(int[] pal, int index) {
        return (index >= 0 && index < pal.length) ? pal[index] : 0;
    }

    /** Counts the trailing zero bits of a channel mask; 0 for an empty mask. */
    int countTrailingZeros(int value) {
        int count = 0;
        // Without this check the loop below would never end for a zero mask, because a zero value
        // never gets a low bit set.
        if (value == 0) return 0;
        // Example: a mask of 0x07E0 shifts right five times before bit 0 is set, giving 5.
        while ((value & 1) == 0) {
            value >>= 1;
            count++;
        }
        return count;
    }

}
