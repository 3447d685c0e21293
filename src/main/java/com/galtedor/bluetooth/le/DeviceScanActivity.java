/*
 * Lists Bluetooth LE devices found by a scan that BPointService runs, and lets the user pick one
 * to configure. onCreate binds the service; once the binder arrives, scanLeDevice asks it to scan
 * and schedules a stop ten seconds later. Each found address arrives as a broadcast, which
 * MyReceiver forwards to myHandler. The adapter then adds the address if it is new and looks up
 * the device's DeviceInfo through the binder when it draws the row. Tapping a row stops the scan
 * and opens DeviceConfigActivity for a result; an OK result is handed back to this activity's
 * caller, and the activity finishes.
 */
package com.galtedor.bluetooth.le;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends ListActivity {
    /**
     * Request code that onActivityResult checks to recognise the result from the config screen.
     */
    private static final int GET_DEVICE_CONFIG = 0;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BPointService.MyBinder myBinder;
    MyReceiver myReceiver;
    /**
     * mHandler schedules the end of each scan. myHandler is rebuilt in every onResume and carries
     * found addresses from the receiver to the adapter.
     */
    private Handler mHandler, myHandler = null;
    private boolean mScanning;
    /**
     * Scan length in milliseconds, so ten seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private ProgressBar mProgressBar;
    private ImageView mBackButton;
    private ImageView mRescanButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        mHandler = new Handler();

        mBackButton = (ImageView) findViewById(R.id.scan_bpoint_back);
        mRescanButton = (ImageView) findViewById(R.id.scan_bpoint_refresh);
        mProgressBar = (ProgressBar) findViewById(R.id.bpoint_progressbar);

        Intent bindIntent = new Intent(this, BPointService.class);
        // The binder is not usable until onServiceConnected runs, so scanning starts there rather
        // than here.
        bindService(bindIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //注册接收广播
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BPointDEF.BPointService.ACTION_STATUS_SCAN_DEVICE);
        // Registered in onResume and unregistered in onPause, so found devices are only heard
        // while the screen is in front.
        registerReceiver(myReceiver, intentFilter);

        // Initializes list view adapter.
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        // A fresh adapter on each resume means the list starts empty.
        setListAdapter(mLeDeviceListAdapter);

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRescanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing first lets devices already listed appear again as the new scan reports
                // them.
                mLeDeviceListAdapter.clear();
                scanLeDevice(true);
            }
        });

        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 1 is the code that MyReceiver puts on each found-device message.
                    case 1:
                        mLeDeviceListAdapter.addDevice((String)msg.obj);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // onPause stopped the scan and cleared the list; the first scan is started by
        // onServiceConnected.
        if (myBinder != null) {
            scanLeDevice(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
        // Emptied so no stale rows remain while the screen is paused.
        mLeDeviceListAdapter.clear();

        unregisterReceiver(myReceiver);
        myReceiver = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call in onCreate.
        unbindService(connection);
        mHandler = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GET_DEVICE_CONFIG) {
            // Only RESULT_OK is forwarded to this activity's caller; any other result leaves the
            // list open.
            if (resultCode != RESULT_CANCELED) {
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Kept for the life of the binding; every call into the service goes through it.
            myBinder = (BPointService.MyBinder) service;
            scanLeDevice(true);
        }
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // opens the config screen for the selected device
        String deviceAddress = mLeDeviceListAdapter.getDevice(position);
        if (deviceAddress != null) {
            Intent intent = new Intent(this, DeviceConfigActivity.class);
            intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, deviceAddress);
            // Stops the service scan at once instead of waiting for the timed stop. The runnable
            // posted by scanLeDevice stays queued and calls startScan(false) again when it runs.
            if (mScanning) {
                myBinder.startScan(false);
                mScanning = false;
            }
            startActivityForResult(intent, GET_DEVICE_CONFIG);
        }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Stops scanning after a pre-defined scan period; the stop of an earlier scan is
            // dropped.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mScanning = false;
                    myBinder.startScan(false);
                    invalidateOptionsMenu();
                }
            }, SCAN_PERIOD);

            mScanning = true;
            // The stop is posted after earlier ones are removed, so each scan has one pending stop
            // on mHandler.
            myBinder.startScan(true);

        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mScanning = false;
            myBinder.startScan(false);
        }
        // Asks the options menu to rebuild so it can reflect mScanning.
        invalidateOptionsMenu();
    }

    private void setLayout() {
        // Always use portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.scan_plug);
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<String> mLeDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter(Context context) {
            super();
            mInflator = LayoutInflater.from(context);
            mLeDevices = new ArrayList<String>();
        }

        /**
         * Checks by string equality against every listed address. An address reported many times
         * in one scan therefore gives a single row, and notifyDataSetChanged runs only when a row
         * is actually added.
         */
        public void addDevice(String deviceAddress) {
            boolean isAdded = false;
            // check if the added device is not in list.
            for (String listedAddress : mLeDevices) {
                if (listedAddress.equals(deviceAddress)) {
                    isAdded = true;
                }
            }
            if (!isAdded) {
                mLeDevices.add(deviceAddress);
                notifyDataSetChanged();
            }
        }

        public String getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id, so ids change after clear.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            Typeface font = Typeface.createFromAsset(DeviceScanActivity.this.getAssets(), "fonts/helvetica_neue_regular.ttf");

            if (view == null) {
                view = mInflator.inflate(R.layout.scan_plug_list, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.scan_device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.scan_device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.deviceName.setTypeface(font, Typeface.BOLD);

            String deviceAddress = mLeDevices.get(i);
            // Details are read from the service for each row, so a row shows whatever the service
            // holds for that address at the time it is drawn.
            DeviceInfo deviceInfo = myBinder.getDevice(deviceAddress);
            final String deviceName = deviceInfo.getDeviceName();
            // Any non-empty name gets the same fixed label; a null or empty name gets the
            // unknown-device string.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText("O'SMART Plug");
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(deviceInfo.getDeviceAddress());
            // The address text is set but the view is hidden.
            viewHolder.deviceAddress.setVisibility(View.GONE);
            return view;
        }
    }

    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
    }

    // 自定义一个类，继承自BroadcastReceiver
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the scan action is in this receiver's filter; the check keeps the forwarded
            // message tied to that action.
            if (action.equals(BPointDEF.BPointService.ACTION_STATUS_SCAN_DEVICE)) {
                String deviceAddress = intent.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
                // The address is sent as a message with what set to 1, which is the case
                // handleMessage matches before calling addDevice.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = deviceAddress;
                myHandler.sendMessage(msg);
            }
        }
    }
}
