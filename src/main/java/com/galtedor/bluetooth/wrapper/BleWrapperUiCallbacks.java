package com.galtedor.bluetooth.wrapper;

import android.bluetooth.BluetoothDevice;

/**
 * What BleWrapper reports while it scans.
 */
public interface BleWrapperUiCallbacks {

    void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    /**
     * Ignores every report; extend it to override only what is needed.
     */
    class Null implements BleWrapperUiCallbacks {
        @Override
        public void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    }
}
