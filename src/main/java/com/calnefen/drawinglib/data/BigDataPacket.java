/*
 * Reassembles a large payload that arrives in several chunks, and separately rebuilds raw record
 * data into fixed 10-byte records. parse reads the 5-byte header of the first chunk and keeps the
 * bytes after it. append then copies later chunks into the same growing data array until
 * receivedLength reaches dataLength, and isFinished and getProgress report how far it has got.
 * assembleBlocks trims a raw buffer to a record boundary with extractPayload, then expands it with
 * createFullData, which also overwrites the data field with its result. startTime is set in parse
 * and endTime only by markEndTime, so getDuration means something only after both.
 */
package com.calnefen.drawinglib.data;

import android.util.Log;

import java.util.Arrays;

public class BigDataPacket extends Packet {

    public enum AppendResult {
        appended,
        finished,
        sizeError,
    }


    /**
     * Counts extractPayload runs on inputs of 6 or more bytes; assembleBlocks retries with the
     * other trimming scan only while this is at most 1.
     */
    int attemptCount = 0;

    public long startTime;
    public long endTime;

    /**
     * Set by extractPayload: true when it scanned for the first nonzero flag, false when it
     * scanned past a run of zero flags; assembleBlocks reads it to pick the opposite scan on
     * retry.
     */
    boolean segmentedMode = true;

    private int receivedLength = 0;


    /**
     * BigDataPacket初始化规则
     */
    public static BigDataPacket parse(byte[] data) {

        if (data == null || data.length < CMD_LENGTH + TOTAL_SIZE_LENGTH) {
            return null;
        }

        BigDataPacket packet = new BigDataPacket();
        packet.startTime = System.currentTimeMillis();

        // 先解装包头
        int pos = parseHeader(packet, data);
        // dataLength is negative when totalLength is below 5, or when its unsigned value is over
        // Integer.MAX_VALUE and wraps in the int cast.
        if (packet.dataLength < 0) {
            return null;
        }

        // 再解析数据
        // data.length - pos是包头之后的数据
        int received = Math.min(data.length - pos, packet.dataLength);
        // The array starts at the size actually received, not at dataLength, and ensureCapacity
        // grows it later. Example: totalLength 105 gives dataLength 100, and a 20-byte first chunk
        // stores 15 bytes here.
        byte[] cache = new byte[received];
        System.arraycopy(data, pos, cache, 0, received);
        packet.receivedLength = received;
        packet.data = cache;

        return packet;
    }


    /**
     * 过滤数据，掐头去尾
     */
    private byte[] extractPayload(byte[] src) {
        // Buffers under 6 bytes are returned unchanged and do not count as an attempt. Otherwise
        // the flag at bytes 4-5 picks the scan: nonzero skips to the first record after a zero
        // flag, zero starts at the first record with a nonzero flag.
        if (src.length < 6) {
            return src;
        }
        attemptCount++;
        int flag = readFlag(src);
        byte[] tmp;
        if (flag > 0) {
            segmentedMode = false;
            tmp = extractFromZeroRun(src);
        } else {
            segmentedMode = true;
            tmp = extractFromFirstPositive(src);
        }
        return tmp;
    }

    private byte[] extractFromZeroRun(byte[] src) {
        byte[] flag = new byte[2];

        // Flags are read at offsets 4, 10, 16 and so on, the last two bytes of each 6-byte record;
        // readShort is unsigned, so x > 0 means nonzero. The first nonzero flag after a zero one
        // stops the scan, and i -= 4 steps back to the start of that record.
        int i = 4;
        boolean matched = false;
        for (; i + 1 < src.length; i += 6) {
            System.arraycopy(src, i, flag, 0, flag.length);
            int x = ByteUtils.readShort(flag);
            if (x == 0) {
                matched = true;
            } else if (x > 0 && matched) {
                i -= 4;
                break;
            }
        }

        // Reached only when the loop never broke, so no start point exists and null is returned,
        // which createFullData also turns into null.
        if (i + 1 >= src.length) {
            return null;
        }

        byte[] tmp = new byte[src.length - i];
        System.arraycopy(src, i, tmp, 0, tmp.length);
        return tmp;
    }

    private byte[] extractFromFirstPositive(byte[] src) {
        byte[] flag = new byte[2];
        // Same stride as extractFromZeroRun, but the first nonzero flag is taken at once.
        int i = 4;
        for (; i + 1 < src.length; i += 6) {
            System.arraycopy(src, i, flag, 0, flag.length);
            int x = ByteUtils.readShort(flag);
            if (x > 0) {
                i -= 4;
                break;
            }
        }

        if (src.length <= i + 1) {
            return null;
        }
        byte[] tmp = new byte[src.length - i];
        System.arraycopy(src, i, tmp, 0, tmp.length);
        return tmp;
    }

    private int readFlag(byte[] src) {
        byte[] flag = new byte[2];
        System.arraycopy(src, 4, flag, 0, flag.length);
        return ByteUtils.readShort(flag);
    }

    private byte[] incrementCounterBytes(byte[] counterBuff) {
        return ByteUtils.intToBytes((int) (ByteUtils.readInt(counterBuff) + 8));
    }

    /**
     * 将一个或多个Data MTU的字节追加到packet尾部
     *
     * @see #append(byte[], int)
     */
    public AppendResult append(byte[] data) {
        return append(data, -1);
    }

    public long getDuration() {
        return (endTime - startTime);
    }

