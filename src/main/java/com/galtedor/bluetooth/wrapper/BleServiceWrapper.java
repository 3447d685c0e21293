/*
 * Drives one plug's GATT session from connect to close. connect opens the GATT and arms a timeout.
 * On connection, services are discovered, the multi- or single-alarm service is picked and the
 * version is read; notifications are then enabled one at a time from mNotifyQueue, each descriptor
 * write triggering the next. Only an empty queue cancels the timeout and reports
 * uiAvailableServices. Status notifications fill the fields behind the getters and are routed to a
 * callback by the command they answer, while firmware blocks pass between this class and its
 * BleUpdateFw.
 */
package com.galtedor.bluetooth.wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galtedor.bluetooth.le.BPointDEF;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One plug: its GATT connection, the commands written to it and the state it last reported.
 */
public class BleServiceWrapper {
    /**
     * The plug offers one of the two services, after the kind of alarm its firmware has.
     */
    public static final UUID SERVICE_SINGLE_ALARM = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Looked up first in onServicesDiscovered, so a plug offering both services is treated as
     * multi-alarm.
     */
    public static final UUID SERVICE_MULTI_ALARM = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    /**
     * Written with a command, below.
     */
    public static final UUID CHAR_COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Notifies the status, below, after each command and when the countdown runs out.
     */
    public static final UUID CHAR_STATUS = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Read: the firmware version, such as "V1508.19".
     */
    public static final UUID CHAR_VERSION = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns the plug's notifications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Commands, first byte of a write to CHAR_COMMAND. Minutes are two bytes, low first.
    public static final byte CMD_POWER = 1;     // on (1) or off (0)
    public static final byte CMD_PROXIMITY = 2; // on (1) or off (0)
    public static final byte CMD_DELAY = 3;     // minutes until the countdown toggles power; 0 cancels
    public static final byte CMD_TABLE = 4;     // slot, start minute of day, stop minute of day; 0 and 0 clear
    /**
     * Sent alone with no argument; the status that answers it is passed on as uiQueryWriteSuccess
     * and then uiGotNotification.
     */
    public static final byte CMD_QUERY = 5;
    public static final byte CMD_TIME = 6;      // hour, minute, second
    /**
     * The status: [what it answers (a command, or REPORT_TIMEOUT), power, proximity, countdown
     * minutes (two bytes), countdown running, table clear (no slot set)].
     */
    public static final byte REPORT_TIMEOUT = 7;
    public static final int STATUS_SIZE = 7;
    /**
     * In milliseconds, as Handler.postDelayed takes it: ten seconds from connect until
     * enableNextNotification empties its queue.
     */
    public static final long CONNECT_TIMEOUT = 10000;

    private final Context mContext;
    private final BluetoothAdapter mAdapter;
    /**
     * Bound to the main looper, so uiConnectTimeout runs on the main thread, unlike the GATT
     * callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as a do-nothing callback so that reports made before setCallbacks need no null
     * checks.
     */
    private BleServiceWrapperUiCallbacks mCallbacks = new BleServiceWrapperUiCallbacks.Null();
    private BluetoothGatt mGatt = null;
    /**
     * Set in onServicesDiscovered and cleared by close; while it is null, writeCommand reports
     * uiFailedWrite instead of writing.
     */
    private BluetoothGattCharacteristic mCommand = null;
    /**
     * Characteristics still waiting for their notifications to be enabled. They are handled one at
     * a time because Android's GATT runs one operation at a time.
     */
    private final ArrayList<BluetoothGattCharacteristic> mNotifyQueue = new ArrayList<BluetoothGattCharacteristic>();
    private BleUpdateFw mUpdateFw = null;
    private String mDeviceAddress = null;
    private boolean mConnected = false;
    /**
     * Set on each connection so the first status is reported as uiGotFirstNotification, whatever
     * command it answers.
     */
    private boolean mFirstNotification = false;
    /**
     * Set by askImageInfo so that gotImageInfo forwards only the answer to that request.
     */
    private boolean mImgInfoAsked = false;

    /**
     * Assumed single-alarm until onServicesDiscovered finds the multi-alarm service.
     */
    private String mFwVersion = BPointDEF.BPointAlarmType.ALARM_SINGLE;
    private String mFwVersionNum = "";
    private String mImgType = "";
    private boolean mPower = false;
    private boolean mProximity = false;
    private int mDelayMinutes = 0;
    private int mTimeAlarmEnable = 0;
    private int mTimeTableClear = 0;

