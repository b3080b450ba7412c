// Stands in for the phone's GATT link to the writing board (android.bluetooth.BluetoothGatt under Robolectric): the board's service table, or its DFU bootloader's, notification enables, command writes and the board's notifications.
package boardstub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A link made by {@link ShadowBoardDevice#connectGatt} to the board; any other BluetoothGatt keeps
 * Robolectric's behaviour. Every callback is posted to the main looper, in the order Android gives them.
 */
@Implements(value = BluetoothGatt.class, isInAndroidSdk = false)
public class ShadowBoardGatt extends ShadowBluetoothGatt {

    /** GATT_ERROR, what Android reports when a connection attempt times out. */
    private static final int GATT_ERROR = 133;

    @RealObject
    private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean toBoard;
    private boolean linked;
    /** A link to the board's DFU bootloader rather than to the board. */
    private boolean boot;
    private BluetoothGattService service;
    private final Set<UUID> notifying = new HashSet<>();
    /** Bumped when the board cancels a page transfer; chunks of an older transfer are dropped. */
    private int transfer;

    void open(BluetoothGattCallback callback) {
        toBoard = true;
        setGattCallback(callback);
        if (BoardModel.get().accept(this)) {
            linked = true;
            boot = BoardModel.get().isDfuMode();
            main.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        } else {
            // autoConnect is never looked at here: a refused attempt always fails with status 133
            // after 30 seconds, whereas Android, when autoConnect is true, keeps waiting for the
            // device to appear instead of timing out.
            main.postDelayed(() -> callback.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED), 30000);
        }
    }

    @Implementation
    protected boolean discoverServices() {
        if (!toBoard) {
            return super.discoverServices();
        }
        if (!linked) {
            return false;
        }
        if (boot) {
            service = new BluetoothGattService(DfuBootloader.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(DfuBootloader.CONTROL_POINT,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            control.addDescriptor(new BluetoothGattDescriptor(BoardModel.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(control);
            service.addCharacteristic(new BluetoothGattCharacteristic(DfuBootloader.PACKET,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            main.post(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
            return true;
        }
        service = new BluetoothGattService(BoardModel.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BoardModel.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        for (UUID uuid : Arrays.asList(BoardModel.REALTIME, BoardModel.EVENT, BoardModel.SMALL, BoardModel.BIG)) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(BoardModel.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        main.post(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        if (!toBoard) {
            return super.getServices();
        }
        return service == null ? Collections.emptyList() : Collections.singletonList(service);
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        if (!toBoard) {
            return super.getService(uuid);
        }
        return service != null && service.getUuid().equals(uuid) ? service : null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Nothing is enabled here: only the CCCD descriptor writes decide which notifications
        // arrive, whereas Android delivers a characteristic's notifications to the callback only
        // after this call has enabled them.
        return toBoard ? linked : super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!toBoard) {
            return super.writeDescriptor(descriptor);
        }
        if (!linked) {
            return false;
        }
        byte[] value = descriptor.getValue();
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if (BoardModel.CCCD.equals(descriptor.getUuid()) && value != null && value.length > 0 && (value[0] & 0x03) != 0) {
            notifying.add(uuid);
        } else {
            notifying.remove(uuid);
        }
        main.post(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!toBoard) {
            return super.writeCharacteristic(characteristic);
        }
        // No check for an operation in progress: writes are accepted back to back here, whereas
        // Android refuses a new write while an earlier one still awaits its callback.
        if (!linked || (!boot && !BoardModel.WRITE.equals(characteristic.getUuid()))) {
            return false;
        }
        byte[] value = characteristic.getValue();
        if (boot) {
            main.post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
            BoardModel.get().bootloader().onWrite(this, characteristic.getUuid(), value);
            return true;
        }
        main.post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        BoardModel.get().onCommand(value);
        return true;
    }

    @Implementation
    protected boolean requestMtu(int mtu) {
        if (!toBoard || !boot) {
            return super.requestMtu(mtu);
        }
        main.post(() -> getGattCallback().onMtuChanged(gatt, Math.min(mtu, 247), BluetoothGatt.GATT_SUCCESS));
        return linked;
    }

    @Implementation
    protected void disconnect() {
        if (!toBoard) {
            super.disconnect();
            return;
        }
        if (linked) {
            reset();
        }
    }

    @Implementation
    protected void close() {
        super.close();
        if (toBoard) {
            drop();
        }
    }

    private void drop() {
        linked = false;
        notifying.clear();
        BoardModel.get().linkLost(this);
    }

    /** The board notifies one characteristic, the frame cut into notifications of at most chunk bytes. */
    void send(UUID uuid, byte[] frame, int chunk, boolean cancellable) {
        final int ofTransfer = transfer;
        for (int off = 0; off < frame.length; off += chunk) {
            final byte[] part = Arrays.copyOfRange(frame, off, Math.min(frame.length, off + chunk));
            main.post(() -> {
                if (!linked || !notifying.contains(uuid) || (cancellable && ofTransfer != transfer)) {
                    return;
                }
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                c.setValue(part);
                getGattCallback().onCharacteristicChanged(gatt, c, part);
            });
        }
    }

    /** The link goes down (the phone let go, or the far end restarted) and the phone is told. */
    void reset() {
        drop();
        main.post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED));
    }

    void cancelTransfer() {
        transfer++;
    }
}
