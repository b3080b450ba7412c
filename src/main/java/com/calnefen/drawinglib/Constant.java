/*
 * Holds the fixed values that the drawing library's Bluetooth LE link uses: generic result codes,
 * connection states, service, characteristic and descriptor UUIDs, one-byte command and event
 * codes, device error codes, work modes and server result codes. Each family sits in its own
 * nested interface, so its fields are implicitly public static final. Some numbers repeat across
 * families (-10000, 0xFF), so a bare value does not tell which family it came from.
 */
package com.calnefen.drawinglib;

import java.util.UUID;

public interface Constant {

    interface Result {
        int SUCCESS = 10000;
        int FAILED = -10000;
    }

    interface ServiceConnectionState {
        /**
         * The states rise from 0 to 2 as the link comes up, so a test such as state >=
         * STATE_CONNECTING covers both 1 and 2.
         */
        int STATE_CONNECTED = 2;
        int STATE_CONNECTING = 1;
        int STATE_DISCONNECTED = 0;
        /**
         * Has the same value, -10000, as Result.FAILED, and it is the only negative state.
         */
        int STATE_INIT_SERVICE_FAILED = -10000;
    }

    interface ServiceUUID {
        /**
         * Each UUID is parsed by UUID.fromString when the interface is first initialized. The six
         * transfer UUIDs differ only in their first group: 0001 for the service, 0002 for writes
         * and 0003 to 0006 for the notify characteristics.
         */
        UUID TRANSFER_SERVICE_UUID                           = UUID.fromString(
                "6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID TRANSFER_CHARACTERISTIC_UUID_REALTIME_DATA_NOTIFY =
                UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID TRANSFER_CHARACTERISTIC_UUID_SMALL_DATA_NOTIFY =
                UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID TRANSFER_CHARACTERISTIC_UUID_BIG_DATA_NOTIFY =
                UUID.fromString("6E400006-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID TRANSFER_CHARACTERISTIC_UUID_EVENT_NOTIFY = UUID.fromString(
                "6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        UUID TRANSFER_CHARACTERISTIC_UUID_WRITE_CMD = UUID.fromString(
                "6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

        /**
         * Takes the 16-bit value 0x2902 on the Bluetooth SIG base UUID, which is the standard
         * Client Characteristic Configuration descriptor that a client writes to turn
         * notifications on.
         */
        UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString(
                "00002902-0000-1000-8000-00805f9b34fb");

        /**
         * Also a 16-bit value (0xFE59) on the SIG base UUID, unlike the full 128-bit transfer
         * UUIDs above.
         */
        UUID DFU_SERVICE_UUID = UUID.fromString("0000FE59-0000-1000-8000-00805F9B34FB");
    }

    interface Command {
        /**
         * The codes are listed by group rather than by number, since 0x33 and 0x1C come last. Each
         * value occurs only once, so a received code maps back to a single name.
         */
        byte SET_WORK_MODE           = 0x00;
        byte GET_WORK_MODE           = 0x01;
        byte GET_BATTERY_INFO        = 0x02;
        byte GET_STORAGE_INFO        = 0x03;
        byte GET_VERSION             = 0x04;
        byte GET_DEV_NAME            = 0x05;
        byte SET_DEV_NAME            = 0x06;
        byte PRE_CHECK_DFU_MODE      = 0x07;
        byte SWITCH_DFU_MODE         = 0x08;
        byte SLEEP                   = 0x09;
        byte FORMAT_FLASH            = 0x0A;
        byte REQUEST_SECURITY_STATE  = 0x10;
        byte REQUEST_BIND_DEV        = 0x11;
        byte REQUEST_BIND_UID        = 0x12;
        byte REQUEST_BIND_PWD        = 0x13;
        byte REQUEST_VERIFY_OWNER    = 0x14;
        byte REQUEST_VERIFY_UID      = 0x15;
        byte REQUEST_VERIFY_PWD      = 0x16;
        byte REQUEST_UNBIND_DEV      = 0x17;
        byte REQUEST_UNBIND_PWD      = 0x18;
        byte ACKNOWLEDGE_UNBIND_DEV  = 0x19;
        byte REQUEST_SET_NICKNAME    = 0x1A;
        byte ACKNOWLEDGE_SET_NICKNAME= 0x1B;
        byte REQUEST_MODIFY_PWD      = 0x1D;
        byte ACKNOWLEDGE_MODIFY_PWD  = 0x1E;
        byte REQUEST_TRANS_PROTOCOL  = 0x21;
        byte GET_PAGE                = 0x31;
        byte GET_PAGE_SIZE           = 0x32;
        byte NEW_PAGE                = 0x34;
        byte CLEAN_PAGE              = 0x35;
        byte DELETE_PAGE             = 0x36;
        byte DELETE_ALL_PAGE         = 0x37;
        byte DATA_TRANS_TYPE         = 0x38;
        byte GET_PAGE_LONG_PACKAGE   = 0x39;
        byte CANCEL_NOTE_SYNC        = 0x33;
        byte REQUEST_TIMEOUT_DISCONNECT = 0x1C;
    }

    interface Event {
        byte EVENT_LOW_POWER              = 0x00;
        byte EVENT_FULL_STORAGE           = 0x01;
        byte EVENT_LESS_STORAGE           = 0x02;
        byte EVENT_NEW_NOTE_COMPLETED     = 0x03;
        byte EVENT_CLEAN_PAGE             = 0x04;
        byte EVENT_CREATE_NEW_PAGE        = 0x05;
        byte EVENT_BUTTON_1_TAP           = 0x06;
        byte EVENT_BUTTON_2_TAP           = 0x07;
        byte EVENT_FORMAT_FLASH_FINISHED  = 0x08;
        byte EVENT_TIMEOUT_DISCONNECTED   = 0x0A;
        byte EVENT_IMPORTANT_NOTE         = 0x0B;
    }

    /**
     * These are ints, so ERR_SYSTEM_ERROR is 255. A Java byte holding 0xFF reads as -1, so a byte
     * taken from a packet must be masked (b & 0xFF) before it is compared with this or with
     * ServerResultCode.FAILED.
     */
    interface ErrorCode {
        /**
         * 操作成功
         */
        int RY_ERR_SUCCESS    = 0x00;
        /**
         * 没有数据
         */
        int ERR_NO_DATA_ERROR = 0x01;

        /**
         * 已保存，但创建新的页失败
         */
        int ERR_SAVED_BUT_FAIL_NEW = 0x02;

        /**
         * 电量不足
         */
        int RY_ERR_LOW_ENERGY = 0x03;

        /**
         * 系统错误
         */
        int ERR_SYSTEM_ERROR  = 0xFF;
    }

    interface DrawingWorkingMode {
        int MODE_REAL_TIME = 0x00;//实时模式
        int MODE_FIFE      = 0x01;//FIFE 模式
    }

    interface ServerResultCode {
        int SUCCESS = 0x00;
        int FAILED  = 0xFF;
    }
}
