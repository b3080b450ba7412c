/*
 * Frames a command packet with CommandPacket's builder and parses it back with EventPacket.parse,
 * then checks that parse gives null for input one byte short, for input too short to hold the
 * header, and for data one byte over Packet.DATA_MTU_LENGTH.
 */
package com.calnefen.drawinglib.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The board's packet framing: [command][4-byte big-endian total length][data]. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketProtocolTest {

    @Test
    public void aCommandFramesAndParsesBack() {
        byte[] bytes = new CommandPacket.Builder().withCommand((byte) 0x1A).withData(new byte[]{1, 2, 3}).build().toBytes();
        // 1 command byte plus 4 length bytes plus 3 data bytes gives 8.
        assertEquals(8, bytes.length);
        // The length field counts the whole frame, header included, so it reads 8 and not 3.
        assertEquals(8, ByteUtils.readInt(new byte[]{bytes[1], bytes[2], bytes[3], bytes[4]}));
        EventPacket parsed = EventPacket.parse(bytes);
        assertEquals(0x1A, parsed.command);
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.data);
    }

    @Test
    public void truncatedOrOversizedEventsAreRefused() {
        byte[] bytes = new CommandPacket.Builder().withCommand((byte) 0x02).withData(new byte[]{9, 9}).build().toBytes();
        // With one byte dropped, the declared length of 7 (1 + 4 + 2) is more than the 6 bytes
        // present.
        byte[] truncated = new byte[bytes.length - 1];
        System.arraycopy(bytes, 0, truncated, 0, truncated.length);
        assertNull(EventPacket.parse(truncated));
        // Two bytes cannot hold the 5-byte header.
        assertNull(EventPacket.parse(new byte[]{0x02, 0}));
        // The builder accepts oversized data, so the refusal comes only from parse.
        byte[] big = new CommandPacket.Builder().withCommand((byte) 0x02).withData(new byte[Packet.DATA_MTU_LENGTH + 1]).build().toBytes();
        assertNull(EventPacket.parse(big));
    }
}
