/*
 * Lets the user turn one device's alarm on or off and pick its stop time, then stores the choice
 * through the bound BPointService. onCreate binds the service and wires the views. When the binder
 * arrives, the device found by the address from the launching intent has its first time-table slot
 * copied into mTimeSection and shown by setAlarmData. The switch and Done listeners set in
 * onResume edit that shared mTimeSection. Done writes it back to slot 0, saves the device, asks
 * the binder to schedule power and returns the address as the result.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

public class AlarmSettingActivity extends Activity {

    private final static String TAG = AlarmSettingActivity.class.getSimpleName();

    private TextView mSpaceName;
    private TextView mLocationName;
    private TextView mDeviceName;
    private ImageView mBackButton;
    private TextView mDoneButton;
    private ImageView mAlarmIcon;
    private TextView mAlarmText;
    private ImageView mSwitch;
    private TimePicker mTimePicker;
    /**
     * Null until onServiceConnected runs; the Done handler and setAlarmData rely on it and
     * mDeviceInfo being set by then.
     */
    private BPointService.MyBinder mMyBinder;
    private String mDeviceAdd;
    private SoundPool mSoundPool;
    /**
     * Working copy of slot 0 of the device's time table; the screen edits this object, and nothing
     * reaches the device until Done is pressed.
     */
    private DeviceInfo.TimeSection mTimeSection;
    private DeviceInfo mDeviceInfo = null;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (BPointService.MyBinder) service;
            // get the device info
            if(mMyBinder != null) {
                mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
                // Fields are copied one by one into the working section, so edits on this screen
                // stay out of the stored DeviceInfo until Done calls setTimeTable.
                mTimeSection.bAlarmOn = mDeviceInfo.getTimeTable(0).bAlarmOn;
                mTimeSection.startHour = mDeviceInfo.getTimeTable(0).startHour;
                mTimeSection.startMinutes = mDeviceInfo.getTimeTable(0).startMinutes;
                mTimeSection.stopHour = mDeviceInfo.getTimeTable(0).stopHour;
                mTimeSection.stopMinutes = mDeviceInfo.getTimeTable(0).stopMinutes;
                setAlarmData();

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent bindIntent = new Intent(this, BPointService.class);
        // Binding completes later, in onServiceConnected, so onCreate only prepares the views; the
        // matching unbind is in onDestroy.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        // Created before the binding can complete, because onServiceConnected writes into it.
        mTimeSection = new DeviceInfo.TimeSection();

        // Must run before the findViewById calls below, or they would return null.
        setLayout();
        mDeviceAdd = getIntent().getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);

        Typeface typefaceHelveticaR = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_regular.ttf");

        //locate the elements
        mSpaceName = (TextView) findViewById(R.id.alarm_space_name);
        mLocationName = (TextView) findViewById(R.id.alarm_location_name);
        mDeviceName = (TextView) findViewById(R.id.alarm_device_name);
        mBackButton = (ImageView) findViewById(R.id.alarm_bpoint_back);
        mDoneButton = (TextView) findViewById(R.id.bpoint_done_icon);
        mAlarmIcon = (ImageView) findViewById(R.id.alarm_device_icon);
        mAlarmText = (TextView) findViewById(R.id.bpoint_alarm_text_icon);
        mSwitch = (ImageView) findViewById(R.id.alarm_switch);
        mTimePicker = (TimePicker) findViewById(R.id.alarm_timePicker);

        //set the typeface
        mSpaceName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mLocationName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mDeviceName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mDoneButton.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mAlarmText.setTypeface(typefaceHelveticaR, Typeface.BOLD);

    }

    @Override
    protected void onResume() {
        super.onResume();

        mSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off hides the picker but keeps the stored stop time. Turning on shows it
                // again and restores that time, unless both stopHour and stopMinutes are -1, in
                // which case the picker keeps whatever it showed.
                if(mTimeSection.bAlarmOn) {
                    mTimeSection.bAlarmOn = false;
                    mSwitch.setImageResource(R.drawable.bpoint_alarm_function_off);
                    mTimePicker.setVisibility(View.INVISIBLE);
                } else {
                    mTimeSection.bAlarmOn = true;
                    mSwitch.setImageResource(R.drawable.bpoint_alarm_function_on);
                    mTimePicker.setVisibility(View.VISIBLE);
                    if (mTimeSection.stopHour != -1 || mTimeSection.stopMinutes != -1) {
                        mTimePicker.setCurrentHour(mTimeSection.stopHour);
                        mTimePicker.setCurrentMinute(mTimeSection.stopMinutes);
                    }
                }
            }
        });

        // A pool of one stream, rebuilt on every resume because onPause releases it; the click
        // plays on each change of the picker's hour or minute.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        final int soundID = mSoundPool.load("/system/media/audio/ui/KeypressStandard.ogg", 1);

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mSoundPool.play(soundID, 1, 1, 0, 0, 1);
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start time is the local wall-clock time when Done is pressed, and only the
                // stop time comes from the picker, e.g. Done at 14:05 with the picker on 22:30
                // stores 14:05 to 22:30.
                Time time = new Time();
                time.setToNow();
                mTimeSection.startHour = time.hour;
                mTimeSection.startMinutes = time.minute;
                mTimeSection.stopHour = mTimePicker.getCurrentHour();
                mTimeSection.stopMinutes = mTimePicker.getCurrentMinute();
                // Slot 0 is updated before the device is saved and before setSchedulePower
                // receives it.
                mDeviceInfo.setTimeTable(0, mTimeSection);
                mMyBinder.saveDevice(mDeviceInfo);
                mMyBinder.setSchedulePower(mDeviceInfo);
                Intent intent = new Intent();  // Create the intent.
                // Assign the data.
                intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, mDeviceAdd);
                // The caller gets RESULT_OK with the device address under DEVICE_ADDRESS.
                setResult(Activity.RESULT_OK, intent);  // Send the data.
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released here and recreated in onResume, so the pool is not held while the screen is in
        // the background.
        mSoundPool.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    /**
     * Fills the screen from mDeviceInfo and mTimeSection. The picker shows the stored stop time
     * only when the alarm is on. The message follows the device's current power state: the
     * power-off text when getPower is true, the power-on text otherwise.
     */
    public void setAlarmData(){
        if (mTimeSection.bAlarmOn) {
            mTimePicker.setCurrentHour(mTimeSection.stopHour);
            mTimePicker.setCurrentMinute(mTimeSection.stopMinutes);
            mTimePicker.setVisibility(View.VISIBLE);
            mSwitch.setImageResource(R.drawable.bpoint_alarm_function_on);
        } else {
            mTimePicker.setVisibility(View.INVISIBLE);
            mSwitch.setImageResource(R.drawable.bpoint_alarm_function_off);
        }
        if(mDeviceInfo.getPower()) {
            mAlarmText.setText(getResources().getString(R.string.alarm_to_power_off_message));
        } else {
            mAlarmText.setText(getResources().getString(R.string.alarm_to_power_on_message));
        }
        // Hours are shown 0–23, the same range getCurrentHour returns and the time table stores.
        mTimePicker.setIs24HourView(true);
        mSpaceName.setText(mDeviceInfo.getSpaceName());
        mLocationName.setText(mDeviceInfo.getLocationName());
        mDeviceName.setText(mDeviceInfo.getEquipmentName());
        mAlarmIcon.setImageResource(getIconResource());
    }

    // looks up the active drawable for the device's equipment icon
    private int getIconResource() {
        // Builds a drawable name from the equipment index, e.g. index 5 gives icon03_5_active;
        // getIdentifier returns 0 when no drawable has that name.
        String resName = "icon03_" + mDeviceInfo.getEquipmentResIndex() + "_active";
        return getResources().getIdentifier(resName, "drawable", getPackageName());
    }

    private void setLayout() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.alarm_setting);
    }
}
