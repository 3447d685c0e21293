/*
 * Keeps the list of known BLE peripherals, connects to them through a BleWrapper and turns their
 * events into app-wide broadcasts. Each device's BleServiceWrapper reports events to the callbacks
 * built in newServiceCallback, which mostly post a message to mActionHandler; its thread runs the
 * matching process method, which updates the DeviceInfo found by address and sends an intent.
 * Bound clients use MyBinder to add, connect, save and remove devices and to write power,
 * proximity and schedule commands. A receiver for adapter state calls serviceStart when Bluetooth
 * turns on and serviceStop when it is turning off. While mBleWrapper is null the binder's
 * Bluetooth commands do nothing.
 */
package com.galtedor.bluetooth.le;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.galtedor.bluetooth.wrapper.BleServiceWrapper;
import com.galtedor.bluetooth.wrapper.BleServiceWrapperUiCallbacks;
import com.galtedor.bluetooth.wrapper.BleUpdateFw;
import com.galtedor.bluetooth.wrapper.BleUpdateFwUiCallback;
import com.galtedor.bluetooth.wrapper.BleWrapper;
import com.galtedor.bluetooth.wrapper.BleWrapperUiCallbacks;
import com.brewdog.bcamera.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class BPointService extends Service {

	public final static String TAG = "BPointService";
	/**
	 * Message codes for mActionHandler; a callback in newServiceCallback sets one as message.what,
	 * and handleMessage maps it to a process method.
	 */
	private static final int ACT_CONNECTED = 1;
	private static final int ACT_DISCONNECTED = 2;
	private static final int ACT_AVAILABLE = 3;
	private static final int ACT_NOTIFICATION = 4;
	private static final int ACT_POWER_WRITE = 5;
	private static final int ACT_QUERY = 6;
	private static final int ACT_ALARM_WRITE = 7;
	private static final int ACT_DELAY_TIMEOUT = 8;
	private static final int ACT_CONNECT_TIMEOUT = 9;
	private static final int ACT_FIRST_NOTIFICATION = 10;
	private static final int ACT_TARGET_IMG_INFO = 11;
	/**
	 * Pause in milliseconds put between successive writes to a device, so commands go out one at a
	 * time rather than back to back.
	 */
	private final int SLEEP_TIME = 100;
	/**
	 * Handler on its own thread; process methods run there, so their sleeps hold up neither the
	 * BLE callbacks nor the caller.
	 */
	private Handler mActionHandler;
	private HandlerThread mActionHandlerThread;
	/**
	 * Stays null until MyBinder.startFwUpdate creates it; each later call replaces it.
	 */
	private BleUpdateFw mBleUpdateFw;
	MyReceiver myReceiver;
	private BleWrapper mBleWrapper;
	/**
	 * Created in onCreate before serviceStart reads from it, and closed in onDestroy.
	 */
	private ItemDAO mItemDAO;
	private MyBinder mBinder;
	/**
	 * In-memory device list, matched by address through getDeviceInfo. serviceStart replaces it
	 * with the database rows; scan results are added to it in SCANNING state.
	 */
	private ArrayList<DeviceInfo> mDeviceList;

	/**
	 * The binder is made once here, so every onBind hands out the same instance.
	 */
	public BPointService() {
		mBinder = new MyBinder();
		mBleUpdateFw = null;
	}

	/**
	 * Only broadcasts the connection; the device becomes CONNECTED later, in processAvailable,
	 * after services are found.
	 */
	private void processConnect(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_GATT_CONNECTED);
			sendBroadcast(intent);
		}
	}

	/**
	 * Marks the device DISCONNECTED before broadcasting, so receivers that read the list see the
	 * new state.
	 */
	private void processDisconnect(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			foundDevice.setConnectionState(DeviceInfo.State.DISCONNECTED);
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_GATT_DISCONNECTED);
			sendBroadcast(intent);
		}
	}

	/**
	 * Runs once services are available and sets up the device to match its firmware.
	 * Multiple-alarm firmware gets the clock set and 5 schedule slots; any other reported version
	 * is treated as single-alarm with 1 slot. A query command follows. Only then is the device
	 * marked CONNECTED and ACTION_STATUS_READY sent. Every write is preceded by a SLEEP_TIME
	 * pause.
	 */
	private void processAvailable(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			Log.d(TAG, "processAvailable");
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {
			}
			if (serviceWrapper.getFwVersion().equals(BPointDEF.BPointAlarmType.ALARM_MULTIPLE)) {
				// multiple alarm firmware
				serviceWrapper.setTimeCommand();
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (Exception e) {
				}
				foundDevice.setFwVer(BPointDEF.BPointAlarmType.ALARM_MULTIPLE);
				// timeMax bounds the slot loops in processNotification, setPower and
				// setSchedulePowerTable.
				foundDevice.setTimeMax(5);
			} else {
				// single alarm firmware
				foundDevice.setFwVer(BPointDEF.BPointAlarmType.ALARM_SINGLE);
				foundDevice.setTimeMax(1);
			}
			// query command
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {
			}
			serviceWrapper.setQueryCommand();
			foundDevice.setConnectionState(DeviceInfo.State.CONNECTED);
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_STATUS_READY);
			sendBroadcast(intent);
		}
	}

	/**
	 * Handles the first notification after connecting. It records the firmware version number and
	 * flags an update when that version sorts below BPointDEF.strLatestFwVersion. The comparison
	 * is String.compareTo, so it is character by character, not numeric.
	 */
	private void processFirstNotification(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			Log.d(TAG, "processFirstNotification");
			boolean bPower = serviceWrapper.isPowerON();
			boolean bProximity = serviceWrapper.isProximityOn();
			foundDevice.setFwVer1(serviceWrapper.getFwVersionNum());
			if (serviceWrapper.getFwVersionNum().compareTo(
					BPointDEF.strLatestFwVersion) < 0) {
				foundDevice.setNeedUpdate(true);
			}
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {
			}
			// Writes the proximity value the device just reported straight back to it.
			serviceWrapper.setProximityCommand(bProximity);
			// A device marked new gets one power-off command, and its flag is cleared, so this
			// happens only on its first connection.
			if (foundDevice.getIsNew()) {
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (Exception e) {
				}
				serviceWrapper.setPowerCommand(false);
				foundDevice.setIsNew(false);
			}
			foundDevice.setPower(bPower);
			foundDevice.setProximity(bProximity);
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
			sendBroadcast(intent);
		}
	}

	/**
	 * Copies power and proximity from a later notification. Single-alarm firmware: a delay of 0
	 * means slot 0's alarm has ended. Multiple-alarm firmware: an alarm-enable other than 1 clears
	 * the delay switch, and a table-clear of 1 disarms every slot up to timeMax.
	 */
	private void processNotification(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			Log.d(TAG, "processNotification");
			Log.d(TAG, "delay time = " + serviceWrapper.getDelayMinutes());
			boolean bPower = serviceWrapper.isPowerON();
			boolean bProximity = serviceWrapper.isProximityOn();
			foundDevice.setPower(bPower);
			foundDevice.setProximity(bProximity);
			Log.d(TAG, "power = " + bPower);
			if (foundDevice.getFwVer().equals(BPointDEF.BPointAlarmType.ALARM_SINGLE)) {
				if (serviceWrapper.getDelayMinutes() == 0) {
					foundDevice.getTimeTable(0).bAlarmOn = false;
				}
			} else {
				if (serviceWrapper.getTimeAlarmEnable() != 1) {
					foundDevice.setDelaySwitch(0);
				}
				if (serviceWrapper.getTimeTableClear() == 1) {
					for (int i = 0; i < foundDevice.getTimeMax(); i++) {
						foundDevice.getTimeTable(i).bAlarmOn = false;
					}
				}
			}
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
			sendBroadcast(intent);
		}
	}

	/**
	 * Stores the power state read back after a successful power write, then tells the UI.
	 */
	private void processPowerWrite(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			boolean bPower = serviceWrapper.isPowerON();
			foundDevice.setPower(bPower);
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
			sendBroadcast(intent);
			Log.d(TAG, "uipowerWriteSuccess");
		}
	}

	private void processQuery(BleServiceWrapper serviceWrapper) {
	}

	/**
	 * After an alarm write, stores the delay the device reports; a delay of 0 also disarms slot 0.
	 * It sends DEVICE_ALARM_FINISH, not a general update.
	 */
	private void processAlarmWrite(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			if (serviceWrapper.getDelayMinutes() == 0) {
				foundDevice.getTimeTable(0).bAlarmOn = false;
			}
			foundDevice.setDelaySwitch(serviceWrapper.getDelayMinutes());
			final Intent intent = new Intent(BPointDEF.BPointService.DEVICE_ALARM_FINISH);
			sendBroadcast(intent);
		}
	}

	/**
	 * The device's delay timer has expired, so the local delay switch goes back to 0.
	 */
	private void processDelayTimeout(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			foundDevice.setDelaySwitch(0);
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
			sendBroadcast(intent);
		}
	}

	/**
	 * On a connect timeout, the state is taken from whether the wrapper reports itself connected,
	 * replacing any CONNECTING state left by connectDevice.
	 */
	private void processConnectTimeout(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			if (serviceWrapper.isConnected()) {
				// connect
				foundDevice.setConnectionState(DeviceInfo.State.CONNECTED);
			} else {
				// disconnect
				foundDevice.setConnectionState(DeviceInfo.State.DISCONNECTED);
			}
			final Intent intent = new Intent(BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
			sendBroadcast(intent);
		}
	}

	/**
	 * Passes the image type reported by the device to the firmware-update UI as an extra.
	 */
	private void processImgInfo(BleServiceWrapper serviceWrapper) {
		DeviceInfo foundDevice = getDeviceInfo(serviceWrapper
				.getDeviceAddress());
		if (foundDevice != null) {
			final Intent intent = new Intent(
					BPointDEF.BPointService.ACTION_FW_UPDATE_IMG_TYPE);
			intent.putExtra(BPointDEF.BPointUI.FW_IMAGE_TYPE, serviceWrapper.getImgType());
			sendBroadcast(intent);
		}
	}

	/**
	 * Minutes from slot 0's start time to its stop time, both taken on today's date. A stop
	 * earlier than the start is moved to the next day, so 22:30 to 06:00 gives 27000 seconds, or
	 * 450 minutes.
	 */
	private int getTimeDifference(DeviceInfo device) {
		Calendar start = Calendar.getInstance();
		Calendar stop = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, device.getTimeTable(0).startHour);
		start.set(Calendar.MINUTE, device.getTimeTable(0).startMinutes);
		start.set(Calendar.SECOND, 0);
		stop.set(Calendar.HOUR_OF_DAY, device.getTimeTable(0).stopHour);
		stop.set(Calendar.MINUTE, device.getTimeTable(0).stopMinutes);
		stop.set(Calendar.SECOND, 0);
		if (stop.before(start)) {
			stop.add(Calendar.DATE, 1);
		}
		long diffSecond = (stop.getTimeInMillis() - start.getTimeInMillis()) / 1000;
		// Rounds an odd second count up by one.
		if (diffSecond % 2 == 1) {
			diffSecond += 1;
		}
		// A difference under 60 seconds, such as zero, is raised to 60 so at least 1 minute is
		// returned.
		if (diffSecond < 60) {
			diffSecond = 60;
		}
		return (int) (diffSecond / 60);
	}

	/**
	 * Resets every listed device to DISCONNECTED and feeds it back through addDevice. Each one is
	 * already in the list, so with autoReconnect it is reconnected and saved; without it nothing
	 * more happens.
	 */
	private void collectDevices(boolean autoReconnect) {
		for (DeviceInfo dev : mDeviceList) {
			dev.setConnectionState(DeviceInfo.State.DISCONNECTED);
			// add device to peripheral list
			mBinder.addDevice(dev, autoReconnect);
		}
	}

	private void insertOrUpdateDatabase(DeviceInfo device) {
		// A negative database ID marks a device that has no row yet.
		if (device.getDatabaseID() < 0) {
			mItemDAO.insert(device);
		} else {
			mItemDAO.update(device);
		}
	}

	private void deleteDeviceDatabase(DeviceInfo device) {
		// Only devices with a positive ID reach the DAO.
		if (device.getDatabaseID() > 0) {
			mItemDAO.delete(device.getDatabaseID());
		}
	}

	/**
	 * Linear search by address; returns null when no device matches. deviceAdd must not be null,
	 * since equals is called on it.
	 */
	private DeviceInfo getDeviceInfo(String deviceAdd) {
		DeviceInfo device = null;
		for (Iterator<DeviceInfo> iterator = mDeviceList.iterator(); iterator
				.hasNext();) {
			device = iterator.next();

			if (deviceAdd.equals(device.getDeviceAddress())) {
				return device;
			}
		}
		return null;
	}

	/**
	 * Builds a fresh BleWrapper whose scan callback adds each found device as SCANNING, without
	 * connecting or saving it. It then reloads the list from the database and reconnects it. It
	 * runs from onCreate and again each time the adapter turns on.
	 */
	private void serviceStart() {
		// new ble wrapper
		mBleWrapper = new BleWrapper(this, new BleWrapperUiCallbacks.Null() {
			public void uiDeviceFound(final BluetoothDevice device, int rssi,
					byte[] advRecord) {
				final Intent intent = new Intent(
						BPointDEF.BPointService.ACTION_STATUS_SCAN_DEVICE);
				DeviceInfo newDevice = new DeviceInfo();
				newDevice.setDeviceAddress(device.getAddress());
				newDevice.setDeviceName(device.getName());
				newDevice.setConnectionState(DeviceInfo.State.SCANNING);
				mBinder.addDevice(newDevice, false);
				intent.putExtra(BPointDEF.BPointUI.DEVICE_ADDRESS,
						newDevice.getDeviceAddress());
				sendBroadcast(intent);
			}

		});
		// Replacing the list drops any scanned but unsaved devices.
		mDeviceList = mItemDAO.getAll();
		// The return value of initialize decides whether stored devices are reconnected.
		collectDevices(mBleWrapper.initialize());
		final Intent intent = new Intent(BPointDEF.BPointService.ACTION_SERVICE_START);
		sendBroadcast(intent);
	}

	/**
	 * Marks every device DISCONNECTED, closes the wrapper and broadcasts ACTION_SERVICE_STOP.
	 */
	private void serviceStop() {
		for (DeviceInfo dev : mDeviceList) {
			dev.setConnectionState(DeviceInfo.State.DISCONNECTED);
		}
		// Once mBleWrapper is null, binder methods that check it do nothing until serviceStart
		// runs again. Bluetooth going off may have stopped the service already.
		if (mBleWrapper != null) {
			mBleWrapper.closeBleService();
		}
		mBleWrapper = null;
		final Intent intent = new Intent(BPointDEF.BPointService.ACTION_SERVICE_STOP);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "onCreate() executed");

		// Order matters below: the DAO must exist before serviceStart loads devices, and the
		// handler must exist before connections start posting messages to it.
		mBleWrapper = null;

		mItemDAO = new ItemDAO(this);

		// register receiver
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(myReceiver, filter);

		mActionHandlerThread = new HandlerThread("actionHandlerThread");
		mActionHandlerThread.start();
		mActionHandler = new Handler(mActionHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				// Every message posted by newServiceCallback carries the reporting
				// BleServiceWrapper in obj.
				BleServiceWrapper serviceWrapper = (BleServiceWrapper) message.obj;
				switch (message.what) {
				case ACT_CONNECTED:
					processConnect(serviceWrapper);
					break;
				case ACT_DISCONNECTED:
					processDisconnect(serviceWrapper);
					break;
				case ACT_AVAILABLE:
					processAvailable(serviceWrapper);
					break;
				case ACT_NOTIFICATION:
					processNotification(serviceWrapper);
					break;
				case ACT_POWER_WRITE:
					processPowerWrite(serviceWrapper);
					break;
				case ACT_QUERY:
					processQuery(serviceWrapper);
					break;
				case ACT_ALARM_WRITE:
					processAlarmWrite(serviceWrapper);
					break;
				case ACT_DELAY_TIMEOUT:
					processDelayTimeout(serviceWrapper);
					break;
				case ACT_CONNECT_TIMEOUT:
					processConnectTimeout(serviceWrapper);
					break;
				case ACT_FIRST_NOTIFICATION:
					processFirstNotification(serviceWrapper);
					break;
				case ACT_TARGET_IMG_INFO:
					processImgInfo(serviceWrapper);
					break;
				default:
					break;
				}
				super.handleMessage(message);
			}
		};

		// start device service
		serviceStart();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand() executed");
		// START_STICKY asks the system to recreate the service if it kills it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind() executed");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		System.out.println("通过unbindService调用onUnbind（）执行");
		Log.d(TAG, "onUnbind() executed");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Stops Bluetooth work before quitting the handler thread; messages still queued are then
		// dropped.
		serviceStop();
		mActionHandlerThread.quit();

		unregisterReceiver(myReceiver);

		mItemDAO.close();

		Log.d(TAG, "onDestroy() executed");
		super.onDestroy();
	}

	/**
	 * Client API returned from onBind; its methods run on the caller's thread and share
	 * mDeviceList with the handler thread.
	 */
	public class MyBinder extends Binder {
		public BleUpdateFw getBleFwUpdateInstance() {
			return mBleUpdateFw;
		}

		public void saveDevice(DeviceInfo device) {
			insertOrUpdateDatabase(device);
		}

		/**
		 * Saves every listed device, including SCANNING ones that then gain a row.
		 */
		public void saveDevices() {
			for (DeviceInfo dev : mDeviceList) {
				insertOrUpdateDatabase(dev);
			}
		}

		public void deleteDeviceFromDatabase(String deviceAdd) {
			DeviceInfo device = getDeviceInfo(deviceAdd);
			if (device != null) {
				deleteDeviceDatabase(device);
			}
		}

		/**
		 * Removes scan results through the iterator, which is the way to remove while iterating an
		 * ArrayList without a ConcurrentModificationException.
		 */
		public void deleteScanningDevice() {
			for (Iterator<DeviceInfo> iterator = mDeviceList.iterator(); iterator
					.hasNext();) {
				DeviceInfo device = iterator.next();
				if (device.getConnectionState() == DeviceInfo.State.SCANNING) {
					iterator.remove();
				}
			}
		}

		/**
		 * whichImage selects one of three image slots by exact name. Any other value sets no
		 * image, but the device is still saved.
		 */
		public void setDeviceImage(String deviceAddress, String whichImage,
				byte[] image) {
			DeviceInfo device = getDeviceInfo(deviceAddress);
			if (device != null) {
				if (whichImage.equals("space")) {
					device.setImage(DeviceInfo.Image.SPACE,
							Utilities.getImage(image));
				} else if (whichImage.equals("location")) {
					device.setImage(DeviceInfo.Image.LOCATION,
							Utilities.getImage(image));
				} else if (whichImage.equals("equipment")) {
					device.setImage(DeviceInfo.Image.EQUIPMENT,
							Utilities.getImage(image));
				}
				insertOrUpdateDatabase(device);
			}
		}

		/**
		 * Matches by address. With autoReconnect, a new device is added and connected; a known one
		 * is reconnected, and the passed info is saved. Without it, a new device is only added and
		 * a known one is left untouched.
		 */
		public void addDevice(DeviceInfo info, boolean autoReconnect) {
			DeviceInfo device = getDeviceInfo(info.getDeviceAddress());
			if (autoReconnect) {
				if (device == null) {
					mDeviceList.add(info);
					connectDevice(info);

				} else {
					connectDevice(device);
					insertOrUpdateDatabase(info);
				}
			} else {
				if (device == null) {
					mDeviceList.add(info);
				}

			}
		}

		/**
		 * Removes the first device with this address, then disconnects, closes and unregisters its
		 * BLE service. The loop breaks right after the removal, so the for-each iterator never
		 * advances over the changed list.
		 */
		public void removeDevice(String deviceAdd) {
			for (DeviceInfo peripheral : mDeviceList) {
				if (peripheral.getDeviceAddress().equals(deviceAdd)) {
					mDeviceList.remove(peripheral);
					disconnectDevice(deviceAdd);
					closeDevice(deviceAdd);
					if (mBleWrapper != null) {
						mBleWrapper.removeBleService(mBleWrapper.getBleService(deviceAdd));
					}
					break;
				}
			}

		}

		public int getDeviceCount() {
			return mDeviceList.size();
		}

		/**
		 * Same search as getDeviceInfo, but calls equals on the stored address instead of on the
		 * argument.
		 */
		public DeviceInfo getDevice(String deviceAdd) {
			// Search Device In List
			DeviceInfo foundDevice = null;
			for (Iterator<DeviceInfo> iterator = mDeviceList.iterator(); iterator
					.hasNext();) {
				foundDevice = iterator.next();

				if (foundDevice.getDeviceAddress().equals(deviceAdd)) {
					return foundDevice;
				}
			}
			return null;
		}

		/**
		 * Looks up a device by its database ID rather than by address.
		 */
		public DeviceInfo getDevice(long deviceIndex) {
			// Search Device In List
			DeviceInfo foundDevice = null;
			for (Iterator<DeviceInfo> iterator = mDeviceList.iterator(); iterator
					.hasNext();) {
				foundDevice = iterator.next();

				if (foundDevice.getDatabaseID() == deviceIndex) {
					return foundDevice;
				}
			}
			return null;
		}

		public ArrayList<DeviceInfo> getAllDevices() {
			// Returns the live list, so callers see and make changes directly.
			return mDeviceList;
		}

		/**
		 * Collects every device not DISCONNECTED, which includes SCANNING, CONNECTING and
		 * CONNECT_FAIL ones.
		 */
		public ArrayList<DeviceInfo> getConnectingDevice() {
			ArrayList<DeviceInfo> list = new ArrayList<>();
			for (DeviceInfo device : mDeviceList) {
				if (device.getConnectionState() != DeviceInfo.State.DISCONNECTED) {
					list.add(device);
				}
			}
			return list;
		}

		public void startScan(boolean enable) {
			if (mBleWrapper != null) {
				if (enable) {
					mBleWrapper.startScanning();
				} else {
					mBleWrapper.stopScanning();
				}
			}

		}

		/**
		 * Reuses the service wrapper already registered for this device, or creates one. A new
		 * wrapper is registered with a fresh callback set even when connect fails, and only that
		 * path sets CONNECT_FAIL. A failed retry on an existing wrapper leaves the state
		 * unchanged.
		 */
		public void connectDevice(DeviceInfo peripheral) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "connectDevice() executed");

			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
			}
			if (adapter != null) {
				BluetoothDevice bdevice = adapter.getRemoteDevice(peripheral
						.getDeviceAddress());
				BleServiceWrapper serviceWrapper = mBleWrapper
						.getBleService(bdevice);

				if (serviceWrapper == null) {

					BleServiceWrapper newServiceWrapper = mBleWrapper
							.newBleService();
					if (!newServiceWrapper
							.connect(peripheral.getDeviceAddress())) {
						peripheral
								.setConnectionState(DeviceInfo.State.CONNECT_FAIL);
						Log.d(TAG, "uiDeviceFound: Problem connection to remote device. ");
					} else {
						peripheral.setConnectionState(DeviceInfo.State.CONNECTING);
						Log.d(TAG, "Device " + peripheral.getDeviceAddress()
								+ " connecting!!");
					}

					mBleWrapper.addBleService(newServiceWrapper,
							newServiceCallback());
				} else {
					if (!serviceWrapper
							.connect(peripheral.getDeviceAddress())) {
						Log.d(TAG, "uiDeviceFound: Problem connection to remote device. ");
					} else {
						peripheral.setConnectionState(DeviceInfo.State.CONNECTING);
						Log.d(TAG, "Device " + peripheral.getDeviceAddress()
								+ " connecting!!");
					}
				}
			}

		}

		/**
		 * Does nothing when there is no wrapper, no adapter or no registered service for the
		 * address.
		 */
		public void disconnectDevice(String deviceAdd) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "disconnectDevice() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BluetoothDevice bdevice = adapter.getRemoteDevice(deviceAdd);
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(bdevice);
					if (serviceWrapper != null) {
						serviceWrapper.diconnect();
					}
				}
			}
		}

		/**
		 * Same lookup as disconnectDevice, but closes the service instead of disconnecting.
		 */
		public void closeDevice(String deviceAdd) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "closeDevice() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BluetoothDevice bdevice = adapter.getRemoteDevice(deviceAdd);
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(bdevice);
					if (serviceWrapper != null) {
						serviceWrapper.close();
					}
				}
			}
		}

		/**
		 * With turn true, the power is toggled. First it disarms any armed alarms: slot 0 for
		 * single-alarm firmware, each armed slot for multiple-alarm firmware. Then it cancels a
		 * running delay and writes the inverse of the current power, so a device reporting on is
		 * sent off. With turn false it rewrites the current power value unchanged.
		 */
		public void setPower(final DeviceInfo device, boolean turn) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setpower() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(device.getDeviceAddress());
					if (turn) {
						if (device.getFwVer().equals(BPointDEF.BPointAlarmType.ALARM_SINGLE)) {
							if (device.getTimeTable(0).bAlarmOn) {
								serviceWrapper.setSchedulePowerCommand(0);
								device.getTimeTable(0).bAlarmOn = false;
							}
						} else if (device.getFwVer().equals(
								BPointDEF.BPointAlarmType.ALARM_MULTIPLE)) {
							for (int i = 0; i < device.getTimeMax(); i++) {
								if (device.getTimeTable(i).bAlarmOn) {
									try {
										serviceWrapper
												.setScheduleTableCommand(i, 0,
														0);
										Thread.sleep(SLEEP_TIME);
									} catch (Exception e) {
									}
									device.getTimeTable(i).bAlarmOn = false;
								}
							}
						}
						try {
							if (device.getDelaySwitch() != 0) {
								serviceWrapper.setSchedulePowerCommand(0);
							}
							Thread.sleep(SLEEP_TIME);
						} catch (Exception e) {
						}
						try {
							serviceWrapper
									.setPowerCommand(!serviceWrapper.isPowerON());
							Thread.sleep(SLEEP_TIME);
						} catch (Exception e) {
						}
					} else {
						serviceWrapper
								.setPowerCommand(serviceWrapper.isPowerON());
					}

				}
			}
		}

		/**
		 * Toggles proximity: the opposite of what the device last reported is written.
		 */
		public void setProximity(DeviceInfo device) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setProximity() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(device.getDeviceAddress());

					serviceWrapper.setProximityCommand(!serviceWrapper
							.isProximityOn());

				}
			}
		}

		/**
		 * Slot 0 armed: sends the minutes from getTimeDifference, for example 08:00 to 08:45 gives
		 * 45. Not armed: sends 0, which cancels the timer.
		 */
		public void setSchedulePower(DeviceInfo device) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setSchedulePower() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(device.getDeviceAddress());
					if (device.getTimeTable(0).bAlarmOn) {
						serviceWrapper.setSchedulePowerCommand(getTimeDifference(device));
					} else {
						serviceWrapper.setSchedulePowerCommand(0);
					}
				}
			}
		}

		/**
		 * A non-zero delay first switches power on, then sets the delay. A delay of 0 only writes
		 * 0.
		 */
		public void setSchedulePowerByTime(DeviceInfo device,
				int timeDifference) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setSchedulePower() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(device.getDeviceAddress());
					if (timeDifference != 0) {
						serviceWrapper.setPowerCommand(true);
					}
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (Exception e) {
					}
					serviceWrapper.setSchedulePowerCommand(timeDifference);
				}
			}
		}

		public void setQuery(String deviceAdd) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setQuery() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(deviceAdd);

					serviceWrapper.setQueryCommand();
				}
			}
		}

		/**
		 * Writes one slot with the start and stop values as given by the caller.
		 */
		public void setSchedulePowerTableByIndex(String deviceAdd, int index,
				int startTimeInt, int stopTimeInt) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setSchedulePowerTableByIndex() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(deviceAdd);
					serviceWrapper.setScheduleTableCommand(index, startTimeInt,
							stopTimeInt);
				}
			}
		}

		/**
		 * Writes every slot up to timeMax, pausing before each write. Times are minutes from
		 * midnight, so 07:30 to 18:15 is sent as 450 and 1095. A disarmed slot is written as 0 and
		 * 0.
		 */
		public void setSchedulePowerTable(DeviceInfo device) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setSchedulePowerTable() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(device.getDeviceAddress());
					for (int i = 0; i < device.getTimeMax(); i++) {
						DeviceInfo.TimeSection timeSection = device
								.getTimeTable(i);
						try {
							Thread.sleep(SLEEP_TIME);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (timeSection.bAlarmOn) {
							serviceWrapper.setScheduleTableCommand(
									i,
									(timeSection.startHour * 60 + timeSection.startMinutes),
									(timeSection.stopHour * 60 + timeSection.stopMinutes));
						} else {
							serviceWrapper.setScheduleTableCommand(i, 0, 0);
						}
					}
				}
			}
		}

		/**
		 * Creates the firmware updater for this device's service; getBleFwUpdateInstance returns
		 * it. Its progress and stop callbacks become broadcasts.
		 */
		public void startFwUpdate(String deviceAdd) {
			BluetoothAdapter adapter = null;
			Log.d(TAG, "setSchedulePowerTable() executed");
			if (mBleWrapper != null) {
				adapter = mBleWrapper.getAdapter();
				if (adapter != null) {
					BleServiceWrapper serviceWrapper = mBleWrapper
							.getBleService(deviceAdd);
					mBleUpdateFw = new BleUpdateFw(serviceWrapper,
							new BleUpdateFwUiCallback() {

								@Override
								public void uiDeviceFwProgress(float progress) {
									final Intent intent = new Intent(
											BPointDEF.BPointService.ACTION_FW_UPDATE_PROGRESS);
									intent.putExtra(
											BPointDEF.BPointUI.FW_PROGRESS,
											progress);
									sendBroadcast(intent);
								}

								@Override
								public void uiDeviceFwStop() {
									final Intent intent = new Intent(
											BPointDEF.BPointService.ACTION_FW_UPDATE_FINISH);
									sendBroadcast(intent);
								}

							});
				}
			}
		}
	}

	/**
	 * Builds the callbacks for one device's service wrapper. Most events are posted to
	 * mActionHandler, so their handling and its sleeps run on the action thread in arrival order.
	 * Proximity write success is handled directly on the calling thread, and several events are
	 * only logged.
	 */
	private BleServiceWrapperUiCallbacks newServiceCallback() {
		return new BleServiceWrapperUiCallbacks.Null() {

			@Override
			public void uiDeviceConnected(BleServiceWrapper serviceWrapper) {
				super.uiDeviceConnected(serviceWrapper);
				Message message = new Message();
				message.what = ACT_CONNECTED;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "Device: " + serviceWrapper.getDeviceAddress()
						+ " uiDeviceConnected: State");
			}

			public void uiDeviceDisconnected(BleServiceWrapper serviceWrapper) {
				super.uiDeviceDisconnected(serviceWrapper);
				Message message = new Message();
				message.what = ACT_DISCONNECTED;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "Device: " + serviceWrapper.getDeviceAddress()
						+ " uiDeviceDisconnected");
			}

			public void uiAvailableServices(BleServiceWrapper serviceWrapper) {
				super.uiAvailableServices(serviceWrapper);
				Message message = new Message();
				Log.d(TAG, "Device: " + serviceWrapper.getDeviceAddress()
						+ " uiAvailableServices");
				message.what = ACT_AVAILABLE;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
			}

			public void uiCharacteristicForService(
					BleServiceWrapper serviceWrapper) {
				super.uiCharacteristicForService(serviceWrapper);
			}

			public void uiSuccessfulWrite(BleServiceWrapper serviceWrapper) {
				super.uiSuccessfulWrite(serviceWrapper);
			}

			public void uiFailedWrite(BleServiceWrapper serviceWrapper) {
				super.uiFailedWrite(serviceWrapper);
				Log.d(TAG, "uiFailedWrite");
			}

			public void uiNewValueForCharacteristic(
					final BleServiceWrapper serviceWrapper,
					final String strValue, final int intValue,
					final byte[] rawValue, final String timestamp) {
				super.uiNewValueForCharacteristic(serviceWrapper,
						strValue, intValue, rawValue, timestamp);
				Log.d(TAG, "uiNewValueForCharacteristic");
			}

			public void uiGotNotification(BleServiceWrapper serviceWrapper) {
				super.uiGotNotification(serviceWrapper);
				Message message = new Message();
				message.what = ACT_NOTIFICATION;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "uiGotNotification");
			}

			public void uiGotFirstNotification(BleServiceWrapper serviceWrapper) {
				super.uiGotNotification(serviceWrapper);
				Message message = new Message();
				message.what = ACT_FIRST_NOTIFICATION;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "uiGotFirstNotification");
			}

			public void uiPowerWriteSuccess(BleServiceWrapper serviceWrapper) {
				super.uiPowerWriteSuccess(serviceWrapper);
				Message message = new Message();
				message.what = ACT_POWER_WRITE;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "uiPowerWriteSuccess");
			}

			// Updates proximity without going through the handler. Turning proximity on also
			// disarms slot 0's alarm locally.
			public void uiProximityWriteSuccess(BleServiceWrapper serviceWrapper) {
				super.uiPowerWriteSuccess(serviceWrapper);
				DeviceInfo device = getDeviceInfo(serviceWrapper
						.getDeviceAddress());
				if (device != null) {
					boolean bProximity = serviceWrapper.isProximityOn();
					device.setProximity(bProximity);
					if (bProximity) {
						device.getTimeTable(0).bAlarmOn = false;
					}
					final Intent intent = new Intent(
							BPointDEF.BPointService.ACTION_DEVICE_UPDATE);
					sendBroadcast(intent);
					Log.d(TAG, "uiProximityWriteSuccess");
				}
			}

			public void uiQueryWriteSuccess(BleServiceWrapper serviceWrapper) {
				super.uiQueryWriteSuccess(serviceWrapper);
				Log.d(TAG, "uiQueryWriteSuccess");
			}

			public void uiAlarmWriteSuccess(BleServiceWrapper serviceWrapper) {
				super.uiAlarmWriteSuccess(serviceWrapper);
				Message message = new Message();
				message.what = ACT_ALARM_WRITE;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
				Log.d(TAG, "uiAlarmWriteSuccess");
			}

			public void uiTimeout(BleServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);
				Message message = new Message();
				message.what = ACT_DELAY_TIMEOUT;
				message.obj = serviceWrapper;
				mActionHandler.sendMessage(message);
			}

			public void uiConnectTimeout(BleServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);
				Message message = new Message();
				message.what = ACT_CONNECT_TIMEOUT;
				message.obj = serviceWrapper;
				Log.d(TAG, "uiConnectTimeout mActionHandler="
						+ mActionHandler);
				mActionHandler.sendMessage(message);
			}
			
			public void uiTargetImgInfo(BleServiceWrapper serviceWrapper) {
				super.uiTimeout(serviceWrapper);
				Message message = new Message();
				message.what = ACT_TARGET_IMG_INFO;
				message.obj = serviceWrapper;
				Log.d(TAG, "uiTargetImgInfo mActionHandler="
						+ mActionHandler);
				mActionHandler.sendMessage(message);
			}
		};
	}

	/**
	 * Follows adapter state: STATE_ON rebuilds the wrapper and reloads the devices,
	 * STATE_TURNING_OFF tears it down, and other states are ignored.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					serviceStart();
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					serviceStop();
					break;
				default:
					break;
				}
			}
		}

	}
}
