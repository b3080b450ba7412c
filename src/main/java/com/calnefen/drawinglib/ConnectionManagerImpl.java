/*
 * Connects an Android app to one Bluetooth LE drawing device and carries all traffic with it:
 * scanning, the GATT link, commands, replies and pushed events. Public methods build a
 * CommandPacket and write it to the write characteristic. The device answers on notify
 * characteristics; apart from realtime points, those bytes go to a worker HandlerThread, where
 * handleBigPacket and handlePushEvent assemble multi-notification packets and decode them. Decoded
 * results are posted as message codes to mainHandler, which calls the registered listeners on the
 * main thread and, for the connect setup and the bind, verify, unbind and nickname exchanges,
 * sends the next command using a Bundle attached to the pending request. The link is reported as
 * connected only after notifications are enabled one at a time and the device info reply (plus, on
 * newer firmware, the link params reply) has arrived; init must run before scanning or connecting,
 * and destroy releases the receiver, the worker thread and the listeners.
 */
package com.calnefen.drawinglib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.calnefen.drawinglib.adapter.PushEventListenerAdapter;
import com.calnefen.drawinglib.data.BigDataPacket;
import com.calnefen.drawinglib.data.BleDevice;
import com.calnefen.drawinglib.data.ByteUtils;
import com.calnefen.drawinglib.data.CommandPacket;
import com.calnefen.drawinglib.data.EventPacket;
import com.calnefen.drawinglib.data.PointData;
import com.calnefen.drawinglib.interfaces.IConnectionManager;
import com.calnefen.drawinglib.interfaces.IDrawingBusinessListener;
import com.calnefen.drawinglib.interfaces.IDrawingDataListener;
import com.calnefen.drawinglib.interfaces.IDrawingServiceConnectionListener;
import com.calnefen.drawinglib.interfaces.IPushEventListener;
import com.calnefen.drawinglib.interfaces.IScanListener;
import com.calnefen.drawinglib.interfaces.ISecurityConnListener;
import com.calnefen.drawinglib.interfaces.ISecurityPushEventListener;
import com.calnefen.drawinglib.interfaces.IUpdateListener;
import com.calnefen.drawinglib.update.DfuService;
import com.calnefen.drawinglib.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Holds the state of a single GATT link at a time: one gatt, one pendingRequest and one set of
 * cached characteristics. Connecting again closes the previous gatt first, unless a connect is
 * still in progress.
 */
public class ConnectionManagerImpl implements IConnectionManager{

    private static final String TAG = "ConnectionManagerImpl";

    /**
     * Success code used in every callback. Each reply decoder turns the device's status 0 into
     * 10000 and passes any non-zero device code through unchanged, so callers compare against
     * STATUS_SUCCESS rather than 0. STATUS_FAILED marks local failures such as a rejected GATT
     * write or a broken transfer.
     */
    private static final int STATUS_SUCCESS = 10000;
    private static final int STATUS_FAILED = -10000;
    /**
     * Value of the authorization byte (the second reply byte) that counts as accepted in the bind,
     * verify, unbind and nickname chains. A chain moves to its next step only when the result is
     * STATUS_SUCCESS and this byte is 0.
     */
    private static final int AUTH_SUCCESS = 0;

    /**
     * Milliseconds. This is the default scan length, and connectDeviceByName falls back to it when
     * given a timeout of zero or less. DFU_SCAN_TIMEOUT bounds the search for the device after it
     * restarts in boot mode.
     */
    private static final int DEFAULT_SCAN_PERIOD = 10000;
    private static final int DFU_SCAN_TIMEOUT = 5000;
    /**
     * One pen point takes 10 bytes in a page dump; parseRawDataToPointList walks its input in
     * steps of this size.
     */
    private static final int PURE_POINT_DATA_SIZE = 10;
    /**
     * Payload bytes per nickname package. buildPackage emits 11-byte packages: a total count, a
     * 1-based index and 9 data bytes.
     */
    private static final int MAX_BLOCK_LENGTH = 9;

    /**
     * The only message code handled by the worker thread; it carries a notification's UUID and
     * bytes.
     */
    private static final int EVENT_PROCESS_CHARACTERISTIC = 1;

    /**
     * 设备命令
     */
    private static final byte COMMAND_SET_WORK_MODE = 0;
    /**
     * Command bytes are written by sendCommand and matched again in handleBigPacket against the
     * command byte of the reply. Some replies are routed to a message code named after another
     * step: COMMAND_DISABLE_OWNER goes to MSG_UNBIND_DEVICE and COMMAND_UNBIND_DEVICE goes to
     * MSG_UNBIND_PWD.
     */
    private static final byte COMMAND_GET_WORK_MODE = 1;
    private static final byte COMMAND_GET_BATTERY_INFO = 2;
    private static final byte COMMAND_GET_STORAGE_INFO = 3;
    private static final byte COMMAND_GET_DEVICE_INFO = 4;
    private static final byte COMMAND_DEVICE_NAME_READ = 5;
    private static final byte COMMAND_DEVICE_NAME_WRITE = 6;
    /**
     * During a firmware update these two are sent in this order: the first from switchToDFUMode,
     * the second from sendDfuModeSwitch once the first reply reports success.
     */
    private static final byte COMMAND_SWITCH_TO_DFU_MODE = 7;
    private static final byte COMMAND_SWITCH_BOOT_MODE = 8;
    private static final byte COMMAND_SLEEP = 9;
    private static final byte COMMAND_FORMAT_FLASH = 10;
    private static final byte COMMAND_OPEN_FEATURES = 16;
    private static final byte COMMAND_BIND_DEVICE = 17;
    private static final byte COMMAND_BIND_UID = 18;
    private static final byte COMMAND_BIND_PWD = 19;
    private static final byte COMMAND_VERIFY_OWNER = 20;
    private static final byte COMMAND_VERIFY_UID = 21;
    private static final byte COMMAND_VERIFY_PWD = 22;
    private static final byte COMMAND_DISABLE_OWNER = 23;
    private static final byte COMMAND_UNBIND_DEVICE = 24;
    private static final byte COMMAND_UNBIND_PWD = 25;
    private static final byte COMMAND_SET_NICK_NAME = 26;
    private static final byte COMMAND_NICK_NAME_PACKAGE = 27;
    private static final byte COMMAND_TIMEOUT_DONT_DISCONNECT = 28;
    private static final byte COMMAND_MODIFY_PWD = 29;
    private static final byte COMMAND_ACKNOWLEDGE_MODIFY_PWD = 30;
    private static final byte COMMAND_GET_LINK_PARAMS = 33;
    /**
     * Page sync has two forms. Command 49 asks for a page by index alone; command 57 also sends
     * the packet size to use. syncPages picks one through isShortPackageMode.
     */
    private static final byte COMMAND_SYNC_PAGE_DATA = 49;
    private static final byte COMMAND_GET_PAGE_DATA_SIZE = 50;
    private static final byte COMMAND_CANCEL_TRANSFER = 51;
    private static final byte COMMAND_CREATE_NEW_PAGE = 52;
    private static final byte COMMAND_CLEAN_CURRENT_PAGE = 53;
    private static final byte COMMAND_REMOVE_PAGE = 54;
    private static final byte COMMAND_CLEAN_ALL_PAGE = 55;
    private static final byte COMMAND_GET_DATA_TRANS_TYPE = 56;
    private static final byte COMMAND_SYNC_PAGE_DATA_SHORT = 57;

    /**
     * 设备推送事件
     */
    private static final int EVENT_LOW_POWER = 0;
    /**
     * handlePushEvent maps each event code to one MSG_ code for mainHandler; codes without a case
     * there are dropped.
     */
    private static final int EVENT_STORAGE_FULL = 1;
    private static final int EVENT_STORAGE_LOW = 2;
    private static final int EVENT_SAVE_PAGE = 3;
    private static final int EVENT_CLEAR_PAGE = 4;
    private static final int EVENT_NEW_PAGE = 5;
    private static final int EVENT_BUTTON_A_CLICK = 6;
    private static final int EVENT_BUTTON_B_CLICK = 7;
    private static final int EVENT_FORMAT_FLASH_SUCCESS = 8;
    private static final int EVENT_TIMEOUT_DISCONNECT = 10;
    private static final int EVENT_NOTIFY_NOTE_INFO = 11;

    /**
     * Button ids carried in arg1 of MSG_BUTTON_CLICK; they select onButtonAClick or
     * onButtonBClick.
     */
    private static final int BUTTON_A_CLICK = 1;
    private static final int BUTTON_B_CLICK = 2;

    /**
     * Stages of the DFU switch, carried in arg2 of MSG_UPDATE_HANDLE_PROCESS while arg1 holds the
     * result code. DFU_READY also carries the found device in obj.
     */
    private static final int UPDATE_HANDLE_PROCESS_START = 1;
    private static final int UPDATE_HANDLE_PROCESS_RESULT = 2;
    private static final int UPDATE_HANDLE_PROCESS_END = 3;
    private static final int UPDATE_HANDLE_PROCESS_DFU_READY = 4;

    /**
     * 主线程消息
     */
    private static final int MSG_SCAN_START = 100;
    /**
     * Message codes for mainHandler. Most carry a result code in arg1 and a value such as a page
     * index or auth byte in arg2. Each request names its reply code, and a rejected write is
     * reported under that same code, so failures reach the same listener method as answers.
     */
    private static final int MSG_SCAN_END = 101;
    private static final int MSG_DEVICE_FOUND = 102;
    private static final int MSG_CONNECTION_STATE_CHANGE = 103;
    private static final int MSG_SERVICE_NOT_FOUND = 104;
    private static final int MSG_CONNECT_DEVICE_TIMEOUT = 105;
    private static final int MSG_DRAWING_DATA = 106;
    private static final int MSG_WORK_MODE_CHANGE = 107;
    private static final int MSG_GET_WORK_MODE = 108;
    private static final int MSG_STORAGE_INFO = 109;
    private static final int MSG_PAGE_DATA = 110;
    private static final int MSG_PAGE_SIZE = 111;
    private static final int MSG_REMOVE_PAGE = 112;
    private static final int MSG_REMOVE_ALL_PAGE = 113;
    private static final int MSG_CANCEL_SYNC_FILE = 114;
    private static final int MSG_BATTERY_INFO = 115;
    private static final int MSG_DEVICE_DESC = 116;
    private static final int MSG_CREATE_NEW_PAGE = 117;
    private static final int MSG_CLEAR_CURRENT_PAGE = 118;
    private static final int MSG_SYNC_PROGRESS = 119;
    private static final int MSG_SYNC_CANCELED = 120;
    private static final int MSG_UPDATE_HANDLE_PROCESS = 121;
    private static final int MSG_SWITCH_BOOT_MODE = 122;
    private static final int MSG_GET_DEVICE_NAME = 123;
    private static final int MSG_SET_DEVICE_NAME = 124;
    private static final int MSG_DFU_SCAN_TIMEOUT = 125;
    private static final int MSG_DATA_TRANS_TYPE = 126;
    private static final int MSG_SLEEP = 127;
    private static final int MSG_FORMAT_FLASH = 128;
    private static final int MSG_STORAGE_FULL = 129;
    private static final int MSG_STORAGE_LOW = 130;
    private static final int MSG_CLEAR_PAGE = 131;
    private static final int MSG_LOW_POWER = 132;
    private static final int MSG_SAVE_PAGE = 133;
    private static final int MSG_NEW_PAGE_EVENT = 134;
    private static final int MSG_BUTTON_CLICK = 135;
    private static final int MSG_FORMAT_FLASH_DONE = 136;
    private static final int MSG_TIMEOUT_DISCONNECTED = 137;
    private static final int MSG_NOTE_INFO = 138;
    private static final int MSG_SECURITY_STATE = 139;
    private static final int MSG_BIND_DEVICE = 140;
    private static final int MSG_BIND_UID = 141;
    private static final int MSG_BIND_PWD = 142;
    private static final int MSG_VERIFY_OWNER = 143;
    private static final int MSG_VERIFY_UID = 144;
    private static final int MSG_VERIFY_PWD = 145;
    private static final int MSG_UNBIND_DEVICE = 146;
    private static final int MSG_UNBIND_PWD = 147;
    private static final int MSG_UNBIND_DONE = 148;
    private static final int MSG_SET_NICK_NAME = 149;
    private static final int MSG_NICK_NAME_PACKAGE = 150;
    private static final int MSG_TIMEOUT_DISCONNECT_RESPONSE = 151;
    private static final int MSG_MODIFY_PWD = 152;
    private static final int MSG_ACKNOWLEDGE_MODIFY_PWD = 153;
    private static final int MSG_LINK_PARAMS = 154;

    /**
     * Fixed at class load from CommonUtils.isAtLeastLollipop(). When true, scans use
     * BluetoothLeScanner with ScanFilters; otherwise they use BluetoothAdapter.startLeScan.
     */
    private final static boolean useBleScanner = CommonUtils.isAtLeastLollipop();

    /**
     * Name filtering is switched on by comparing a filter array against this exact array instance.
     * A UUID-filtered scan therefore enables it only when given this array, as
     * startScanRyDrawingDevice does.
     */
    private final static UUID[] transferServiceUuids = {Constant.ServiceUUID.TRANSFER_SERVICE_UUID};
    private final static UUID[] dfuServiceUuids = {Constant.ServiceUUID.DFU_SERVICE_UUID};

    /**
     * Hands the bytes of the last decoded page from the worker thread to mainHandler.
     * MSG_PAGE_DATA reads it and sets it back to null, so one page is held at a time; being
     * static, it is shared by every instance.
     */
    static byte[] pendingPageData = null;

    /**
     * Set before the platform scan starts and cleared in stopLeScan. While it is true, further
     * start requests return true without restarting the scan or changing its filters.
     */
    private volatile boolean leScanning = false;
    /**
     * True only for scans started by startAutoScanRyDrawingDeviceByMac; stopLeScan clears it.
     */
    private boolean autoScanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothLeScanner leScanner;
    private Context context;
    private BluetoothGattService transferService;
    /**
     * Current GATT client. connectToDevice closes any previous one before opening a new one, and
     * disconnectDevice sets it to null.
     */
    private BluetoothGatt gatt;

    private IUpdateListener updateListener;

    private boolean couldUserUuidFilter = false;

    /**
     * 主项目的回调接口
     */
    private IDrawingDataListener dataListener;   // 画图数据回调
    private IDrawingServiceConnectionListener connectionListener;   // 服务连接回调
    private IDrawingBusinessListener businessListener;   // 业务回调
    private IScanListener scanListener;   // 扫描回调
    private IPushEventListener pushListener;   // 推送事件回调
    private IConnectionManager.OnProgressChangeListener progressListener;   // 传输进度回调
    private ISecurityConnListener securityListener;    // 蓝牙安全链接回调

    /**
     * Gatt characteristics
     */
    private BluetoothGattCharacteristic realtimeCharacteristic;
    /**
     * Notify characteristics cached by cacheNotifyCharacteristics; each one found is queued so its
     * notifications get enabled.
     */
    private BluetoothGattCharacteristic smallDataCharacteristic;
    private BluetoothGattCharacteristic bigDataCharacteristic;
    private BluetoothGattCharacteristic eventCharacteristic;
    /**
     * Cached after service discovery and cleared by resetState. While it is null, sendCommand
     * returns without sending, so commands issued before discovery or after a disconnect are
     * dropped with no callback.
     */
    private BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Packets being assembled from several notifications, one for the big-data characteristic and
     * one for the small-data characteristic. They are built on the worker thread but also cleared
     * from GATT callbacks and resetState, hence volatile.
     */
    volatile BigDataPacket bigPacket = null;
    volatile BigDataPacket smallPacket = null;
    /**
     * Set once a cancel command has been written or confirmed. While it is set, big-data
     * notifications are ignored; the next syncPages or resetState clears it.
     */
    volatile boolean transferCancelled = false;

