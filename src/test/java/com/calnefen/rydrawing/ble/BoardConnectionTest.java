package com.calnefen.rydrawing.ble;

import android.os.Looper;

import com.calnefen.drawinglib.RyDrawingManager;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.rydrawing.RyApplicationLike;
import com.calnefen.rydrawing.base.AppHolder;
import com.calnefen.rydrawing.event.RxManager;
import com.calnefen.rydrawing.model2.BleStateEvent;
import com.calnefen.rydrawing.model2.DeviceEvent;
import com.calnefen.rydrawing.model2.ExtraInfo;
import com.calnefen.rydrawing.model2.InfoRecord;
import com.calnefen.rydrawing.model2.StrokeStyle;
import com.calnefen.rydrawing.privacy.PrivacyPolicyChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import boardstub.BoardModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app reaches the stand-in board (stubs/boardstub, started by robolectric.properties) through
 * BleManager and RyDrawingManager as its screens do, and reads the answers from the events BleManager posts.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardConnectionTest {

    private final List<Object> events = new ArrayList<>();

    @Test
    public void scanConnectVerifyReadAndRename() {
        BoardModel board = BoardModel.get();
        board.addPage(Arrays.asList(point(100, 200, 300), point(110, 210, 0)));
        // The user agrees to the privacy policy, which brings up the app's services (BleManager among them).
        PrivacyPolicyChecker.getInstance().setPermissionConfirmed();
        ((RyApplicationLike) AppHolder.getApp()).initProcess(null);
        BleManager ble = BleManager.requireInstance();
        RyDrawingManager drawing = ble.getDrawingManager();
        for (Class<?> type : Arrays.asList(BleStateEvent.class, DeviceEvent.class, ExtraInfo.class, InfoRecord.class, StrokeStyle.class)) {
            RxManager.getInstance().observeTag(type).subscribe(events::add);
        }

        // The scan hears the board under its name, as a board nobody has named yet.
        drawing.startScanRyDrawingDevice();
        settle();
        BleStateEvent found = last(BleStateEvent.class, e -> e.type == 3);
        assertEquals(board.getName(), found.device.getName());
        assertTrue(ble.findDevice(found.device).isNewDevice());

        ble.stopScan();
        ble.connect(found.device);
        settle();
        assertTrue(ble.isConnected());
        assertTrue(drawing.doesSupportSecurityConnection());

        // An open board answers 0xFF; bound to this user it answers 0 and then knows the uid.
        drawing.requestSecurityState();
        settle();
        assertEquals(0xFF, last(DeviceEvent.class, e -> e.type == 0).data);
        drawing.requestBindDevice("10086", "3A6EB2");
        settle();
        assertEquals(0, last(DeviceEvent.class, e -> e.type == 1 && e.resultCode == 10000).data);
        drawing.requestSecurityState();
        settle();
        assertEquals(0, last(DeviceEvent.class, e -> e.type == 0).data);
        drawing.requestVerifyUid("10086");
        settle();
        assertEquals(0, last(DeviceEvent.class, e -> e.type == 4 && e.resultCode == 10000).data);

        drawing.getBatteryInfo();
        settle();
        assertEquals(86, last(ExtraInfo.class, e -> e.resultCode == 10000).batteryLevel);
        drawing.getDeviceDescInfo();
        settle();
        assertEquals("1.1.2", last(InfoRecord.class, e -> e.resultCode == 10000).firmwareVersion);
        drawing.getDeviceStorageInfo();
        settle();
        StrokeStyle storage = last(StrokeStyle.class, e -> e.resultCode == 10000);
        assertEquals(1, storage.pageCount);
        assertEquals(20, storage.usedSize);

        // A rename is kept by the board, which advertises it to the next scan.
        drawing.requestSetNickName("Desk board");
        settle();
        last(DeviceEvent.class, e -> e.type == 7 && e.resultCode == 10000);
        ble.disconnect(true);
        settle();
        drawing.startScanRyDrawingDevice();
        settle();
        assertEquals("Desk board", ble.findDevice(found.device).getNickname());
    }

    private static PointData.Point point(int x, int y, int pressure) {
        PointData.Point p = new PointData.Point();
        p.x = x;
        p.y = y;
        p.pressure = pressure;
        p.time = 1000 + x;
        return p;
    }

    private <T> T last(Class<T> type, Predicate<T> which) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i)) && which.test(type.cast(events.get(i)))) {
                return type.cast(events.get(i));
            }
        }
        fail("no such " + type.getSimpleName() + " among " + events.size() + " events");
        return null;
    }

    /** Runs the main looper and the connection's worker thread until neither has work due. */
    private static void settle() {
        for (int round = 0; round < 200; round++) {
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (!shadow.isIdle()) {
                    idle = false;
                    shadow.idle();
                }
            }
            if (idle) {
                return;
            }
        }
    }
}
