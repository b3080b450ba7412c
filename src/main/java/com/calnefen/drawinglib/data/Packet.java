/*
 * Holds the fields that all packets share and decodes the common 5-byte header: one command byte,
 * then a 4-byte big-endian total length that counts the header itself. Subclasses call parseHeader
 * first and read their data from the offset it returns.
 */
package com.calnefen.drawinglib.data;

public class Packet {

    public static final int CMD_LENGTH = 1;
    public static final int TOTAL_SIZE_LENGTH = 4;
    public static final int MTU_LENGTH = 20;

    /**
     * 15 data bytes fit in one 20-byte chunk after the header.
     */
    public static final int DATA_MTU_LENGTH = MTU_LENGTH - CMD_LENGTH - TOTAL_SIZE_LENGTH;

    public int command;
    public int totalLength;
    public int dataLength;
    public byte[] data;

    /**
     * Header: [command] [totalLength]
     */
    public byte[] heads = new byte[CMD_LENGTH + TOTAL_SIZE_LENGTH];

    public int dataType;

    protected static int parseHeader(Packet packet, byte[] data) {
        int pos = 0;

        if (data != null) {
            // heads is filled only when a full header is present, but the reads below index data
            // directly, so both parse methods check for at least 5 bytes first.
            if (data.length >= packet.heads.length) {
                System.arraycopy(data, 0, packet.heads, 0, packet.heads.length);
            }
        }

        // command
        packet.command = ByteUtils.unsigned(data[pos]);
        pos += CMD_LENGTH;

        // totalLength
        byte[] length = new byte[TOTAL_SIZE_LENGTH];
        System.arraycopy(data, pos, length, 0, length.length);
        packet.totalLength = (int) ByteUtils.readInt(length);
        // Example: totalLength 105 gives dataLength 100; a totalLength below 5 gives a negative
        // value, which both parse methods reject.
        packet.dataLength = packet.totalLength - CMD_LENGTH - length.length;
        pos += length.length;

        return pos;
    }
}
