/*
 * Lets the user edit a multi-alarm device's slots and send them to it. onCreate binds to
 * BPointService and builds the views. Once onServiceConnected has the DeviceInfo for the address
 * extra, it copies its slots into mTimeSection, and setAlarmData fills the pickers and hides
 * unused rows. Switch taps change only those copies. Done reads the pickers of switched-on slots,
 * writes every slot back through setTimeTable, then saves the device and sends it through the
 * binder.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Edits the time-table slots of a multi-alarm device, picked by the address extra: each slot has
 * an on/off switch and a start and a stop time. Done writes the slots into the device, saves it,
 * sends the table and returns the address with RESULT_OK.
 */
public class MultiAlarmSettingActivity extends Activity {

    private final static String TAG = MultiAlarmSettingActivity.class.getSimpleName();
    /**
     * The four id arrays are indexed by slot, so index i in each names the same row. Their common
     * length of five caps how many slots the screen can show, and the per-slot arrays below are
     * sized from it.
     */
    private static final int[] ROW_IDS = {R.id.multi_alarm_row_1, R.id.multi_alarm_row_2, R.id.multi_alarm_row_3,
            R.id.multi_alarm_row_4, R.id.multi_alarm_row_5};
    private static final int[] SWITCH_IDS = {R.id.multi_alarm_switch_1, R.id.multi_alarm_switch_2,
            R.id.multi_alarm_switch_3, R.id.multi_alarm_switch_4, R.id.multi_alarm_switch_5};
    private static final int[] START_IDS = {R.id.multi_alarm_start_1, R.id.multi_alarm_start_2,
            R.id.multi_alarm_start_3, R.id.multi_alarm_start_4, R.id.multi_alarm_start_5};
    private static final int[] STOP_IDS = {R.id.multi_alarm_stop_1, R.id.multi_alarm_stop_2,
            R.id.multi_alarm_stop_3, R.id.multi_alarm_stop_4, R.id.multi_alarm_stop_5};

    private TextView mSpaceName;
    private TextView mLocationName;
    private TextView mDeviceName;
    private ImageView mBackButton;
    private TextView mDoneButton;
    private ImageView mAlarmIcon;
    private ImageView[] mSwitch = new ImageView[SWITCH_IDS.length];
    private TimePicker[] mStartPicker = new TimePicker[START_IDS.length];
    private TimePicker[] mStopPicker = new TimePicker[STOP_IDS.length];
    private BPointService.MyBinder mMyBinder;
    private String mDeviceAdd;
    /**
     * Editable copies of the device's slots, created in onCreate and loaded in onServiceConnected.
     * An entry past getTimeMax() keeps the defaults of a new TimeSection.
     */
    private DeviceInfo.TimeSection[] mTimeSection = new DeviceInfo.TimeSection[SWITCH_IDS.length];
    /**
     * Stays null until the service connects; setAlarmData and the Done handler both read it.
     */
    private DeviceInfo mDeviceInfo = null;

