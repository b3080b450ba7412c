// Stands in for the phone's Bluetooth adapter near the writing board (android.bluetooth.BluetoothAdapter under Robolectric): switched on, as on a phone in use.
package boardstub;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Bluetooth is on until the app or a test switches it (enable, disable, setState). */
@Implements(value = BluetoothAdapter.class, isInAndroidSdk = false)
public class ShadowBoardAdapter extends ShadowBluetoothAdapter {

    private boolean switched;

    @Implementation
    protected int getState() {
        if (!switched) {
            setState(BluetoothAdapter.STATE_ON);
        }
        return super.getState();
    }

    @Implementation
    protected boolean isEnabled() {
        return getState() == BluetoothAdapter.STATE_ON;
    }

    @Override
    public void setState(int state) {
        switched = true;
        super.setState(state);
    }
}
