/*
 * Lays out the preset colors from a string-array resource in a grid of 9 columns by 9 rows, filled
 * column by column, and renders them once into a bitmap masked to rounded corners. The bitmap is
 * scaled uniformly to fit the view, and a selection drawable is drawn over the chosen cell. A tap
 * whose down and up events land in the same cell selects that color and reports it with mode 0.
 * setColor with mode 0 finds the cell through a reverse color-to-index map and falls back to the
 * default pen color when the color is not a preset. Layout changes rebuild the bitmap, the scale
 * and the selection position.
 */
package com.calnefen.rydrawing.widget.colorpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.calnefen.rydrawing.config.DrawingDefaults;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.util.BitmapUtils;

/**
 * View presenting preset colors
 */
public class PresetColorView extends View implements ColorPanel {
    private static final String TAG = "PresetColorView";

    /**
     * Grid geometry is in unscaled bitmap pixels; scale converts it to view pixels.
     */
    private static final int COLUMN_COUNT = 9;
    private static final int ROW_COUNT = 9;
    private static final int SWATCH_WIDTH = 97;
    private static final int SWATCH_HEIGHT = 134;
    private static final int DEFAULT_SPACING = 2;
    private static final int DRAW_FILTER_FLAGS = Paint.FILTER_BITMAP_FLAG;

    /**
     * Cell pitch is one swatch plus its gap, so each column steps 99 px and each row 136 px.
     */
    private static final int CELL_WIDTH = SWATCH_WIDTH + DEFAULT_SPACING;
    private static final int CELL_HEIGHT = SWATCH_HEIGHT + DEFAULT_SPACING;

    /**
     * -1 means no selection; drawSelection then draws nothing.
     */
    private int selectedIndex = -1;
    private int selectedColor;
    /**
     * Index in resource order maps to color; colorToIndex is the reverse, and a duplicated color
     * keeps its last index.
     */
    private SparseArray<Integer> indexToColor;
    private SparseArray<Integer> colorToIndex;
    private Bitmap matrixBitmap;
    private Paint bitmapPaint;
    private PaintFlagsDrawFilter drawFilter;

    /**
     * Top-left corner of the selected cell in unscaled bitmap coordinates.
     */
    private float[] selectionPosition = new float[2];
    /**
     * Uniform bitmap-to-view factor, the smaller of the two axis ratios, so the grid keeps its
     * aspect ratio.
     */
    private float scale;
    private RectF bounds;
    /**
     * When true only the top corners are rounded; useSquareCorners sets it to false, which selects
     * roundAllCorners.
     */
    private boolean roundedTop = true;
    private Drawable selectionDrawable;
    private Rect selectionBounds;
    private Matrix matrix;
    private int matrixWidth;
    private int matrixHeight;
    /**
     * Cell under the ACTION_DOWN point, or -1 when no gesture is in progress.
     */
    private int touchedColumn = -1;
    private int touchedRow = -1;
    private ColorChangeListener colorChangeListener;

    public PresetColorView(Context context) {
        this(context, null);
    }

