/*
 * Decodes one track point from 10 bytes read from offset 0: x, y and pressure as unsigned
 * big-endian 16-bit values, then an unsigned 32-bit time.
 */
package com.calnefen.drawinglib.data;

public class PointData extends Packet {
    // 轨迹点数据
    public static final int COORDINATE_LENGTH = 2; // bytes
    public static final int TIME_LENGTH = 4; // bytes

    public static class Point {
        public int x;
        public int y;
        public int pressure;
        public long time;
    }

    public static Point parseData(byte[] data) {
        Point point = new Point();
        int pos = 0;
        point.x = ByteUtils.readShortAt(data, pos);
        pos += COORDINATE_LENGTH;
        point.y = ByteUtils.readShortAt(data, pos);
        pos += COORDINATE_LENGTH;
        point.pressure = ByteUtils.readShortAt(data, pos);
        pos += 2;
        // The data array must hold at least 10 bytes.
        point.time = ByteUtils.readUnsignedIntAt(data, pos);

        return point;
    }
}
