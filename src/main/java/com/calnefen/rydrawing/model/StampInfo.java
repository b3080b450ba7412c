/*
 * Converts a Stamp to and from a form Gson can store: image path, size, uuid, initial scale, and
 * the matrix split into a position object and a transform object whose translation is zeroed.
 * newInstance shifts the matrix by minus half the size before splitting it, and toStamp shifts
 * back by the same amount. The round trip therefore restores the original affine matrix. Both
 * directions use the same integer halves, so width 101 gives 50 each way.
 */
package com.calnefen.rydrawing.model;

import android.graphics.Matrix;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class StampInfo {

    /**
     * Gson target for the position JSON; the field names are its keys.
     */
    public static class Position {

        float px;
        float py;
    }

    public static class Transform {

        float scaleX;
        float skewX;
        float tx;
        float skewY;
        float scaleY;
        float ty;
        float persp0;
        float persp1;
        float persp2;

        /**
         * Values come in Android Matrix order (MSCALE_X, MSKEW_X, MTRANS_X, MSKEW_Y, MSCALE_Y,
         * MTRANS_Y, MPERSP_0..2) and go under keys that match the Transform fields, so Gson can
         * read them back.
         */
        static JsonObject toJsonObject(float[] values) {
            JsonObject object = new JsonObject();

            object.addProperty("scaleX", values[0]);
            object.addProperty("skewX", values[1]);
            object.addProperty("tx", values[2]);

            object.addProperty("skewY", values[3]);
            object.addProperty("scaleY", values[4]);
            object.addProperty("ty", values[5]);

            object.addProperty("persp0", values[6]);
            object.addProperty("persp1", values[7]);
            object.addProperty("persp2", values[8]);

            return object;
        }
    }

    private int height;

    private String imgPath;

    private float initialScale;

    private JsonObject position;

    private String stampUuid;

    private JsonObject transform;

    private int width;

    public static StampInfo newInstance(Stamp stamp) {
        StampInfo stampInfo = new StampInfo();
        stampInfo.imgPath = stamp.getImgPath();
        stampInfo.width = stamp.getWidth();
        stampInfo.height = stamp.getHeight();
        stampInfo.setStampUuid(stamp.getUuid());
        stampInfo.setInitialScale(stamp.getInitialScale());
        // A copy, so the stamp's own matrix is not shifted.
        Matrix matrix = new Matrix(stamp.getMatrix());

        // For M(p) = A·p + t, pre-translating gives translation t − A·(w/2,h/2), the global image
        // of local point (−w/2,−h/2); that translation is stored as the position.
        matrix.preTranslate(-stampInfo.width / 2, -stampInfo.height / 2);

        float values[] = new float[9];
        matrix.getValues(values);
        stampInfo.position = new JsonObject();
        stampInfo.position.addProperty("px", values[2]);
        stampInfo.position.addProperty("py", values[5]);

        // Zeroed so the transform holds only the linear and perspective parts.
        values[2] = 0;
        values[5] = 0;

        stampInfo.transform = Transform.toJsonObject(values);

        return stampInfo;
    }

    public int getHeight() {
        return height;
    }

    public String getImgPath() {
        return imgPath;
    }

    public float getInitialScale() {
        return initialScale;
    }

    public JsonObject getPosition() {
        return position;
    }

    public String getStampUuid() {
        return stampUuid;
    }

    public JsonObject getTransform() {
        return transform;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setInitialScale(float initialScale) {
        this.initialScale = initialScale;
    }

    public void setPosition(JsonObject position) {
        this.position = position;
    }

    public void setStampUuid(String stampUuid) {
        this.stampUuid = stampUuid;
    }

    public void setTransform(JsonObject transform) {
        this.transform = transform;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Stamp toStamp() {
        Stamp stamp = new Stamp();
        // No bitmap is restored; the stamp stays in loading status until setBitmap is called.
        stamp.setImgPath(imgPath);

        Gson gson = new Gson();
        Position position = gson.fromJson(this.position, Position.class);
        Transform transform = gson.fromJson(this.transform, Transform.class);

        float[] values = new float[9];
        values[0] = transform.scaleX;
        values[1] = transform.skewX;
        values[2] = transform.tx;
        values[3] = transform.skewY;
        values[4] = transform.scaleY;
        values[5] = transform.ty;
        values[6] = transform.persp0;
        values[7] = transform.persp1;
        values[8] = transform.persp2;

        Matrix matrix = new Matrix();
        matrix.setValues(values);

        // Together these rebuild A·(p + c) + (t − A·c) = A·p + t: pre-translate by half size, then
        // post-translate by the stored position.
        matrix.preTranslate(width / 2, height / 2);

        matrix.postTranslate(position.px, position.py);

        stamp.setMatrix(matrix);
        stamp.setUuid(stampUuid);
        // Setting the size lets getWidth and getHeight report the saved size before any bitmap
        // loads.
        stamp.setSize(width, height);
        stamp.setInitialScale(initialScale);

        return stamp;
    }

    @Override
    public String toString() {
        return "StampInfo{" +
                "imgPath='" + imgPath + '\'' +
                ", position='" + position + '\'' +
                ", transform='" + transform + '\'' +
                ", stampUuid=" + stampUuid +
                ", width=" + width +
                ", height=" + height +
                '}';
    }

}
