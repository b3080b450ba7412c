// Stands in for the writing board itself (its firmware): identity, settings, owner and password, stored pages, and the answers it gives to the app's command packets.
package boardstub;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.calnefen.drawinglib.data.PointData;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * One board in range of the phone. Frames both ways are [command][4-byte big-endian total length][data];
 * the board answers a command on the small-data characteristic (page data on the big-data one), each answer
 * starting with a result byte (0 = done). It keeps its credentials as the app sends them, so it compares
 * what it receives and never needs the app's own encoding. State lives for one application run: each new
 * Robolectric application (each test, each start) finds a fresh board.
 */
public final class BoardModel {

    static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID WRITE = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID REALTIME = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID EVENT = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID SMALL = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID BIG = UUID.fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Payload of one notification at the default ATT MTU. */
    static final int MTU = 20;
    private static final int STORAGE_BYTES = 16 * 1024 * 1024;

    private static BoardModel board;
    private static Application boardApp;

    public static synchronized BoardModel get() {
        Application app = RuntimeEnvironment.getApplication();
        if (board == null || boardApp != app) {
            board = new BoardModel();
            boardApp = app;
        }
        return board;
    }

    private final String address = "C4:7F:51:3A:6E:B2";
    private final String dfuAddress = "C4:7F:51:3A:6E:B3";
    private final String name = "RyBoard_3A6EB2";
    private String nickname = "";
    private byte[] ownerUid;
    private byte[] password;
    private int battery = 86;
    private boolean charging;
    private String firmware = "1.1.2";
    private int firmwareCode = 112;
    private int workMode;
    private boolean dfuMode;
    private DfuBootloader bootloader;
    private final List<ByteArrayOutputStream> pages = new ArrayList<>();
    private final List<Boolean> important = new ArrayList<>();
    private boolean pageOpen;

    /** The phone's GATT link while connected, and what this link has been allowed so far. */
    private ShadowBoardGatt link;
    private boolean verified, bindOpen, unbindOk, modifyOk;
    private ByteArrayOutputStream nickBlocks;

