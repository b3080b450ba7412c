/*
 * Models one image stamp placed on a drawing: a bitmap plus a Matrix that maps the bitmap's local
 * coordinates, with the origin at its top-left corner, into global coordinates. Gestures change
 * that matrix: scale and rotate are pre-concatenated about the bitmap center, and translate is
 * post-concatenated. The getters read scale and rotation back out of the matrix values. Hit tests
 * map a local rectangle (the whole bitmap, or a handle square at its top-left or bottom-right
 * corner) through the matrix and test a global point against the resulting quadrilateral. The
 * stamp also crosses a Parcel, with its fields written and read in one fixed order.
 */
package com.calnefen.rydrawing.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import common.engine.base.math.vector.Vector3;

import com.calnefen.rydrawing.util.Logger;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class Stamp implements Parcelable {

    private static final String TAG = Stamp.class.getName();

    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOAD_FAILED = -1;
    public static final int STATUS_LOAD_SUCCESS = 1;

    public static final int LT_ICON_WIDTH = 40;
    public static final int LT_ICON_HEIGHT = 40;
    public static final int RB_ICON_WIDTH = 40;
    public static final int RB_ICON_HEIGHT = 40;

    public static final int LT_ICON_HORIZONTAL_OFT = 20;
    public static final int LT_ICON_VERTICAL_OFT = 20;
    public static final int RB_ICON_HORIZONTAL_OFT = 20;
    public static final int RB_ICON_VERTICAL_OFT = 20;

    private String noteUuid;

    private String uuid;
    private String imgPath;

    /**
     * Extra scale put in the matrix by setMockScale and taken out by restoreScale; 1 means none is
     * applied.
     */
    private float mockScale= 1.f;
    /**
     * Scale used by resetTransform; a value of 0 or below leaves the matrix at identity there.
     */
    private float initialScale = 1.f;
    private Bitmap bitmap;

    /**
     * Explicit size; 0 means unset, so getWidth and getHeight fall back to the bitmap and then to
     * defaults, and setBitmap fills only unset values.
     */
    private int width;
    private int height;

    /**
     * Local-to-global transform. The two-argument constructor and setMatrix store the caller's
     * instance itself, so changes through either reference affect this stamp.
     */
    private Matrix matrix = new Matrix();
    /**
     * Cached rects reused by getBitmapRect and getDisplayRect, so each call returns the same
     * instance.
     */
    private RectF bitmapRect;
    private RectF displayRect;

    private int mBitmapStatus = STATUS_LOADING;

    @Retention(RetentionPolicy.SOURCE)
    public @interface BitmapStatus{}

    public Stamp() {
    }

    public Stamp(Matrix matrix, Bitmap bitmap) {
        this();
        this.matrix = matrix;
        this.bitmap = bitmap;
    }

    /**
     * Reads in exactly the order writeToParcel writes: note uuid, image path, nine matrix values,
     * a presence flag with the bitmap, then initial scale. uuid, size, mock scale and status are
     * not carried, so they start at defaults and getUuid makes a new uuid.
     */
    public Stamp(Parcel in) {
        this();
        noteUuid = in.readString();
        imgPath = in.readString();
        float[] values = new float[9];
        in.readFloatArray(values);
        matrix.setValues(values);
        if (in.readInt() != 0) {
            try {
                // If the bitmap can't be read, the error is logged and bitmap stays null.
                bitmap = Bitmap.CREATOR.createFromParcel(in);
            } catch (Exception e) {
                Logger.error(TAG, "Stamp: e = " + e.getMessage());
            }
        }
        initialScale = in.readFloat();
    }

    /**
     * 全局坐标系下的坐标点
     */
    public boolean contains(float x, float y) {
        // Tests against the full bitmap extent, 0..width by 0..height in local coordinates; with
        // no bitmap nothing is hit.
        if (null != bitmap) {
            RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            return contains(rectF, x, y);
        }
        return false;
    }

    /**
     * 全局坐标系下的坐标点
     */
    public boolean contains(RectF bitmapRect, float x, float y) {
        if (null == bitmapRect) {
            return false;
        }

        // Area test: the corners are mapped to global coordinates, and the point forms a triangle
        // with each of the four edges. The triangle areas add up to the quad's area when the point
        // is inside and to more than that when it is outside.
        Matrix matrix = getMatrix();

        // Corner order is left-top, right-top, left-bottom, right-bottom; the four triangles below
        // use edges LT-RT, RT-RB, RB-LB and LB-LT.
        float[] dst = new float[8];
        dst[0] = bitmapRect.left;
        dst[1] = bitmapRect.top;
        dst[2] = bitmapRect.right;
        dst[3] = bitmapRect.top;
        dst[4] = bitmapRect.left;
        dst[5] = bitmapRect.bottom;
        dst[6] = bitmapRect.right;
        dst[7] = bitmapRect.bottom;

        matrix.mapPoints(dst);

        float x1 = dst[2] - dst[0];
        float y1 = dst[3] - dst[1];

        float x2 = x - dst[0];
        float y2 = y - dst[1];

        Vector3 o1 = new Vector3(x1, y1, 0.f);
        Vector3 o2 = new Vector3(x2, y2, 0.f);

        Vector3 result = o1.cross(o2);

        // Each triangle's area is half the absolute z component of the cross product of the edge
        // vector and the vector from the edge start to the point.
        float area1 = Math.abs(result.get(2)) / 2;


        x1 = dst[6] - dst[2];
        y1 = dst[7] - dst[3];

        x2 = x - dst[2];
        y2 = y - dst[3];

        o1 = new Vector3(x1, y1, 0.f);
        o2 = new Vector3(x2, y2, 0.f);

        result = o1.cross(o2);

        double area2 = Math.abs(result.get(2)) / 2;


        x1 = dst[4] - dst[6];
        y1 = dst[5] - dst[7];

        x2 = x - dst[6];
        y2 = y - dst[7];

        o1 = new Vector3(x1, y1, 0.f);
        o2 = new Vector3(x2, y2, 0.f);

        result = o1.cross(o2);

        double area3 = Math.abs(result.get(2)) / 2;


        x1 = dst[4] - dst[0];
        y1 = dst[5] - dst[1];

        x2 = x - dst[0];
        y2 = y - dst[1];

        o1 = new Vector3(x1, y1, 0.f);
        o2 = new Vector3(x2, y2, 0.f);

        result = o1.cross(o2);

        float area4 = Math.abs(result.get(2)) / 2;

        // Truncated to int. With an identity matrix and a 100x50 rect, point (50,25) gives 1250
        // four times, summing to 5000. Point (150,25) gives 1250+1250+1250+3750 = 7500.
        int area = (int) (area1 + area2 + area3 + area4);


        float[] values = new float[9];
        matrix.getValues(values);

        // Under uniform scale s plus rotation, MSCALE_X is s·cos and MSKEW_Y is s·sin, so this is
        // s², the factor by which mapping multiplies area.
        double scaleSquare = Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_Y], 2);

        double scaleFactor = Math.sqrt(scaleSquare);

        // Tolerance is half the shorter side scaled by s, floored at 1; a point whose extra area
        // stays within it still counts as a hit. In the example it is 25, so 5000−5000 passes and
        // 7500−5000 = 2500 fails.
        float offset = (float) (scaleFactor * (bitmapRect.width() > bitmapRect.height() ?
                bitmapRect.height() : bitmapRect.width()) / 2);

        if (offset < 1) {
            offset = 1;
        }

        int targetArea = (int) (scaleSquare * bitmapRect.width() * bitmapRect.height());

        return area - targetArea <= offset;
    }

    /**
     * Resolves the stored relative path against the app's files directory; returns null when the
     * context or the path is missing.
     */
    public String getAbsoluteImgPath(Context context) {
        if (null != context && !TextUtils.isEmpty(imgPath)) {
            return new File(context.getFilesDir(), imgPath).getAbsolutePath();
        }

        return null;
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 返回坐标系内的bitmap区域
     */
    public RectF getBitmapRect() {
        // With no bitmap this returns a fresh empty rect and leaves the cache untouched.
        if (null == bitmap) {
            return new RectF();
        }

        if (null == bitmapRect) {
            bitmapRect = new RectF();
        }

        // Only right and bottom are written, so left and top keep the 0 they were created with;
        // moving the returned shared rect would shift later results.
        bitmapRect.right = bitmap.getWidth();
        bitmapRect.bottom = bitmap.getHeight();

        return bitmapRect;
    }

    public int getBitmapStatus() {
        return mBitmapStatus;
    }

    public RectF getCloseRect(int iconWidth, int iconHeight) {
        // Dividing the icon size by the current scale makes the rect about iconWidth by iconHeight
        // again after the matrix scales it. Example: scale 2 and icon 40 give (int)(40·0.5)/2 =
        // 10, a 20-unit local square around the local origin that maps to 40.
        float scale = 1.f / getScaleFactor();

        int oftH = (int) (iconWidth * scale) / 2;
        int oftV = (int) (iconHeight * scale) / 2;

        return new RectF(0 - oftH, 0 - oftV, 0 + oftH, 0 + oftV);
    }

    public RectF getCtrlRect(int iconWidth, int iconHeight) {
        // Same sizing as getCloseRect, but centered on the bitmap's bottom-right corner.
        RectF bitmapRect = getBitmapRect();

        float scale = 1.f / getScaleFactor();

        int oftH = (int) (iconWidth * scale) / 2;
        int oftV = (int) (iconHeight * scale) / 2;

        return new RectF(
                bitmapRect.right - oftH,
                bitmapRect.bottom - oftV,
                bitmapRect.right + oftH,
                bitmapRect.bottom + oftV
        );
    }

    /**
     * 返回坐标系内根据Matrix变换后的bitmap区域
     */
    public RectF getDisplayRect() {
        if (null == bitmap) {
            return new RectF();
        }

        if (null == displayRect) {
            displayRect = new RectF();
        }

        // Stores the axis-aligned bounds of the transformed bitmap in the cached rect.
        matrix.mapRect(displayRect, getBitmapRect());
        return displayRect;
    }

    public int getHeight() {
        // Falls back from explicit height to bitmap height, then to 1512, the height
        // resetTransform centers within.
        if (height > 0) {
            return height;
        }

        if (null != bitmap) {
            return bitmap.getHeight();
        }

        return 1512;
    }

    public String getImgPath() {
        return imgPath;
    }

    public float getInitialScale() {
        return initialScale;
    }

    /**
     * 世界坐标系下
     */
    public PointF getMappedCenter() {
        PointF rawCenter = getRawCenter();

        float dst[] = new float[2];
        float src[] = new float[2];
        src[0] = rawCenter.x;
        src[1] = rawCenter.y;

        // Maps the local center to global coordinates.
        matrix.mapPoints(dst, src);

        return new PointF(dst[0], dst[1]);
    }

    public RectF getMappedCloseRect(int iconWidth, int iconHeight) {
        RectF rectF = getCloseRect(iconWidth, iconHeight);
        // mapRect replaces the rect with the axis-aligned bounds of its mapped corners; the rect
        // is created per call.
        getMatrix().mapRect(rectF);
        return rectF;
    }

    public RectF getMappedCtrlRect(int iconWidth, int iconHeight) {
        RectF rectF = getCtrlRect(iconWidth, iconHeight);
        getMatrix().mapRect(rectF);
        return rectF;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public float getMockScale() {
        return mockScale;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    /**
     * 坐标系内
     */
    public PointF getRawCenter() {

        // Center of the local bitmap rect; this is (0,0) when there is no bitmap.
        float cx = getBitmapRect().width() / 2;
        float cy = getBitmapRect().height() / 2;

        return new PointF(cx, cy);
    }

    public float getRotateDegree() {
        float[] values = new float[9];
        matrix.getValues(values);

        // atan2(s·sin, s·cos) gives the rotation in degrees in −180..180; after a 90° rotation
        // MSKEW_Y is s and MSCALE_X is 0, giving 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /**
     * 返回缩放系数
     */
    public float getScaleFactor() {
        float[] values = new float[9];
        matrix.getValues(values);

        // Same s as in contains: scale 2 rotated 90° gives sqrt(0+4) = 2.
        return (float) Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_Y], 2));
    }

    public String getUuid() {
        // Generated on the first call when unset and then kept, so later calls return the same
        // value.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    public int getWidth() {
        if (width > 0) {
            return width;
        }

        if (null != bitmap) {
            return bitmap.getWidth();
        }
        // Width fallback of 1080, the width resetTransform centers within.
        return 1080;
    }

    /**
     * 全局坐标系下的坐标点
     */
    public boolean hitCloseRect(int iconWidth, int iconHeight, float x, float y) {
        // The handle rect is local; contains maps it through the matrix before testing the global
        // point.
        return contains(getCloseRect(iconWidth, iconHeight), x, y);
    }

    /**
     * 全局坐标系下的坐标点
     */
    public boolean hitCtrlRect(int iconWidth, int iconHeight, float x, float y) {
        return contains(getCtrlRect(iconWidth, iconHeight), x, y);
    }

    public void resetMatrix() {
        matrix.reset();
    }

    public void resetTransform() {
        // Needs a non-null bitmap. Scales about the local origin, then translates in global units
        // to center the scaled bitmap in 1080x1512. Example: a 540x756 bitmap at scale 1 gives
        // left 270, top 378.
        resetMatrix();

        if (initialScale > 0) {
            float left = (1080.0F - bitmap.getWidth() * initialScale) / 2;
            float top = (1512.0F - bitmap.getHeight() * initialScale) / 2;
            matrix.preScale(initialScale, initialScale, 0, 0);
            matrix.postTranslate(left, top);
        }
    }

    public void restoreScale() {
        // Pre-scaling by the inverse cancels setMockScale about the same origin. Calls must pair:
        // a second setMockScale first compounds in the matrix, while the field keeps only the last
        // value.
        matrix.preScale(1 / mockScale, 1 / mockScale);
        mockScale = 1.f;
    }

    public void rotate(float degrees) {
        // Pre-concatenation rotates in local space about the bitmap center, so the stamp turns in
        // place wherever the matrix has put it.
        PointF rawCenter = getRawCenter();
        rotate(degrees, rawCenter.x, rawCenter.y);
    }

    public void scale(float scaleFactor) {
        PointF rawCenter = getRawCenter();
        scale(scaleFactor, rawCenter.x, rawCenter.y);
    }

    /**
     * bitmap must be non-null. Size fills only when unset, which keeps a size given through
     * setSize, as StampInfo.toStamp does.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (width == 0) {
            width = bitmap.getWidth();
        }

        if (height == 0) {
            height = bitmap.getHeight();
        }

        mBitmapStatus = STATUS_LOAD_SUCCESS;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setInitialScale(float initialScale) {
        this.initialScale = initialScale;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setMockScale(float mockScale) {
        this.mockScale = mockScale;

        // Pre-scales about the local origin on top of the current transform.
        matrix.preScale(mockScale, mockScale);
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStatus(int status) {
        mBitmapStatus = status;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void translate(float dx, float dy) {
        // Post-concatenation makes dx and dy global units, whatever the stamp's rotation or scale.
        matrix.postTranslate(dx, dy);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order.
        dest.writeString(noteUuid);
        dest.writeString(imgPath);

        float[] values = new float[9];
        matrix.getValues(values);
        dest.writeFloatArray(values);

        // The flag tells the reader whether bitmap data follows.
        dest.writeInt(null != bitmap ? 1 : 0);
        if (null != bitmap) {
            bitmap.writeToParcel(dest, flags);
        }

        dest.writeFloat(initialScale);
    }

    public static final Creator<Stamp> CREATOR = new Creator<Stamp>() {
        @Override
        public Stamp createFromParcel(Parcel in) {
            return new Stamp(in);
        }

        @Override
        public Stamp[] newArray(int size) {
            return new Stamp[size];
        }
    };

    public void scale(float scaleFactor, float pivotX, float pivotY) {
        // Pre-concatenated, so the pivot is in local bitmap coordinates.
        matrix.preScale(scaleFactor, scaleFactor, pivotX, pivotY);
    }

    public void rotate(float degrees, float pivotX, float pivotY) {
        matrix.preRotate(degrees, pivotX, pivotY);
    }

}
