// Stand-in for the smart plug, a Bluetooth LE device that can't be had here: it plays one plug on
// Robolectric's Bluetooth shadows, with the GATT layout and byte formats that the app's wrapper
// (com.galtedor.bluetooth.wrapper) defines.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galtedor.bluetooth.wrapper.BleServiceWrapper;
import com.galtedor.bluetooth.wrapper.BleUpdateFw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * In range from its creation: it advertises its name and address each second while no phone is
 * connected, accepts a connection, offers the service of its kind (single or multi-alarm), its
 * version and the firmware-update service. It keeps power, proximity, the countdown and the
 * five-slot table, applies each command written to it and notifies the status that follows. Its
 * countdown runs on the host's clock; at its end it toggles power and reports. A firmware image
 * sent block by block runs once it has all arrived, and the plug reports its new version.
 */
public class StandInPlug {
    private static final long ADVERTISING_INTERVAL = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final String mName;
    private final BluetoothGattService mService;
    private final BluetoothGattService mFwService;
    private final BluetoothGattCharacteristic mVersion;
    private String mVersionNum;
    private char mImageKind;

    private BluetoothGatt mGatt = null;
    private BluetoothGattCallback mPhone = null;
    private boolean mPower = false;
    private boolean mProximity = false;
    private long mCountdownEnd = 0;
    private final int[][] mTable = new int[5][2];
    private byte[] mIncoming = null;
    private int mNextBlock = 0;