    /**
     * Service connection callbacks arrive on the main thread after onCreate has returned, so the
     * views and mDeviceAdd are ready when this runs.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMyBinder = (BPointService.MyBinder) service;
            if (mMyBinder != null) {
                // Looked up by the address read from the intent in onCreate. The loop below relies
                // on getTimeMax() being at most five, the length of mTimeSection.
                mDeviceInfo = mMyBinder.getDevice(mDeviceAdd);
                // Each slot is copied into this activity's own TimeSection, so switching and
                // picking change only the copies until Done hands them to setTimeTable.
                for (int i = 0; i < mDeviceInfo.getTimeMax(); i++) {
                    mTimeSection[i].bAlarmOn = mDeviceInfo.getTimeTable(i).bAlarmOn;
                    mTimeSection[i].startHour = mDeviceInfo.getTimeTable(i).startHour;
                    mTimeSection[i].startMinutes = mDeviceInfo.getTimeTable(i).startMinutes;
                    mTimeSection[i].stopHour = mDeviceInfo.getTimeTable(i).stopHour;
                    mTimeSection[i].stopMinutes = mDeviceInfo.getTimeTable(i).stopMinutes;
                }
                setAlarmData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound before the slots and views are set up. The connection callback cannot run until
        // onCreate finishes, so that work is done before it is used.
        Intent bindIntent = new Intent(this, BPointService.class);
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        // Each slot needs its own object because onServiceConnected writes into the fields rather
        // than replacing the entries.
        for (int i = 0; i < mTimeSection.length; i++) {
            mTimeSection[i] = new DeviceInfo.TimeSection();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.multi_alarm_setting);
        mDeviceAdd = getIntent().getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);

        Typeface typefaceHelveticaR = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_regular.ttf");

        mSpaceName = (TextView) findViewById(R.id.multi_alarm_space_name);
        mLocationName = (TextView) findViewById(R.id.multi_alarm_location_name);
        mDeviceName = (TextView) findViewById(R.id.multi_alarm_device_name);
        mBackButton = (ImageView) findViewById(R.id.multi_alarm_bpoint_back);
        mDoneButton = (TextView) findViewById(R.id.multi_alarm_done);
        mAlarmIcon = (ImageView) findViewById(R.id.multi_alarm_device_icon);
        for (int i = 0; i < SWITCH_IDS.length; i++) {
            mSwitch[i] = (ImageView) findViewById(SWITCH_IDS[i]);
            mStartPicker[i] = (TimePicker) findViewById(START_IDS[i]);
            mStopPicker[i] = (TimePicker) findViewById(STOP_IDS[i]);
            // Shows the pickers in 24-hour form, matching the 0 to 23 hours stored in the slots.
            mStartPicker[i].setIs24HourView(true);
            mStopPicker[i].setIs24HourView(true);
        }

        mSpaceName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mLocationName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mDeviceName.setTypeface(typefaceHelveticaR, Typeface.BOLD);
        mDoneButton.setTypeface(typefaceHelveticaR, Typeface.BOLD);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are set again on each resume; setOnClickListener replaces the earlier one, so
        // they do not pile up. slot is copied into a final local so the anonymous listener can
        // capture it.
        for (int i = 0; i < mSwitch.length; i++) {
            final int slot = i;
            mSwitch[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTimeSection[slot].bAlarmOn = !mTimeSection[slot].bAlarmOn;
                    drawSlot(slot);
                }
            });
        }

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers of an off slot are not read, so that slot keeps the times it was
                // loaded with. Every slot up to getTimeMax() is still written back, whether on or
                // off.
                for (int i = 0; i < mDeviceInfo.getTimeMax(); i++) {
                    if (mTimeSection[i].bAlarmOn) {
                        mTimeSection[i].startHour = mStartPicker[i].getCurrentHour();
                        mTimeSection[i].startMinutes = mStartPicker[i].getCurrentMinute();
                        mTimeSection[i].stopHour = mStopPicker[i].getCurrentHour();
                        mTimeSection[i].stopMinutes = mStopPicker[i].getCurrentMinute();
                    }
                    mDeviceInfo.setTimeTable(i, mTimeSection[i]);
                }
                // The same DeviceInfo, now holding the edited slots, goes to both the save and the
                // send.
                mMyBinder.saveDevice(mDeviceInfo);
                mMyBinder.setSchedulePowerTable(mDeviceInfo);
                Intent intent = new Intent();
                // Returns the address so the caller can tell which device was edited.
                intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS, mDeviceAdd);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the bindService call made in onCreate.
        unbindService(connection);
    }

    /**
     * Shows the device's slots, up to getTimeMax(), and its names; it needs mDeviceInfo, so it runs
     * only after the service has connected.
     */
    public void setAlarmData() {
        // Walks all five rows, not just getTimeMax(), so the surplus rows get hidden. For example,
        // with getTimeMax() of 3, rows 4 and 5 are set to GONE.
        for (int i = 0; i < ROW_IDS.length; i++) {
            if (i < mDeviceInfo.getTimeMax()) {
                // A -1 time means none was set, and the picker keeps its current time.
                if (mTimeSection[i].startHour != -1) {
                    mStartPicker[i].setCurrentHour(mTimeSection[i].startHour);
                    mStartPicker[i].setCurrentMinute(mTimeSection[i].startMinutes);
                }
                if (mTimeSection[i].stopHour != -1) {
                    mStopPicker[i].setCurrentHour(mTimeSection[i].stopHour);
                    mStopPicker[i].setCurrentMinute(mTimeSection[i].stopMinutes);
                }
                drawSlot(i);
            } else {
                findViewById(ROW_IDS[i]).setVisibility(View.GONE);
            }
        }
        mSpaceName.setText(mDeviceInfo.getSpaceName());
        mLocationName.setText(mDeviceInfo.getLocationName());
        mDeviceName.setText(mDeviceInfo.getEquipmentName());
        // Builds the drawable name from the equipment index: index 2 gives icon03_2_active.
        // getIdentifier returns 0 when no drawable has that name.
        String resName = "icon03_" + mDeviceInfo.getEquipmentResIndex() + "_active";
        mAlarmIcon.setImageResource(getResources().getIdentifier(resName, "drawable", getPackageName()));
    }

    private void drawSlot(int slot) {
        // INVISIBLE, unlike GONE, keeps the space of an off slot's pickers, so the row keeps its
        // size when the switch is flipped.
        int visibility = mTimeSection[slot].bAlarmOn ? View.VISIBLE : View.INVISIBLE;
        mSwitch[slot].setImageResource(mTimeSection[slot].bAlarmOn ? R.drawable.bpoint_alarm_function_on
                : R.drawable.bpoint_alarm_function_off);
        mStartPicker[slot].setVisibility(visibility);
        mStopPicker[slot].setVisibility(visibility);
    }
}
