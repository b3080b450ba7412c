/*
 * Parses an event that fits in one chunk. After the 5-byte header, the declared data length must
 * not be negative, must fit in the bytes received and must not exceed DATA_MTU_LENGTH (15);
 * otherwise it logs and returns null. Example: a 20-byte chunk that declares total length 20 gives
 * 15 data bytes, while one that declares 21 is rejected.
 */
package com.calnefen.drawinglib.data;

import android.util.Log;

public class EventPacket extends Packet {

    public static EventPacket parse(byte[] data) {

        if (data == null || data.length < CMD_LENGTH + TOTAL_SIZE_LENGTH) {
            return null;
        }

        EventPacket packet = new EventPacket();
        int pos = parseHeader(packet, data);

        int dataLength = packet.dataLength;
        if (dataLength < 0 || dataLength > data.length - pos) {
            Log.e("Event", "parseData: Warning!! Event data length does not match the received size");
            return null;
        }
        if (dataLength > DATA_MTU_LENGTH) {
            Log.e("Event", "parseData: Warning!! Event data length bigger than the data mtu size "
                    + DATA_MTU_LENGTH);
            return null;
        }

        byte[] cache = new byte[dataLength];
        System.arraycopy(data, pos, cache, 0, dataLength);
        packet.data = cache;
        return packet;
    }

}