    public StandInPlug(String address, String name, boolean multiAlarm, String version, char imageKind) {
        mName = name;
        mVersionNum = version;
        mImageKind = imageKind;
        mService = new BluetoothGattService(multiAlarm ? BleServiceWrapper.SERVICE_MULTI_ALARM
                : BleServiceWrapper.SERVICE_SINGLE_ALARM, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mService.addCharacteristic(characteristic(BleServiceWrapper.CHAR_COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE));
        mService.addCharacteristic(characteristic(BleServiceWrapper.CHAR_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        mVersion = characteristic(BleServiceWrapper.CHAR_VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        mVersion.setValue(version);
        mService.addCharacteristic(mVersion);
        mFwService = new BluetoothGattService(BleUpdateFw.SERVICE_FW_UPDATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int writeNotify = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        mFwService.addCharacteristic(characteristic(BleUpdateFw.CHAR_IMAGE_IDENTIFY, writeNotify));
        mFwService.addCharacteristic(characteristic(BleUpdateFw.CHAR_IMAGE_BLOCK, writeNotify));

        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (name != null) {
            shadowOf(mDevice).setName(name);
        }
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mHandler.post(mAdvertise);
    }

    public synchronized boolean isPowerOn() {
        return mPower;
    }

    /**
     * Someone switches the plug at the socket.
     */
    public synchronized void setPower(boolean on) {
        mPower = on;
    }

    public synchronized boolean isProximityOn() {
        return mProximity;
    }

    public synchronized void setProximity(boolean on) {
        mProximity = on;
    }

    /**
     * A phone that closed its side without disconnecting has gone too.
     */
    public synchronized boolean isConnected() {
        if (mGatt != null && shadowOf(mGatt).isClosed()) {
            mGatt = null;
        }
        return mGatt != null;
    }

    /**
     * The slot's start and stop minute of day; 0 and 0 for a clear slot.
     */
    public synchronized int[] getSlot(int slot) {
        return mTable[slot].clone();
    }

    public synchronized String getVersion() {
        return mVersionNum;
    }

    public synchronized char getImageKind() {
        return mImageKind;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleServiceWrapper.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                byte[] name = mName == null ? new byte[0] : mName.getBytes();
                byte[] record = new byte[5 + name.length];
                record[0] = 2;
                record[1] = 0x01;
                record[2] = 0x06;
                record[3] = (byte) (name.length + 1);
                record[4] = 0x09;
                System.arraycopy(name, 0, record, 5, name.length);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    // Every advertisement carries a fixed signal strength of -60, where a real
                    // radio reports the strength it measures, which changes with distance.
                    callback.onLeScan(mDevice, -60, record);
                }
            }
            mHandler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.addDiscoverableService(mService);
        shadow.addDiscoverableService(mFwService);
        for (BluetoothGattService service : Arrays.asList(mService, mFwService)) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new Link(phone));
        // The radio answers a little later, never inside the phone's call.
        mHandler.post(() -> {
            synchronized (this) {
                mGatt = gatt;
                mPhone = phone;
            }
            shadow.notifyConnection(mDevice.getAddress());
        });
    }

    /**
     * Passes the GATT callbacks on to the phone and lets the plug see what the phone writes.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mPhoneCallback;

        Link(BluetoothGattCallback phoneCallback) {
            mPhoneCallback = phoneCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (StandInPlug.this) {
                    if (mGatt == gatt) {
                        mGatt = null;
                    }
                }
            }
            mPhoneCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhoneCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                int status) {
            mPhoneCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mPhoneCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            mPhoneCallback.onCharacteristicWrite(gatt, characteristic, status);
            received(characteristic.getUuid(), value);
        }
    }

    private synchronized void received(UUID uuid, byte[] value) {
        if (BleServiceWrapper.CHAR_COMMAND.equals(uuid)) {
            apply(value);
            notifyStatus(value[0]);
        } else if (BleUpdateFw.CHAR_IMAGE_IDENTIFY.equals(uuid)) {
            notifyImageInfo();
        } else if (BleUpdateFw.CHAR_IMAGE_BLOCK.equals(uuid)) {
            takeBlock(value);
        }
    }

    private void apply(byte[] command) {
        switch (command[0]) {
            case BleServiceWrapper.CMD_POWER:
                mPower = command[1] == 1;
                break;
            case BleServiceWrapper.CMD_PROXIMITY:
                mProximity = command[1] == 1;
                break;
            case BleServiceWrapper.CMD_DELAY:
                mHandler.removeCallbacks(mCountdownOver);
                int minutes = word(command, 1);
                mCountdownEnd = minutes == 0 ? 0 : SystemClock.uptimeMillis() + minutes * 60000L;
                if (minutes != 0) {
                    mHandler.postAtTime(mCountdownOver, mCountdownEnd);
                }
                break;
            case BleServiceWrapper.CMD_TABLE:
                mTable[command[1]][0] = word(command, 2);
                mTable[command[1]][1] = word(command, 4);
                break;
            default:
                // CMD_QUERY asks for the status alone. CMD_TIME sets the plug's clock, which this
                // stand-in does not keep: it keeps the table but does not run it by the time of day.
                break;
        }
    }

    private final Runnable mCountdownOver = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInPlug.this) {
                mCountdownEnd = 0;
                mPower = !mPower;
                notifyStatus(BleServiceWrapper.REPORT_TIMEOUT);
            }
        }
    };

    private void notifyStatus(byte answered) {
        long left = mCountdownEnd == 0 ? 0 : mCountdownEnd - SystemClock.uptimeMillis();
        int minutes = (int) ((left + 59999) / 60000);
        boolean clear = true;
        for (int[] slot : mTable) {
            clear &= slot[0] == 0 && slot[1] == 0;
        }
        byte[] status = new byte[BleServiceWrapper.STATUS_SIZE];
        status[0] = answered;
        status[1] = (byte) (mPower ? 1 : 0);
        status[2] = (byte) (mProximity ? 1 : 0);
        status[3] = (byte) minutes;
        status[4] = (byte) (minutes >> 8);
        status[5] = (byte) (minutes > 0 ? 1 : 0);
        status[6] = (byte) (clear ? 1 : 0);
        send(mService.getCharacteristic(BleServiceWrapper.CHAR_STATUS), status);
    }

    private void notifyImageInfo() {
        byte[] info = Arrays.copyOf(mVersionNum.getBytes(), BleUpdateFw.HEADER_KIND + 1);
        info[BleUpdateFw.HEADER_KIND] = (byte) mImageKind;
        send(mFwService.getCharacteristic(BleUpdateFw.CHAR_IMAGE_IDENTIFY), info);
    }

    /**
     * Takes the blocks in order; the first holds the header with the image's length. The answer
     * names the block wanted next.
     */
    private void takeBlock(byte[] block) {
        int index = word(block, 0);
        if (index == mNextBlock) {
            if (index == 0) {
                int length = ByteBuffer.wrap(block, 2 + BleUpdateFw.HEADER_LENGTH, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                mIncoming = new byte[length];
            }
            int offset = index * BleUpdateFw.BLOCK_SIZE;
            System.arraycopy(block, 2, mIncoming, offset, Math.min(BleUpdateFw.BLOCK_SIZE, mIncoming.length - offset));
            mNextBlock++;
        }
        send(mFwService.getCharacteristic(BleUpdateFw.CHAR_IMAGE_BLOCK), new byte[] {(byte) mNextBlock, (byte) (mNextBlock >> 8)});
        if (mIncoming != null && mNextBlock * BleUpdateFw.BLOCK_SIZE >= mIncoming.length) {
            // The whole image is here: run it.
            mVersionNum = new String(mIncoming, 0, BleUpdateFw.HEADER_VERSION_SIZE);
            mImageKind = (char) mIncoming[BleUpdateFw.HEADER_KIND];
            mVersion.setValue(mVersionNum);
            mIncoming = null;
            mNextBlock = 0;
            notifyImageInfo();
        }
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications reach the phone's callback on the main looper here, while on Android the
        // GATT callbacks of a connection opened without a Handler come on a binder thread rather
        // than the main thread.
        mHandler.post(() -> {
            BluetoothGatt gatt;
            BluetoothGattCallback phone;
            synchronized (this) {
                gatt = mGatt;
                phone = mPhone;
            }
            if (gatt != null) {
                characteristic.setValue(value);
                phone.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    private static int word(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8;
    }
}
