/*
 * Shows the plug devices held by a bound BPointService as a list and lets the user act on each
 * one. onCreate only binds. When onServiceConnected delivers the binder, it creates the adapter,
 * inflates the layout through setLayout and draws, so no view field exists before the binder does.
 * After that, reDrawDevice rebuilds the list on resume, on each broadcast the receiver hears while
 * started, and when a child screen returns; the request code tells which screen it was. Row
 * buttons lead to config, power, countdown and alarm screens. A device flagged for firmware update
 * raises a prompt that opens FwUpdatActivity, gated by mUpgrading.
 */
package com.galtedor.bluetooth.le;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceControlActivity extends Activity {
    private final static String	TAG = "DeviceControlActivity";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches them to know which
	 * child screen has returned.
	 */
	private static final int GET_CLOCK=0;
	private static final int GET_EDIT=1;
	private static final int GET_SCAN_DEVICE=2;
	private static final int GET_DEVICE_CONFIG=3;
	private static final int GET_DEVICE_DL=4;

	private Context mContext;
	private Handler mHandler;

	private CirclePageIndicator indicator;
	private ListView deviceListView;
	private ProgressBar mProgressBar;
	private ImageView mEditIcon, mAddIcon, mHandshakeIcon;
	private DeviceAdapter deviceAdapter=null;
	/**
	 * Set in onServiceConnected and null until the bind completes, which is why reDrawDevice and
	 * several result branches test it before use.
	 */
	private BPointService.MyBinder myBinder;
	private ViewPager viewPager;
	private ArrayList<View> views;

	MyReceiver myReceiver;
	/**
	 * Set true when reDrawDevice launches a firmware prompt, and cleared only when the update
	 * screen returns RESULT_OK, so later redraws do not stack a second prompt while one is
	 * pending.
	 */
	private boolean   mUpgrading = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e(TAG, "onCreate()");

		mContext = this;
		mHandler = new Handler();

		Intent bindIntent = new Intent(this, BPointService.class);
		// Binding is asynchronous and no content view is set here; setLayout runs from
		// onServiceConnected, so view fields stay null until then.
		bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		// Registered in onStart and unregistered in onStop, so broadcasts drive redraws only while
		// the activity is started; each start builds a new receiver instance.
		myReceiver=new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BPointDEF.BPointService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_STATUS_READY);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_SERVICE_START);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_SERVICE_STOP);
		intentFilter.addAction(BPointDEF.BPointService.DEVICE_ALARM_FINISH);
		intentFilter.addAction(BPointDEF.BPointService.ACTION_FW_UPDATE);
		registerReceiver(myReceiver, intentFilter);

		Log.d(TAG, "onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(myReceiver);
		Log.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// reDrawDevice does nothing while myBinder is null, so on the first resume before binding
		// completes this call draws nothing and onServiceConnected draws instead.
		reDrawDevice();
		Log.d(TAG, "onResume()");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// Both binder calls come before unbindService so they run while the connection is still
		// held.
		myBinder.deleteScanningDevice();
		myBinder.saveDevices();
		unbindService(connection);
		// Drops pending runnables, including the delayed reconnect posted by releaseDevices, so it
		// cannot fire after the activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Alarm screens return here; on OK the returned address picks the device, whose info is
		// saved between two redraws.
		if (requestCode==GET_CLOCK) {
			if (resultCode==RESULT_CANCELED) {
				// cancel
			} else if (resultCode==RESULT_OK) {
				reDrawDevice();
				String deviceAdd=data.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
				DeviceInfo deviceInfo = myBinder.getDevice(deviceAdd);
				myBinder.saveDevice(deviceInfo);
				reDrawDevice();
			}
		}
		else if(requestCode==GET_EDIT){
			reDrawDevice();
		}
		else if (requestCode==GET_SCAN_DEVICE) {

			if (resultCode==RESULT_OK) {// new device OK
				String deviceAdd = data.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
				if (myBinder != null) {
					// The scanned entry is looked up by address and added, then fetched again,
					// marked new and saved before the list is redrawn.
					myBinder.addDevice(myBinder.getDevice(deviceAdd), true);
					DeviceInfo deviceInfo = myBinder.getDevice(deviceAdd);
					deviceInfo.setIsNew(true);
					myBinder.saveDevice(deviceInfo);
					// The other devices the scan found were not chosen.
					myBinder.deleteScanningDevice();
					reDrawDevice();
				}
			} else if (resultCode==RESULT_CANCELED) {// new device FAIL

				// A cancelled scan also discards the scanning devices, as the OK path does after
				// keeping the chosen one.
				myBinder.deleteScanningDevice();
			}
		}
		else if (requestCode==GET_DEVICE_CONFIG){
			if (resultCode==RESULT_OK) {// change OK
				String deviceAdd = data.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
				if (myBinder != null) {
					DeviceInfo deviceInfo = myBinder.getDevice(deviceAdd);
					myBinder.saveDevice(deviceInfo);
					reDrawDevice();
				}
			}
		} else if (requestCode == GET_DEVICE_DL) {
			if (resultCode == RESULT_OK) {
				if (myBinder != null) {
					mUpgrading = false;
					reDrawDevice();
				}
			}

		}
	}

	/**
	 * Rebuilds the list from the binder's connecting devices. The adapter keeps database ids, not
	 * DeviceInfo objects. The handshake icon is hidden first and shown again if any listed device
	 * is CONNECTED. At most one firmware prompt is raised per call.
	 */
	private void reDrawDevice() {
		ArrayList<DeviceInfo> deviceList;
		boolean    bNeedUpdate = false;
		String     strAddress = "";

		if (myBinder != null) {
			mHandshakeIcon.setVisibility(View.GONE);
			// Clearing and re-adding yields a fresh order: addItem skips duplicates and sorts
			// descending, so ids 3, 7, 5 end as [7, 5, 3].
			deviceAdapter.clear();
			deviceList = myBinder.getConnectingDevice();
			for (DeviceInfo device : deviceList) {
				Log.d(TAG, "device address=" + device.getDeviceAddress());
				deviceAdapter.addItem(device.getDatabaseID());
				if (device.getConnectionState() == DeviceInfo.State.CONNECTED) {
					mHandshakeIcon.setVisibility(View.VISIBLE);
				}
				if (device.getNeedUpdate() && !bNeedUpdate) {
					// firmware update required; the first such device is prompted for, and the
					// devices after it are still listed.
					bNeedUpdate = true;
					strAddress = device.getDeviceAddress();
				}
			}
			deviceAdapter.notifyDataSetChanged();
			// The empty page depends on the binder's total device count, not on how many
			// connecting devices were listed.
			showEmptyLayout(myBinder.getDeviceCount()==0);

			// Example: devices A then B both need an update and mUpgrading is false; only A is
			// prompted, and mUpgrading stays true so the next redraw does not prompt for B.
			if (bNeedUpdate && (!mUpgrading)) {
				mUpgrading = true;
				startFwUpdatActivity(strAddress);
			}
		}
	}

	/**
	 * Binds the view fields and attaches the adapter, so deviceAdapter must already exist;
	 * onServiceConnected creates it before calling setLayout.
	 */
	private void findViews(int width, int height) {
		mEditIcon = (ImageView) findViewById(R.id.bpoint_edit);
		mAddIcon = (ImageView) findViewById(R.id.bpoint_add);
		mHandshakeIcon = (ImageView) findViewById(R.id.bpoint_handshake);
		mProgressBar = (ProgressBar) findViewById(R.id.bpoint_progressbar);

		deviceListView=(ListView)findViewById(R.id.deviceListView);
		deviceListView.setAdapter(deviceAdapter);
	}

	private ServiceConnection connection=new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			myBinder = (BPointService.MyBinder)service;
			// Order matters: findViews (via setLayout) attaches this adapter to the list, and
			// reDrawDevice needs both the adapter and mHandshakeIcon to exist.
			deviceAdapter=new DeviceAdapter(mContext);
			setLayout();
			reDrawDevice();
		}
	};

	private void changeConfig(DeviceInfo deviceInfo) {
		Intent intent=new Intent(this,DeviceConfigActivity.class);
		intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,deviceInfo.getDeviceAddress());
		startActivityForResult(intent, GET_DEVICE_CONFIG);
	}

	private void proximityProcess(DeviceInfo device) {
		showDelayDialog(device);
	}

	/**
	 * Picks the multi-alarm screen when the firmware value equals ALARM_MULTIPLE, otherwise the
	 * single-alarm screen. The address extra tells the screen which device to edit.
	 */
	private void sendAlarmIntent(DeviceInfo deviceInfo) {
		Intent intent=new Intent();
		if (deviceInfo.getFwVer().equals(BPointDEF.BPointAlarmType.ALARM_MULTIPLE))
			intent.setClass(DeviceControlActivity.this,MultiAlarmSettingActivity.class);
		else
			intent.setClass(DeviceControlActivity.this,AlarmSettingActivity.class);
		intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,deviceInfo.getDeviceAddress());
		startActivityForResult(intent, GET_CLOCK);
	}

	/**
	 * When proximity is on, the user must confirm first; OK calls setProximity on the binder and
	 * then opens the alarm screen, while Cancel leaves everything unchanged.
	 */
	private void startAlarmActivity(final DeviceInfo device) {

		if(device.getProximity()) {
			
			new AlertDialog.Builder(DeviceControlActivity.this,AlertDialog.THEME_HOLO_LIGHT).setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(getResources().getString(R.string.app_name))
					.setMessage(getResources().getString(R.string.proximity_will_disable))
					.setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							myBinder.setProximity(device);
							sendAlarmIntent(device);
						}
					})
					.setNegativeButton(getResources().getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create().show();
		}
		else {

			sendAlarmIntent(device);
		}
	}

	/**
	 * Holds database ids only; getView and every click handler resolve them through myBinder, so
	 * the adapter works only after binding.
	 */
	public class DeviceAdapter extends BaseAdapter {
		private LayoutInflater deviceInflater;
		private ArrayList<Long> dataList;
		
		public DeviceAdapter(Context c){
			deviceInflater=LayoutInflater.from(c);
			dataList=new ArrayList<Long>();
			
		}
		public void clear(){
			dataList.clear();
		}
		/**
		 * Duplicates are ignored. Insertion at 0 is followed by a full sort, so the final order
		 * depends only on the ids, largest first.
		 */
		public void addItem(long databaseId) {
			if (!dataList.contains(databaseId)) {
				dataList.add(0,databaseId);

				Collections.sort(dataList, new SortComparator());
			}
		}

		public void removeItem(int deviceIndex) {
			if (dataList.contains(deviceIndex)) {
				dataList.remove(deviceIndex);
			}
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}
		/**
		 * Returns the list position rather than the database id.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Orders larger ids first: compare(3, 7) returns 4, so 7 sorts ahead of 3.
		 */
		private class SortComparator implements Comparator<Object> {
			public int compare(Object lhs, Object rhs) {
				long a = (Long)lhs;
				long b = (Long)rhs;
				return (int) (b - a);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// The device fetched here is used only for drawing; each click handler looks its
			// device up again by position at click time.
			long deviceIndex = dataList.get(position);
			DeviceInfo device = myBinder.getDevice(deviceIndex);

			if (convertView==null) {
				convertView=deviceInflater.inflate(R.layout.device_item, null);
				viewHolder = new ViewHolder();
				viewHolder.plugDescription=(TextView)convertView.findViewById(R.id.control_plug_description);
				viewHolder.plugIcon=(ImageView)convertView.findViewById(R.id.control_plug_icon);
				viewHolder.powerButton=(ImageView)convertView.findViewById(R.id.control_power_button);
				viewHolder.proximityButton=(ImageView)convertView.findViewById(R.id.control_proximity_button);
				viewHolder.alarmButton=(ImageView)convertView.findViewById(R.id.control_alarm_button);
				viewHolder.alarmText=(TextView)convertView.findViewById(R.id.control_alarm_text);
				viewHolder.progressBar=(ProgressBar)convertView.findViewById(R.id.connect_progressbar);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			// Listeners are set on every bind because recycled row views would otherwise keep
			// handlers bound to an earlier position.
			viewHolder.plugIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long deviceIndex = dataList.get(position);
					DeviceInfo device = myBinder.getDevice(deviceIndex);
					changeConfig(device);
				}
			});

			viewHolder.powerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long deviceIndex = dataList.get(position);
					DeviceInfo device = myBinder.getDevice(deviceIndex);
					// Power toggles only for a CONNECTED device: the local flag is flipped first,
					// then the binder's setPower is called with the updated object.
					if (myBinder != null && device.getConnectionState() == DeviceInfo.State.CONNECTED) {
						device.setPower(!device.getPower());
						myBinder.setPower(device, true);
					}
				}
			});

			viewHolder.proximityButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long deviceIndex = dataList.get(position);
					DeviceInfo device = myBinder.getDevice(deviceIndex);
					// The countdown dialog opens only for a connected device.
					if ( myBinder != null && device.getConnectionState() == DeviceInfo.State.CONNECTED) {
						proximityProcess(device);
					}
				}
			});


			viewHolder.alarmButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long deviceIndex = dataList.get(position);
					DeviceInfo device = myBinder.getDevice(deviceIndex);

					if (myBinder != null && device.getConnectionState() == DeviceInfo.State.CONNECTED) {
						startAlarmActivity(device);
					}
				}
			});

			// Unlike the alarm button, this path opens alarm settings without checking the
			// connection state; the text is shown only in single-alarm mode while an alarm is on.
			viewHolder.alarmText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					long deviceIndex = dataList.get(position);
					DeviceInfo device = myBinder.getDevice(deviceIndex);
					startAlarmActivity(device);
				}
			});


			drawView(viewHolder, device, true);

			return convertView;
		}

		public class ViewHolder {


			TextView plugDescription;
			ImageView plugIcon, powerButton, proximityButton, alarmButton;
			TextView alarmText;
			ProgressBar progressBar;

		}

		/**
		 * Fills any empty space, location or equipment name from string resources, builds the
		 * "space / location / equipment" line, picks the icon, and shows a spinner only while
		 * CONNECTING. The typeface is loaded from assets on every call.
		 */
		private void drawView(ViewHolder viewHolder, DeviceInfo device, boolean isNew) {
			String     descriptStr;
			Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/helvetica_neue_regular.ttf");
			viewHolder.plugDescription.setTypeface(tf, Typeface.BOLD);

			// The translate methods also rewrite the stored res index; if no matching resource
			// exists, the name stays empty and shows as a blank segment.
			if(device.getSpaceName().equals(""))
				translateSpaceToLocalize(device);

			if(device.getLocationName().equals(""))
				translateLocationToLocalize(device);

			if(device.getEquipmentName().equals(""))
				translateEquipmentToLocalize(device);

			descriptStr = device.getSpaceName() + " / " + device.getLocationName() + " / " + device.getEquipmentName();
			viewHolder.plugDescription.setText(descriptStr);
			// A stored equipment image wins; otherwise a drawable is looked up by name from the
			// equipment res index.
			if (device.getImage(DeviceInfo.Image.EQUIPMENT) == null) {
				viewHolder.plugIcon.setImageResource(getEquipmentIconResource(device.getEquipmentResIndex()));
			} else {
				viewHolder.plugIcon.setImageBitmap(device.getImage(DeviceInfo.Image.EQUIPMENT));
			}

			if (device.getConnectionState()== DeviceInfo.State.CONNECTING) {
				viewHolder.progressBar.setVisibility(ProgressBar.VISIBLE);
			} else {
				viewHolder.progressBar.setVisibility(ProgressBar.GONE);
			}
			if (device.getPower()){
				viewHolder.powerButton.setImageResource(R.drawable.button_power_on);
			}
			else{
				viewHolder.powerButton.setImageResource(R.drawable.button_power_off);
			}
			// Any non-zero delay value shows the countdown-active icon.
			if (device.getDelaySwitch() != 0) {
				viewHolder.proximityButton.setImageResource(R.drawable.countdown_icon_01);
			}
			else {
				viewHolder.proximityButton.setImageResource(R.drawable.countdown_icon_02);
			}

			if (device.getFwVer().equals(BPointDEF.BPointAlarmType.ALARM_SINGLE)) {
				drawSingleAlarm(viewHolder, device);
			} else {
				drawMultiAlarm(viewHolder, device);
			}
		}

		/**
		 * Uses timetable entry 0 only. When its alarm is on, the button is replaced by text
		 * showing the stop time; the label is the opposite of the current power state. Example:
		 * stopHour 7, stopMinutes 5, power on gives "07:05 OFF". INVISIBLE rather than GONE keeps
		 * the text's space in the row.
		 */
		private void drawSingleAlarm(ViewHolder viewHolder, DeviceInfo device) {
			String alarmTime;
			viewHolder.alarmButton.setImageResource(R.drawable.button_clock_off);
			if (device.getTimeTable(0).bAlarmOn) {
				viewHolder.alarmButton.setVisibility(View.GONE);
				viewHolder.alarmText.setVisibility(View.VISIBLE);
				if (device.getPower()) {
					alarmTime = String.format("%02d:%02d OFF", device.getTimeTable(0).stopHour, device.getTimeTable(0).stopMinutes);
				} else {
					alarmTime = String.format("%02d:%02d ON", device.getTimeTable(0).stopHour, device.getTimeTable(0).stopMinutes);
				}
				viewHolder.alarmText.setText(alarmTime);
			} else {
				viewHolder.alarmButton.setVisibility(View.VISIBLE);
				viewHolder.alarmText.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * The button is always visible; it shows the clock-on icon if any of the getTimeMax
		 * entries has its alarm on, stopping at the first hit. With a max of 0 the loop does not
		 * run and the off icon shows.
		 */
		private void drawMultiAlarm(ViewHolder viewHolder, DeviceInfo device) {
			int      timeCount;
			boolean  found = false;

			viewHolder.alarmText.setVisibility(View.GONE);
			viewHolder.alarmButton.setVisibility(View.VISIBLE);
			timeCount = device.getTimeMax();
			for (int i = 0; i < timeCount; i++) {
				if (device.getTimeTable(i).bAlarmOn) {
					found = true;
					break;
				}
			}
			if (found) {
				viewHolder.alarmButton.setImageResource(R.drawable.button_clock_on);
			} else {
				viewHolder.alarmButton.setImageResource(R.drawable.button_clock_off);
			}
		}
	}

	/**
	 * Builds a drawable name such as "icon03_fan_active" for index "fan"; getIdentifier returns 0
	 * when no drawable has that name.
	 */
	private int getEquipmentIconResource(String index) {
		String resName = "icon03_"+index+"_active";
		return getResources().getIdentifier(resName, "drawable", getPackageName());
	}

	/**
	 * Lower-cases the res index and writes it back to the device, then looks up
	 * "config_space_name_" plus that index; the name is set only when the resource exists.
	 */
	private void translateSpaceToLocalize(DeviceInfo deviceInfo) {
		String name = deviceInfo.getSpaceResIndex();
		int  id;

		name = name.toLowerCase();
		deviceInfo.setSpaceResIndex(name);
		name = "config_space_name_"+name;
		id = getResources().getIdentifier(name, "string", getPackageName());
		if (id > 0) {
			deviceInfo.setSpaceName(getResources().getString(id));
		}
	}

	private void translateLocationToLocalize(DeviceInfo deviceInfo) {
		String name = deviceInfo.getLocationResIndex();
		int  id;

		name = name.toLowerCase();
		// Joined names map to the underscored resource keys: "LivingRoom" becomes "livingroom",
		// then "living_room", then key "config_location_name_living_room". The mapped form is also
		// stored back as the res index.
		if (name.equals("diningroom")) {
			name = "dining_room";
		} else if (name.equals("guestroom")) {
			name = "guest_room";
		} else if (name.equals("livingroom")) {
			name = "living_room";
		} else if (name.equals("studyroom")) {
			name = "study_room";
		}
		deviceInfo.setLocationResIndex(name);
		name = "config_location_name_"+name;
		id = getResources().getIdentifier(name, "string", getPackageName());
		if (id > 0) {
			deviceInfo.setLocationName(getResources().getString(id));
		}
	}

	private void translateEquipmentToLocalize(DeviceInfo deviceInfo) {
		String name = deviceInfo.getEquipmentResIndex();
		int    id;

		name = name.toLowerCase();
		// Android resource names allow only letters, digits, underscores and periods, so
		// "modem&router" must become "modem_router" before the "config_device_name_" lookup.
		if (name.equals("coffeemaker")) {
			name = "coffee_maker";
		} else if (name.equals("modem&router")) {
			name = "modem_router";
		} else if (name.equals("nightlight")) {
			name = "night_light";
		} else if (name.equals("readinglight")) {
			name = "reading_light";
		} else if (name.equals("ricecooker")) {
			name = "rice_cooker";
		} else if (name.equals("tablelamp")) {
			name = "table_lamp";
		} else if (name.equals("waterboiler")) {
			name = "water_boiler";
		}
		deviceInfo.setEquipmentResIndex(name);
		name = "config_device_name_"+name;
		id = getResources().getIdentifier(name, "string", getPackageName());
		if (id > 0) {
			deviceInfo.setEquipmentName(getResources().getString(id));
		}
	}

	/**
	 * Reads the framework's status_bar_height dimension and returns 0 when the platform does not
	 * define it.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Looks the views up again on every call because the hide branch nulls the fields. When empty,
	 * one quick-start page goes into the pager and radius 0 keeps the indicator dots from showing.
	 */
	private void showEmptyLayout(boolean show) {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		indicator = (CirclePageIndicator)findViewById(R.id.indicator);
		views = new ArrayList<View>();

		if (show) {
			LayoutInflater inflater = getLayoutInflater();
			views.add(inflater.inflate(R.layout.qsg_page1, null));
			viewPager.setAdapter(new ViewPagerAdapter(views));
			indicator.setViewPager(viewPager);
			indicator.setRadius(0);
			indicator.setVisibility(View.VISIBLE);
			viewPager.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			views.clear();
			views = null;
			indicator = null;
			viewPager = null;
		}
	}

	/**
	 * Locks portrait, inflates the layout and binds views. The edit and add intents are built once
	 * and reused on each tap; their results return as GET_EDIT and GET_SCAN_DEVICE.
	 */
	private void setLayout() {
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		Log.e("Harry", "height = "+height);
		Log.e("Harry", "status bar height = "+getStatusBarHeight());
		setContentView(R.layout.control_plug);
		Log.e("Harry", "width = "+width);
		findViews(width, height);

		final Intent editIntent = new Intent(this, PlugEditActivity.class);
		mEditIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(editIntent, GET_EDIT);
			}
		});
		final Intent addIntent = new Intent(this, DeviceScanActivity.class);
		mAddIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(addIntent, GET_SCAN_DEVICE);
			}
		});

		mHandshakeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHandShakeDialog();
			}
		});
	}

	/**
	 * Reuses the delay-dialog layout with the minute field and second message hidden, leaving a
	 * confirmation text. OK runs releaseDevices, and the dialog cannot be dismissed by back or
	 * outside touch.
	 */
	void showHandShakeDialog() {
		AlertDialog.Builder bdBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();

		View viewWithOutLayout = inflater.inflate(R.layout.delay_dialog, null);
		bdBuilder.setView(viewWithOutLayout);

		viewWithOutLayout.findViewById(R.id.setminute).setVisibility(View.GONE);
		final EditText timeText = (EditText)viewWithOutLayout.findViewById(R.id.setminute);
		timeText.setVisibility(View.GONE);
		TextView text2 = (TextView) viewWithOutLayout
				.findViewById(R.id.msg2);
		text2.setVisibility(View.GONE);
		TextView text1 = (TextView) viewWithOutLayout
				.findViewById(R.id.msg1);
		text1.setText(getString(R.string.handshake_msg));
		bdBuilder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						releaseDevices();
					}
				})
				.setNegativeButton(getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		bdBuilder.setCancelable(false);
		bdBuilder.show();
	}

	/**
	 * Disconnects every device, shows the progress bar and hides the handshake icon. After 20000
	 * ms the posted runnable restores both and reconnects each device from a fresh getAllDevices
	 * list, so devices added during the wait are included.
	 */
	void releaseDevices() {
		final ArrayList<DeviceInfo> deviceList;

		mProgressBar.setVisibility(View.VISIBLE);
		mHandshakeIcon.setVisibility(View.GONE);
		deviceList = myBinder.getAllDevices();
		for (DeviceInfo deviceInfo : deviceList) {
			myBinder.disconnectDevice(deviceInfo.getDeviceAddress());
		}
		reDrawDevice();

		// reconnect all devices after 20 seconds
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressBar.setVisibility(View.GONE);
				mHandshakeIcon.setVisibility(View.VISIBLE);
				ArrayList<DeviceInfo> deviceList = myBinder.getAllDevices();
				for (DeviceInfo deviceInfo : deviceList) {
					myBinder.connectDevice(deviceInfo);
				}
			}
		}, 20000);
	}

	/**
	 * Offers only an OK button and is not cancelable, so the prompt ends only by opening
	 * FwUpdatActivity for this address. The name is shown as location/space/equipment.
	 */
	private void startFwUpdatActivity(final String deviceAdd) {
		final Intent intent = new Intent(this,FwUpdatActivity.class);
		DeviceInfo deviceInfo = myBinder.getDevice(deviceAdd);

		String locSpaceEquip = deviceInfo.getLocationName()+"/"+deviceInfo.getSpaceName()+"/"+deviceInfo.getEquipmentName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		TextView myMsg = new TextView(this);
		myMsg.setText(getString(R.string.app_name));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		builder.setCustomTitle(myMsg);
		builder.setMessage(getString(R.string.control_dl_msg1)+locSpaceEquip+getString(R.string.control_dl_msg2));
		builder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,deviceAdd);
						startActivityForResult(intent, GET_DEVICE_DL);
					}
				});
		builder.setCancelable(false);
		AlertDialog dialog = builder.show();
		// The message view is found only after show(), since the dialog creates its views then; it
		// is re-centred to match the centred custom title.
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Every listed action except ACTION_FW_UPDATE just redraws. ACTION_FW_UPDATE prompts straight
	 * away for the address in the extra, without checking or setting mUpgrading.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(action.equals(BPointDEF.BPointService.ACTION_GATT_CONNECTED)){
				reDrawDevice();
				Log.d(TAG, "device connected");
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_GATT_DISCONNECTED)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_STATUS_READY)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_DEVICE_UPDATE)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_SERVICE_START)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_SERVICE_STOP)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.DEVICE_ALARM_FINISH)){
				
				reDrawDevice();
			}
			else if(action.equals(BPointDEF.BPointService.ACTION_FW_UPDATE)){
				String address = intent.getStringExtra(BPointDEF.BPointUI.DEVICE_ADDRESS);
				startFwUpdatActivity(address);
			}
		}
	}

	/**
	 * Asks for a minute count and stores it on the device before calling setSchedulePowerByTime on
	 * the binder. Empty or non-numeric input makes parseInt throw; the catch swallows it and
	 * nothing is sent. TYPE_CLASS_NUMBER limits the keyboard to digits.
	 */
	private void showDelayDialog(final DeviceInfo device)
	{
		AlertDialog.Builder bdBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = this.getLayoutInflater();

		View viewWithOutLayout = inflater.inflate(R.layout.delay_dialog, null);
		bdBuilder.setView(viewWithOutLayout);

		final EditText timeText = (EditText)viewWithOutLayout.findViewById(R.id.setminute);
		timeText.setInputType(InputType.TYPE_CLASS_NUMBER);

		// force the soft keyboard open for the minute input
		final InputMethodManager imm = (InputMethodManager)DeviceControlActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		bdBuilder.setPositiveButton(getString(R.string.common_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try{
							int delayTime=Integer.parseInt(timeText.getText().toString());
							device.setDelaySwitch(delayTime);
							myBinder.setSchedulePowerByTime(device, delayTime);
							imm.hideSoftInputFromWindow(timeText.getWindowToken(), 0);
						}
						catch (Exception e){
						}

					}
				})
				.setNegativeButton(getString(R.string.common_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								imm.hideSoftInputFromWindow(timeText.getWindowToken(), 0);
							}
						});

		bdBuilder.setCancelable(false);
		bdBuilder.show();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

	}
}