    public byte[] createFullData(byte[] payload) {
        if (payload == null) {
            return null;
        }

        if (payload.length == 0) {
            return null;
        }

        byte[] segmentedData = null;

        int payloadLen = payload.length;
        // Upper bound that assumes every record after the first is 6 bytes long. Example: 22
        // payload bytes give (int)(22 / 6.0 + 1) * 10 = 40.
        int maxSize = (int) (payloadLen / 6.0f + 1) * 10;
        segmentedData = new byte[maxSize];

        byte[] temp = new byte[10];

        byte[] counterBuff = new byte[4];
        byte[] flag = new byte[2];

        // The first record is always copied as 10 bytes: bytes 4-5 are its flag and bytes 6-9 its
        // counter, which seed lastFlag and counterBuff.
        System.arraycopy(payload, 0, temp, 0, 10);
        System.arraycopy(temp, 4, flag, 0, flag.length);
        System.arraycopy(temp, 6, counterBuff, 0, 4);

        int lastFlag = ByteUtils.readShort(flag);

        int fullSize = 10;

        System.arraycopy(temp, 0, segmentedData, 0, 10);

        for (int i = 10; i < payloadLen;) {

            if (payloadLen - i > 6) {
                System.arraycopy(payload, i, temp, 0, 10);
            } else {
                System.arraycopy(payload, i, temp, 0, payloadLen - i);
            }

            int currentFlag = readFlag(temp);
            // A nonzero flag right after a zero one marks a full 10-byte record that carries its
            // own counter, which becomes the new base. Any other record is 6 bytes, widened to 10
            // by writing the previous counter plus 8 into bytes 6-9. Example: 22 bytes made of 10
            // + 6 + 6 with zero flags give 30 output bytes with counters c, c+8, c+16.
            if (currentFlag > 0 && lastFlag <= 0) {
                System.arraycopy(temp, 6, counterBuff, 0, counterBuff.length);
                System.arraycopy(temp, 0, segmentedData, fullSize, 10);
                i += 10;
            } else {
                counterBuff = incrementCounterBytes(counterBuff);
                System.arraycopy(counterBuff, 0, temp, 6, counterBuff.length);
                System.arraycopy(temp, 0, segmentedData, fullSize, 10);
                i += 6;
            }
            fullSize += 10;
            lastFlag = currentFlag;
        }

        // Output larger than the bound gives null.
        if (fullSize <= maxSize) {
            data = new byte[fullSize];
            System.arraycopy(segmentedData, 0, data, 0, fullSize);
            return data;
        }
        return null;
    }

    public void markEndTime() {
        this.endTime = System.currentTimeMillis();
    }

    public byte[] assembleBlocks(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        try {
            // A Throwable from trimming or expanding is logged. On the first attempt the other
            // scan is tried once, and a Throwable from that retry is not caught here.
            return createFullData(extractPayload(data));
        } catch (Throwable e) {
            Log.e("BigData", "createFullData: ", e);

            if (attemptCount <= 1) {
                if (segmentedMode) {
                    return createFullData(extractFromZeroRun(data));
                } else {
                    return createFullData(extractFromFirstPositive(data));
                }
            }
        }

        return null;
    }

    /**
     * 将一个或多个Data MTU的字节追加到packet尾部
     *
     * @param compatible 兼容传输丢包的情况, 此值为MTU长度, 剩余长度大于MTU而本次数据不足MTU长度时, 视为丢包,
     *                   返回sizeError; -1: 不兼容
     */
    public AppendResult append(byte[] data, int compatible) {
        if (data == null || data.length == 0) {
            return AppendResult.appended;
        }
        // append到后面
        int currentlyLengthLeft = this.dataLength - receivedLength;
        int currentDataMtuLen = data.length;
        // With compatible set to the chunk size, a short chunk while more than one chunk is still
        // missing counts as loss: sizeError is returned and nothing is copied. Example: compatible
        // 15, 85 bytes left and a 10-byte chunk give sizeError.
        if (compatible > 0 && currentlyLengthLeft > compatible && currentDataMtuLen < compatible) {
            return AppendResult.sizeError;
        }
        ensureCapacity(receivedLength + Math.min(currentlyLengthLeft, currentDataMtuLen));
        // Copies only what is still missing, so extra bytes in the last chunk are dropped.
        // Example: 10 bytes left and a 15-byte chunk copy 10 and finish.
        if (currentlyLengthLeft <= currentDataMtuLen) {
            // 用一部分字节拼满
            System.arraycopy(data, 0, this.data, receivedLength, currentlyLengthLeft);
            receivedLength += currentlyLengthLeft;
        } else {
            System.arraycopy(data, 0, this.data, receivedLength, currentDataMtuLen);
            receivedLength += currentDataMtuLen;
        }

        return isFinished() ? AppendResult.finished : AppendResult.appended;
    }

    public int getReceivedLength() {
        return receivedLength;
    }

    private void ensureCapacity(int required) {
        if (data.length < required) {
            // Doubles the array but never past dataLength. Example: length 15 and required 30 give
            // 30, then required 45 gives 60.
            int capacity = Math.min(dataLength, Math.max(required, data.length * 2));
            data = Arrays.copyOf(data, capacity);
        }
    }

    /**
     * 是否已满
     */
    public boolean isFinished() {
        // A zero dataLength never counts as finished, though getProgress reports 100 for it.
        if (this.dataLength == 0) {
            return false;
        }
        return dataLength - receivedLength <= 0;
    }


    /**
     * 进度
     */
    public int getProgress() {
        if (receivedLength - dataLength >= 0) {
            return 100;
        } else {
            return (int) ((receivedLength + 0f) / dataLength * 100f);
        }
    }
}
