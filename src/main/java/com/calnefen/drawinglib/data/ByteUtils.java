/*
 * Converts between ints and big-endian byte arrays, and pulls a nickname out of length-prefixed
 * records. Every reader takes the most significant byte first and returns an unsigned value. These
 * match the header and point formats that the packet classes decode.
 */
package com.calnefen.drawinglib.data;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    public static byte[] intToBytes(int i) {
        byte[] bytes = new byte[4];

        int value = i;
        // Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
        bytes[0] = (byte) (value >> 24 & 0xFF);
        bytes[1] = (byte) (value >> 16 & 0xFF);
        bytes[2] = (byte) (value >> 8 & 0xFF);
        bytes[3] = (byte) (value & 0xFF);
        return bytes;
    }

    public static long readInt(byte[] bytes) {
        return readUnsignedIntAt(bytes, 0);
    }

    public static int readShort(byte[] bytes) {
        return readShortAt(bytes, 0);
    }

    public static long readUnsignedIntAt(byte[] bytes, int at) {
        int i = 0;
        i |= bytes[at + 3] & 0xFF;
        i |= bytes[at + 2] << 8 & 0xFF00;
        i |= (bytes[at + 1] << 16) & 0xFF0000;
        i |= bytes[at + 0] << 24 & 0xFF000000;
        // Masking with 0xFFFFFFFFL keeps the top bit as a positive value, so four 0xFF bytes read
        // as 4294967295, not -1.
        return i & 0xFFFFFFFFL;
    }

    public static int readShortAt(byte[] bytes, int at) {
        int i = 0;
        // Unsigned 16-bit result in 0 to 65535, so callers never see a negative value.
        i |= bytes[at + 1] & 0xFF;
        i |= bytes[at + 0] << 8 & 0xFF00;
        return i;
    }

    public static int unsigned(byte b) {
        return b & 0xFF;
    }

    public static byte[] toBytes(int... args) {
        // Each int becomes 4 big-endian bytes in argument order; a call with no arguments returns
        // an empty array.
        if (args.length == 1) {
            return ByteUtils.intToBytes(args[0]);
        } else {
            byte[] buff = new byte[args.length * 4];
            for (int i = 0; i < args.length; i++) {
                byte[] temp = ByteUtils.intToBytes(args[i]);
                System.arraycopy(temp, 0, buff, i * 4, temp.length);
            }
            return buff;
        }
    }

    public static String readNickname(byte[] body) {
        // An 18-byte name buffer filled with 0xFF, which later marks where the name ends.
        final ByteBuffer buffer = ByteBuffer.allocate(18);
        for (int i = 0, len = buffer.capacity(); i < len; i++) {
            buffer.put(i, (byte) 0xFF);

        }
        ((Buffer) buffer).rewind();

        ByteBuffer nameData = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);

        // Each record is a length byte L followed by L bytes, the first of them a type byte. A
        // zero length, or fewer than 3 bytes left, ends the scan.
        while (nameData.remaining() > 2) {
            // length
            byte lenValue = nameData.get();
            // 校验是否为结束标志
            if (lenValue == 0) {
                break;
            }

            byte isMemberFlag = nameData.get();

            byte size = (byte) (lenValue - 1);
            // Only a type byte of 0xFF followed by two 0xFF bytes holds name bytes: the L - 3
            // after them, appended up to the 18-byte limit. Any other record is skipped by its
            // remaining length.
            if (isMemberFlag == ((byte) 0xFF)) {

                byte[] idBytes = new byte[2];
                nameData.get(idBytes);
                size = (byte) (size - 2);
                if (idBytes[0] == (byte) 0xFF && idBytes[1] == (byte) 0xFF) {
                    // 校验成功, 为预期中的位置
                    byte[] namebytes = new byte[size];
                    nameData.get(namebytes);

                    buffer.put(namebytes, 0, Math.min(namebytes.length, buffer.remaining()));
                    size = 0;
                }
            }

            if (size > 0) {
                ((Buffer) nameData).position(nameData.position() + size);
            }
        }

        int underlineIndex = -1;
        // The name ends at the first 0xFF left in the buffer, or fills all 18 bytes. Example: 5
        // copied bytes give length 5, and no copied bytes give an empty string.
        for (int i = 0; i < buffer.capacity(); i++) {
            if (buffer.get(i) == (byte) 0xFF) {
                underlineIndex = i;
                break;
            }
        }
        int length = underlineIndex;
        if (underlineIndex == -1) {
            length = buffer.capacity();
        }

        if (length > 0) {
            byte[] nameBytes = new byte[length];
            ((Buffer) buffer).rewind();
            buffer.get(nameBytes);
            try {
                return new String(nameBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

}
