/*
 * Decodes the whole preview frame as a luminance image. The reader is set up once to look only for
 * QR codes and to read their text as UTF-8. Each call binarizes the frame and makes one decode
 * attempt. The base view hands over one frame at a time, so the single shared reader is never used
 * by two decodes at once.
 */
package com.calnefen.rydrawing.scan.zxing;

import android.content.Context;
import android.util.AttributeSet;

import com.calnefen.rydrawing.scan.core.AbstractQRCodeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scan view that reads QR codes with ZXing.
 */
public class ZXingView extends AbstractQRCodeView {

    private final MultiFormatReader reader = new MultiFormatReader();

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
    }

    @Override
    protected String decode(byte[] data, int width, int height) {
        try {
            // The crop covers the full frame, from (0,0) across width by height, without flipping,
            // and reads only the Y bytes of the NV21 array.
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Clears the reader's state after every attempt, found or not, so nothing carries over
            // from one frame to the next.
            reader.reset();
        }
    }
}
