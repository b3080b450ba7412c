/*
 * Exports gallery pictures and plain text as PDF files with iText. For gallery export, BitmapUtils
 * composes each item's note image with its backgrounds and optional watermark; the result is
 * encoded as PNG, wrapped as an iText image and added to an A4 document written to the given
 * stream. The file-level methods create the target directory, open a file stream, delegate the
 * writing and close the stream. Export also asks the media scanner to index a finished PDF. Errors
 * are caught and reported only through return values.
 */
package com.calnefen.rydrawing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import com.calnefen.rydrawing.model.GalleryItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class PdfExporter {
    private PdfExporter() {
    }

    /**
     * Write gallery item to a pdf file
     * @param output stream the pdf is written to
     */
    public static boolean writeGalleryPdf(Context context, List<GalleryItem> items, OutputStream output) {
        Document document = new Document(PageSize.A4);
        try {
            PdfWriter.getInstance(document, output);
            document.open();
            // The same stored setting that BitmapUtils checks is passed as isHiddenPage, so a
            // watermark is added exactly when the setting is on.
            boolean isHiddenPage = SettingsManager.getDefault().getBoolean("watermarke", true);
            for (int i = 0; i < items.size(); i++) {
                String path = MediaFiles.getRoWritePath(items.get(i).getNote().getImageFileName());
                Bitmap original = BitmapUtils.addWatermarkForItem(path, context, isHiddenPage, items.get(i));

                Image image = Image.getInstance(compressBitmap(original, Bitmap.CompressFormat.PNG));
                image.getScaledWidth();
                image.getScaledHeight();
                image.setAlignment(Image.ALIGN_CENTER);
                // Scales each picture to 53 percent of its pixel size in PDF points, centered
                // across the page width.
                image.scalePercent(53f);
                document.add(image);
            }
            document.close();
            return true;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (DocumentException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Write gallery item to a pdf file
     * @param output stream the pdf is written to
     */
    public static boolean writeGalleryPdfCopy(Context context, List<GalleryItem> items, OutputStream output) {
        // Follows the same steps as writeGalleryPdf; this is the variant exportGalleryPdf calls.
        Document document = new Document(PageSize.A4);
        try {
            PdfWriter.getInstance(document, output);
            document.open();
            boolean isHiddenPage = SettingsManager.getDefault().getBoolean("watermarke", true);
            for (int i = 0; i < items.size(); i++) {
                String path = MediaFiles.getRoWritePath(items.get(i).getNote().getImageFileName());
                Bitmap original = BitmapUtils.addWatermarkForItem(path, context, isHiddenPage, items.get(i));
                Image image = Image.getInstance(compressBitmap(original, Bitmap.CompressFormat.PNG));
                image.getScaledWidth();
                image.getScaledHeight();
                image.setAlignment(Image.ALIGN_CENTER);
                image.scalePercent(53f);
                document.add(image);
            }
            document.close();
            return true;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (DocumentException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the absolute path whenever the stream opened and closed, even if writing reported
     * failure; in that case only the media scan is skipped. An IOException yields an empty string.
     */
    public static String exportGalleryPdf(Context context, List<GalleryItem> items, String path, String fileName) {
        FileUtils.createOrExistsDir(path);
        File file = new File(path, fileName);
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                if (writeGalleryPdfCopy(context, items, output)) {
                    MediaScannerConnection.scanFile(context,new String[] { file.getAbsolutePath() }, new String[] { "application/pdf" }, null);
                }
            } finally {
                // Closing in finally releases the file handle even when writing throws.
                output.close();
            }
            return file.getAbsolutePath();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the target path once it is computed, whether or not the text was written. It returns
     * null only if creating the directory throws first. Any exception is printed and swallowed.
     */
    public static String savePdfFile(String text, String path, String name){
        String filePath = null;
        try {
            FileUtils.createOrExistsDir(path);
            File file = new File(path, name);
            filePath = file.getAbsolutePath();
            OutputStream output =  new FileOutputStream(filePath);
            try {
                writeTextPdf(text, output);
            } finally {
                output.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Text with Chinese characters gets a 16-point CJK base font, because the default font has no
     * glyphs for them; other text uses the document's default font. Returns false on any
     * exception.
     */
    public static boolean writeTextPdf(String text, OutputStream output) {
        try {
            Document document = new Document();
            PdfWriter.getInstance(document, output);
            document.open();
            boolean isChinese = StringUtils.containsChinese(text);
            if (isChinese) {
                BaseFont cf = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
                Font textFont = new Font(cf, 16, Font.NORMAL);
                document.add(new Paragraph(text, textFont));
            }else {
                document.add(new Paragraph(text));
            }
            document.close();
            Logger.debug("SaveAsPDF", "ok");
            return true;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PNG is lossless, so quality 100 has no effect there. Null input gives null.
     */
    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        if(bitmap == null) {
            return null;
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(format, 100, bos);
            return bos.toByteArray();
        }
    }
}