    private BoardModel() {
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isDfuMode() {
        return dfuMode;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setBattery(int percent, boolean charging) {
        this.battery = percent;
        this.charging = charging;
    }

    public int getPageCount() {
        return pages.size();
    }

    /** A page written earlier and kept in the board's memory; pressure 0 marks a pen lift. */
    public void addPage(List<PointData.Point> points, boolean isImportant) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (PointData.Point p : points) {
            page.write(point(p.x, p.y, p.pressure, p.time), 0, 10);
        }
        pages.add(page);
        important.add(isImportant);
        pageOpen = false;
    }

    public void addPage(List<PointData.Point> points) {
        addPage(points, false);
    }

    /** The pen touches the board now: the point goes into the open page and, in real-time mode, out live. */
    public void penPoint(int x, int y, int pressure) {
        byte[] p = point(x, y, pressure, SystemClock.uptimeMillis());
        if (!pageOpen) {
            pages.add(new ByteArrayOutputStream());
            important.add(false);
            pageOpen = true;
        }
        pages.get(pages.size() - 1).write(p, 0, p.length);
        if (link != null && workMode == 0) {
            link.send(REALTIME, p, p.length, false);
        }
    }

    /** A push event from the board (low power, buttons, storage ...) on the event characteristic. */
    public void pushEvent(int event, byte... data) {
        if (link != null) {
            link.send(EVENT, frame(event, data), MTU, false);
        }
    }

    String nameAt(String at) {
        if (address.equals(at)) {
            return name;
        }
        return dfuMode && dfuAddress.equals(at) ? "DfuTarg" : null;
    }

    boolean isBoard(String at) {
        return dfuMode ? dfuAddress.equals(at) : address.equals(at);
    }

    /** Takes the phone's link if the board (or, in DFU mode, its bootloader) is free. */
    boolean accept(ShadowBoardGatt gatt) {
        if (link != null) {
            return false;
        }
        link = gatt;
        return true;
    }

    DfuBootloader bootloader() {
        return bootloader;
    }

    /** The bootloader has the whole image: the board runs it (version 120 reads "1.2.0") and drops the link. */
    void installed(int version) {
        firmwareCode = version;
        firmware = String.join(".", String.valueOf(version).split(""));
        dfuMode = false;
        bootloader = null;
        link.reset();
    }

    void linkLost(ShadowBoardGatt gatt) {
        if (link == gatt) {
            link = null;
            verified = bindOpen = unbindOk = modifyOk = false;
            nickBlocks = null;
        }
    }

    /** What a scan hears right now: the board while no phone holds it, or its DFU bootloader. */
    ScanResult advertisement() {
        ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06});
        String at;
        if (dfuMode) {
            at = dfuAddress;
            b.put(new byte[]{3, 0x03, 0x59, (byte) 0xFE, 8, 0x09}).put("DfuTarg".getBytes(StandardCharsets.US_ASCII));
        } else if (link == null) {
            at = address;
            b.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
            byte[] nick = nickname.getBytes(StandardCharsets.UTF_8);
            if (nick.length > 0) {
                b.put((byte) (nick.length + 3)).put((byte) 0xFF).put((byte) 0xFF).put((byte) 0xFF).put(nick);
            }
        } else {
            return null;
        }
        byte[] bytes = Arrays.copyOf(b.array(), b.position());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(at), ScanRecord.parseFromBytes(bytes),
                -52, SystemClock.elapsedRealtimeNanos());
    }

    /** Answers one command frame written by the phone. */
    void onCommand(byte[] in) {
        if (in == null || in.length < 5 || link == null) {
            return;
        }
        int cmd = in[0] & 0xFF;
        byte[] d = Arrays.copyOfRange(in, 5, Math.max(5, Math.min(in.length, readInt(in, 1))));
        switch (cmd) {
            case 0x00: // set work mode
                if (d.length > 0) {
                    workMode = d[0];
                }
                reply(cmd, 0, workMode);
                break;
            case 0x01:
                reply(cmd, 0, workMode);
                break;
            case 0x02: // battery: percent, charging
                reply(cmd, 0, battery, charging ? 1 : 0);
                break;
            case 0x03: { // storage: total bytes, used bytes, pages, then one type/important byte per page
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int used = 0;
                for (ByteArrayOutputStream page : pages) {
                    used += page.size();
                }
                out.write(0);
                out.write(int4(STORAGE_BYTES), 0, 4);
                out.write(int4(used), 0, 4);
                out.write(int4(pages.size()), 0, 4);
                for (Boolean flag : important) {
                    out.write(flag ? 1 : 0);
                }
                link.send(SMALL, frame(cmd, out.toByteArray()), MTU, false);
                break;
            }
            case 0x04: { // version as three ASCII digits, hardware model, firmware code
                String v = firmware.replace(".", "");
                reply(cmd, 0, v.charAt(0), v.charAt(1), v.charAt(2), 1, firmwareCode >> 8, firmwareCode & 0xFF);
                break;
            }
            case 0x05:
            case 0x06: // read / write the name shown for the board
                if (cmd == 0x06) {
                    nickname = new String(d, StandardCharsets.UTF_8);
                }
                byte[] nick = nickname.getBytes(StandardCharsets.UTF_8);
                byte[] answer = new byte[nick.length + 1];
                System.arraycopy(nick, 0, answer, 1, nick.length);
                link.send(SMALL, frame(cmd, answer), MTU, false);
                break;
            case 0x07: // may it switch to DFU: not on a low battery
                reply(cmd, battery < 20 ? 0x03 : 0);
                break;
            case 0x08: // reboot into the DFU bootloader; the phone drops the link and scans for it
                reply(cmd, 0);
                dfuMode = true;
                bootloader = new DfuBootloader(this);
                break;
            case 0x09:
            case 0x1C:
                reply(cmd, 0, 0);
                break;
            case 0x0A: // format flash
                pages.clear();
                important.clear();
                pageOpen = false;
                reply(cmd, 0);
                pushEvent(0x08);
                break;
            case 0x10: // security state: 0 = has an owner (ask the uid), 0xFF = open board
                reply(cmd, 0, ownerUid == null ? 0xFF : 0);
                break;
            case 0x11: // open binding: a free board, or one whose owner proved himself on this link
                bindOpen = ownerUid == null || verified;
                reply(cmd, 0, bindOpen ? 0 : 1);
                break;
            case 0x12:
                if (bindOpen) {
                    ownerUid = d;
                    verified = true;
                }
                reply(cmd, 0, bindOpen ? 0 : 1);
                break;
            case 0x13:
                boolean pwdOk = bindOpen;
                if (bindOpen) {
                    password = d;
                    bindOpen = false;
                }
                reply(cmd, 0, pwdOk ? 0 : 1);
                break;
            case 0x14: // verify owner: ready, or 0xFF when nobody owns the board
            case 0x17: // unbind: same
                unbindOk = false;
                reply(cmd, 0, ownerUid == null ? 0xFF : 0);
                break;
            case 0x15: {
                boolean same = ownerUid != null && Arrays.equals(ownerUid, d);
                verified |= same;
                reply(cmd, 0, ownerUid == null ? 0xFF : same ? 0 : 1);
                break;
            }
            case 0x16: {
                boolean same = password != null && Arrays.equals(password, d);
                verified |= same;
                reply(cmd, 0, same ? 0 : 1);
                break;
            }
            case 0x18:
                unbindOk = password != null && Arrays.equals(password, d);
                reply(cmd, 0, unbindOk ? 0 : 1);
                break;
            case 0x19: // unbind done: back to a public board
                boolean unbound = unbindOk;
                if (unbindOk) {
                    ownerUid = null;
                    password = null;
                    unbindOk = false;
                }
                reply(cmd, 0, unbound ? 0 : 1);
                break;
            case 0x1A: // nickname follows in blocks of [total][index][9 bytes, 0xFF padded]
                nickBlocks = ownerUid == null || verified ? new ByteArrayOutputStream() : null;
                reply(cmd, 0, nickBlocks != null ? 0 : 1);
                break;
            case 0x1B: {
                boolean ok = nickBlocks != null && d.length >= 2;
                if (ok) {
                    for (int i = 2; i < d.length && d[i] != (byte) 0xFF; i++) {
                        nickBlocks.write(d[i]);
                    }
                    if (d[1] >= d[0]) {
                        nickname = new String(nickBlocks.toByteArray(), StandardCharsets.UTF_8);
                        nickBlocks = null;
                    }
                }
                reply(cmd, d.length > 0 ? d[0] : 0, d.length > 1 ? d[1] : 0, ok ? 0 : 1, 0);
                break;
            }
            case 0x1D: // modify password: the old one first
                modifyOk = password != null && Arrays.equals(password, d);
                reply(cmd, 0, modifyOk ? 0 : 1);
                break;
            case 0x1E:
                boolean modified = modifyOk;
                if (modifyOk) {
                    password = d;
                    modifyOk = false;
                }
                reply(cmd, 0, modified ? 0 : 1);
                break;
            case 0x21: // link parameters: state, package size, fixed size, short package size
                reply(cmd, 0, 1, MTU, 1, MTU);
                break;
            case 0x31:
            case 0x39: { // page data: [0][index][size][10-byte points]; 0x39 names its own package size
                int index = d.length >= 4 ? readInt(d, 0) : -1;
                int chunk = cmd == 0x39 && d.length >= 8 ? Math.max(1, readInt(d, 4)) : MTU;
                if (index < 0 || index >= pages.size()) {
                    link.send(BIG, frame(cmd, 1, index >> 24, index >> 16, index >> 8, index), chunk, true);
                    break;
                }
                byte[] points = pages.get(index).toByteArray();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0);
                out.write(int4(index), 0, 4);
                out.write(int4(points.length), 0, 4);
                out.write(points, 0, points.length);
                link.send(BIG, frame(cmd, out.toByteArray()), chunk, true);
                break;
            }
            case 0x32: { // page size
                int index = d.length >= 4 ? readInt(d, 0) : -1;
                boolean has = index >= 0 && index < pages.size();
                byte[] answer2 = new byte[9];
                answer2[0] = (byte) (has ? 0 : 1);
                System.arraycopy(int4(index), 0, answer2, 1, 4);
                System.arraycopy(int4(has ? pages.get(index).size() : 0), 0, answer2, 5, 4);
                link.send(SMALL, frame(cmd, answer2), MTU, false);
                break;
            }
            case 0x33: // cancel the running transfer
                link.cancelTransfer();
                replyIndex(cmd, 0, -1);
                break;
            case 0x34: // new page: the next stroke starts one
                pageOpen = false;
                replyIndex(cmd, 0, pages.size());
                break;
            case 0x35: // clean the open page
                if (pageOpen) {
                    pages.remove(pages.size() - 1);
                    important.remove(important.size() - 1);
                    pageOpen = false;
                }
                replyIndex(cmd, 0, pages.size());
                break;
            case 0x36: {
                int index = d.length >= 4 ? readInt(d, 0) : -1;
                boolean has = index >= 0 && index < pages.size();
                if (has) {
                    pages.remove(index);
                    important.remove(index);
                    pageOpen = false;
                }
                replyIndex(cmd, has ? 0 : 1, index);
                break;
            }
            case 0x37: // remove all pages
                pages.clear();
                important.clear();
                pageOpen = false;
                reply(cmd, 0);
                break;
            case 0x38: // pages go out as plain 10-byte points
                reply(cmd, 0, 0);
                break;
            default:
                reply(cmd, 0xFF);
                break;
        }
    }

    private void reply(int cmd, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        link.send(SMALL, frame(cmd, data), MTU, false);
    }

    private void replyIndex(int cmd, int code, int index) {
        reply(cmd, code, index >> 24, index >> 16, index >> 8, index);
    }

    static byte[] frame(int cmd, int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return frame(cmd, data);
    }

    static byte[] frame(int cmd, byte[] data) {
        byte[] out = new byte[5 + data.length];
        out[0] = (byte) cmd;
        System.arraycopy(int4(out.length), 0, out, 1, 4);
        System.arraycopy(data, 0, out, 5, data.length);
        return out;
    }

    private static byte[] point(int x, int y, int pressure, long time) {
        return ByteBuffer.allocate(10).putShort((short) x).putShort((short) y).putShort((short) pressure)
                .putInt((int) time).array();
    }

    private static byte[] int4(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static int readInt(byte[] b, int at) {
        return ByteBuffer.wrap(b, at, 4).getInt();
    }
}