    /**
     * Fires when setup does not complete in time. It is posted in connect and removed by close or
     * when the notification queue runs empty.
     */
    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            mCallbacks.uiConnectTimeout(BleServiceWrapper.this);
        }
    };

    BleServiceWrapper(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mAdapter = adapter;
    }

    void setCallbacks(BleServiceWrapperUiCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    void setUpdateFw(BleUpdateFw updateFw) {
        mUpdateFw = updateFw;
    }

    /**
     * Starts a connection to the plug at address; false when it cannot start.
     */
    public boolean connect(String address) {
        // Stored even when the connect fails, so BleWrapper.getBleService can still find this
        // wrapper by its address.
        mDeviceAddress = address;
        if (mAdapter == null || !mAdapter.isEnabled()) {
            return false;
        }
        // Drops any earlier GATT and pending timeout first, so a reconnect does not leave the old
        // connection open.
        close();
        // With autoConnect false, this makes a direct connection attempt; the results arrive in
        // mGattCallback.
        mGatt = mAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        if (mGatt == null) {
            return false;
        }
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT);
        return true;
    }

    /**
     * Only asks the GATT to disconnect. The object stays until close, and onConnectionStateChange
     * reports the drop.
     */
    public void diconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Works with no GATT open. It also clears mCommand, so commands sent afterwards fail through
     * uiFailedWrite.
     */
    public void close() {
        mHandler.removeCallbacks(mConnectTimeout);
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mCommand = null;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public void setPowerCommand(boolean on) {
        writeCommand(new byte[] {CMD_POWER, (byte) (on ? 1 : 0)});
    }

    public void setProximityCommand(boolean on) {
        writeCommand(new byte[] {CMD_PROXIMITY, (byte) (on ? 1 : 0)});
    }

    public void setSchedulePowerCommand(int minutes) {
        // Two bytes, low first: 300 minutes (0x012C) goes out as 3, 0x2C, 0x01. Values over 65535
        // lose their high bits.
        writeCommand(new byte[] {CMD_DELAY, (byte) minutes, (byte) (minutes >> 8)});
    }

    public void setScheduleTableCommand(int slot, int startMinutes, int stopMinutes) {
        // Times are minutes of the day. Slot 1 from 7:30 to 22:00 is start 450 and stop 1320, sent
        // as 4, 1, 0xC2, 0x01, 0x28, 0x05.
        writeCommand(new byte[] {CMD_TABLE, (byte) slot, (byte) startMinutes, (byte) (startMinutes >> 8),
                (byte) stopMinutes, (byte) (stopMinutes >> 8)});
    }

    public void setQueryCommand() {
        writeCommand(new byte[] {CMD_QUERY});
    }

    public void setTimeCommand() {
        // Sends the phone's local wall-clock time, with the hour from 0 to 23.
        Calendar now = Calendar.getInstance();
        writeCommand(new byte[] {CMD_TIME, (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE),
                (byte) now.get(Calendar.SECOND)});
    }

    public boolean isPowerON() {
        return mPower;
    }

    public boolean isProximityOn() {
        return mProximity;
    }

    public int getDelayMinutes() {
        return mDelayMinutes;
    }

    public int getTimeAlarmEnable() {
        return mTimeAlarmEnable;
    }

    public int getTimeTableClear() {
        return mTimeTableClear;
    }

    /**
     * BPointDEF.BPointAlarmType.ALARM_MULTIPLE or ALARM_SINGLE, from the service the plug offers.
     */
    public String getFwVersion() {
        return mFwVersion;
    }

    public String getFwVersionNum() {
        return mFwVersionNum;
    }

    /**
     * "A" or "B": the firmware image the plug runs, once uiTargetImgInfo has come.
     */
    public String getImgType() {
        return mImgType;
    }

    private void writeCommand(byte[] command) {
        // A null mCommand means the services are not found yet or close has run; either way the
        // caller hears uiFailedWrite. A true result from write only means the write was queued,
        // and its outcome arrives in onCharacteristicWrite.
        if (mCommand == null || !write(mCommand, command)) {
            mCallbacks.uiFailedWrite(this);
        }
    }

    void askImageInfo() {
        mImgInfoAsked = true;
        writeFirmware(BleUpdateFw.CHAR_IMAGE_IDENTIFY, new byte[] {0});
    }

    boolean writeFirmware(UUID characteristic, byte[] value) {
        // Returns false when there is no GATT or the plug lacks the firmware-update service.
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(BleUpdateFw.SERVICE_FW_UPDATE);
        return service != null && write(service.getCharacteristic(characteristic), value);
    }

    /**
     * synchronized so that one thread's setValue and writeCharacteristic are not interleaved with
     * another's. mGatt is copied to a local so the null check and the write see the same object.
     */
    private synchronized boolean write(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return false;
        }
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private void gotStatus(byte[] status) {
        mPower = status[1] == 1;
        mProximity = status[2] == 1;
        // The countdown is rebuilt from two bytes, low first: 0x2C then 0x01 gives 300 minutes.
        mDelayMinutes = (status[3] & 0xff) | (status[4] & 0xff) << 8;
        mTimeAlarmEnable = status[5];
        mTimeTableClear = status[6];
        // The first status after a connection only fills the fields; it is not routed by its first
        // byte.
        if (mFirstNotification) {
            mFirstNotification = false;
            mCallbacks.uiGotFirstNotification(this);
            return;
        }
        // Answers to CMD_TABLE and CMD_TIME, and any other first byte, update the fields but
        // report nothing.
        switch (status[0]) {
            case CMD_POWER:
                mCallbacks.uiPowerWriteSuccess(this);
                break;
            case CMD_PROXIMITY:
                mCallbacks.uiProximityWriteSuccess(this);
                break;
            case CMD_DELAY:
                mCallbacks.uiAlarmWriteSuccess(this);
                break;
            case CMD_QUERY:
                mCallbacks.uiQueryWriteSuccess(this);
                mCallbacks.uiGotNotification(this);
                break;
            case REPORT_TIMEOUT:
                mCallbacks.uiTimeout(this);
                mCallbacks.uiGotNotification(this);
                break;
            default:
                break;
        }
    }

    private void gotImageInfo(byte[] info) {
        // Bytes 0 to 7 are the version text and byte HEADER_KIND is the image kind. This
        // overwrites the version read from CHAR_VERSION.
        mFwVersionNum = new String(info, 0, BleUpdateFw.HEADER_VERSION_SIZE);
        mImgType = String.valueOf((char) info[BleUpdateFw.HEADER_KIND]);
        // Only the answer to askImageInfo is passed on; the plug also reports after an update.
        if (mImgInfoAsked) {
            mImgInfoAsked = false;
            mCallbacks.uiTargetImgInfo(this);
        }
    }

    private void enableNextNotification(BluetoothGatt gatt) {
        // An empty queue means every notification is on, so setup is complete and the connect
        // timeout is cancelled.
        if (mNotifyQueue.isEmpty()) {
            mHandler.removeCallbacks(mConnectTimeout);
            mCallbacks.uiAvailableServices(this);
            return;
        }
        // The entry is removed before its write, so each completed descriptor write, seen in
        // onDescriptorWrite, moves on to the next entry.
        BluetoothGattCharacteristic characteristic = mNotifyQueue.remove(0);
        // Both steps are needed: the local flag lets Android deliver onCharacteristicChanged, and
        // the descriptor write tells the plug to send notifications.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void newValue(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Stamped with the phone's clock on arrival, in 24-hour time with milliseconds.
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        // intValue is the first byte read as 0 to 255, or 0 for an empty value.
        mCallbacks.uiNewValueForCharacteristic(this, new String(value), value.length > 0 ? value[0] & 0xff : 0,
                value, timestamp);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // Reset on each connection, so the first status after a reconnect is treated as
                // first again.
                mFirstNotification = true;
                mCallbacks.uiDeviceConnected(BleServiceWrapper.this);
                // The service choice and notification setup continue in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected = false;
                // Lets a firmware transfer that is under way end with uiDeviceFwStop.
                if (mUpdateFw != null) {
                    mUpdateFw.connectionLost();
                }
                mCallbacks.uiDeviceDisconnected(BleServiceWrapper.this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_MULTI_ALARM);
            mFwVersion = BPointDEF.BPointAlarmType.ALARM_MULTIPLE;
            if (service == null) {
                service = gatt.getService(SERVICE_SINGLE_ALARM);
                mFwVersion = BPointDEF.BPointAlarmType.ALARM_SINGLE;
            }
            // With neither service, setup stops here: uiAvailableServices never comes, and the
            // connect timeout fires unless close runs first.
            if (service == null) {
                return;
            }
            mCommand = service.getCharacteristic(CHAR_COMMAND);
            mCallbacks.uiCharacteristicForService(BleServiceWrapper.this);
            // Rebuilt on each discovery: the status comes first, then the two firmware
            // characteristics when that service exists.
            mNotifyQueue.clear();
            mNotifyQueue.add(service.getCharacteristic(CHAR_STATUS));
            BluetoothGattService fwService = gatt.getService(BleUpdateFw.SERVICE_FW_UPDATE);
            if (fwService != null) {
                mNotifyQueue.add(fwService.getCharacteristic(BleUpdateFw.CHAR_IMAGE_IDENTIFY));
                mNotifyQueue.add(fwService.getCharacteristic(BleUpdateFw.CHAR_IMAGE_BLOCK));
            }
            // Enabling notifications waits for this read; onCharacteristicRead starts the queue,
            // so only one GATT operation runs at a time.
            gatt.readCharacteristic(service.getCharacteristic(CHAR_VERSION));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            newValue(characteristic);
            // Only the version read starts the queue; other reads are just passed on through
            // newValue.
            if (CHAR_VERSION.equals(characteristic.getUuid())) {
                mFwVersionNum = characteristic.getStringValue(0);
                enableNextNotification(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each completed descriptor write, whatever its status, enables the next notification.
            enableNextNotification(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Called for firmware block writes as well as for commands.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.uiSuccessfulWrite(BleServiceWrapper.this);
            } else {
                mCallbacks.uiFailedWrite(BleServiceWrapper.this);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            newValue(characteristic);
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            if (CHAR_STATUS.equals(uuid)) {
                gotStatus(value);
            } else if (BleUpdateFw.CHAR_IMAGE_IDENTIFY.equals(uuid)) {
                gotImageInfo(value);
            } else if (BleUpdateFw.CHAR_IMAGE_BLOCK.equals(uuid) && mUpdateFw != null) {
                mUpdateFw.blockAcknowledged(value);
            }
        }
    };
}
