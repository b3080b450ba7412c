/*
 * Keeps one default pen cached in memory and stored as a Java-serialized object in a file named
 * "DefaultPen" in the application's files directory. getDefaultPen loads it on first use, building
 * and storing a fallback when no file exists, and always hands out a fresh copy. saveDefaultPen
 * writes a new pen and then brings the cache in line with it. getResetPens gives five factory
 * pens, one per type 0 to 4, and setUpDefaultPens swaps the stored default into the slot for its
 * type.
 */
package com.calnefen.rydrawing.model;

import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class DefaultPenUtils {

    private static final String TAG = "DefaultPenUtils";
    /**
     * Shared by getDefaultPen and saveDefaultPen; volatile so that a pen set inside the lock is
     * seen by threads that read it outside the lock.
     */
    private static volatile Pen sDefaultPen;

    private DefaultPenUtils() {
    }

    public static Pen getDefaultPen() {
        if (null == sDefaultPen) {
            synchronized (DefaultPenUtils.class) {
                File file = new File(AppHolder.getApplication().getFilesDir(), "DefaultPen");
                // If the file is present but can't be read or doesn't hold a Pen, the catch logs
                // the error and the finally puts in the same fallback as the else branch, leaving
                // the file as it is.
                if (file.isFile() && file.exists()) {
                    ObjectInputStream inputStream;
                    try (FileInputStream fileInputStream = new FileInputStream(file)) {
                        inputStream = new ObjectInputStream(fileInputStream);
                        sDefaultPen = (Pen) inputStream.readObject();
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.error(TAG, "getDefaultPen: error = " + e.getMessage());
                    } finally {
                        if (null == sDefaultPen) {
                            sDefaultPen = new Pen(0, 255, DrawingDefaults.defaultPenColor, 0,
                                    5.0f);
                        }
                    }

                } else {
                    // Fallback argument order matches the copy below: type 0, alpha 255, default
                    // color, color category 0, width 5.0.
                    sDefaultPen = new Pen(0, 255, DrawingDefaults.defaultPenColor, 0, 5.0f);
                    saveDefaultPen(sDefaultPen);
                }
            }
        }

        // Returning a copy keeps callers from changing the cached pen through its setters.
        return new Pen(sDefaultPen.getType(), sDefaultPen.getAlpha(), sDefaultPen.getLineColor(),
                sDefaultPen.getColorCategory(), sDefaultPen.getLineWidth());
    }

    /**
     * Each pen's position in the list equals its type, which setUpDefaultPens depends on; the
     * third pen uses the highlight color at alpha 102 and width 70.0.
     */
    public static List<Pen> getResetPens() {
        List<Pen> penList = new ArrayList<>();
        penList.add(new Pen(0, 255, DrawingDefaults.defaultPenColor, 0, 5.0f));
        penList.add(new Pen(1, 204, DrawingDefaults.defaultPenColor, 0, 5.0f));
        penList.add(new Pen(2, 102, DrawingDefaults.defaultHighlightColor, 0, 70.0f));
        penList.add(new Pen(3, 255, DrawingDefaults.defaultPenColor, 0, 10.0f));
        penList.add(new Pen(4, 255, DrawingDefaults.defaultPenColor, 0, 60.0f));
        return penList;
    }

    public static void saveDefaultPen(Pen pen) {
        File file = new File(AppHolder.getApplication().getFilesDir(), "DefaultPen");
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(pen);
            outputStream.flush();
            outputStream.close();

            // Keeps the cache in step with the file by updating it and then replacing it with a
            // pen that carries the new color category. Later getDefaultPen copies then carry the
            // new values.
            if (null == sDefaultPen) {
                // The file was just written, so this loads back the pen that was passed in instead
                // of the fallback.
                getDefaultPen();
            }
            sDefaultPen.setAlpha(pen.getAlpha());
            sDefaultPen.setLineColor(pen.getLineColor());
            sDefaultPen.setLineWidth(pen.getLineWidth());
            sDefaultPen.setType(pen.getType());
            sDefaultPen = new Pen(sDefaultPen.getType(), sDefaultPen.getAlpha(),
                    sDefaultPen.getLineColor(), pen.getColorCategory(), sDefaultPen.getLineWidth());
        } catch (IOException e) {
            Logger.error(TAG, "saveDefaultPen: error = " + e.getMessage());
        }
    }

    public static List<Pen> setUpDefaultPens() {
        List<Pen> penList = getResetPens();
        Pen defaultPen = getDefaultPen();
        // The default's type is used as the index, so it must be 0 to 4; for example, a saved type
        // 3 pen replaces the width 10.0 entry, and any other type makes set throw.
        penList.set(defaultPen.getType(), defaultPen);
        return penList;
    }
}
