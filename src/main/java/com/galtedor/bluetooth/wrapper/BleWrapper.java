/*
 * Holds the phone's adapter and the list of per-plug BleServiceWrappers. initialize must run
 * before newBleService, because each wrapper keeps the adapter it was given then. A wrapper is
 * made by newBleService, given its callbacks and listed by addBleService, and found again by the
 * address it last connected to. Scan results go straight to the UI callbacks.
 */
package com.galtedor.bluetooth.wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's side of Bluetooth LE: the adapter, the scan for plugs and one BleServiceWrapper per
 * plug.
 */
public class BleWrapper {
    private final Context mContext;
    private final BleWrapperUiCallbacks mUiCallbacks;
    private BluetoothAdapter mAdapter = null;
    // Used from the main thread and from the service's action thread.
    private final CopyOnWriteArrayList<BleServiceWrapper> mServices = new CopyOnWriteArrayList<BleServiceWrapper>();

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every advertisement seen is passed on unfiltered, with its signal strength and raw
            // scan record.
            mUiCallbacks.uiDeviceFound(device, rssi, scanRecord);
        }
    };

    public BleWrapper(Context context, BleWrapperUiCallbacks uiCallbacks) {
        mContext = context;
        mUiCallbacks = uiCallbacks;
    }

    /**
     * Finds the adapter. Returns true when Bluetooth is on.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            mAdapter = manager.getAdapter();
        }
        // Also false when the adapter exists but Bluetooth is off; mAdapter is still kept in that
        // case.
        return mAdapter != null && mAdapter.isEnabled();
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * startLeScan and stopLeScan must be given the same callback object, which is why it is a
     * single field.
     */
    public void startScanning() {
        if (mAdapter != null) {
            mAdapter.startLeScan(mScanCallback);
        }
    }

    public void stopScanning() {
        if (mAdapter != null) {
            mAdapter.stopLeScan(mScanCallback);
        }
    }

    public BleServiceWrapper newBleService() {
        // The new wrapper is not listed yet; addBleService does that. If initialize found no
        // adapter, its connect returns false.
        return new BleServiceWrapper(mContext, mAdapter);
    }

    public void addBleService(BleServiceWrapper serviceWrapper, BleServiceWrapperUiCallbacks callbacks) {
        serviceWrapper.setCallbacks(callbacks);
        mServices.add(serviceWrapper);
    }

    public BleServiceWrapper getBleService(BluetoothDevice device) {
        return getBleService(device.getAddress());
    }

    public BleServiceWrapper getBleService(String address) {
        for (BleServiceWrapper serviceWrapper : mServices) {
            // Linear search by address. A wrapper that never called connect has a null address and
            // never matches, and with two wrappers for one address the first one added is
            // returned.
            if (address.equals(serviceWrapper.getDeviceAddress())) {
                return serviceWrapper;
            }
        }
        return null;
    }

    public void removeBleService(BleServiceWrapper serviceWrapper) {
        mServices.remove(serviceWrapper);
    }

    /**
     * Closes every plug's connection.
     */
    public void closeBleService() {
        // Iterates a snapshot of the list, so wrappers added or removed meanwhile do not disturb
        // the loop. The closed wrappers stay listed.
        for (BleServiceWrapper serviceWrapper : mServices) {
            serviceWrapper.close();
        }
    }
}
