/*
 * A mutable value object that can be passed in a Bundle or Intent as a Parcelable. Its fields are
 * public, and set lets one instance be reused. The parcel constructor has to read the fields in
 * the order writeToParcel writes them (x, y, p, time, type), or the values come back shifted.
 */
package com.calnefen.rydrawing.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stroke point: board coordinates, pen pressure p, the board's time stamp and the point's
 * place in its stroke (type: 1 start, 2 end, 3 single point).
 */
public class Point implements Parcelable {

    public float x;

    public float y;

    public int p;

    public long time;

    public int type;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * type is left at 0 here, which is none of the start, end or single-point values.
     */
    public Point(float x, float y, int p, long time) {
        this.x = x;
        this.y = y;
        this.p = p;
        this.time = time;
    }

    protected Point(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
        this.p = in.readInt();
        this.time = in.readLong();
        this.type = in.readInt();
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Plain Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    public float distanceTo(Point other) {
        float dx = x - other.x;
        float dy = y - other.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Distance per time unit from the earlier point; 0 when both carry the same time.
     */
    public float velocityFrom(Point start) {
        // abs makes the result the same whichever point is earlier; for example, 5 units over 10
        // time units gives 0.5.
        long dt = Math.abs(time - start.time);
        return dt == 0 ? 0f : distanceTo(start) / dt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
        dest.writeInt(this.p);
        dest.writeLong(this.time);
        dest.writeInt(this.type);
    }

    public static final Creator<Point> CREATOR = new Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };

    @Override
    public String toString() {
        return "Point{x=" + x + ", y=" + y + ", p=" + p + ", time=" + time + ", type=" + type + '}';
    }
}