    /**
     * Characteristics still waiting for their notification descriptor write. The head is the one
     * in flight; it is removed in onDescriptorWrite, when it has no descriptor, or by resetState.
     */
    ArrayList<BluetoothGattCharacteristic> gattWriteQueue = new ArrayList<>(5);
    private boolean debugMode = false;

    // LE设备扫描过滤
    private ArrayList<BluetoothDevice> pendingDevices = new ArrayList<>();
    private ArrayList<BluetoothDevice> dfuCandidates = new ArrayList<>();
    /**
     * Name wanted by connectDeviceByName; empty when no name scan is running.
     */
    private String targetName = "";
    /**
     * When true, onDeviceScanned keeps only devices that have a name and whose advertisement lists
     * a transfer service UUID.
     */
    private boolean nameFilterEnabled;
    /**
     * Start time and length of a name scan in milliseconds; handleNameScanResult compares the
     * elapsed time with scanTimeout.
     */
    private long scanStartTime = 0;
    private int scanTimeout = 0;

    /**
     * Posted by startScanInternal with the scan timeout, so every scan ends even if no stop call
     * comes. Each new start removes the earlier post first.
     */
    private final Runnable scanStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopLeScan();
        }
    };

    /**
     * Last command whose GATT write was accepted. onCharacteristicWrite reads it for the reply
     * code and attachment, and getPendingBundle uses it to find the Bundle that drives multi-step
     * exchanges. A newer accepted write replaces it; a failed write report or resetState clears
     * it.
     */
    private CommandPacket pendingRequest = null;
    /**
     * Changed through updateConnectionState so listeners hear every transition; onDescriptorWrite
     * is the one place that sets it directly, just before disconnecting.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Mode flags for scan results: while one is set, MSG_DEVICE_FOUND goes to the name or DFU
     * matcher instead of the scan listener.
     */
    private volatile boolean nameScanActive = false;
    private volatile boolean dfuScanActive = false;
    /**
     * Last adapter state seen by stateReceiver. It is -1 until the first broadcast, so the first
     * onBluetoothStateChange reports -1 as the old state.
     */
    private int bluetoothState = -1;
    private BroadcastReceiver stateReceiver;  // 系统蓝牙状态接收器

    /**
     * Derived from the firmware version in the device info reply. supportsSecurity holds from
     * 1.0.9 up; newFirmware holds above 1.1.0.
     */
    private boolean supportsSecurity = false;  // 支持连接安全策略
    private boolean newFirmware = false;
    /**
     * shortPackageMode is set from the link params reply when the device reports a non-fixed
     * packet size. Combined with shortPackageRequested, it decides which sync command is sent and
     * which packet size is used to append big-data notifications.
     */
    private boolean shortPackageMode = false;
    private String firmwareVersion = "";
    private boolean shortPackageRequested = false;  // 是否处于要求发送短包大小的模式
    /**
     * Overwritten from byte 2 of the link params reply; dfuPackageSize comes from byte 4 of the
     * same reply.
     */
    private int defaultPackageSize = 20;  // 默认包大小（大小数据传输用）
    private int dfuPackageSize;   // 短包模式下的包大小

    /**
     * One byte per page from the storage info reply: the high nibble is the page type, and a low
     * nibble of 1 marks an important page. It is cleared before each storage info reply is parsed
     * and by removeAllPage.
     */
    private byte[] pageTypeTable = null;
    /**
     * Device that was switched to boot mode. Its address, passed through
     * CommonUtils.incrementHexSuffix, is what the DFU search matches against.
     */
    private BluetoothDevice dfuTargetDevice;  // 目标DFU模式设备

    /**
     * One BleDevice wrapper per scanned device, created in onDeviceScanned and kept across scans.
     * Every disconnect sets its connection mode to disconnected.
     */
    private Map<BluetoothDevice, BleDevice> bleDevices = new HashMap<>(10);

    {
        // Registered in init and unregistered in destroy; forwards adapter on/off transitions
        // straight to the scan listener, outside mainHandler.
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // The old state is reported from bluetoothState before it is overwritten,
                        // so the listener gets the previous and the new state as a pair.
                        int newBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        if (scanListener != null) {
                            scanListener.onBluetoothStateChange(bluetoothState, newBluetoothState);
                        }
                        bluetoothState = newBluetoothState;
                        break;
                }
            }
        };
    }

    /**
     * 工作线程
     */
    private HandlerThread workerThread = null;
    /**
     * Serial worker that processes every non-realtime notification in arrival order, so bigPacket
     * and smallPacket are assembled by one thread. init creates it and destroy quits it.
     */
    private Handler workerHandler = null;

    /**
     * Called by init. onCharacteristicChanged posts to workerHandler, which exists only between
     * init and destroy.
     */
    private void startWorkerThread() {
        workerThread = new HandlerThread("gatt_worker_thread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case EVENT_PROCESS_CHARACTERISTIC:
                        Bundle data = msg.getData();
                        // The Bundle carries the UUID as a Serializable and the bytes under
                        // "data", as filled in by onCharacteristicChanged.
                        UUID uuid = (UUID) data.getSerializable("uuid");
                        byte[] rawData = data.getByteArray("data");
                        handleCharacteristicData(uuid, rawData);
                        break;
                }
            }
        };
    }

    /**
     * Clears name-scan state only; stopLeScan resets the DFU search state separately.
     */
    private void resetScanState() {
        targetName = "";
        nameScanActive = false;

        pendingDevices.clear();

        scanStartTime = 0;
        scanTimeout = 0;
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, for example
     * on a second destroy; the exception is logged instead of propagated.
     */
    private void unregisterStateReceiver() {
        if (context != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (Exception e) {
                Log.e(TAG, "unregisterBluetoothStateReceiver: ", e);
            }
        }
    }

    /**
     * HandlerThread.quit discards notifications still queued. The handler and thread are dropped
     * so startWorkerThread can create fresh ones.
     */
    private void stopWorkerThread() {
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
        }
    }

    /**
     * Throws for a null context before registering anything. Otherwise it caches the adapter,
     * which ensureAdapter later requires, then registers the state receiver and starts the worker.
     */
    @Override
    public void init(Context context) {
        this.context = context;
        if (context != null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            throw new RuntimeException("Context can not be null!!");
        }
        registerStateReceiver();
        startWorkerThread();
    }

    /**
     * Guard for public calls: bluetoothAdapter is set only by init, so a scan before init fails
     * here with a RuntimeException.
     */
    private void ensureAdapter() {
        if (bluetoothAdapter == null) {
            throw new RuntimeException("bluetooth adapter can not be null!! Please check if called the init() method.");
        }
    }

    /**
     * Marks every known BleDevice disconnected, not only the one that was linked; the class keeps
     * only one link at a time.
     */
    private void notifyDevicesDisconnected() {
        for (BleDevice device : bleDevices.values()) {
            setDeviceConnMode(device, BleDevice.CONN_MODE_DISCONN);
        }
    }

    private void setDeviceConnMode(BleDevice device, int connection) {
        if (device != null) {
            device.setConnMode(connection);
        }
    }

    /**
     * True only when the device reported non-fixed packets and the current request did not ask for
     * the short form. Example: after a link params reply with fixed flag 0, syncPageData sends the
     * short command while syncPageDataShortPackage sends the plain one.
     */
    private boolean isShortPackageMode() {
        return shortPackageMode && !shortPackageRequested;
    }

    /**
     * Packet size handed to BigDataPacket.append: dfuPackageSize in short mode, otherwise
     * defaultPackageSize, which stays 20 until a link params reply replaces it.
     */
    private int currentPackageSize() {
        return isShortPackageMode() ? dfuPackageSize : defaultPackageSize;
    }

    @Override
    public boolean startScanRyDrawingDevice() {
        return startScanRyDrawingDevice(DEFAULT_SCAN_PERIOD);
    }

    /**
     * Passing null UUIDs disables service filtering. Because null is not transferServiceUuids, it
     * also disables name filtering, so every advertising device is reported.
     */
    @Override
    public boolean startScanAllLeDevice() {
        return startLeScanWithUuids(null, DEFAULT_SCAN_PERIOD);
    }

    @Override
    public boolean startScanAllLeDevice(int timeout) {
        return startLeScanWithUuids(null, timeout);
    }

    @Override
    public boolean startScanRyDrawingDevice(int timeout) {
        return startLeScanWithUuids(transferServiceUuids, timeout);
    }

    /**
     * DFU scans filter on the DFU service only, and name filtering stays off for them.
     */
    @Override
    public boolean startScanDFUDevice(int timeout) {
        return startLeScanWithUuids(dfuServiceUuids, timeout);
    }

    /**
     * Marks the scan as automatic, so isAutoScanning reports true until stopLeScan.
     */
    @Override
    public boolean startAutoScanRyDrawingDeviceByMac(String macAddress, int timeout) {
        return startScanByMac(macAddress, timeout, true);
    }

    /**
     * 按名称连接时处理扫描到的蓝牙LE设备
     */
    private void handleNameScanResult(BluetoothDevice device) {
        // Runs on the main thread from MSG_DEVICE_FOUND. The first 11 characters of the device
        // name (or the whole name if shorter) must be a prefix of targetName. Example: the name
        // "Board_12345678" gives the prefix "Board_12345", which matches a target of
        // "Board_12345678"; a device named "Pad" matches any target that starts with "Pad".
        if (!nameScanActive || pendingDevices.contains(device)) {
            return;
        }
        // Name scans start through startScanRyDrawingDevice, so name filtering is on and
        // onDeviceScanned has already dropped devices without a name.
        String prefix = device.getName();
        if (prefix.length() >= 11) {
            prefix = prefix.substring(0, 11);
        }
        if (targetName.startsWith(prefix)) {
            // Stops scanning before connecting, and removes the pending timeout so
            // onConnectDeviceByNameTimeout does not fire after a match.
            stopLeScan();
            connectToDevice(device);
            mainHandler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
        } else {
            // 判断扫描是否超时
            long now = System.currentTimeMillis();
            // Elapsed time is checked only when a non-matching device shows up; the delayed
            // MSG_CONNECT_DEVICE_TIMEOUT covers quiet periods. On expiry here the timeout message
            // is removed, so only onLeScanEnd follows this path.
            if (now - scanStartTime >= scanTimeout) {
                stopLeScan();
                mainHandler.removeMessages(MSG_CONNECT_DEVICE_TIMEOUT);
                return;
            }
            pendingDevices.add(device);
        }
    }

    /**
     * 发现DFU模式下扫描到的蓝牙LE设备
     */
    private void handleDfuScanResult(BluetoothDevice device) {
        // Called from MSG_DEVICE_FOUND while the DFU search runs. A device matches when its
        // address equals the derived address from matchesDfuAddress; non-matching devices are
        // remembered so each is checked once.
        if (!dfuScanActive || dfuCandidates.contains(device)) {
            return;
        }
        String altAddress = device.getAddress();
        if (!matchesDfuAddress(altAddress)) {
            dfuCandidates.add(device);
        } else {
            // On a match the scan and the DFU timeout are cancelled, and the device is posted as
            // DFU_READY for onDFUDeviceReady. The flag is cleared here after stopLeScan, which
            // also clears it.
            stopLeScan();
            mainHandler.removeMessages(MSG_DFU_SCAN_TIMEOUT);
            Message.obtain(mainHandler, MSG_UPDATE_HANDLE_PROCESS, STATUS_SUCCESS, UPDATE_HANDLE_PROCESS_DFU_READY, device).sendToTarget();
            dfuScanActive = false;
            dfuCandidates.clear();
        }
    }

    /**
     * Arms name matching for connectDeviceByName. scanStartTime starts the clock that
     * handleNameScanResult compares with the timeout.
     */
    private void setNameScanTarget(String targetName, int timeout) {
        this.targetName = targetName;
        nameScanActive = true;
        pendingDevices.clear();
        scanStartTime = System.currentTimeMillis();
        scanTimeout = timeout;
    }

    /**
     * bluetoothState restarts at -1, so the first broadcast after registering reports an unknown
     * old state.
     */
    private void registerStateReceiver() {
        if (context != null) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
            bluetoothState = -1;
        }
    }

    /**
     * 开启对蓝牙LE设备的扫描
     *
     * @param filterUuids 指定设备必须支持的服务列表，如为空则不过滤服务类型
     * @return true-开启成功，false-开启失败
     */
    private boolean startLeScanWithUuids(UUID[] filterUuids, int timeout) {
        // Name filtering depends on array identity: only transferServiceUuids turns it on, while
        // null or dfuServiceUuids turn it off.
        nameFilterEnabled = filterUuids == transferServiceUuids;
        return startScanInternal(null, filterUuids, timeout);
    }

    /**
     * 按mac地址扫描蓝牙LE设备
     *
     * @return true-开启成功，false-开启失败
     */
    private boolean startScanByMac(String address, int timeout) {
        return startScanByMac(address, timeout, false);
    }

    /**
     * On the newer scan API, any address other than the derived DFU address keeps name filtering
     * on, so that device must also advertise the transfer service.
     */
    private boolean startScanByMac(String address, int timeout, boolean autoScanning) {
        // 查找当前正在升级的设备不需要做名称过滤
        nameFilterEnabled = !matchesDfuAddress(address);
        this.autoScanning = autoScanning;
        return startScanInternal(address, null, timeout);
    }

    /**
     * 判断地址是否与目标DFU设备换算后的mac地址一致
     *
     * @param address 目标mac地址
     * @return true-一致，false-不一致
     */
    private boolean matchesDfuAddress(String address) {
        // The local copy keeps the null check and the use on the same value. The method returns
        // false while no device has been switched to boot mode.
        BluetoothDevice device = dfuTargetDevice;
        if (device != null) {
            return CommonUtils.incrementHexSuffix(device.getAddress()).equalsIgnoreCase(address);
        }
        return false;
    }

    private boolean startScanInternal(String address, UUID[] filterUuids, int timeout) {
        // Returns true without any change while a scan runs, so a second start with other filters
        // keeps the first scan's filters and timeout.
        ensureAdapter();
        if (leScanning) {
            return true;
        }
        // The scanner is fetched once and cached. getBluetoothLeScanner returns null while
        // Bluetooth is off, which makes the start return false before any state changes.
        if (useBleScanner && leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner == null) {
                return false;
            }
        }

        // The stop timer is re-armed on every start that gets this far; removing the earlier post
        // keeps an old timer from ending this scan early.
        mainHandler.sendEmptyMessage(MSG_SCAN_START);
        mainHandler.removeCallbacks(scanStopRunnable);
        mainHandler.postDelayed(scanStopRunnable, timeout);
        leScanning = true;
        if (useBleScanner) {
            // Builds one ScanFilter per service UUID and one for the address. An empty list is
            // passed as null, so every advertisement is reported.
            List<ScanFilter> mScanFilters = new ArrayList<>();
            if (filterUuids != null) {
                nameFilterEnabled = filterUuids == transferServiceUuids;
                for (int i = 0; i < filterUuids.length; i++) {
                    ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(filterUuids[i])).build();
                    mScanFilters.add(scanFilter);
                }
            }
            // The address becomes a filter only on this API path.
            if (!TextUtils.isEmpty(address)) {
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceAddress(address).build();
                mScanFilters.add(scanFilter);
            }

            // Low-latency mode scans continuously, using more power to find devices quickly within
            // the short scan windows used here.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            if (mScanFilters.size() > 0) {
                leScanner.startScan(mScanFilters, settings, scanCallback);
            } else {
                leScanner.startScan(null, settings, scanCallback);
            }
        } else {
            // Here the flag is recomputed from the UUIDs, so an address scan on older platforms
            // ends with name filtering off. With name filtering on, no UUIDs are passed to the
            // platform; the transfer service check happens in parseScanRecord instead.
            nameFilterEnabled = filterUuids == transferServiceUuids;  // 根据UUID判断是否使用名称过滤
            // An exception from the legacy call is logged and true is still returned, with
            // leScanning already set.
            try {
                bluetoothAdapter.startLeScan(nameFilterEnabled ? null : filterUuids, leScanCallback);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return true;
    }

    @Override
    public void stopLeScan() {
        // Does the teardown only when a scan is running. It posts a single MSG_SCAN_END after
        // removing queued ones, clears name and DFU search state, then stops the matching platform
        // scan. Any exception, including the one ensureAdapter throws before init, is printed and
        // swallowed.
        try {
            ensureAdapter();
            // autoScanning is cleared even when no scan was running.
            autoScanning = false;
            if (leScanning) {
                leScanning = false;
                mainHandler.removeMessages(MSG_SCAN_END);
                mainHandler.sendEmptyMessage(MSG_SCAN_END);
                resetScanState();
                dfuScanActive = false;
                dfuCandidates.clear();
                if (useBleScanner) {
                    if (leScanner != null) {
                        leScanner.stopScan(scanCallback);
                    }
                } else {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        // Tears down in this order: the link and scan state, then the system receiver and worker
        // thread, then every listener reference. Afterwards this instance keeps no context,
        // callbacks or device wrappers.
        disconnectDevice();
        resetScanState();
        unregisterStateReceiver();
        stopWorkerThread();
        context = null;
        connectionListener = null;
        businessListener = null;
        eventCharacteristic = null;
        pushListener = null;
        dataListener = null;
        progressListener = null;
        updateListener = null;
        securityListener = null;
        bleDevices.clear();
    }

    @Override
    public boolean isSupportBle() {
        // Throws before init through ensureAdapter; otherwise checks for the LE system feature.
        ensureAdapter();
        return context != null && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    @Override
    public boolean isBluetoothEnable() {
        ensureAdapter();
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public boolean isLeScanning() {
        return leScanning;
    }

    @Override
    public boolean isAutoScanning() {
        return autoScanning;
    }

    @Override
    public void setLeScanListener(IScanListener l) {
        scanListener = l;
    }

    @Override
    public BleDevice getBleDevice(BluetoothDevice device) {
        // Returns null for devices never seen by onDeviceScanned.
        return device != null ? bleDevices.get(device) : null;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        // Returns a device only once connectionState is CONNECTED. That happens after the device
        // info reply (and link params reply), not when GATT first connects.
        if (gatt != null && getRyConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            return gatt.getDevice();
        }
        return null;
    }

    @Override
    public BleDevice getConnectedBleDevice() {
        return getBleDevice(getConnectedDevice());
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        connectToDevice(device);
    }

    @Override
    public void connectDeviceByName(String name, int timeout) {
        // Empty names are ignored with no callback.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // A non-positive timeout falls back to 10000 ms.
        if (timeout <= 0) {
            timeout = DEFAULT_SCAN_PERIOD;
        }
        // The running scan is stopped first because stopLeScan clears targetName; arming the
        // target afterwards keeps it for the new scan.
        if (isLeScanning()) {  // 开启扫描前先关闭扫描
            stopLeScan();
        }
        setNameScanTarget(name, timeout);  // 设置搜索的设备名
        startScanRyDrawingDevice(timeout);  // 开始扫描蓝牙设备
        // The delayed message carries the name back to onConnectDeviceByNameTimeout;
        // handleNameScanResult removes it on a match.
        Message msg = Message.obtain(mainHandler, MSG_CONNECT_DEVICE_TIMEOUT, name);
        mainHandler.sendMessageDelayed(msg, timeout);
    }

    @Override
    public void disconnectDevice() {
        // Synchronized so concurrent disconnect calls run one after another. The state change is
        // posted at once rather than waiting for the GATT callback, and resetState drops cached
        // characteristics so sendCommand stops writing.
        synchronized (this) {
            if (gatt != null) {
                gatt.disconnect();
                // gatt is dropped here without close; the later disconnect callback closes the
                // instance it receives.
                gatt = null;
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                }
                resetState();
            }
        }
    }

    @Override
    public int getRyConnectionState() {
        return connectionState;
    }

    @Override
    public void setDrawingDataListener(IDrawingDataListener l) {
        this.dataListener = l;
    }

    @Override
    public void setRyDrawingServiceConnectionListener(IDrawingServiceConnectionListener l) {
        this.connectionListener = l;
    }

    @Override
    public void setDrawingBusinessListener(IDrawingBusinessListener l) {
        this.businessListener = l;
    }

    @Override
    public void setPushEventListener(IPushEventListener l) {
        this.pushListener = l;
    }

    @Override
    public void switchToRealTimeMode() {
        // Work mode byte: 0 selects real-time mode and 1 selects file sync mode. handleBigPacket
        // reports the mode back as 0 or 1.
        sendCommand(COMMAND_SET_WORK_MODE, new byte[]{0}, MSG_WORK_MODE_CHANGE, null);
    }

    @Override
    public void switchToFilesSyncMode() {
        sendCommand(COMMAND_SET_WORK_MODE, new byte[]{1}, MSG_WORK_MODE_CHANGE, null);
    }

    @Override
    public void getDeviceWorkMode() {
        sendCommand(COMMAND_GET_WORK_MODE, null, MSG_GET_WORK_MODE, null);
    }

    @Override
    public void getDeviceStorageInfo() {
        sendCommand(COMMAND_GET_STORAGE_INFO, null, MSG_STORAGE_INFO, null);
    }

    @Override
    public void getDeviceDescInfo() {
        sendCommand(COMMAND_GET_DEVICE_INFO, null, MSG_DEVICE_DESC, null);
    }

    @Override
    public void getBatteryInfo() {
        sendCommand(COMMAND_GET_BATTERY_INFO, null, MSG_BATTERY_INFO, null);
    }

    @Override
    public void syncPageData(int index, IConnectionManager.OnProgressChangeListener progressListener) {
        syncPages(index, progressListener, false);
    }

    @Override
    public void syncPageDataShortPackage(int index, IConnectionManager.OnProgressChangeListener progressListener) {
        syncPages(index, progressListener, true);
    }

    @Override
    public void getPageDataSize(int index) {
        // The index is sent as bytes from ByteUtils.intToBytes and also kept as the packet code;
        // onCharacteristicWrite returns that code in arg2 if the write fails.
        sendCommand(COMMAND_GET_PAGE_DATA_SIZE, ByteUtils.intToBytes(index), MSG_PAGE_SIZE, Integer.valueOf(index));
    }

    @Override
    public int getPageType(int index) {
        // Reads the field once so the check and the read use the same table. Example: the table
        // byte 0xA1 is -95, and -95 >> 4 = -6, which & 0xf turns into type 10. Out-of-range
        // indexes and a missing table give 0.
        byte[] table = pageTypeTable;
        if (table != null && index >= 0 && index < table.length) {
            return table[index] >> 4 & 0xf;
        }
        return 0;
    }

    @Override
    public boolean isPageImportant(int index) {
        byte[] table = pageTypeTable;
        // A low nibble of 1 means important: 0xA1 is important, 0xA2 is not.
        return table != null && index >= 0 && index < table.length && (table[index] & 0xf) == 1;
    }

    @Override
    public void removePage(int index) {
        sendCommand(COMMAND_REMOVE_PAGE, ByteUtils.intToBytes(index), MSG_REMOVE_PAGE, Integer.valueOf(index));
    }

    @Override
    public void removeAllPage() {
        // The cached page table is dropped before the command is sent, so getPageType returns 0
        // until the next storage info reply.
        pageTypeTable = null;
        sendCommand(COMMAND_CLEAN_ALL_PAGE, null, MSG_REMOVE_ALL_PAGE, null);
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public void cancelSyncFile() {
        sendCommand(COMMAND_CANCEL_TRANSFER, null, MSG_CANCEL_SYNC_FILE, null);
    }

    @Override
    public void newPage() {
        sendCommand(COMMAND_CREATE_NEW_PAGE, null, MSG_CREATE_NEW_PAGE, null);
    }

    @Override
    public void sleep() {
        sendCommand(COMMAND_SLEEP, null, MSG_SLEEP, null);
    }

    @Override
    public void formatFlash() {
        sendCommand(COMMAND_FORMAT_FLASH, null, MSG_FORMAT_FLASH, null);
    }

    @Override
    public void cleanPage() {
        sendCommand(COMMAND_CLEAN_CURRENT_PAGE, null, MSG_CLEAR_CURRENT_PAGE, null);
    }

    @Override
    public boolean getDataOpted() {
        // DataOptions.dataOpted is static, so this setting applies to every instance. It decides
        // whether page bytes are expanded through BigDataPacket.createFullData.
        return DataOptions.dataOpted;
    }

    @Override
    public void setDataOpted(boolean b) {
        DataOptions.dataOpted = b;
    }

    @Override
    public void getDataTransType() {
        sendCommand(COMMAND_GET_DATA_TRANS_TYPE, null, MSG_DATA_TRANS_TYPE, null);
    }

    @Override
    public void switchToDFUMode(IUpdateListener l) {
        // The listener is stored even when null, which turns off all update callbacks. With a
        // listener, the DFU command is sent and onStartChangeToDFUMode is queued at once, before
        // any reply.
        updateListener = l;
        if (l != null) {
            sendCommand(COMMAND_SWITCH_TO_DFU_MODE, null, MSG_UPDATE_HANDLE_PROCESS, null);
            Message.obtain(mainHandler, MSG_UPDATE_HANDLE_PROCESS, STATUS_SUCCESS, UPDATE_HANDLE_PROCESS_START).sendToTarget();
        }
    }

    /**
     * 启动固件升级
     *
     * @param deviceName 目标设备名称
     * @param address    指定MAC地址更新
     * @param filePath   更新固件文件路径
     */
    @Override
    public DfuServiceController startUpdate(String deviceName, String address, String filePath) {
        // Returns null without starting anything if the address or file path is empty. Otherwise
        // the DFU initiator is set not to keep the bond, not to force DFU, to run without a
        // foreground notification, to request a packet receipt notification every 10 packets and
        // to allow the buttonless secure DFU service.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        final DfuServiceInitiator starter = new DfuServiceInitiator(address).setDeviceName(deviceName).setKeepBond(false).setForceDfu(false).setForeground(false).setPacketsReceiptNotificationsEnabled(true).setPacketsReceiptNotificationsValue(10).setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(null, filePath);
        // The returned controller lets the caller pause or abort the running update; progress
        // arrives through listeners added with registerProgressListener.
        final DfuServiceController controller = starter.start(context, DfuService.class);
        return controller;
    }

    /**
     * 注册更新过程监听
     *
     * @param listener 回调
     */
    @Override
    public void registerProgressListener(DfuProgressListener listener) {
        // Null listeners are ignored. The helper registers against the stored context, so this
        // call belongs between init and destroy.
        if (listener == null) {
            return;
        }
        DfuServiceListenerHelper.registerProgressListener(context, listener);
    }

    /**
     * 注销更新过程监听
     *
     * @param listener 监听回调
     */
    @Override
    public void unregisterProgressListener(DfuProgressListener listener) {
        if (listener == null) {
            return;
        }
        DfuServiceListenerHelper.unregisterProgressListener(context, listener);
    }

    /**
     * 去掉版本号中的点后转为整数
     */
    private int versionToInt(String version) {
        // Removes the dots and parses the rest: "1.1.0" becomes 110 and "1.0.9" becomes 109.
        // Multi-digit parts simply run together, so "1.10.0" gives 1100.
        return Integer.parseInt(version.replaceAll("\\.", ""));
    }

    /**
     * 判定固件版本号大于1.1.0
     *
     * @param firmwareVersion version name
     * @return 真假
     */
    private boolean isNewFirmware(String firmwareVersion) {
        // Example: 1.1.1 gives 111 and counts as new; 1.1.0 gives 110 and does not.
        return versionToInt(firmwareVersion) > 110;
    }

    /**
     * 判定固件版本号不低于1.0.9
     */
    private boolean isSecureFirmware(String firmwareVersion) {
        // Example: 1.0.9 gives 109 and counts; 1.0.8 gives 108 and does not.
        return versionToInt(firmwareVersion) >= 109;
    }

    @Override
    public boolean setCouldUserUuidFilter(boolean b) {
        couldUserUuidFilter = b;
        return b;
    }

    @Override
    public boolean doesSupportSecurityConnection() {
        return supportsSecurity;
    }

    @Override
    public void requestTimeoutDisconnect() {
        sendCommand(COMMAND_TIMEOUT_DONT_DISCONNECT, null, MSG_TIMEOUT_DISCONNECT_RESPONSE, null);
    }

    @Override
    public void requestSecurityState() {
        sendCommand(COMMAND_OPEN_FEATURES, null, MSG_SECURITY_STATE, null);
    }

    @Override
    public void acknowledgeModifyPwd(String password) {
        // Empty passwords are ignored with no callback. The password is hashed by
        // encryptCredential and sent as UTF-8 bytes; the reply goes to
        // onAcknowledgeModifyPwdResponse.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        try {
            sendCommand(COMMAND_ACKNOWLEDGE_MODIFY_PWD, encryptCredential(password).getBytes("UTF8"), MSG_ACKNOWLEDGE_MODIFY_PWD, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestModifyPwd(String password) {
        // Same encoding as acknowledgeModifyPwd; the device's reply reaches
        // onRequestModifyPwdResponse.
        if (TextUtils.isEmpty(password)) {
            return;
        }
        try {
            sendCommand(COMMAND_MODIFY_PWD, encryptCredential(password).getBytes("UTF8"), MSG_MODIFY_PWD, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSecurityConnListener(ISecurityConnListener l) {
        this.securityListener = l;
    }

    @Override
    public void requestBindDevice(String uid, String pwd) {
        // Starts a three-step exchange. First COMMAND_BIND_DEVICE goes out with no payload; then,
        // as each reply succeeds, the hashed uid goes under COMMAND_BIND_UID and the hashed
        // password under COMMAND_BIND_PWD. The Bundle's "cmd" byte tells the reply handlers which
        // exchange is running and is rewritten at each step; the plain uid and pwd stay in the
        // Bundle until they are hashed.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
            return;
        }
        Bundle bundle = new Bundle();

        bundle.putByte("cmd", COMMAND_BIND_DEVICE);
        bundle.putString("uid", uid);
        bundle.putString("pwd", pwd);
        sendCommand(COMMAND_BIND_DEVICE, null, MSG_BIND_DEVICE, bundle);
    }

    @Override
    public void requestSetNickName(String nickName) {
        // The nickname is kept as UTF-8 bytes under the key "uid". Once COMMAND_SET_NICK_NAME
        // succeeds, MSG_SET_NICK_NAME splits those bytes into 9-byte packages, sending one per
        // accepted reply.
        if (TextUtils.isEmpty(nickName)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_NICK_NAME_PACKAGE);
        try {
            bundle.putByteArray("uid", nickName.getBytes("UTF-8"));
            sendCommand(COMMAND_SET_NICK_NAME, null, MSG_SET_NICK_NAME, bundle);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void requestBindUid(String uid) {
        // Uses the same opening command as requestBindDevice but marks the Bundle with
        // COMMAND_BIND_UID. After the first reply only the hashed uid is sent, and
        // onRequestBindUidResponse ends the exchange.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_BIND_UID);
        bundle.putString("uid", uid);
        sendCommand(COMMAND_BIND_DEVICE, null, MSG_BIND_DEVICE, bundle);
    }

    @Override
    public void requestBindPwd(String pwd) {
        // Like requestBindUid, but for the password: the first reply leads to COMMAND_BIND_PWD
        // with the hashed password, and MSG_BIND_PWD reports onRequestBindPwdResponse.
        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_BIND_PWD);
        bundle.putString("pwd", pwd);
        sendCommand(COMMAND_BIND_DEVICE, null, MSG_BIND_DEVICE, bundle);
    }

    @Override
    public void requestVerifyUid(String uid) {
        // Two steps: COMMAND_VERIFY_OWNER first, then, if it succeeds, COMMAND_VERIFY_UID with the
        // hashed uid. The second reply goes straight to onRequestVerifyUidResponse.
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_VERIFY_UID);
        bundle.putString("uid", uid);
        sendCommand(COMMAND_VERIFY_OWNER, null, MSG_VERIFY_OWNER, bundle);
    }

    @Override
    public void requestVerifyPwd(String pwd) {
        // Same pattern as requestVerifyUid, using COMMAND_VERIFY_PWD and the hashed password.
        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_VERIFY_PWD);
        bundle.putString("pwd", pwd);
        sendCommand(COMMAND_VERIFY_OWNER, null, MSG_VERIFY_OWNER, bundle);
    }

    @Override
    public void requestUnbindDevice(String pwd) {
        // Three steps: COMMAND_DISABLE_OWNER, then COMMAND_UNBIND_DEVICE carrying the hashed
        // password, then COMMAND_UNBIND_PWD with no payload. Every stage reports through
        // onRequestUnbindDeviceResponse.
        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByte("cmd", COMMAND_UNBIND_DEVICE);
        bundle.putString("pwd", pwd);
        sendCommand(COMMAND_DISABLE_OWNER, null, MSG_UNBIND_DEVICE, bundle);
    }

    @Override
    public List<PointData.Point> parseRawDataToPointList(byte[] rawData) {
        // Null or empty input gives null rather than an empty list. The length must be a multiple
        // of 10, since each step copies a full 10-byte point and a shorter tail makes arraycopy
        // throw.
        if (rawData == null || rawData.length <= 0) {
            return null;
        }
        int dataLength = rawData.length;
        // The capacity is one more than the number of whole points; 30 bytes give room for 4.
        List<PointData.Point> list = new ArrayList<>((rawData.length / PURE_POINT_DATA_SIZE) + 1);
        PointData.Point point;
        byte[] temp = new byte[PURE_POINT_DATA_SIZE];
        int offset = 0;
        while (offset < dataLength) {
            System.arraycopy(rawData, offset, temp, 0, PURE_POINT_DATA_SIZE);
            offset += PURE_POINT_DATA_SIZE;
            point = PointData.parseData(temp);
            // Points that PointData.parseData returns as null are skipped, so the list can hold
            // fewer than length / 10 entries.
            if (point != null) {
                list.add(point);
            }
        }
        return list;
    }

    /**
     * 主线程回调分发
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // Listener calls for scans, replies and pushed events happen here on the main looper,
        // whichever thread decoded the data. Listeners are read when the message is handled, so
        // the listener set at that moment is the one that hears it.
        @Override
        public void handleMessage(final Message msg) {
            int what = msg.what;
            switch (what) {

                case MSG_SCAN_START:
                    if (scanListener != null) {
                        scanListener.onLeScanStart();
                    }
                    break;

                case MSG_SCAN_END:
                    if (scanListener != null) {
                        scanListener.onLeScanEnd();
                    }
                    break;

                /**蓝牙LE设备扫描回调*/
                case MSG_DEVICE_FOUND: {
                    Bundle data = msg.getData();
                    BluetoothDevice device = data.getParcelable("dev");
                    // Name and DFU searches consume scan results; the scan listener hears
                    // onDeviceFound only when neither search is active.
                    if (nameScanActive) {
                        handleNameScanResult(device);
                        return;
                    }
                    if (dfuScanActive) {
                        handleDfuScanResult(device);
                        return;
                    }
                    int rssi = data.getInt("rssi");
                    byte[] array = data.getByteArray("array");
                    if (scanListener != null) {
                        scanListener.onDeviceFound(device, rssi, array);
                    }
                    break;
                }

                /**连接状态回调*/
                case MSG_CONNECTION_STATE_CHANGE:
                    // obj selects the callback. A String goes to onNoDeviceFoundByMacError. An
                    // Integer is a GATT status from a failed connect or descriptor write.
                    // Otherwise arg1 and arg2 are the old and new states from
                    // updateConnectionState.
                    if (connectionListener == null) {
                        return;
                    }
                    if (msg.obj != null && msg.obj instanceof String) {
                        connectionListener.onNoDeviceFoundByMacError((String) msg.obj);
                    } else if (msg.obj != null && msg.obj instanceof Integer) {
                        connectionListener.onDrawingServiceConnectError((Integer) msg.obj);
                    } else {
                        connectionListener.onDrawingServiceStateChange(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_SERVICE_NOT_FOUND: // 服务连接失败的回调
                    if (connectionListener != null) {
                        connectionListener.onDrawingServiceNotFoundError();
                    }
                    break;

                case MSG_CONNECT_DEVICE_TIMEOUT:  // 连接蓝牙超时
                    // The name scan is stopped here too, since handleNameScanResult checks its own
                    // timeout only when a non-matching device arrives.
                    stopLeScan();
                    if (connectionListener != null) {
                        connectionListener.onConnectDeviceByNameTimeout((String) msg.obj);
                    }
                    break;

                /**业务数据回调*/
                case MSG_DRAWING_DATA:
                    // x, y, pressure and time come from the Bundle built in handleRealtimeData.
                    if (dataListener != null) {
                        Bundle bundle = msg.getData();
                        dataListener.onDrawingDataChange(
                                bundle.getInt("x"),
                                bundle.getInt("y"),
                                bundle.getInt("p"),
                                bundle.getLong("t"));
                    }
                    break;

                case MSG_WORK_MODE_CHANGE:
                    if (businessListener != null) {
                        businessListener.onDrawingWorkModeChange(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_GET_WORK_MODE:
                    if (businessListener != null) {
                        businessListener.onGetDeviceWorkingModeResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_STORAGE_INFO:
                    if (businessListener == null) {
                        return;
                    } else {
                        // On failure all four arguments carry the failure code, for example
                        // STATUS_FAILED in each slot.
                        if (msg.arg1 != STATUS_SUCCESS) {
                            businessListener.onGetStorageInfoResponse(msg.arg1, msg.arg1, msg.arg1, msg.arg1);
                            break;
                        }
                        Bundle bundle = msg.getData();
                        businessListener.onGetStorageInfoResponse(
                                bundle.getInt("rc"),
                                bundle.getInt("tbs"),
                                bundle.getInt("ubs"),
                                bundle.getInt("pc"));
                        break;
                    }

                case MSG_PAGE_DATA:
                    if (businessListener == null) {
                        return;
                    } else {
                        Bundle bundle = msg.getData();
                        // Failures posted by handleBigPacket carry no Bundle, so the defaults
                        // apply: rc STATUS_FAILED, page -1, size 0. A success reports rc as the
                        // device status (0), the bytes from pendingPageData and their length.
                        if (msg.arg1 != STATUS_SUCCESS) {
                            businessListener.onGetPageDataResponse(
                                    bundle.getInt("rc", STATUS_FAILED),
                                    null,
                                    bundle.getInt("pi", -1),
                                    bundle.getInt("ps", 0));
                        } else {
                            businessListener.onGetPageDataResponse(
                                    bundle.getInt("rc"),
                                    pendingPageData,
                                    bundle.getInt("pi"),
                                    bundle.getInt("ps"));
                        }
                        // Cleared on both paths so one page's bytes are never handed out twice.
                        pendingPageData = null;
                        break;
                    }

                case MSG_PAGE_SIZE:
                    if (businessListener == null) {
                        return;
                    } else {
                        // On failure the code fills the first two arguments, and arg2 holds the
                        // page index from the reply, or -1 when the reply was too short. On
                        // success arg2 is the size and obj is the index.
                        if (msg.arg1 != STATUS_SUCCESS) {
                            int reason = msg.arg1;
                            businessListener.onGetPageSizeResponse(reason, reason, msg.arg2);
                            break;
                        } else {
                            businessListener.onGetPageSizeResponse(msg.arg1, msg.arg2, (Integer) msg.obj);
                            break;
                        }
                    }

                case MSG_REMOVE_PAGE:
                    if (businessListener != null) {
                        businessListener.onRemovePageResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_REMOVE_ALL_PAGE:
                    if (businessListener != null) {
                        businessListener.onRemoveAllPageResponse(msg.arg1);
                    }
                    break;

                case MSG_CANCEL_SYNC_FILE:
                    if (businessListener != null) {
                        businessListener.onCancelSyncFileResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_BATTERY_INFO:
                    if (businessListener != null) {
                        // obj is the charging flag as an Integer; a missing obj, as when the write
                        // was rejected, becomes 0.
                        businessListener.onGetBatteryInfoResponse(msg.arg1, msg.arg2, msg.obj == null ? 0 : (Integer) msg.obj);
                    }
                    break;

                case MSG_DEVICE_DESC: {
                    // If a Bundle is attached to the pending request, this reply belongs to the
                    // connect setup started by notifyConnectedState. Without one, it answers
                    // getDeviceDescInfo and goes to the business listener.
                    Bundle attachment = getPendingBundle(what);
                    if (attachment == null) {
                        if (businessListener == null) {
                            return;
                        }
                        int firmwareCode = msg.getData().getInt("firmwareCode");
                        businessListener.onGetDeviceVersionResponse(msg.arg1, gatt.getDevice().getName(), (String) msg.obj, msg.arg2, firmwareCode);
                        break;
                    }
                    if (attachment.getByte("cmd", (byte) -1) == COMMAND_GET_DEVICE_INFO) {
                        // Newer firmware needs one more round trip. The same Bundle is reused for
                        // COMMAND_GET_LINK_PARAMS, and CONNECTED is reported only when
                        // MSG_LINK_PARAMS arrives. Older firmware is reported connected right
                        // here.
                        if (newFirmware) {
                            attachment.putByte("cmd", COMMAND_GET_LINK_PARAMS);
                            sendCommand(COMMAND_GET_LINK_PARAMS, null, MSG_LINK_PARAMS, attachment);
                            break;
                        }
                        int state = attachment.getInt("conn_state", -1);
                        if (state != -1) {
                            updateConnectionState(state);
                        }
                    }
                    break;
                }

                case MSG_CREATE_NEW_PAGE:
                    if (businessListener != null) {
                        businessListener.onCreateNewPageResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_CLEAR_CURRENT_PAGE:
                    if (businessListener != null) {
                        businessListener.onClearCurrentPageDataResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_SYNC_PROGRESS:
                    if (progressListener != null) {
                        progressListener.onProgressChange(msg.arg1);
                        // The first call gets the percentage from packet.getProgress; the second
                        // gets byte counts with the page header removed. Example: 109 received of
                        // 509 reports 100 of 500, and values under 9 report 0.
                        int total = (Integer) msg.obj;
                        int received = msg.arg2;
                        // 长度不计前9个字节
                        progressListener.onProgressChange(received < 9 ? 0 : received - 9, total < 9 ? 0 : total - 9);
                    }
                    break;

                case MSG_SYNC_CANCELED:
                    if (progressListener != null) {
                        progressListener.canceled();
                    }
                    break;

                case MSG_UPDATE_HANDLE_PROCESS:
                    if (updateListener != null) {
                        // arg2 is the stage. START and END go straight to the listener. RESULT
                        // either reports the device error or moves on to the boot mode switch.
                        // DFU_READY passes the found device.
                        switch (msg.arg2) {
                            case UPDATE_HANDLE_PROCESS_START:
                                updateListener.onStartChangeToDFUMode();
                                break;

                            case UPDATE_HANDLE_PROCESS_RESULT:
                                if (msg.arg1 != STATUS_SUCCESS) {
                                    updateListener.onError(msg.arg1);
                                } else {
                                    sendDfuModeSwitch();
                                }
                                break;

                            case UPDATE_HANDLE_PROCESS_END:
                                updateListener.onEndChangeToDFUMode();
                                break;

                            case UPDATE_HANDLE_PROCESS_DFU_READY:
                                updateListener.onDFUDeviceReady((BluetoothDevice) msg.obj);
                                break;
                        }
                    }
                    break;

                case MSG_SWITCH_BOOT_MODE:
                    if (updateListener == null) {
                        return;
                    }
                    // Any result other than STATUS_FAILED counts as going ahead, including the
                    // success that sendDfuModeSwitch posts itself 300 ms after sending.
                    if (msg.arg1 != STATUS_FAILED) {
                        if (gatt != null) {
                            // The device is saved before disconnecting, because disconnectDevice
                            // sets gatt to null.
                            dfuTargetDevice = gatt.getDevice();
                        }
                        disconnectDevice();
                        updateListener.onEndChangeToDFUMode();
                        // Order matters: stopLeScan clears dfuScanActive, so the flag is set only
                        // after any running scan has stopped and before the new scan delivers
                        // results.
                        if (isLeScanning()) {
                            stopLeScan();
                        }
                        dfuScanActive = true;
                        // The newer API finds the boot-mode device by its DFU service UUID. The
                        // older path starts an address scan that reports every device, and
                        // handleDfuScanResult picks the one whose address matches.
                        if (useBleScanner) {
                            startScanDFUDevice(DFU_SCAN_TIMEOUT);
                        } else {
                            String targetAddress = CommonUtils.incrementHexSuffix(dfuTargetDevice.getAddress());
                            startScanByMac(targetAddress, DFU_SCAN_TIMEOUT);
                        }
                        // The timeout reports onDFUDeviceReady(null) unless handleDfuScanResult
                        // removes it after a match.
                        mainHandler.sendEmptyMessageDelayed(MSG_DFU_SCAN_TIMEOUT, DFU_SCAN_TIMEOUT);
                        break;
                    }
                    updateListener.onError(msg.arg1);
                    break;

                case MSG_GET_DEVICE_NAME:
                    if (businessListener != null) {
                        if (msg.arg1 != STATUS_SUCCESS) {
                            businessListener.onGetDeviceNameResponse(msg.arg1, null);
                            break;
                        }
                        businessListener.onGetDeviceNameResponse(msg.arg1, (String) msg.obj);
                    }
                    break;

                case MSG_SET_DEVICE_NAME:
                    if (businessListener != null) {
                        if (msg.arg1 != STATUS_SUCCESS) {
                            businessListener.onSetDeviceNameResponse(msg.arg1, null);
                            break;
                        }
                        businessListener.onSetDeviceNameResponse(msg.arg1, (String) msg.obj);
                    }
                    break;

                case MSG_DFU_SCAN_TIMEOUT:
                    if (updateListener == null) {
                        return;
                    }
                    updateListener.onDFUDeviceReady(null);
                    break;

                case MSG_DATA_TRANS_TYPE:
                    if (businessListener != null) {
                        if (msg.arg1 != STATUS_SUCCESS) {
                            // A failed request reports type -1.
                            businessListener.onGetDataTransTypeResponse(msg.arg1, -1);
                            break;
                        } else {
                            businessListener.onGetDataTransTypeResponse(msg.arg1, msg.arg2);
                            break;
                        }
                    }
                    break;

                case MSG_SLEEP:
                    if (businessListener != null) {
                        businessListener.onChangeToSleepModeResponse(msg.arg1);
                    }
                    break;

                case MSG_FORMAT_FLASH:
                    if (businessListener != null) {
                        businessListener.onFormatFlashResponse(msg.arg1);
                    }
                    break;

                /**外部事件回调*/
                case MSG_STORAGE_FULL:
                    if (pushListener != null) {
                        pushListener.onStorageFullEvent();
                    }
                    break;

                case MSG_STORAGE_LOW:
                    if (pushListener != null) {
                        pushListener.onStorageLowEvent(msg.arg1, msg.arg2, (Integer) msg.obj);
                    }
                    break;

                case MSG_CLEAR_PAGE:
                    if (pushListener != null) {
                        pushListener.onClearPageEvent(msg.arg1);
                    }
                    break;

                case MSG_LOW_POWER:
                    if (pushListener != null) {
                        pushListener.onLowPowerEvent(msg.arg1);
                    }
                    break;

                case MSG_SAVE_PAGE:
                    if (pushListener != null) {
                        pushListener.onSavePageEvent(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_NEW_PAGE_EVENT:
                    if (pushListener != null) {
                        pushListener.onCreateNewPageEvent(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_BUTTON_CLICK:
                    if (pushListener != null) {
                        switch (msg.arg1) {
                            case BUTTON_A_CLICK:
                                pushListener.onButtonAClick();
                                break;

                            case BUTTON_B_CLICK:
                                pushListener.onButtonBClick();
                                break;
                        }
                    }
                    break;

                case MSG_FORMAT_FLASH_DONE:
                    if (pushListener != null) {
                        pushListener.onFormatFlashDone();
                    }
                    break;

                case MSG_TIMEOUT_DISCONNECTED:
                    if (pushListener != null) {
                        // Only push listeners that also implement ISecurityPushEventListener hear
                        // this event; other listeners never see it.
                        if (pushListener instanceof ISecurityPushEventListener) {
                            ((ISecurityPushEventListener) pushListener).onTimeOutDisconnected();
                        }
                    }
                    break;

                case MSG_NOTE_INFO:
                    if (pushListener != null) {
                        // Only a PushEventListenerAdapter receives note info. arg1 is the high
                        // nibble and arg2 the low nibble of the event byte.
                        if (pushListener instanceof PushEventListenerAdapter) {
                            ((PushEventListenerAdapter) pushListener).onNoteInfoPushEvent(msg.arg1, msg.arg2, null);
                        }
                    }
                    break;

                /**安全策略连接通信回调*/
                case MSG_SECURITY_STATE:
                    if (securityListener != null) {
                        securityListener.onRequestSecurityStateResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_BIND_DEVICE: {
                    // The "cmd" byte in the attached Bundle names the exchange in progress, not
                    // the command just answered. Without a Bundle, the reply is passed to
                    // onRequestBindDeviceResponse as is.
                    Bundle attachmentOfBinding = getPendingBundle(what);
                    if (attachmentOfBinding == null) {
                        if (securityListener != null) {
                            securityListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte command = attachmentOfBinding.getByte("cmd", (byte) -1);
                    // Full bind: on success the marker becomes COMMAND_BIND_PWD and the hashed uid
                    // goes out under COMMAND_BIND_UID; MSG_BIND_UID then sends the password.
                    if (command == COMMAND_BIND_DEVICE) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String uid = attachmentOfBinding.getString("uid");
                            attachmentOfBinding.putByte("cmd", COMMAND_BIND_PWD);
                            String encryptUid = encryptCredential(uid);
                            try {
                                sendCommand(COMMAND_BIND_UID, encryptUid.getBytes("UTF-8"), MSG_BIND_UID, attachmentOfBinding);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    // Uid-only bind: the marker stays COMMAND_BIND_UID and the hashed uid is sent,
                    // so MSG_BIND_UID ends with onRequestBindUidResponse.
                    if (command == COMMAND_BIND_UID) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String uid = attachmentOfBinding.getString("uid");
                            attachmentOfBinding.putByte("cmd", COMMAND_BIND_UID);
                            String encryptUid = encryptCredential(uid);
                            try {
                                sendCommand(command, encryptUid.getBytes("UTF-8"), MSG_BIND_UID, attachmentOfBinding);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    // Password-only bind: the hashed password is sent, and MSG_BIND_PWD ends with
                    // onRequestBindPwdResponse.
                    if (command == COMMAND_BIND_PWD) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String pwd = attachmentOfBinding.getString("pwd");
                            attachmentOfBinding.putByte("cmd", COMMAND_BIND_PWD);
                            String encryptPwd = encryptCredential(pwd);
                            try {
                                sendCommand(command, encryptPwd.getBytes("UTF-8"), MSG_BIND_PWD, attachmentOfBinding);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_BIND_UID: {
                    Bundle attachmentOfUid = getPendingBundle(what);
                    if (attachmentOfUid == null) {
                        if (securityListener != null) {
                            securityListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte commandOfUid = attachmentOfUid.getByte("cmd", (byte) -1);
                    // The COMMAND_BIND_PWD marker means a full bind whose uid step succeeded. The
                    // marker changes to COMMAND_BIND_DEVICE so MSG_BIND_PWD reports the outcome as
                    // onRequestBindDeviceResponse; a failure at this step is also reported as a
                    // bind-device result.
                    if (commandOfUid == COMMAND_BIND_PWD) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String encryptPwd = encryptCredential(attachmentOfUid.getString("pwd"));
                            attachmentOfUid.putByte("cmd", COMMAND_BIND_DEVICE);
                            try {
                                sendCommand(commandOfUid, encryptPwd.getBytes("UTF-8"), MSG_BIND_PWD, attachmentOfUid);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    if (commandOfUid == COMMAND_BIND_UID && securityListener != null) {
                        securityListener.onRequestBindUidResponse(msg.arg1, msg.arg2);
                    }
                    break;
                }

                case MSG_BIND_PWD: {
                    Bundle attachmentOfPwd = getPendingBundle(what);
                    if (attachmentOfPwd == null) {
                        if (securityListener != null) {
                            securityListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte commandOfPwd = attachmentOfPwd.getByte("cmd", (byte) -1);
                    // The COMMAND_BIND_DEVICE marker closes a full bind, and COMMAND_BIND_PWD
                    // closes a password-only bind.
                    if (commandOfPwd == COMMAND_BIND_DEVICE) {
                        if (securityListener != null) {
                            securityListener.onRequestBindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    if (commandOfPwd == COMMAND_BIND_PWD && securityListener != null) {
                        securityListener.onRequestBindPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;
                }

                case MSG_VERIFY_OWNER: {
                    Bundle attachmentOfVerifyOwner = getPendingBundle(what);
                    // Both verify requests attach a Bundle, so a missing one is only logged and no
                    // callback is made.
                    if (attachmentOfVerifyOwner == null) {
                        Log.e(TAG, "CALLBACK_EVENT_CMD_ON_REQUEST_VERIFY_OWNER data is null!!!");
                        break;
                    }
                    byte commandOfVerifyOwner = attachmentOfVerifyOwner.getByte("cmd", (byte) -1);
                    if (commandOfVerifyOwner == COMMAND_VERIFY_UID) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String encryptUid = encryptCredential(attachmentOfVerifyOwner.getString("uid"));
                            try {
                                // The second step is sent without an attachment, so MSG_VERIFY_UID
                                // reports its reply directly.
                                sendCommand(commandOfVerifyOwner, encryptUid.getBytes("UTF-8"), MSG_VERIFY_UID, null);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestVerifyUidResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    if (commandOfVerifyOwner == COMMAND_VERIFY_PWD) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String encryptPwd = encryptCredential(attachmentOfVerifyOwner.getString("pwd"));
                            try {
                                sendCommand(commandOfVerifyOwner, encryptPwd.getBytes("UTF-8"), MSG_VERIFY_PWD, null);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestVerifyPwdResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_VERIFY_UID:
                    if (securityListener != null) {
                        securityListener.onRequestVerifyUidResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_VERIFY_PWD:
                    if (securityListener != null) {
                        securityListener.onRequestVerifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_UNBIND_DEVICE: {
                    Bundle attachmentOfUnbind = getPendingBundle(what);
                    if (attachmentOfUnbind == null) {
                        if (securityListener != null) {
                            securityListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte commandOfUnbind = attachmentOfUnbind.getByte("cmd", (byte) -1);
                    // On success the marker becomes COMMAND_UNBIND_PWD and the hashed password
                    // goes out under COMMAND_UNBIND_DEVICE; handleBigPacket routes that reply to
                    // MSG_UNBIND_PWD.
                    if (commandOfUnbind == COMMAND_UNBIND_DEVICE) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            String pwd = attachmentOfUnbind.getString("pwd");
                            attachmentOfUnbind.putByte("cmd", COMMAND_UNBIND_PWD);
                            String encryptPwd = encryptCredential(pwd);
                            try {
                                sendCommand(commandOfUnbind, encryptPwd.getBytes("UTF-8"), MSG_UNBIND_PWD, attachmentOfUnbind);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_UNBIND_PWD: {
                    Bundle attachmentOfUnbindPwd = getPendingBundle(what);
                    if (attachmentOfUnbindPwd == null) {
                        if (securityListener != null) {
                            securityListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    if (attachmentOfUnbindPwd.getByte("cmd", (byte) -1) == COMMAND_UNBIND_PWD) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            // Last step: COMMAND_UNBIND_PWD with no payload and no Bundle; its
                            // reply arrives as MSG_UNBIND_DONE.
                            sendCommand(COMMAND_UNBIND_PWD, null, MSG_UNBIND_DONE, null);
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_UNBIND_DONE:
                    if (securityListener != null) {
                        securityListener.onRequestUnbindDeviceResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_SET_NICK_NAME: {
                    Bundle attachmentOfSetNickName = getPendingBundle(what);
                    if (attachmentOfSetNickName == null) {
                        if (securityListener != null) {
                            securityListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte commandOfSetNickName = attachmentOfSetNickName.getByte("cmd", (byte) -1);
                    if (commandOfSetNickName == COMMAND_NICK_NAME_PACKAGE) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            // Splits the nickname bytes into ceil(length / 9) packages. Example:
                            // 20 bytes give (20 + 8) / 9 = 3. The first package holds bytes 0 to 8
                            // with header [3, 1], and pkgIdx 2 names the next package to send.
                            byte[] uid = attachmentOfSetNickName.getByteArray("uid");
                            byte totalPkg = (byte) ((uid.length + MAX_BLOCK_LENGTH - 1) / MAX_BLOCK_LENGTH);
                            byte[] pkg = buildPackage(totalPkg, (byte) 0, uid);
                            attachmentOfSetNickName.putByte("pkgNum", totalPkg);
                            attachmentOfSetNickName.putByte("pkgIdx", (byte) 2);
                            sendCommand(commandOfSetNickName, pkg, MSG_NICK_NAME_PACKAGE, attachmentOfSetNickName);
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_NICK_NAME_PACKAGE: {
                    Bundle attachmentOfSetPkg = getPendingBundle(what);
                    if (attachmentOfSetPkg == null) {
                        if (securityListener != null) {
                            securityListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                        break;
                    }
                    byte commandOfSetPkg = attachmentOfSetPkg.getByte("cmd", (byte) -1);
                    if (commandOfSetPkg == COMMAND_NICK_NAME_PACKAGE) {
                        if (msg.arg1 == STATUS_SUCCESS && msg.arg2 == AUTH_SUCCESS) {
                            byte[] uid = attachmentOfSetPkg.getByteArray("uid");
                            byte totalPkg = attachmentOfSetPkg.getByte("pkgNum", (byte) -1);
                            byte index = attachmentOfSetPkg.getByte("pkgIdx", (byte) 1);
                            // Each accepted package triggers the next. pkgIdx 2 sends bytes 9 to
                            // 17 with header [3, 2], and pkgIdx 3 sends bytes 18 and 19 with
                            // header [3, 3]. pkgIdx 4 exceeds the total of 3, so the result is
                            // reported.
                            if (index <= totalPkg) {
                                byte[] pkg = buildPackage(totalPkg, (byte) (index - 1), uid);
                                attachmentOfSetPkg.putByte("pkgIdx", (byte) (index + 1));
                                sendCommand(commandOfSetPkg, pkg, MSG_NICK_NAME_PACKAGE, attachmentOfSetPkg);
                                break;
                            }
                            if (securityListener != null) {
                                securityListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                            }
                            break;
                        }
                        if (securityListener != null) {
                            securityListener.onRequestSetNicknameResponse(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }

                case MSG_TIMEOUT_DISCONNECT_RESPONSE:
                    if (securityListener != null) {
                        securityListener.onRequestTimeoutDisconnectResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_MODIFY_PWD:
                    if (securityListener != null) {
                        securityListener.onRequestModifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_ACKNOWLEDGE_MODIFY_PWD:
                    if (securityListener != null) {
                        securityListener.onAcknowledgeModifyPwdResponse(msg.arg1, msg.arg2);
                    }
                    break;

                case MSG_LINK_PARAMS: {
                    Bundle attachmentOfLinkParams = getPendingBundle(what);
                    // Only the connect setup attaches a Bundle with this marker. The CONNECTED
                    // state stored there is reported now, after the link params have been applied.
                    if (attachmentOfLinkParams.getByte("cmd", (byte) -1) == COMMAND_GET_LINK_PARAMS) {
                        int state = attachmentOfLinkParams.getInt("conn_state", -1);
                        if (state != -1) {
                            updateConnectionState(state);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * 系统扫描回调
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Legacy scan results go through the same filtering and posting as results from the newer
        // API.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            onDeviceScanned(device, rssi, scanRecord);
        }
    };

    /**
     * Only single results are forwarded; batch results and failure codes go no further than the
     * base class.
     */
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // getScanRecord supplies the raw advertisement bytes, so parseScanRecord reads them
            // the same way as the legacy callback's scanRecord.
            onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    /**
     * Parsed view of one advertisement: the service UUIDs found, plus a nickname that is read only
     * when a transfer service UUID is among them.
     */
    private static class ScanRecord {
        private String nickname;
        private boolean hasTargetService = false;
        private List<UUID> uuids = new ArrayList<>();
        private String localName;

        public ScanRecord(String name) {
            this.localName = name;
        }

        private boolean containsTransferUuid(UUID uuid) {
            for (UUID transferUuid : transferServiceUuids) {
                if (transferUuid.equals(uuid)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "uuids = " + uuids + ",localName = " + localName + ",nickName = " + nickname;
        }

        /**
         * Valid means at least one listed UUID is a transfer service UUID; once true, it stays
         * true for this record.
         */
        public boolean isValid() {
            return hasTargetService;
        }

        public void addUuid(UUID uuid) {
            this.uuids.add(uuid);
            hasTargetService = hasTargetService || containsTransferUuid(uuid);
        }
    }

    /**
     * 从广播数据中解析服务UUID及设备昵称
     *
     * @param localName local device name
     * @param data      Raw data from BLE packet.
     * @return Parsed ScanRecord object.
     */
    private ScanRecord parseScanRecord(String localName, byte[] data) {
        // Walks the advertisement as length-prefixed structures: a length byte counting the type
        // byte and the payload, then the type, then the payload. A zero length marks the end of
        // the used part.
        ScanRecord scanRecord = new ScanRecord(localName);
        byte[] scanRecordBytes = data;
        // Little-endian order matches how UUIDs are sent in advertisements, so the bytes 0D 18
        // read as 0x180D.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecordBytes).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // At least a length, a type and one more byte must remain before another structure is
            // read.
            while (buffer.remaining() > 2) {
                byte length = buffer.get();
                if (length == 0) break;

                byte type = buffer.get();
                // 长度中包含类型字节
                length -= 1;
                switch (type) {
                    // Types 0x02, 0x03 and 0x14 carry 16-bit UUIDs, which are expanded onto the
                    // Bluetooth base UUID. Example: 03 03 0D 18 has length 3, so one 2-byte entry,
                    // giving 0000180d-0000-1000-8000-00805f9b34fb. A negative short is formatted
                    // as its unsigned 16-bit value.
                    case 0x02: // 16-bit
                    case 0x03: // 16-bit
                    case 0x14: // 16-bit
                        while (length >= 2) {
                            scanRecord.addUuid(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                            length -= 2;
                        }
                        break;
                    // 32-bit UUIDs use the same base UUID, with all eight leading hex digits
                    // filled.
                    case 0x04: // 32-bit
                    case 0x05: // 32-bit
                        while (length >= 4) {
                            scanRecord.addUuid(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", buffer.getInt())));
                            length -= 4;
                        }
                        break;
                    case 0x06: // 128-bit
                    case 0x07: // 128-bit
                    case 0x15: // 128-bit
                        // 128-bit UUIDs are stored least significant half first, so lsb is read
                        // before msb.
                        while (length >= 16) {
                            long lsb = buffer.getLong();
                            long msb = buffer.getLong();
                            scanRecord.addUuid(new UUID(msb, lsb));
                            length -= 16;
                        }
                        break;
                    default:
                        break;
                }

                // Skips payload left over from unknown types or partial entries, so the next
                // length byte is read from the right place.
                if (length > 0) {
                    ((Buffer) buffer).position(buffer.position() + length);
                }
            }

            // The nickname is read only for advertisements that list a transfer service.
            if (scanRecord.isValid()) {
                scanRecord.nickname = ByteUtils.readNickname(scanRecordBytes);
            }

            return scanRecord;

        } catch (Exception e) {
            // Malformed data, such as a length running past the end, throws from the buffer; the
            // UUIDs gathered so far are still returned, without a nickname.
            e.printStackTrace();
        }

        return scanRecord;
    }

    @Override
    public void enableDebugMode(boolean debug) {
        this.debugMode = debug;
    }

    /**
     * 处理扫描到的设备，开启名称过滤时只保留含有传输服务的设备
     */
    private void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // With name filtering on, devices without a name or without a transfer service UUID are
        // dropped before any callback; otherwise every device is posted. Either way a BleDevice is
        // kept per device, and with filtering on its nickname is refreshed from each matching
        // advertisement.
        if (nameFilterEnabled) {
            String name = device.getName();
            if (TextUtils.isEmpty(name)) {
                return;
            }
            ScanRecord record = parseScanRecord(name, scanRecord);
            if (record.isValid()) {
                BleDevice bleDevice = bleDevices.get(device);
                if (bleDevice == null) {
                    bleDevice = new BleDevice(device, rssi);
                    bleDevices.put(device, bleDevice);
                }
                if (bleDevice != null) {
                    bleDevice.setNickname(record.nickname);
                }
                postScanResult(device, rssi, scanRecord);
            }
        } else {
            if (bleDevices.get(device) == null) {
                BleDevice bleDevice = new BleDevice(device, rssi);
                bleDevices.put(device, bleDevice);
            }
            postScanResult(device, rssi, scanRecord);
        }
    }

    private void postScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results are re-posted to mainHandler, so matching and listener calls run on the main
        // thread whatever thread the scan callback uses.
        Message msg = Message.obtain();
        msg.what = MSG_DEVICE_FOUND;
        Bundle data = new Bundle();
        data.putParcelable("dev", device);
        data.putInt("rssi", rssi);
        data.putByteArray("array", scanRecord);
        msg.setData(data);
        mainHandler.sendMessage(msg);
    }

    private Bundle getPendingBundle(int msgWhat) {
        // Returns the Bundle only when the pending request was sent with this reply code. A reply
        // under another code, or an attachment that is not a Bundle, yields null.
        CommandPacket request = pendingRequest;
        if (request != null && msgWhat == request.getReplyMessage()) {
            Object att = pendingRequest.getAttachment();
            if (att != null && att instanceof Bundle) {
                return (Bundle) att;
            }
        }
        return null;
    }

    /**
     * 取MD5小写字符串的第8~23位，MD5为空时返回原文
     */
    private static String md5Segment(String token) {
        // Takes the MD5 hex digest from CommonUtils.md5, lowercases it and keeps characters 8 to
        // 23, 16 in all. When the digest is empty, the token itself is returned.
        String md5Token = CommonUtils.md5(token);
        if (TextUtils.isEmpty(md5Token)) {
            return token;
        }
        return md5Token.toLowerCase().substring(8, 24);
    }

    public static String encryptCredential(String token) {
        // The 16-character segment of the token is doubled to 32 characters and hashed again, and
        // the first 15 characters of that second segment become the credential. The bind, verify,
        // unbind and password commands send it as bytes.
        String segment = md5Segment(token);
        return md5Segment(segment + segment).substring(0, 15);
    }

    private byte[] buildPackage(byte total, byte index, byte[] raw) {
        // Layout of the 11 bytes: [0] total packages, [1] 1-based index, [2..10] up to 9 data
        // bytes. Unused data bytes are set to -1 from the end. Example: a final block of 2 bytes
        // fills [2] and [3], and [4] to [10] become -1.
        byte[] pkg = new byte[11];
        int from = index * MAX_BLOCK_LENGTH;
        int copyLen = raw.length - from;
        if (copyLen > MAX_BLOCK_LENGTH) {
            copyLen = MAX_BLOCK_LENGTH;
        }
        // The nickname handlers only ask for indexes below the total, so copyLen is at least 1 for
        // them.
        if (copyLen > 0) {
            pkg[0] = total;
            pkg[1] = (byte) (index + 1);
            System.arraycopy(raw, from, pkg, 2, copyLen);
        }
        int diff = MAX_BLOCK_LENGTH - copyLen;
        if (diff > 0) {
            for (int n = 1; n <= diff; n++) {
                pkg[11 - n] = -1;
            }
        }
        return pkg;
    }

    private void updateConnectionState(int newState) {
        // The message carries the old state in arg1 and the new one in arg2, so it is built before
        // the field changes.
        Message.obtain(mainHandler, MSG_CONNECTION_STATE_CHANGE, connectionState, newState).sendToTarget();
        connectionState = newState;
        // On disconnect every known BleDevice is marked disconnected.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            notifyDevicesDisconnected();
        }
    }

    void handlePushEvent(EventPacket event) {
        // Called from the worker path in handleCharacteristicData. Each event's payload is decoded
        // here, and only plain numbers are posted to mainHandler.
        if (event == null) {
            Log.e(TAG, "handlePushEvent: error event");
            return;
        }
        switch (event.command) {
            case EVENT_LOW_POWER:
                // Battery level is the first byte read through ByteUtils.unsigned, and it fills
                // both arguments.
                int power = ByteUtils.unsigned(event.data[0]);
                Message.obtain(mainHandler, MSG_LOW_POWER, power, power).sendToTarget();
                break;

            case EVENT_STORAGE_FULL:
                mainHandler.sendEmptyMessage(MSG_STORAGE_FULL);
                break;

            case EVENT_STORAGE_LOW:
                // The payload is three 4-byte integers, remaining space, total space and page
                // number, each read through ByteUtils.readInt.
                byte[] temp = new byte[4];
                System.arraycopy(event.data, 0, temp, 0, 4);
                int rest = (int) ByteUtils.readInt(temp);
                System.arraycopy(event.data, 4, temp, 0, 4);
                int total = (int) ByteUtils.readInt(temp);
                System.arraycopy(event.data, 8, temp, 0, 4);
                int pageNumber = (int) ByteUtils.readInt(temp);
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_STORAGE_LOW, rest, total, Integer.valueOf(pageNumber)));
                break;

            case EVENT_SAVE_PAGE:
                // The payload is the page index, then the page size, 4 bytes each; temp reuses the
                // variable declared in the storage-low branch.
                temp = new byte[4];
                System.arraycopy(event.data, 0, temp, 0, 4);
                int pageIndex = (int) ByteUtils.readInt(temp);

                System.arraycopy(event.data, 4, temp, 0, 4);
                int pageSize = (int) ByteUtils.readInt(temp);
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_SAVE_PAGE, pageIndex, pageSize));
                break;

            case EVENT_CLEAR_PAGE:
                // Here the whole payload goes to ByteUtils.readInt rather than a 4-byte copy.
                int page = (int) ByteUtils.readInt(event.data);
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_CLEAR_PAGE, page, page));
                break;

            case EVENT_NEW_PAGE:
                // The payload is the previous page index, then the new one, 4 bytes each.
                byte[] pageData = new byte[4];
                System.arraycopy(event.data, 0, pageData, 0, 4);
                int previous = (int) ByteUtils.readInt(pageData);

                System.arraycopy(event.data, 4, pageData, 0, 4);
                int next = (int) ByteUtils.readInt(pageData);
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_NEW_PAGE_EVENT, previous, next));
                break;

            case EVENT_BUTTON_A_CLICK:
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_BUTTON_CLICK, BUTTON_A_CLICK, BUTTON_A_CLICK));
                break;

            case EVENT_BUTTON_B_CLICK:
                mainHandler.sendMessage(Message.obtain(mainHandler,
                        MSG_BUTTON_CLICK, BUTTON_B_CLICK, BUTTON_B_CLICK));
                break;

            case EVENT_FORMAT_FLASH_SUCCESS:
                mainHandler.sendEmptyMessage(MSG_FORMAT_FLASH_DONE);
                break;

            case EVENT_TIMEOUT_DISCONNECT:
                mainHandler.sendEmptyMessage(MSG_TIMEOUT_DISCONNECTED);
                break;

            case EVENT_NOTIFY_NOTE_INFO:
                // One byte splits into two nibbles: 0x23 gives note index 2 and note number 3. The
                // & 0xff keeps the shift from bringing in sign bits, so 0xA3 gives index 10.
                byte notifyData = event.data[0];
                int noteIndex = (notifyData & 0xff) >> 4;
                int noteNumber = notifyData & 0xf;
                Message.obtain(mainHandler,
                        MSG_NOTE_INFO, noteIndex, noteNumber).sendToTarget();
                break;

            default:
                break;
        }
    }

    /**
     * 调试模式下保存页数据
     */
    private void saveDebugPageData(BigDataPacket packet, int pageIndex) {
        // Writes the header and payload as hex text to a file named after the connected device and
        // the page. It runs only in debug mode and reads the device name from the live link.
        CommonUtils.saveTextFile(CommonUtils.toHexString(packet.heads) + CommonUtils.toHexString(packet.data),
                getConnectedDevice().getName(),
                "page_" + pageIndex + "_time_" + CommonUtils.formatTime(System.currentTimeMillis()) + "_pressed");
    }

    /**
     * 页数据同步失败时通知进度及结果
     */
    private void sendPageDataFailed(BigDataPacket packet, int pageIndex) {
        // Reports the progress reached, then a failed MSG_PAGE_DATA whose Bundle carries
        // STATUS_FAILED, the page index and the declared data length.
        int progress = packet.getProgress();
        int dataLength = packet.dataLength;
        Message.obtain(mainHandler, MSG_SYNC_PROGRESS, progress, dataLength, Integer.valueOf(dataLength)).sendToTarget();
        Message msg = Message.obtain(mainHandler, MSG_PAGE_DATA, STATUS_FAILED, STATUS_FAILED);
        Bundle resultData = new Bundle();
        resultData.putInt("rc", STATUS_FAILED);
        resultData.putInt("pi", pageIndex);
        resultData.putInt("ps", packet.dataLength);
        msg.setData(resultData);
        msg.sendToTarget();
    }

    /**
     * 读取数据中从 offset 开始的4字节整数
     */
    private int readIntAt(byte[] data, int offset) {
        // Reads four bytes at offset through ByteUtils.readInt; it throws if fewer than four bytes
        // remain.
        byte[] temp = new byte[4];
        System.arraycopy(data, offset, temp, 0, 4);
        return (int) ByteUtils.readInt(temp);
    }

    /**
     * 大包处理部分
     * @param packet 大数据包
     */
    void handleBigPacket(BigDataPacket packet) {
        // Called from handleCharacteristicData on the worker thread with one complete reply. Byte
        // 0 of data is the device status in every reply except the nickname package reply, where
        // it is byte 2, and 0 becomes STATUS_SUCCESS. The decoded values are posted to mainHandler
        // under each command's reply code.
        int command = packet.command;
        switch (command) {
            case COMMAND_SET_WORK_MODE:
            case COMMAND_GET_WORK_MODE: {
                int callbackEvent = command == COMMAND_SET_WORK_MODE ? MSG_WORK_MODE_CHANGE : MSG_GET_WORK_MODE;
                int code = ByteUtils.unsigned(packet.data[0]);
                int rc = code == 0 ? STATUS_SUCCESS : code;
                // A one-byte reply gives mode -1, which the post maps to 1 like every other
                // non-zero mode.
                int workMode = packet.data.length >= 2 ? ByteUtils.unsigned(packet.data[1]) : -1;
                Message.obtain(mainHandler, callbackEvent, rc, workMode == 0 ? 0 : 1).sendToTarget();
                break;
            }

            case COMMAND_GET_BATTERY_INFO: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCodeOfBattery = code == 0 ? STATUS_SUCCESS : code;
                int percentage;
                int isCharging;
                // Battery reply: [1] is the percentage and [2] the charging flag; a shorter reply
                // reports -1 for both.
                if (packet.data.length >= 3) {
                    percentage = ByteUtils.unsigned(packet.data[1]);
                    isCharging = ByteUtils.unsigned(packet.data[2]);
                } else {
                    percentage = -1;
                    isCharging = -1;
                }
                Message.obtain(mainHandler, MSG_BATTERY_INFO, resultCodeOfBattery, percentage, Integer.valueOf(isCharging)).sendToTarget();
                break;
            }

            case COMMAND_GET_STORAGE_INFO: {
                // The old table is dropped first, so a failed or short reply leaves no stale page
                // types.
                pageTypeTable = null;
                // Layout: [0] status, [1..4] total, [5..8] used, [9..12] page count, then one type
                // byte per page. The table is kept only when the lengths agree; for example, pc =
                // 3 needs exactly 16 bytes.
                if (ByteUtils.unsigned(packet.data[0]) == 0 && packet.data.length >= 13) {
                    byte[] temp = new byte[4];
                    System.arraycopy(packet.data, 1, temp, 0, 4);
                    int tbs = (int) ByteUtils.readInt(temp);
                    System.arraycopy(packet.data, 5, temp, 0, 4);
                    int ubs = (int) ByteUtils.readInt(temp);
                    System.arraycopy(packet.data, 9, temp, 0, 4);
                    int pc = (int) ByteUtils.readInt(temp);
                    if (packet.data.length == pc + 13 && pc > 0) {
                        byte[] table = new byte[pc];
                        pageTypeTable = table;
                        System.arraycopy(packet.data, 13, table, 0, table.length);
                    }
                    Message storageMsg = Message.obtain(mainHandler, MSG_STORAGE_INFO, STATUS_SUCCESS, STATUS_SUCCESS);
                    Bundle storageData = new Bundle();
                    storageData.putInt("rc", STATUS_SUCCESS);
                    storageData.putInt("tbs", tbs);
                    storageData.putInt("ubs", ubs);
                    storageData.putInt("pc", pc);
                    storageMsg.setData(storageData);
                    storageMsg.sendToTarget();
                    break;
                }
                Message.obtain(mainHandler, MSG_STORAGE_INFO, STATUS_FAILED, STATUS_FAILED).sendToTarget();
                break;
            }

            case COMMAND_GET_DEVICE_INFO: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int major;
                int minor;
                int revision;
                // Version digits arrive as ASCII, so 0x31 0x31 0x30 minus 0x30 give 1.1.0; a short
                // reply gives 0.0.0.
                if (packet.data.length >= 4) {
                    major = ByteUtils.unsigned(packet.data[1]) - 0x30;
                    minor = ByteUtils.unsigned(packet.data[2]) - 0x30;
                    revision = ByteUtils.unsigned(packet.data[3]) - 0x30;
                } else {
                    major = 0;
                    minor = 0;
                    revision = 0;
                }
                String version = major + "." + minor + "." + revision;
                // [4] is the modular value and [5..6] a 2-byte firmware code read by
                // ByteUtils.readShort; missing bytes give 0.
                int modular = packet.data.length >= 5 ? ByteUtils.unsigned(packet.data[4]) : 0;
                int firmwareCode;
                if (packet.data.length >= 7) {
                    byte[] rawCode = new byte[2];
                    System.arraycopy(packet.data, 5, rawCode, 0, 2);
                    firmwareCode = ByteUtils.readShort(rawCode);
                } else {
                    firmwareCode = 0;
                }
                // These flags are set before the reply is posted, so the MSG_DEVICE_DESC handler
                // already sees newFirmware when it decides whether to fetch link params.
                firmwareVersion = version;
                supportsSecurity = isSecureFirmware(firmwareVersion);
                newFirmware = isNewFirmware(firmwareVersion);
                Message message = Message.obtain(mainHandler, MSG_DEVICE_DESC, resultCode, modular, firmwareVersion);
                Bundle bundle = new Bundle();
                bundle.putInt("firmwareCode", firmwareCode);
                message.setData(bundle);
                message.sendToTarget();
                break;
            }

            case COMMAND_DEVICE_NAME_READ: {
                int ryResultCode = ByteUtils.unsigned(packet.data[0]);
                if (ryResultCode == 0) {
                    ryResultCode = STATUS_SUCCESS;
                }
                if (ryResultCode != STATUS_SUCCESS) {
                    Message.obtain(mainHandler, MSG_GET_DEVICE_NAME, ryResultCode, ryResultCode).sendToTarget();
                    break;
                }
                // The name is everything after the status byte. dataLength counts that byte, so
                // the name is dataLength - 1 bytes long.
                byte[] deviceNameBytes = new byte[packet.dataLength - 1];
                System.arraycopy(packet.data, 1, deviceNameBytes, 0, deviceNameBytes.length);
                // Decoded with the platform default charset.
                String textName = new String(deviceNameBytes);
                Message.obtain(mainHandler, MSG_GET_DEVICE_NAME, ryResultCode, ryResultCode, textName).sendToTarget();
                break;
            }

            case COMMAND_DEVICE_NAME_WRITE: {
                int ryResultCode = ByteUtils.unsigned(packet.data[0]);
                if (ryResultCode == 0) {
                    ryResultCode = STATUS_SUCCESS;
                }
                if (ryResultCode != STATUS_SUCCESS) {
                    Message.obtain(mainHandler, MSG_SET_DEVICE_NAME, ryResultCode, ryResultCode).sendToTarget();
                    break;
                }
                byte[] deviceNameBytes = new byte[packet.dataLength - 1];
                System.arraycopy(packet.data, 1, deviceNameBytes, 0, deviceNameBytes.length);
                String textName = new String(deviceNameBytes);
                Message.obtain(mainHandler, MSG_SET_DEVICE_NAME, ryResultCode, ryResultCode, textName).sendToTarget();
                break;
            }

            case COMMAND_SWITCH_TO_DFU_MODE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int errorCode = code == 0 ? STATUS_SUCCESS : code;
                // arg2 marks this as the RESULT stage of the DFU switch.
                Message.obtain(mainHandler, MSG_UPDATE_HANDLE_PROCESS, errorCode, UPDATE_HANDLE_PROCESS_RESULT).sendToTarget();
                break;
            }

            case COMMAND_SWITCH_BOOT_MODE: {
                int errorCode = ByteUtils.unsigned(packet.data[0]);
                if (errorCode == 0) {
                    errorCode = STATUS_SUCCESS;
                }
                Message.obtain(mainHandler, MSG_SWITCH_BOOT_MODE, errorCode, errorCode).sendToTarget();
                break;
            }

            case COMMAND_SLEEP: {
                int resultCode = ByteUtils.unsigned(packet.data[0]);
                if (resultCode == 0) {
                    resultCode = STATUS_SUCCESS;
                }
                Message.obtain(mainHandler, MSG_SLEEP, resultCode, resultCode).sendToTarget();
                break;
            }

            case COMMAND_FORMAT_FLASH: {
                int errorCode = ByteUtils.unsigned(packet.data[0]);
                if (errorCode == 0) {
                    errorCode = STATUS_SUCCESS;
                }
                Message.obtain(mainHandler, MSG_FORMAT_FLASH, errorCode, errorCode).sendToTarget();
                break;
            }

            case COMMAND_OPEN_FEATURES: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                // Byte 1 is the security state, passed unchanged in arg2.
                int state = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_SECURITY_STATE, resultCode, state).sendToTarget();
                break;
            }

            case COMMAND_BIND_DEVICE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                // Auth replies share one layout: [0] status and [1] auth result, where 0 means
                // accepted. The same shape repeats for the uid, password, verify, unbind,
                // nickname, password change and timeout replies.
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_BIND_DEVICE, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_BIND_UID: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_BIND_UID, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_BIND_PWD: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_BIND_PWD, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_VERIFY_OWNER: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_VERIFY_OWNER, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_VERIFY_UID: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_VERIFY_UID, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_VERIFY_PWD: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_VERIFY_PWD, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_DISABLE_OWNER: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                // The reply to the first unbind step goes to MSG_UNBIND_DEVICE.
                Message.obtain(mainHandler, MSG_UNBIND_DEVICE, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_UNBIND_DEVICE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_UNBIND_PWD, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_UNBIND_PWD: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_UNBIND_DONE, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_SET_NICK_NAME: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_SET_NICK_NAME, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_NICK_NAME_PACKAGE: {
                // Package replies carry status and auth result at bytes 2 and 3, after two leading
                // bytes.
                int code = ByteUtils.unsigned(packet.data[2]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[3]);
                Message.obtain(mainHandler, MSG_NICK_NAME_PACKAGE, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_MODIFY_PWD: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_MODIFY_PWD, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_ACKNOWLEDGE_MODIFY_PWD: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_ACKNOWLEDGE_MODIFY_PWD, resultCode, authResult).sendToTarget();
                break;
            }

            case COMMAND_GET_LINK_PARAMS: {
                int resultCode = ByteUtils.unsigned(packet.data[0]);
                if (resultCode == 0) {
                    resultCode = STATUS_SUCCESS;
                }
                if (resultCode == STATUS_SUCCESS) {
                    ByteUtils.unsigned(packet.data[1]);
                    // A fixed flag of 0 turns on short package mode, in which dfuPackageSize
                    // becomes the append size.
                    defaultPackageSize = ByteUtils.unsigned(packet.data[2]);
                    int fixedFlag = ByteUtils.unsigned(packet.data[3]);
                    dfuPackageSize = ByteUtils.unsigned(packet.data[4]);
                    shortPackageMode = fixedFlag == 0;
                }
                // The result code travels in obj rather than arg1; the MSG_LINK_PARAMS handler
                // looks only at the Bundle.
                Message.obtain(mainHandler, MSG_LINK_PARAMS, Integer.valueOf(resultCode)).sendToTarget();
                break;
            }

            case COMMAND_SYNC_PAGE_DATA:
            case COMMAND_SYNC_PAGE_DATA_SHORT: {
                // Page reply layout: [0] status, [1..4] page index, [5..8] payload size, [9..]
                // payload. These 9 header bytes are what the progress handler subtracts.
                int pageIndex = 1;
                int status;
                byte[] block;
                try {
                    packet.markEndTime();
                    status = ByteUtils.unsigned(packet.data[0]);
                    // On a device error the failing index is read from [1..4] when present, but
                    // the posted message has no Bundle, so MSG_PAGE_DATA reports rc STATUS_FAILED
                    // and page -1.
                    if (status != 0) {
                        int failedIndex;
                        if (packet.data.length >= 5) {
                            failedIndex = readIntAt(packet.data, 1);
                            if (debugMode) {
                                saveDebugPageData(packet, failedIndex);
                            }
                        } else {
                            failedIndex = -1;
                        }
                        Message.obtain(mainHandler, MSG_PAGE_DATA, status, failedIndex).sendToTarget();
                        return;
                    }
                    if (packet.data.length >= 9) {
                        block = new byte[4];
                        System.arraycopy(packet.data, 1, block, 0, 4);
                        pageIndex = (int) ByteUtils.readInt(block);
                    } else {
                        block = null;
                    }
                } catch (Throwable e) {
                    // Any decoding failure before the index is known reports page -1.
                    sendPageDataFailed(packet, -1);
                    return;
                }
                try {
                    byte[] pageData;
                    if (block != null) {
                        if (debugMode) {
                            saveDebugPageData(packet, pageIndex);
                        }
                        System.arraycopy(packet.data, 5, block, 0, 4);
                        int size = (int) ByteUtils.readInt(block);
                        byte[] realData = new byte[size];
                        System.arraycopy(packet.data, 9, realData, 0, size);
                        // With DataOptions.dataOpted on, the payload is expanded through
                        // createFullData; an empty result for a non-empty payload counts as a
                        // failure.
                        pageData = DataOptions.dataOpted ? packet.createFullData(realData) : realData;
                        if ((pageData == null || pageData.length == 0) && size > 0) {
                            sendPageDataFailed(packet, pageIndex);
                            return;
                        }
                    } else {
                        // A success reply too short to hold an index and size still reports
                        // success, with page -1 and no data.
                        pageIndex = -1;
                        pageData = null;
                    }
                    int progress = packet.getProgress();
                    Message.obtain(mainHandler, MSG_SYNC_PROGRESS, progress, packet.dataLength, Integer.valueOf(packet.dataLength)).sendToTarget();
                    Message msg = Message.obtain(mainHandler, MSG_PAGE_DATA, STATUS_SUCCESS, STATUS_SUCCESS);
                    Bundle resultData = new Bundle();
                    resultData.putInt("rc", status);
                    resultData.putInt("pi", pageIndex);
                    resultData.putInt("ps", pageData != null ? pageData.length : 0);
                    // The bytes travel through the static field, set before the message is sent so
                    // the main thread finds them when it handles it.
                    pendingPageData = pageData;
                    msg.setData(resultData);
                    msg.sendToTarget();
                    packet.getDuration();
                } catch (Throwable e) {
                    sendPageDataFailed(packet, pageIndex);
                }
                break;
            }

            case COMMAND_GET_PAGE_DATA_SIZE: {
                int resultCode = ByteUtils.unsigned(packet.data[0]);
                if (resultCode != 0) {
                    // On failure arg2 holds the page index from the reply, or -1 when the reply is
                    // shorter than 5 bytes.
                    int pageIndex = packet.data.length >= 5 ? readIntAt(packet.data, 1) : -1;
                    Message.obtain(mainHandler, MSG_PAGE_SIZE, resultCode, pageIndex).sendToTarget();
                    break;
                }
                byte[] temp = new byte[4];
                System.arraycopy(packet.data, 1, temp, 0, 4);
                int pageIndex = (int) ByteUtils.readInt(temp);
                System.arraycopy(packet.data, 5, temp, 0, 4);
                int size = (int) ByteUtils.readInt(temp);
                Message.obtain(mainHandler, MSG_PAGE_SIZE, STATUS_SUCCESS, size, Integer.valueOf(pageIndex)).sendToTarget();
                break;
            }

            case COMMAND_CANCEL_TRANSFER: {
                int code = ByteUtils.unsigned(packet.data[0]);
                if (code == 0) {
                    code = STATUS_SUCCESS;
                }
                int pageIndex = packet.data.length >= 5 ? readIntAt(packet.data, 1) : -1;
                // A confirmed cancel also drops any half-built page and blocks further big-data
                // notifications until the next sync.
                if (code == STATUS_SUCCESS) {
                    transferCancelled = true;
                    if (bigPacket != null) {
                        bigPacket = null;
                    }
                }
                Message.obtain(mainHandler, MSG_CANCEL_SYNC_FILE, code, pageIndex).sendToTarget();
                break;
            }

            case COMMAND_CREATE_NEW_PAGE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCodeOfNewPage = code != 0 ? code : STATUS_SUCCESS;
                int pageIndexOfNewPage = packet.data.length >= 5 ? readIntAt(packet.data, 1) : -1;
                Message.obtain(mainHandler, MSG_CREATE_NEW_PAGE, resultCodeOfNewPage, pageIndexOfNewPage).sendToTarget();
                break;
            }

            case COMMAND_CLEAN_CURRENT_PAGE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCodeOfCurrentPage = code != 0 ? code : STATUS_SUCCESS;
                int pageIndexOfCurrentPage = packet.data.length >= 5 ? readIntAt(packet.data, 1) : -1;
                Message.obtain(mainHandler, MSG_CLEAR_CURRENT_PAGE, resultCodeOfCurrentPage, pageIndexOfCurrentPage).sendToTarget();
                break;
            }

            case COMMAND_REMOVE_PAGE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCodeOfPage = code != 0 ? code : STATUS_SUCCESS;
                int pageIndex = packet.data.length >= 5 ? readIntAt(packet.data, 1) : -1;
                Message.obtain(mainHandler, MSG_REMOVE_PAGE, resultCodeOfPage, pageIndex).sendToTarget();
                break;
            }

            case COMMAND_CLEAN_ALL_PAGE: {
                int resultCodeOfAllPage = ByteUtils.unsigned(packet.data[0]);
                if (resultCodeOfAllPage != 0) {
                    Message.obtain(mainHandler, MSG_REMOVE_ALL_PAGE, resultCodeOfAllPage, resultCodeOfAllPage).sendToTarget();
                } else {
                    Message.obtain(mainHandler, MSG_REMOVE_ALL_PAGE, STATUS_SUCCESS, STATUS_SUCCESS).sendToTarget();
                }
                break;
            }

            case COMMAND_GET_DATA_TRANS_TYPE: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int ryResultCode = code != 0 ? code : STATUS_SUCCESS;
                if (ryResultCode != STATUS_SUCCESS) {
                    Message.obtain(mainHandler, MSG_DATA_TRANS_TYPE, ryResultCode, ryResultCode).sendToTarget();
                    break;
                }
                int dataType = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_DATA_TRANS_TYPE, ryResultCode, dataType, Integer.valueOf(dataType)).sendToTarget();
                break;
            }

            case COMMAND_TIMEOUT_DONT_DISCONNECT: {
                int code = ByteUtils.unsigned(packet.data[0]);
                int resultCode = code == 0 ? STATUS_SUCCESS : code;
                int authResult = ByteUtils.unsigned(packet.data[1]);
                Message.obtain(mainHandler, MSG_TIMEOUT_DISCONNECT_RESPONSE, resultCode, authResult).sendToTarget();
                break;
            }

            default:
                break;
        }
    }

    /**
     * 收到返回数据的具体事务处理
     *
     * @param uuid      源特征服务UUID
     * @param rawData   原始数据
     */
    void handleCharacteristicData(final UUID uuid, final byte[] rawData) {
        if (rawData == null || rawData.length <= 0) {
            return;
        }
        // onCharacteristicChanged also handles realtime data directly; this branch covers the same
        // UUID when handleCharacteristicData is called with it.
        if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY.equals(uuid)) {  // 实时传输
            handleRealtimeData(rawData);

        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY.equals(uuid)) {  // 事件传输
            try {
                EventPacket packet = EventPacket.parse(rawData);
                handlePushEvent(packet);
            } catch (Throwable e) {
                Log.e(TAG, "TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY: ", e);
            }

        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY.equals(uuid)) {  // 大数据传输
            try {
                // After a cancel, late notifications from the aborted transfer are dropped.
                if (transferCancelled) {
                    return;
                }
                // A finished packet leaves bigPacket before it is handed on: the main thread may ask
                // for the next page at once, and syncPages drops a request while bigPacket is set.
                if (bigPacket == null) {
                    // The first notification starts a packet; a packet that fits in one
                    // notification is handled at once.
                    bigPacket = BigDataPacket.parse(rawData);
                    if (bigPacket.isFinished()) {
                        BigDataPacket finished = bigPacket;
                        bigPacket = null;
                        handleBigPacket(finished);
                    }
                } else {
                    // Later notifications are appended using the current packet size. An appended
                    // result reports progress, a finished result hands the packet on, and any
                    // other result cancels the transfer.
                    BigDataPacket.AppendResult result = bigPacket.append(rawData, currentPackageSize());
                    if (BigDataPacket.AppendResult.finished == result) {
                        BigDataPacket finished = bigPacket;
                        bigPacket = null;
                        handleBigPacket(finished);
                    } else if (BigDataPacket.AppendResult.appended == result) {
                        int progress = bigPacket.getProgress();
                        Message.obtain(mainHandler, MSG_SYNC_PROGRESS,
                                progress, bigPacket.getReceivedLength(), Integer.valueOf(bigPacket.dataLength)).sendToTarget();
                    } else {
                        // something goes wrong!!!
                        shortPackageMode = false;
                        // Short mode is switched off and a cancel is sent with a Bundle. The
                        // exception thrown next lands in the catch, which drops the packet and
                        // reports a failed page.
                        Bundle bundle = new Bundle();
                        bundle.putByte("cmd", COMMAND_CANCEL_TRANSFER);
                        sendCommand(COMMAND_CANCEL_TRANSFER, null, MSG_CANCEL_SYNC_FILE, bundle);
                        throw new RuntimeException("long package transfer size error!!!");
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "handleCharacteristicData: ", e);
                bigPacket = null;
                // This failure message has no Bundle, so MSG_PAGE_DATA reports STATUS_FAILED with
                // page -1.
                Message.obtain(mainHandler, MSG_PAGE_DATA, STATUS_FAILED, STATUS_FAILED).sendToTarget();
            }

        } else if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY.equals(uuid)) {  // 小数据传输
            try {
                // Small replies use the same packet class but are appended without a package size.
                // A failure drops the partial packet with no callback.
                if (smallPacket == null) {
                    smallPacket = BigDataPacket.parse(rawData);
                    if (smallPacket.isFinished()) {
                        handleBigPacket(smallPacket);
                        smallPacket = null;
                    }
                } else {
                    boolean finished = (smallPacket.append(rawData) == BigDataPacket.AppendResult.finished);
                    if (finished) {
                        handleBigPacket(smallPacket);
                        smallPacket = null;
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY: ", e);
                smallPacket = null;
            }
        }
    }

    /**
     * 对实时传输数据做统一的拦截处理
     * @param rawData 原始数据
     */
    private void handleRealtimeData(byte[] rawData) {
        try {
            // Each notification is one point; a malformed one is logged and dropped.
            // MSG_DRAWING_DATA reads the Bundle keys x, y, p and t back.
            PointData.Point point = PointData.parseData(rawData);
            Bundle pointData = new Bundle();
            pointData.putInt("x", point.x);
            pointData.putInt("y", point.y);
            pointData.putInt("p", point.pressure);
            pointData.putLong("t", point.time);
            Message msg = Message.obtain();
            msg.what = MSG_DRAWING_DATA;
            msg.setData(pointData);
            mainHandler.sendMessage(msg);
        } catch (Throwable e) {
            Log.e(TAG, "TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY: ", e);
        }
    }

    void resetState() {
        // Clears everything tied to one link: cached characteristics, the pending request, the
        // notification queue, partial packets, the cancel flag and name-scan state. Every
        // disconnect path calls it, so a new connection starts with none of this left over.
        realtimeCharacteristic = null;
        smallDataCharacteristic = null;
        bigDataCharacteristic = null;
        writeCharacteristic = null;
        eventCharacteristic = null;
        transferService = null;
        pendingRequest = null;
        targetName = "";

        gattWriteQueue.clear();
        bigPacket = null;
        smallPacket = null;
        transferCancelled = false;

        resetScanState();
    }

    /**
     * 发送命令到设备
     *
     * @param command    命令字
     * @param data       命令数据
     * @param replyMessage 对应的回调消息
     * @param attachment 附带参数
     */
    private void sendCommand(byte command, byte[] data, int replyMessage, Object attachment) {
        // Without a write characteristic, that is before service discovery or after a disconnect,
        // the command is dropped with no callback.
        if (writeCharacteristic == null) {
            return;
        }
        CommandPacket packet = new CommandPacket.Builder().withCommand(command).withData(data).build();
        packet.setReplyMessage(replyMessage);
        if (attachment != null) {
            // An Integer attachment becomes the packet code and a String becomes its text.
            // Anything else, usually a Bundle, is kept as the attachment that getPendingBundle
            // returns.
            if (attachment instanceof Integer) {
                packet.setCode(((Integer) attachment).intValue());
            } else if (attachment instanceof String) {
                packet.setText((String) attachment);
            } else {
                packet.setAttachment(attachment);
            }
        }
        writeCharacteristic.setValue(packet.toBytes());
        // pendingRequest changes only when the write is accepted. A rejected write posts
        // STATUS_FAILED to the reply code at once, with the attachment in obj.
        if (gatt.writeCharacteristic(writeCharacteristic)) {
            pendingRequest = packet;
        } else {
            Message.obtain(mainHandler, packet.getReplyMessage(), STATUS_FAILED, STATUS_FAILED, packet.getAttachment()).sendToTarget();
        }
    }

    private void connectToDevice(BluetoothDevice device) {
        if (device != null && context != null) {
            // A connect already in progress wins, and the new request is ignored. Otherwise any
            // previous gatt is closed before the new connection opens with autoConnect off.
            if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                return;
            }
            if (gatt != null) {
                gatt.close();
            }
            gatt = device.connectGatt(context, false, gattCallback);
            if (gatt != null) {
                // CONNECTING is reported as soon as connectGatt returns; CONNECTED follows only
                // after setup completes.
                updateConnectionState(BluetoothProfile.STATE_CONNECTING);
            }
        }
    }

    private void syncPages(int index, IConnectionManager.OnProgressChangeListener listener, boolean shortPackage) {
        // A cancelled transfer is cleared here so the new sync is accepted. While a page is still
        // being assembled, the request is ignored with no callback.
        if (transferCancelled) {
            transferCancelled = false;
            bigPacket = null;
        }
        if (bigPacket != null) {
            return;
        }
        // The flag is stored before isShortPackageMode reads it. In short mode the index and
        // dfuPackageSize go as two integers; otherwise only the index is sent. Either way the
        // index is kept as the packet code for write-failure reports.
        shortPackageRequested = shortPackage;
        if (isShortPackageMode()) {
            sendCommand(COMMAND_SYNC_PAGE_DATA_SHORT, ByteUtils.toBytes(new int[]{index, dfuPackageSize}), MSG_PAGE_DATA, Integer.valueOf(index));
        } else {
            sendCommand(COMMAND_SYNC_PAGE_DATA, ByteUtils.intToBytes(index), MSG_PAGE_DATA, Integer.valueOf(index));
        }
        // The progress listener is replaced even when sendCommand dropped the command or the write
        // was rejected.
        progressListener = listener;
    }

    void sendDfuModeSwitch() {
        sendCommand(COMMAND_SWITCH_BOOT_MODE, null, MSG_SWITCH_BOOT_MODE, null);
        // The delayed success moves the DFU flow on 300 ms later whether or not a reply arrives.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message.obtain(mainHandler, MSG_SWITCH_BOOT_MODE, STATUS_SUCCESS, STATUS_SUCCESS).sendToTarget();
            }
        }, 300L);
    }

    /**
     * GATT回调
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A successful connect only starts service discovery; the state is reported once
            // notifications are set up and the device info reply arrives.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 连接成功
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // 连接断开
                    gatt.close();
                    // The state change is skipped when disconnectDevice has already reported it.
                    if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                        updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                    }
                    resetState();
                }
            } else {
                // 连接失败
                Message.obtain(mainHandler, MSG_CONNECTION_STATE_CHANGE, Integer.valueOf(status)).sendToTarget();
                // The status has already been posted as an Integer, which the main handler turns
                // into onDrawingServiceConnectError; the usual disconnect handling follows.
                gatt.close();
                if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                    updateConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                }
                resetState();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A missing transfer service or a failed discovery reports
                // onDrawingServiceNotFoundError without disconnecting.
                transferService = gatt.getService(Constant.ServiceUUID.TRANSFER_SERVICE_UUID);
                if (transferService == null) {
                    // drawing service not found
                    mainHandler.sendEmptyMessage(MSG_SERVICE_NOT_FOUND);
                    return;
                }
                // The write characteristic is cached first, so the device info command can go out
                // once the notification queue empties.
                cacheWriteCharacteristic();
                cacheNotifyCharacteristics(gatt);
            } else {
                // drawing service not found
                mainHandler.sendEmptyMessage(MSG_SERVICE_NOT_FOUND);
            }
        }

        void cacheWriteCharacteristic() {
            writeCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_WRITE_CMD);
        }

        // Queues the four notify characteristics in a fixed order (realtime, small data, big data,
        // event), skipping any that are not found, then starts enabling them.
        void cacheNotifyCharacteristics(BluetoothGatt gatt) {
            realtimeCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY);
            if (realtimeCharacteristic != null) {
                gattWriteQueue.add(realtimeCharacteristic);
            }
            smallDataCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY);
            if (smallDataCharacteristic != null) {
                gattWriteQueue.add(smallDataCharacteristic);
            }
            bigDataCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY);
            if (bigDataCharacteristic != null) {
                gattWriteQueue.add(bigDataCharacteristic);
            }
            eventCharacteristic = transferService.getCharacteristic(Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY);
            if (eventCharacteristic != null) {
                gattWriteQueue.add(eventCharacteristic);
            }
            processWriteQueue(gatt);
        }

        // Ends the setup. The device info request carries a Bundle with the CONNECTED state, which
        // MSG_DEVICE_DESC or MSG_LINK_PARAMS reports later.
        void notifyConnectedState() {
            Bundle bundle = new Bundle();
            bundle.putByte("cmd", COMMAND_GET_DEVICE_INFO);
            bundle.putInt("conn_state", BluetoothGatt.STATE_CONNECTED);
            sendCommand(COMMAND_GET_DEVICE_INFO, null, MSG_DEVICE_DESC, bundle);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Realtime points are parsed on the callback thread. All other notifications are put
            // into a Bundle and queued to the worker in arrival order.
            byte[] rawData = characteristic.getValue();
            UUID uuid = characteristic.getUuid();
            if (Constant.ServiceUUID.TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY.equals(uuid)) {
                if (rawData == null || rawData.length <= 0) {
                    return;
                }
                handleRealtimeData(rawData);
            } else {
                Bundle data = new Bundle();
                data.putByteArray("data", rawData);
                data.putSerializable("uuid", uuid);
                Message msg = Message.obtain(workerHandler, EVENT_PROCESS_CHARACTERISTIC);
                msg.setData(data);
                msg.sendToTarget();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            // Nothing is tracked after resetState or a reported failure, so such write results are
            // ignored.
            if (pendingRequest == null) {
                return;
            }
            // A failed write reports STATUS_FAILED under the request's reply code, with the packet
            // code in arg2 and its attachment in obj, then forgets the request.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Message.obtain(mainHandler,
                        pendingRequest.getReplyMessage(),
                        STATUS_FAILED,
                        pendingRequest.getCode(),
                        pendingRequest.getAttachment()
                ).sendToTarget();
                pendingRequest = null;
                return;
            }
            // Once a cancel is written, the transfer counts as over before the device confirms:
            // the partial page is dropped, and a failed page result and a cancel notice are
            // posted.
            if (pendingRequest.command == COMMAND_CANCEL_TRANSFER) {  // 取消传输命令已写出
                transferCancelled = true;
                if (bigPacket != null) {
                    bigPacket = null;
                }
                Message.obtain(mainHandler, MSG_PAGE_DATA, STATUS_FAILED, STATUS_FAILED).sendToTarget();
                Message.obtain(mainHandler, MSG_SYNC_CANCELED, STATUS_SUCCESS, STATUS_SUCCESS).sendToTarget();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            // Only writes to the client configuration descriptor drive the queue. Success moves on
            // to the next characteristic. Failure reports the status and disconnects, with
            // connectionState set first so disconnectDevice posts no second state change.
            if (descriptor.getUuid().equals(Constant.ServiceUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gattWriteQueue.remove(0);
                    processWriteQueue(gatt);
                } else {
                    Message.obtain(mainHandler, MSG_CONNECTION_STATE_CHANGE, Integer.valueOf(status)).sendToTarget();
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    disconnectDevice();
                }
            }
        }

        void processWriteQueue(BluetoothGatt gatt) {
            // Synchronized on the queue itself. A characteristic without a descriptor is skipped
            // at once; the others wait for onDescriptorWrite, because a GATT client handles one
            // pending operation at a time. An empty queue means setup continues with
            // notifyConnectedState.
            synchronized (gattWriteQueue) {
                if (gattWriteQueue.size() > 0) {
                    BluetoothGattCharacteristic characteristic = gattWriteQueue.get(0);
                    boolean result = enableNotification(gatt, characteristic);
                    if (!result) {
                        gattWriteQueue.remove(0);
                        processWriteQueue(gatt);
                    }
                } else {
                    notifyConnectedState();
                }
            }
        }

        boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic != null) {
                // Turns on local notification delivery, then writes the descriptor. It returns
                // false only when the descriptor is missing, so the caller moves on without
                // waiting for a callback.
                BluetoothGattDescriptor cccd = characteristic.getDescriptor(Constant.ServiceUUID.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                gatt.setCharacteristicNotification(characteristic, true);
                if (cccd == null) {
                    return false;
                }
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                int writeType = characteristic.getWriteType();
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.writeDescriptor(cccd);
                characteristic.setWriteType(writeType);
            }
            return true;
        }
    };
}
