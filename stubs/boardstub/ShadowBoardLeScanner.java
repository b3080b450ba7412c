// Stands in for the phone's BLE scanner hearing the writing board (android.bluetooth.le.BluetoothLeScanner under Robolectric): reports the board's advertisement to each scan.
package boardstub;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A scan started while the board advertises hears it once, on the main looper, if the scan's filters let it through. */
@Implements(value = BluetoothLeScanner.class, isInAndroidSdk = false)
public class ShadowBoardLeScanner extends ShadowBluetoothLeScanner {

    private final Set<ScanCallback> running = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        running.add(callback);
        ScanResult result = BoardModel.get().advertisement();
        if (result == null || !passes(filters, result)) {
            return;
        }
        main.post(() -> {
            if (running.contains(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        });
    }

    @Implementation
    protected void stopScan(ScanCallback callback) {
        running.remove(callback);
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
