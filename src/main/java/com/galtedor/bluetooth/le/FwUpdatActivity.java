/*
 * Runs a firmware update for one device and shows its progress. onCreate reads the device address
 * from the starting intent, binds BPointService and registers MyReceiver for progress, finish and
 * image-type broadcasts. When the binder arrives, the device's DeviceInfo fills the labels at 0 %
 * and the service is told to start the update. An image-type broadcast makes readFwFile load the
 * other firmware image from assets and start the transfer. Progress broadcasts refresh the
 * percentage, and the finish broadcast clears the device's update flag and enables the done
 * button, which returns RESULT_OK.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Activity for O'SMART firmware update.
 */

public class FwUpdatActivity extends Activity {
    private static final String FW_FILE_A = "20150819_bPointCap_ImgA.bin";
    private static final String FW_FILE_A1 = "20150304_bPointCap_ImgA.bin";
    private static final String FW_FILE_B = "20150819_bPointCap_ImgB.bin";
    /**
     * Address passed in by the starting intent; used both to look up the device and to start its
     * update.
     */
    private String                      mDeviceAdd;
    private TextView mSpaceName;
    private TextView mLocationName;
    private TextView mDeviceName;
    private ImageView mDeviceIcon;
    private TextView mUpdateProgress;
    private TextView mDoneButton;
    /**
     * Null until onServiceConnected sets it; setDeviceConfigName and finsishDL both read it.
     */
    private DeviceInfo mDeviceInfo = null;
    private BPointService.MyBinder mMyBinder;
    MyReceiver myReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fw_dl);

        Intent bindIntent = new Intent(this, BPointService.class);
        bindService(bindIntent, connection, BIND_AUTO_CREATE);

        mDeviceAdd = getIntent().getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_regular.ttf");
        mSpaceName = (TextView) findViewById(R.id.fw_update_space_name);
        mLocationName = (TextView) findViewById(R.id.fw_update_location_name);
        mDeviceName = (TextView) findViewById(R.id.fw_update_device_name);
        mDeviceIcon = (ImageView) findViewById(R.id.fw_update_device_icon);
        mUpdateProgress = (TextView) findViewById(R.id.fw_update_progress);
        mDoneButton = (TextView) findViewById(R.id.download_done_text);
        // Stays disabled and grey until the finish broadcast arrives. Once the update has started
        // it is the only way off this screen.
        mDoneButton.setEnabled(false);
        mDoneButton.setTextColor(Color.GRAY);

        mSpaceName.setTypeface(font, Typeface.BOLD);
        mLocationName.setTypeface(font, Typeface.BOLD);
        mDeviceName.setTypeface(font, Typeface.BOLD);

        //注册接收广播
        // Registered until onDestroy, so an update that runs on while the screen is paused still
        // reaches the done button.
        myReceiver = new MyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BPointDEF.BPointService.ACTION_FW_UPDATE_PROGRESS);
        intentFilter.addAction(BPointDEF.BPointService.ACTION_FW_UPDATE_FINISH);
        intentFilter.addAction(BPointDEF.BPointService.ACTION_FW_UPDATE_IMG_TYPE);
        registerReceiver(myReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done returns RESULT_OK to the caller and closes the screen.
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
        // Both are undone only here, matching the registration and binding in onCreate.
        unbindService(connection);
    }

    @Override
    public void onBackPressed() {
        // BACK key is disabled on this screen.
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (BPointService.MyBinder) service;

            if (mMyBinder != null) {
                mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
                // Shows the labels at zero progress before any progress broadcast arrives.
                setDeviceConfigName(0);
                mMyBinder.startFwUpdate(mDeviceAdd);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * progress is a fraction that is multiplied by 100 and formatted with one decimal, so 0.4567
     * shows as 45.7 %. The labels and icon are set again on every call.
     */
    public void setDeviceConfigName(float progress) {
        mSpaceName.setText(mDeviceInfo.getSpaceName());
        mLocationName.setText(mDeviceInfo.getLocationName());
        mDeviceName.setText(mDeviceInfo.getEquipmentName());
        mDeviceIcon.setImageResource(getIconResource());
        String str = getString(R.string.dl_upgrading_firmware) + String.format("\n\n%.01f %%", progress*100);
        mUpdateProgress.setText(str);
    }

    private int getIconResource() {
        // For equipment index 2 the name is icon03_2_active. getIdentifier returns 0 when no
        // drawable has that name.
        String resName = "icon03_" + mDeviceInfo.getEquipmentResIndex() + "_active";
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    private void finsishDL() {
        // Clears the update flag on the DeviceInfo obtained from the binder.
        mDeviceInfo.setNeedUpdate(false);
        mUpdateProgress.setText(getString(R.string.dl_congratulation));
        mDoneButton.setEnabled(true);
        // An opaque colour marks the button as active, replacing the grey set in onCreate.
        mDoneButton.setTextColor(0xFF0068AC);
    }

    // The device reports its running image; the other image is sent.
    private void readFwFile(String type) {
        // A device running image A is sent file B, and one running B is sent file A. Any other
        // type starts nothing and leaves the done button disabled.
        if (type.equals("A")) {
            try {
                // Holds at most 256 KiB, so a longer file is cut at that size.
                byte[] buffer = new byte[256 * 1024];
                InputStream in = getAssets().open(FW_FILE_B);
                int length = 0, count;
                // Loops because read may return fewer bytes than asked. It ends at end of stream,
                // when read returns -1, or when the array is full and the requested length drops
                // to 0.
                while ((count = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
                in.close();

                // loadFile receives the whole array; length is used only while filling it.
                mMyBinder.getBleFwUpdateInstance().loadFile(buffer, true);
                mMyBinder.getBleFwUpdateInstance().start();
            }  catch (Exception e) {
                // The update cannot start: say so and go back, so the user is not held here.
                Toast.makeText(this, R.string.dl_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (type.equals("B")) {
            try {
                byte[] buffer = new byte[256 * 1024];
                InputStream in = getAssets().open(FW_FILE_A);
                int length = 0, count;
                while ((count = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
                in.close();

                mMyBinder.getBleFwUpdateInstance().loadFile(buffer, true);
                mMyBinder.getBleFwUpdateInstance().start();
            }  catch (Exception e) {
                // The update cannot start: say so and go back, so the user is not held here.
                Toast.makeText(this, R.string.dl_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BPointDEF.BPointService.ACTION_FW_UPDATE_PROGRESS)) {
                // Defaults to 0 when the extra is missing.
                float progress = intent.getFloatExtra(BPointDEF.BPointUI.FW_PROGRESS, 0.0f);
                setDeviceConfigName(progress);
            } else if (action.equals(BPointDEF.BPointService.ACTION_FW_UPDATE_FINISH)) {
                finsishDL();
            } else if (action.equals(BPointDEF.BPointService.ACTION_FW_UPDATE_IMG_TYPE)) {
                String type = intent.getStringExtra(BPointDEF.BPointUI.FW_IMAGE_TYPE);
                readFwFile(type);
            }
        }
    }
}