    public PresetColorView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PresetColorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadColors(context);
    }

    private void loadColors(Context context) {
        bitmapPaint = BitmapUtils.createDefaultPaint();
        indexToColor = new SparseArray<>(100);
        colorToIndex = new SparseArray<>(100);
        final String[] colors = context.getResources().getStringArray(R.array.preset_colors);
        for (int i = 0; i < colors.length; i++) {
            String color = colors[i];
            // Color.parseColor throws IllegalArgumentException on a malformed entry.
            final int parsed = Color.parseColor(color);
            indexToColor.put(i, parsed);
            colorToIndex.put(parsed, i);
        }
    }

    private Bitmap createColorMatrix() {
        // The bitmap is 9 × 99 - 2 = 889 by 9 × 136 - 2 = 1222 pixels; cells without a parsed
        // color stay transparent.
        final Bitmap matrix = Bitmap.createBitmap(getMatrixWidth(), getMatrixHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(matrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Rect rect = new Rect(0, 0, SWATCH_WIDTH, SWATCH_HEIGHT);
        for (int i = 0; i < indexToColor.size(); i++) {
            paint.setColor(indexToColor.get(i));
            // Column-major order; for example, i = 10 goes to column 1, row 1, at offset (99,
            // 136).
            int col = i / ROW_COUNT;
            int row = i % ROW_COUNT;
            canvas.save();
            canvas.translate(col * CELL_WIDTH, row * CELL_HEIGHT);
            canvas.drawRect(rect, paint);
            canvas.restore();
        }
        return matrix;
    }

    private void updateLayout() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        final Bitmap colorMatrix = createColorMatrix();
        // The masked bitmap keeps swatch pixels only where the corner shape is opaque.
        this.matrixBitmap = maskBitmap(colorMatrix, applyCorners(colorMatrix));
        this.matrixWidth = this.matrixBitmap.getWidth();
        this.matrixHeight = this.matrixBitmap.getHeight();

        if (matrixBitmap != null) {
            drawFilter = new PaintFlagsDrawFilter(0, DRAW_FILTER_FLAGS);

            // For example, a 444 × 611 view gives xscale ≈ 0.4994 and yscale ≈ 0.5, so scale ≈
            // 0.4994 and the grid fits the width.
            float xscale = width / (float) this.matrixWidth;
            float yscale = height / (float) this.matrixHeight;
            scale = Math.min(xscale, yscale);

            matrix = new Matrix();
            matrix.preScale(scale, scale);
            // Scaled grid rectangle at the view origin; onTouchEvent uses it to map touches back
            // to bitmap coordinates.
            bounds = new RectF(0, 0, matrixWidth, matrixHeight);
            matrix.mapRect(bounds);

            // Re-applies the selection now that matrix exists, because setSelectionCell does
            // nothing before the first layout.
            selectIndex(selectedIndex);
        }

        // Built after scale is known, because its bounds are one scaled swatch.
        selectionDrawable = createSelectionDrawable(R.drawable.color_matrix_selection_normal);
    }

    private Drawable createSelectionDrawable(int resId) {
        Drawable drawable = getResources().getDrawable(resId, null);
        selectionBounds
                = new Rect(0, 0, (int) (SWATCH_WIDTH * scale), (int) (SWATCH_HEIGHT * scale));
        drawable.setBounds(selectionBounds);
        return drawable;
    }

    @Override
    public int getColor() {
        return selectedColor;
    }

    @Override
    public void setIndicatorVisible(boolean visible) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap filtering smooths the scaled swatches.
        canvas.setDrawFilter(drawFilter);

        if (matrixBitmap != null) {
            canvas.drawBitmap(matrixBitmap, matrix, bitmapPaint);
        }

        drawSelection(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bitmap is rebuilt only when the bounds actually change.
        if (changed) {
            updateLayout();
        }
    }

    private void selectIndex(int index) {
        if (index != -1) {
            // Inverse of the column-major fill in createColorMatrix; for example, index 21 gives
            // row 3, column 2.
            int row = index % ROW_COUNT;
            int col = index / ROW_COUNT;
            setSelectionCell(row, col);
        }
    }

    private Bitmap applyCorners(Bitmap bitmap) {
        final int radius
                = getResources().getDimensionPixelOffset(R.dimen.x28);

        final Bitmap roundedMatrixBitmap;

        if (roundedTop) {
            roundedMatrixBitmap = roundTopCorners(bitmap, radius);
        } else {
            roundedMatrixBitmap = roundAllCorners(bitmap, radius);
        }
        return roundedMatrixBitmap;
    }

    /**
     * Draws a rounded rectangle over the top half, then fills the bottom half and a band of height
     * radius above it with plain rectangles, squaring the lower corners. For example, with h =
     * 1222 and radius = 28, the fills cover 611–1222 and 583–1194. Only the bitmap's size is used.
     */
    private Bitmap roundTopCorners(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Rect topRect = new Rect(0, 0, w, h / 2);
        final Rect bottomRect = new Rect(topRect);

        canvas.drawColor(Color.TRANSPARENT);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        final RectF rectF = new RectF(topRect);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        bottomRect.offset(0, topRect.height());
        canvas.drawRect(bottomRect, paint);
        bottomRect.offset(0, -radius);
        canvas.drawRect(bottomRect, paint);

        return output;
    }


    private Bitmap roundAllCorners(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        final Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Rect rect = new Rect(0, 0, w, h);

        canvas.drawColor(Color.TRANSPARENT);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        final RectF rectF = new RectF(rect);

        canvas.drawRoundRect(rectF, radius, radius, paint);
        return output;
    }

    /**
     * The mask is drawn first; SRC_ATOP then paints the swatches only where the mask already has
     * alpha, so the output takes the mask's shape.
     */
    private Bitmap maskBitmap(Bitmap bitmap, Bitmap mask) {
        Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(finalBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return finalBitmap;
    }

    /**
     * Stores unscaled coordinates; drawSelection applies scale. Before the first layout matrix is
     * null and this does nothing.
     */
    private void setSelectionCell(int row, int col) {
        if (matrix != null) {
            selectionPosition[0] = col * CELL_WIDTH;
            selectionPosition[1] = row * CELL_HEIGHT;
        }
    }

    private void drawSelection(Canvas canvas) {
        if (selectedIndex == -1) return;

        canvas.save();
        // Only the offset is scaled here, because the drawable's bounds were already scaled in
        // createSelectionDrawable.
        canvas.translate(selectionPosition[0] * scale, selectionPosition[1] * scale);
        selectionDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Maps the first pointer from view pixels back to unscaled bitmap pixels.
        float x = (ev.getX(0) - bounds.left) / scale;
        float y = (ev.getY(0) - bounds.top) / scale;

        // Touches past the grid's right or bottom edge go to the base View; touches on the 2 px
        // gaps count as the cell to their left or above.
        if (x > matrixWidth || y > matrixHeight) return super.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchedColumn = (int) (x / CELL_WIDTH);
                touchedRow = (int) (y / CELL_HEIGHT);
            }
            break;
            case MotionEvent.ACTION_UP: {
                int row = (int) (y / CELL_HEIGHT);
                // Selects only when the up event is in the same cell as the down event, so a drag
                // across cells selects nothing.
                if (touchedColumn == (int) (x / CELL_WIDTH)
                        && touchedRow == row) {
                    setSelectionCell(row, touchedColumn);

                    // For example, column 2, row 3 gives index 2 × 9 + 3 = 21.
                    int selectedIndex = touchedColumn * ROW_COUNT + touchedRow;
                    this.selectedIndex = selectedIndex;
                    selectedColor = indexToColor.get(selectedIndex);
                    if (colorChangeListener != null) {
                        // Preset picks are always reported with panel mode 0.
                        colorChangeListener.onColorChanged(indexToColor.get(selectedIndex), 0);
                    }
                    invalidate();
                }

                touchedColumn = -1;
                touchedRow = -1;
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                touchedColumn = -1;
                touchedRow = -1;
                break;
        }
        return true;
    }

    @Override
    public void setColorChangeListener(ColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

    @Override
    public void setColor(int color, int panelMode) {
        // Any mode other than 0 leaves the grid with no highlight.
        selectedIndex = -1;
        if (panelMode == 0) {
            Integer index = colorToIndex.get(color);
            if (null == index) {
                // Unknown color: fall back to the default pen color
                index = colorToIndex.get(DrawingDefaults.defaultPenColor);
                selectedColor = DrawingDefaults.defaultPenColor;
                // The listener is notified only in this fallback branch, so callers learn that
                // their color was replaced; a matching color notifies no one.
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(selectedColor, 0);
                }
            } else {
                selectedColor = color;
            }
            selectedIndex = index;
            // Before the first layout only selectedIndex is kept; updateLayout places the
            // highlight later.
            selectIndex(selectedIndex);
        }
        invalidate();
    }

    /**
     * Rebuilds at once if a bitmap already exists; otherwise the next layout applies the new
     * corner style.
     */
    public void useSquareCorners() {
        roundedTop = false;
        if (matrixBitmap != null) {
            updateLayout();
        }
    }

    // The last row has no trailing spacing
    private int getMatrixHeight() {
        return ROW_COUNT * CELL_HEIGHT - DEFAULT_SPACING;
    }

    // The last column has no trailing spacing
    private int getMatrixWidth() {
        return COLUMN_COUNT * CELL_WIDTH - DEFAULT_SPACING;
    }

}
