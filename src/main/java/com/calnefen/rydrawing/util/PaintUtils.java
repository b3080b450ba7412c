/*
 * Drawing helpers: dp/px conversion with the system display density, a check whether a list of
 * points all sit at one position, and builders that give a Paint anti-alias, bitmap filter and
 * dither flags. They also set a round-joined stroke or fill style, color, alpha and width on it.
 */
package com.calnefen.rydrawing.util;

import android.content.res.Resources;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;

import com.calnefen.rydrawing.model.Point;

import java.util.List;

public final class PaintUtils {
    private PaintUtils() {
    }

    public static float dpToPx(float dp) {
        // Uses the system density rather than a context's; for example, density 3 turns 10dp into
        // 30px.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return dp * displayMetrics.density;
    }

    public static float pxToDp(float px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    /**
     * Get whether all the points in specified list at the same (x, y) position.
     *
     * @param points point list
     * @return true if all the points at the same position
     */
    public static boolean allPointsSame(@NonNull List<Point> points) {
        // An empty list returns false and a single point returns true.
        if (points.size() == 0) {
            return false;
        }

        if (points.size() == 1) {
            return true;
        }

        // At least 2 points

        for (int i = 1; i < points.size(); i++) {
            Point prev = points.get(i - 1);
            Point current = points.get(i);

            // Comparing each point with the previous one is enough, since if every neighbouring
            // pair matches, all points match the first. Coordinates are compared exactly, with no
            // tolerance.
            if (prev.x != current.x || prev.y != current.y) {
                return false;
            }
        }

        return true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Paint
    ///////////////////////////////////////////////////////////////////////////

    public static Paint newPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
                | Paint.DITHER_FLAG);
    }

    public static Paint createStrokePaint(int color, int alpha, float strokeWidth, boolean fill) {
        Paint pen = newPaint();

        configurePaint(pen, color, alpha, strokeWidth, fill);

        return pen;
    }

    public static void configurePaint(Paint pen, int color, int alpha, float strokeWidth, boolean fill) {
        if (fill) {
            applyFillStyle(pen);
        } else {
            applyStrokeStyle(pen);
        }
        pen.setStrokeWidth(strokeWidth);
        pen.setColor(color);
        // Alpha is set after color because setColor also replaces alpha with the color's own alpha
        // byte; in the reverse order the alpha argument would be lost.
        pen.setAlpha(alpha);
    }

    public static void applyStrokeStyle(Paint pen) {
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        // ComposePathEffect applies the inner effect and then the outer one, so path corners are
        // rounded twice with radius 100.
        pen.setPathEffect(
                new ComposePathEffect(new CornerPathEffect(100f),
                        new CornerPathEffect(100f)));
        pen.setStyle(Paint.Style.STROKE);
        pen.setAntiAlias(true);
    }

    public static void applyFillStyle(Paint pen) {
        // This does not clear a path effect, so a paint switched here from stroke style keeps its
        // corner rounding.
        pen.setStyle(Paint.Style.FILL_AND_STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
    }

    public static void copyPaintAttributes(Paint source, Paint target, boolean copyStroke) {
        target.setColor(source.getColor());
        // Color is copied before alpha so the separately copied alpha is what remains.
        target.setAlpha(source.getAlpha());

        if (copyStroke) {
            target.setStrokeWidth(source.getStrokeWidth());
        }
    }

    /**
     * Sets color and alpha like configurePaint without touching style; width changes only when
     * setStroke is true.
     */
    public static void setPaintAttributes(Paint pen, int color, int alpha, float strokeWidth, boolean setStroke) {
        pen.setColor(color);
        pen.setAlpha(alpha);

        if (setStroke) {
            pen.setStrokeWidth(strokeWidth);
        }
    }
}
