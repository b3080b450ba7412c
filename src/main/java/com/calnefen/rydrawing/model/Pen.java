/*
 * Describes a drawing pen's look: type, alpha, color, color category, line width and an interval.
 * It can travel as Java serialization or as an Android Parcel. Equality and hashing use every
 * field except interval, and natural ordering uses type alone.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class Pen implements Serializable, Parcelable, Comparable<Pen> {

    /**
     * Fixed version for Java serialization. Changing it makes previously serialized pens fail to
     * deserialize.
     */
    public static final long serialVersionUID = 3;

    private int alpha;
    /**
     * Kept as a long but handed out as an int by getLineColor. For example, 0xFF000000L comes back
     * as -16777216.
     */
    private long lineColor;
    private int colorCategory;
    private float lineWidth;
    private int type;
    private long interval;

    public Pen() {
    }

    /**
     * Copies all six fields, including interval, which equals and hashCode ignore.
     */
    public void copyPen(Pen pen) {
        this.alpha = pen.getAlpha();
        this.lineColor = pen.getLineColor();
        this.colorCategory = pen.getColorCategory();
        this.lineWidth = pen.getLineWidth();
        this.type = pen.getType();
        this.interval = pen.getInterval();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Pen.class != o.getClass()) return false;

        Pen pen = (Pen) o;

        if (alpha != pen.alpha) return false;
        if (lineColor != pen.lineColor) return false;
        if (colorCategory != pen.colorCategory) return false;
        return Float.compare(pen.lineWidth, lineWidth) == 0 && type == pen.type;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getColorCategory() {
        return colorCategory;
    }

    public long getInterval() {
        return interval;
    }

    public int getLineColor() {
        return (int) lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        int result = alpha;
        result = 31 * result + colorCategory;
        result = 31 * result + (int) (lineColor ^ (lineColor >>> 32));
        // A width of zero of either sign adds 0, and any other width adds its floatToIntBits. Pens
        // that are equal under Float.compare therefore hash alike.
        result = 31 * result + (lineWidth != +0.0f ? Float.floatToIntBits(lineWidth) : 0);
        result = 31 * result + type;
        return result;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColorCategory(int colorCategory) {
        this.colorCategory = colorCategory;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setLineColor(long lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.alpha);
        dest.writeLong(this.lineColor);
        dest.writeInt(this.colorCategory);
        dest.writeFloat(this.lineWidth);
        dest.writeInt(this.type);
        dest.writeLong(this.interval);
    }

    /**
     * Leaves interval at 0.
     */
    public Pen(int type, int alpha, int lineColor, int colorType, float lineWidth) {
        this.type = type;
        this.alpha = alpha;
        this.lineColor = lineColor;
        this.colorCategory = colorType;
        this.lineWidth = lineWidth;
    }

    @Override
    public int compareTo(@NonNull Pen pen) {
        // Compares by type only. A type 2 pen against a type 5 pen gives -3, and two pens of one
        // type compare as 0 even when equals is false.
        return type - pen.type;
    }

    protected Pen(Parcel in) {
        this.alpha = in.readInt();
        this.lineColor = in.readLong();
        this.colorCategory = in.readInt();
        this.lineWidth = in.readFloat();
        this.type = in.readInt();
        this.interval = in.readLong();
    }

    public static final Creator<Pen> CREATOR = new Creator<Pen>() {
        @Override
        public Pen createFromParcel(Parcel source) {
            return new Pen(source);
        }

        @Override
        public Pen[] newArray(int size) {
            return new Pen[size];
        }
    };
}
