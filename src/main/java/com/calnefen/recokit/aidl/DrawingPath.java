/*
 * Holds one drawn stroke and its paint settings, and carries it between processes as a Parcelable.
 * Points are kept in three forms that the methods keep in step. The first is the Point list. The
 * second is a growing list of packed 10-byte records that addPoint builds. The third is encoded
 * bytes or a Base64 string for storage. encodeBytes turns the packed records into the byte array.
 * getPoints, and every accessor that calls it, decodes the bytes (or else the Base64 string) back
 * into points, but only while the list is empty. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.calnefen.recokit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.calnefen.rydrawing.model.Point;
import com.calnefen.rydrawing.util.ConvertUtils;
import com.calnefen.rydrawing.util.ListUtils;
import com.calnefen.rydrawing.util.PaintUtils;

import java.util.ArrayList;
import java.util.List;

public class DrawingPath implements Parcelable {
    /**
     * Required by the Parcelable contract. createFromParcel rebuilds a path through the Parcel
     * constructor, which is how IHwrManager.Stub unpacks DrawingPath arguments.
     */
    public static final Creator<DrawingPath> CREATOR = new Creator<DrawingPath>() {
        @Override
        public DrawingPath createFromParcel(Parcel source) {
            return new DrawingPath(source);
        }

        @Override
        public DrawingPath[] newArray(int size) {
            return new DrawingPath[size];
        }
    };

    /**
     * Bytes per packed point: 2 each for x, y and p, plus 4 for time. addPoint writes this layout
     * and decodePoints reads it.
     */
    public static final int POINT_RECORD_SIZE = 10;

    /**
     * Boxed so it can be null; writeValue and readValue carry the null across a parcel.
     */
    private Long id;

    private int number;

    private String noteUuid;

    private int paintAlpha;
    private int paintColor;
    private float paintWidth;
    private int paintType;
    private int operationType;
    private String imgPath;

    private String transform;

    /**
     * Base64 form of the packed points. decodeStoredPoints sets it to null once it has been turned
     * into encodedBytes.
     */
    private String encodedString;

    /**
     * Packed point records. getPoints uses them in preference to encodedString when both are set.
     */
    private byte[] encodedBytes;

    private ArrayList<Point> points;

    private Point penPosition;

    /**
     * Packed records appended by addPoint, in step with points; encodeBytes copies them into
     * encodedBytes.
     */
    private List<Byte> pointBytes;

    /**
     * Only this constructor and the Parcel one create the point list, pen position and byte list.
     * The field constructor leaves them null, so its points come from the encoded data through
     * getPoints.
     */
    public DrawingPath() {
        points = new ArrayList<>();
        penPosition = new Point();
        pointBytes = new ArrayList<>();
    }

    public DrawingPath(Long id, int number, String noteUuid, int paintAlpha, int paintColor,
            float paintWidth, int paintType, int operationType, String imgPath, String transform,
            String encodedString, byte[] encodedBytes) {
        this.id = id;
        this.number = number;
        this.noteUuid = noteUuid;
        this.paintAlpha = paintAlpha;
        this.paintColor = paintColor;
        this.paintWidth = paintWidth;
        this.paintType = paintType;
        this.operationType = operationType;
        this.imgPath = imgPath;
        this.transform = transform;
        this.encodedString = encodedString;
        this.encodedBytes = encodedBytes;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change to one side must be
     * made to the other, or every later field is read from the wrong place.
     */
    protected DrawingPath(Parcel in) {
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.number = in.readInt();
        this.noteUuid = in.readString();
        this.paintAlpha = in.readInt();
        this.paintColor = in.readInt();
        this.paintWidth = in.readFloat();
        this.paintType = in.readInt();
        this.operationType = in.readInt();
        this.encodedString = in.readString();
        this.encodedBytes = in.createByteArray();
        this.transform = in.readString();
        this.imgPath = in.readString();
        this.points = in.createTypedArrayList(Point.CREATOR);
        this.penPosition = in.readParcelable(Point.class.getClassLoader());
        this.pointBytes = new ArrayList<>();
        in.readList(this.pointBytes, Byte.class.getClassLoader());
    }

    /**
     * Reads the list directly, without the lazy decode the other point accessors do. The points
     * must therefore already be loaded and non-empty, or get(0) throws.
     */
    public boolean isFirstPointStandard() {
        return this.points.get(0).p != 60000;
    }

    /**
     * Loads points first, so a path known only by its encoded data is judged by its decoded
     * points. The result is whatever PaintUtils.allPointsSame reports for them.
     */
    public boolean isValid() {
        if (ListUtils.isListEmpty(points)) {
            getPoints();
        }

        return PaintUtils.allPointsSame(this.points);
    }

    /**
     * True only when decoding also yields no points, so a path holding encoded data is not
     * reported empty before it has been decoded.
     */
    public boolean isEmpty() {
        if (ListUtils.isListEmpty(points)) {
            getPoints();
        }
        return ListUtils.isListEmpty(this.points);
    }

    /**
     * Copies paint settings and encoded data, but not id, points, pen position or packed bytes;
     * those stay as they were. Reading the bytes through the getter may first decode the source's
     * Base64 string into the source. Both paths then hold the same byte array.
     */
    public void copyFrom(DrawingPath path) {
        number = path.getNumber();
        noteUuid = path.getNoteUuid();
        paintAlpha = path.getPaintAlpha();
        paintColor = path.getPaintColor();
        paintWidth = path.getPaintWidth();
        paintType = path.getPaintType();
        operationType = path.getOperationType();
        imgPath = path.getImgPath();
        transform = path.getTransform();
        setEncodedString(path.getEncodedString());
        setEncodedBytes(path.getEncodedBytes());
    }

    /**
     * Clears the in-memory stroke but keeps encodedBytes and encodedString. A later getPoints call
     * therefore decodes the stored points into the emptied list again.
     */
    public void reset() {
        this.points.clear();
        this.penPosition.set(0.0F, 0.0F);
        this.pointBytes.clear();
    }

    // Appends the low 16 bits of value, least significant byte first.
    private void appendShort(List<Byte> byteList, short value) {
        int n = value;
        for (int i = 0; i < 2; i++) {
            // The shift is arithmetic, but only the two low bytes are taken, so sign bits never
            // reach the output. Example: 300 is 0x012C and is written as 0x2C, then 0x01.
            Byte uByte = (byte) (n & 0xFF);
            n = n >> 8;
            byteList.add(uByte);
        }
    }

    /**
     * Appends the low 32 bits, least significant byte first, like appendShort. Example: 0x01020304
     * is written as 04, 03, 02, 01.
     */
    private void appendInt(List<Byte> byteList, int value) {
        int n = value;
        for (int i = 0; i < 4; i++) {
            byteList.add((byte) (n & 0xFF));
            n = n >> 8;
        }
    }

    /**
     * Adds one point to the list and one 10-byte record to pointBytes, so after n calls pointBytes
     * holds 10n bytes. Each coordinate is narrowed to 16 bits and time to 32 bits; the fractional
     * part and any higher bits are lost. Example: x 300.7 becomes 300, written as 0x2C, 0x01.
     */
    public void addPoint(Point point) {
        // Loading any encoded points first places the new point after them in the list.
        if (ListUtils.isListEmpty(this.points)) {
            getPoints();
        }
        this.points.add(point);

        this.appendShort(pointBytes, (short) point.x);
        this.appendShort(pointBytes, (short) point.y);
        this.appendShort(pointBytes, (short) point.p);

        this.appendInt(pointBytes, (int) point.time);
    }

    /**
     * Replaces encodedBytes with a copy of the packed records. Points added after this call are
     * not in the array until it is called again, and with no points the array is empty.
     */
    public void encodeBytes() {
        int pointLength = this.pointBytes.size();
        this.encodedBytes = new byte[pointLength];

        for (int i = 0; i < pointLength; i++) {
            encodedBytes[i] = this.pointBytes.get(i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves out id, encoded data, pen position and packed bytes.
     */
    @Override
    public String toString() {
        return "DrawingPath{" +
                "number=" + number +
                ", noteUuid='" + noteUuid + '\'' +
                ", paintAlpha=" + paintAlpha +
                ", paintColor=" + paintColor +
                ", paintWidth=" + paintWidth +
                ", paintType=" + paintType +
                ", operationType=" + operationType +
                ", imgPath='" + imgPath + '\'' +
                ", transform='" + transform + '\'' +
                ", points=" + points +
                '}';
    }

    /**
     * Write order must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeInt(this.number);
        dest.writeString(this.noteUuid);
        dest.writeInt(this.paintAlpha);
        dest.writeInt(this.paintColor);
        dest.writeFloat(this.paintWidth);
        dest.writeInt(this.paintType);
        dest.writeInt(this.operationType);
        dest.writeString(this.encodedString);
        dest.writeByteArray(this.encodedBytes);
        dest.writeString(this.transform);
        dest.writeString(this.imgPath);
        dest.writeTypedList(this.points);
        dest.writeParcelable(this.penPosition, flags);
        dest.writeList(this.pointBytes);
    }

    public void setPaintAlpha(int paintAlpha) {
        this.paintAlpha = paintAlpha;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }

    public void setPaintType(int paintType) {
        this.paintType = paintType;
    }

    /**
     * Loads points first. With none, get(0) throws IndexOutOfBoundsException, whereas getLastPoint
     * returns null.
     */
    public Point getFirstPoint() {
        if (ListUtils.isListEmpty(this.points)) {
            getPoints();
        }
        return this.points.get(0);
    }

    public Point getLastPoint() {
        if (ListUtils.isListEmpty(this.points)) {
            getPoints();
        }
        if (this.points.size() > 0) {
            return this.points.get(this.points.size() - 1);
        } else {
            return null;
        }
    }

    public Long getId() {
        return this.id;
    }

    public int getNumber() {
        return this.number;
    }

    public String getNoteUuid() {
        return this.noteUuid;
    }

    public int getPaintAlpha() {
        return this.paintAlpha;
    }

    public int getPaintColor() {
        return this.paintColor;
    }

    public float getPaintWidth() {
        return this.paintWidth;
    }

    public int getPaintType() {
        return this.paintType;
    }

    public int getOperationType() {
        return this.operationType;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public String getTransform() {
        return this.transform;
    }

    public String getEncodedString() {
        return this.encodedString;
    }

    /**
     * Decodes the Base64 string on the first request and keeps the result, leaving encodedString
     * unchanged.
     */
    public byte[] getEncodedBytes() {
        if (this.encodedBytes == null && this.encodedString != null) {
            this.encodedBytes = ConvertUtils.base64ToBytes(this.encodedString);
        }
        return this.encodedBytes;
    }

    /**
     * Fills the list only when it is empty or missing: from encodedBytes first, else from
     * encodedString, else with a new empty list. A list that already has points is returned as it
     * is, whatever the encoded data hold.
     */
    public ArrayList<Point> getPoints() {
        if (ListUtils.isListEmpty(this.points)) {
            if (this.encodedBytes != null) {
                decodePoints(this.encodedBytes);
            } else if (this.encodedString != null) {
                decodeStoredPoints();
            } else {
                this.points = new ArrayList<>();
            }
        }
        return this.points;
    }

    public int getPointCount() {
        if (ListUtils.isListEmpty(this.points)) {
            getPoints();
        }
        return this.points.size();
    }

    /**
     * Converts the Base64 string to bytes, fills points, then drops the string so later reads use
     * encodedBytes only.
     */
    private void decodeStoredPoints() {
        // decoded final stored points
        this.encodedBytes = ConvertUtils.base64ToBytes(this.encodedString);
        this.decodePoints(this.encodedBytes);
        // clear string
        this.encodedString = null;
    }

    // Each point is a 10-byte record: x(2), y(2), p(2), time(4).
    private void decodePoints(byte[] pointBytes) {
        if (this.points == null) {
            this.points = new ArrayList<>();
        } else {
            this.points.clear();
        }

        int len = pointBytes.length;
        // Reuses the list after clearing it, and reads only whole records; trailing bytes are
        // ignored. Example: 25 bytes give points from offsets 0 and 10, and the last 5 bytes are
        // dropped.
        for (int i = 0; i + POINT_RECORD_SIZE <= len; i += POINT_RECORD_SIZE) {
            byte[] xBytes = {pointBytes[i], pointBytes[i + 1]};
            byte[] yBytes = {pointBytes[i + 2], pointBytes[i + 3]};
            byte[] pBytes = {pointBytes[i + 4], pointBytes[i + 5]};
            byte[] timeBytes = {pointBytes[i + 6], pointBytes[i + 7], pointBytes[i + 8], pointBytes[i + 9]};

            int x = ConvertUtils.bytesToUnsignedShort(xBytes);
            int y = ConvertUtils.bytesToUnsignedShort(yBytes);
            int p = ConvertUtils.bytesToUnsignedShort(pBytes);
            long time = ConvertUtils.bytesToUnsignedInt(timeBytes);

            this.points.add(new Point(x, y, p, time));
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public void setPaintWidth(float paintWidth) {
        this.paintWidth = paintWidth;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setTransform(String transform) {
        this.transform = transform;
    }

    public void setEncodedString(String encodedString) {
        this.encodedString = encodedString;
    }

    /**
     * Builds a Base64 string from the packed records (the same bytes encodeBytes copies) and
     * stores it in encodedString.
     */
    private void encodePointsToString() {
        // encode bytes to string
        int len = this.pointBytes.size();
        byte[] b = new byte[len];

        for (int i = 0; i < len; i++) {
            b[i] = this.pointBytes.get(i);
        }
        this.encodedString = ConvertUtils.bytesToBase64(b);
    }

    public void setEncodedBytes(byte[] encodedBytes) {
        this.encodedBytes = encodedBytes;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setPoints(ArrayList<Point> points) {
        this.points = points;
    }

    /**
     * Changes the existing Point in place, so a reference obtained from getPenPosition sees the
     * new values.
     */
    public void setPenPosition(float x, float y) {
        this.penPosition.x = x;
        this.penPosition.y = y;
    }

    public Point getPenPosition() {
        return penPosition;
    }

    /**
     * Copies only x and y; the source's other fields are not taken.
     */
    public void setPenPositionFrom(Point point) {
        this.penPosition.x = point.x;
        this.penPosition.y = point.y;
    }
}
