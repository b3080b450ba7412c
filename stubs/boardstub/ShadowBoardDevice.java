// Stands in for the writing board as a remote Bluetooth device (android.bluetooth.BluetoothDevice under Robolectric): its name and the GATT connection to it.
package boardstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** Devices at the board's addresses answer as the board; any other device keeps Robolectric's behaviour. */
@Implements(value = BluetoothDevice.class, isInAndroidSdk = false)
public class ShadowBoardDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected String getName() {
        String name = BoardModel.get().nameAt(device.getAddress());
        return name != null ? name : super.getName();
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        if (!BoardModel.get().isBoard(device.getAddress())) {
            return super.connectGatt(context, autoConnect, callback);
        }
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ((ShadowBoardGatt) Shadow.extract(gatt)).open(callback);
        return gatt;
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        // For the board's addresses, transport is dropped and the plain connect is used, whereas
        // Android passes the requested transport on to the connection; phy is likewise ignored in
        // the overload below.
        return BoardModel.get().isBoard(device.getAddress()) ? connectGatt(context, autoConnect, callback)
                : super.connectGatt(context, autoConnect, callback, transport);
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy) {
        return BoardModel.get().isBoard(device.getAddress()) ? connectGatt(context, autoConnect, callback)
                : super.connectGatt(context, autoConnect, callback, transport, phy);
    }
}
