// Stands in for the writing board's DFU bootloader (Nordic Secure DFU over BLE): takes the init packet and the firmware image object by object, checks them by offset and CRC-32, and installs the image's version.
package boardstub;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Control point requests and answers follow the Secure DFU protocol: [opcode][data] in, [0x60][opcode][result][data]
 * out, little-endian. The init packet is the protobuf the DFU package carries; its firmware version and
 * application size are what the board keeps.
 */
final class DfuBootloader {

    static final UUID SERVICE = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    static final UUID CONTROL_POINT = UUID.fromString("8EC90001-F315-4F60-9FB8-838830DAEA50");
    static final UUID PACKET = UUID.fromString("8EC90002-F315-4F60-9FB8-838830DAEA50");

    private static final int OBJECT_COMMAND = 1;
    private static final int SUCCESS = 0x01;
    private static final int NOT_SUPPORTED = 0x02;
    private static final int INVALID_OBJECT = 0x05;
    private static final int MAX_COMMAND_SIZE = 256;
    private static final int MAX_DATA_SIZE = 4096;

    private final BoardModel board;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int current = OBJECT_COMMAND;
    private int receiptEvery;
    private int packets;
    private int version = -1;
    private int appSize = -1;

    DfuBootloader(BoardModel board) {
        this.board = board;
    }

    void onWrite(ShadowBoardGatt link, UUID uuid, byte[] value) {
        if (PACKET.equals(uuid)) {
            ByteArrayOutputStream object = objectOf(current);
            object.write(value, 0, value.length);
            if (receiptEvery > 0 && ++packets % receiptEvery == 0) {
                answer(link, 0x03, SUCCESS, checksum(object));
            }
            return;
        }
        int op = value[0] & 0xFF;
        switch (op) {
            case 0x02: // packet receipt notifications every n packets
                receiptEvery = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                answer(link, op, SUCCESS);
                break;
            case 0x06: { // select: maximum size, offset and CRC of what is there
                int[] sums = checksum(objectOf(value[1]));
                answer(link, op, SUCCESS, value[1] == OBJECT_COMMAND ? MAX_COMMAND_SIZE : MAX_DATA_SIZE, sums[0], sums[1]);
                break;
            }
            case 0x01: // create an object of a type and size
                current = value[1];
                packets = 0;
                if (current == OBJECT_COMMAND) {
                    command.reset();
                }
                answer(link, op, SUCCESS);
                break;
            case 0x03:
                answer(link, op, SUCCESS, checksum(objectOf(current)));
                break;
            case 0x04: // execute the object just sent
                if (current == OBJECT_COMMAND) {
                    readInit(command.toByteArray());
                    answer(link, op, version < 0 || appSize < 0 ? INVALID_OBJECT : SUCCESS);
                } else {
                    answer(link, op, SUCCESS);
                    if (appSize >= 0 && image.size() >= appSize) {
                        restartWith(version);
                    }
                }
                break;
            default:
                answer(link, op, NOT_SUPPORTED);
                break;
        }
    }

    /**
     * The board restarts on the new image half a second (real time: Robolectric's SystemClock.sleep only moves
     * its clock) after its last answer has gone out, so the phone has taken the answer before the link drops.
     */
    private void restartWith(int installed) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread restart = new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            main.post(() -> board.installed(installed));
        });
        restart.setDaemon(true);
        restart.start();
    }

    private ByteArrayOutputStream objectOf(int type) {
        return type == OBJECT_COMMAND ? command : image;
    }

    /** Offset and CRC-32 of an object's bytes so far. */
    private static int[] checksum(ByteArrayOutputStream object) {
        CRC32 crc = new CRC32();
        crc.update(object.toByteArray());
        return new int[]{object.size(), (int) crc.getValue()};
    }

    private static void answer(ShadowBoardGatt link, int op, int result, int... values) {
        ByteBuffer b = ByteBuffer.allocate(3 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x60).put((byte) op).put((byte) result);
        for (int v : values) {
            b.putInt(v);
        }
        link.send(CONTROL_POINT, b.array(), b.capacity(), false);
    }

    /** Packet { command = 1 | signed_command = 2 { command = 1 } }, Command { init = 2 }, InitCommand { fw_version = 1, app_size = 7 }. */
    private void readInit(byte[] packet) {
        version = -1;
        appSize = -1;
        try {
            readMessage(CodedInputStream.newInstance(packet), 0);
        } catch (IOException e) {
            version = -1;
        }
    }

    private void readMessage(CodedInputStream in, int depth) throws IOException {
        int tag;
        while ((tag = in.readTag()) != 0) {
            int field = WireFormat.getTagFieldNumber(tag);
            boolean init = depth == 2;
            if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED && !init
                    && (field == 1 || field == 2)) {
                readMessage(CodedInputStream.newInstance(in.readByteArray()), depth + (field == 2 && depth == 0 ? 0 : 1));
            } else if (init && field == 1) {
                version = in.readUInt32();
            } else if (init && field == 7) {
                appSize = in.readUInt32();
            } else {
                in.skipField(tag);
            }
        }
    }
}
