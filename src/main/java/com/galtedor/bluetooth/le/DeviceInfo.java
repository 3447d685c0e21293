/*
 * Holds the state of one Bluetooth LE device as plain fields that other code reads and writes
 * through getters and setters. The fields cover the device's identity, its connection state, its
 * space, location and equipment labels, its firmware and update flags, and a fixed-size table of
 * time sections. Nothing is computed here. The only logic is in the constructor, which pre-fills
 * the time table, and in the image accessors, which pick one of three bitmap fields by an Image
 * value.
 */
package com.galtedor.bluetooth.le;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable {
    static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * Sets the table size, but only the constructor reads it. Calling setTimeMax later changes the
     * count that getTimeMax reports, not the number of entries in the table.
     */
    private int mTimeMaxCount = 5;
    private String mFwVer = "";
    private String mFwVer1 = "";
    private boolean mNeedUpdate = false;
    private boolean mIsNew = false;
    /**
     * Stays -1 until setDatabaseID is called.
     */
    private long mDatabaseID = -1;
    private String mDeviceName = null;
    private String mDeviceAdd = null;
    private State mConnectState = State.DISCONNECTED;
    private String mSpaceResIndex = "";
    private String mSpace = "";
    private String mLocationResIndex = "";
    private String mLocation = "";
    private String mEquipmentResIndex = "";
    private String mEquipment = "";
    private boolean mPower = false;
    private boolean mProximity = false;
    private int mDelaySwitch = 0;
    /**
     * Built with the default count of 5 as its initial capacity; the list stays empty until the
     * constructor adds the entries.
     */
    private ArrayList<TimeSection> mTimeTable = new ArrayList<TimeSection>(mTimeMaxCount);

    private Bitmap mSpaceImage;
    private Bitmap mLocationImage;
    private Bitmap mEquipmentImage;

    /**
     * Selects which of the three bitmap fields setImage and getImage use.
     */
    enum Image {
        SPACE,
        LOCATION,
        EQUIPMENT,
    }

    enum State {
        SCANNING,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        CONNECT_FAIL,
    }

    public DeviceInfo( ) {
        // Pre-fills every slot so that setTimeTable and getTimeTable can index 0 to 4 without
        // adding. With the default count of 5, the list holds five entries.
        for (int i = 0; i < mTimeMaxCount; i++)
            mTimeTable.add(new TimeSection( ));
        mSpaceImage = null;
        mLocationImage = null;
        mEquipmentImage = null;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }
    public String getDeviceName() {
        return  mDeviceName;
    }

    public void setDeviceAddress(String add) {
        mDeviceAdd = add;
    }
    public String getDeviceAddress() {
        return  mDeviceAdd;
    }

    public void setConnectionState(State state) {
        mConnectState = state;
    }
    public State getConnectionState() {
        return mConnectState;
    }

    public void setSpaceName(String space) {
        mSpace = space;
    }
    public String getSpaceName() {
        return mSpace;
    }

    public void setLocationName(String location) {
        mLocation = location;
    }
    public String getLocationName() {
        return mLocation;
    }

    public void setEquipmentName(String equipment) {
        mEquipment = equipment;
    }
    public String getEquipmentName() {
        return mEquipment;
    }

    public boolean getPower() {
        return mPower;
    }
    public void setPower(boolean power) {
        mPower = power;
    }

    public boolean getProximity() {
        return mProximity;
    }
    public void setProximity(boolean proximity) {
        mProximity = proximity;
    }

    /**
     * Copies the five fields into the existing entry rather than storing the argument, so the
     * caller may reuse timeSection afterwards. n must be below the filled size, or get throws
     * IndexOutOfBoundsException.
     */
    public void setTimeTable(int n, TimeSection timeSection) {
        mTimeTable.get(n).bAlarmOn = timeSection.bAlarmOn;
        mTimeTable.get(n).startHour = timeSection.startHour;
        mTimeTable.get(n).startMinutes = timeSection.startMinutes;
        mTimeTable.get(n).stopHour = timeSection.stopHour;
        mTimeTable.get(n).stopMinutes = timeSection.stopMinutes;
    }
    /**
     * Returns the stored entry itself, so changing its fields alters this table directly.
     */
    public TimeSection getTimeTable(int n) {
        return mTimeTable.get(n);
    }

    public void setSpaceResIndex(String index) {
        mSpaceResIndex = index;
    }
    public String getSpaceResIndex() {
        return mSpaceResIndex;
    }
    public void setLocationResIndex(String index) {
        mLocationResIndex = index;
    }
    public String getLocationResIndex() {
        return mLocationResIndex;
    }
    public void setEquipmentResIndex(String index) {
        mEquipmentResIndex = index;
    }
    public String getEquipmentResIndex() {
        return mEquipmentResIndex;
    }
    public void setDatabaseID(long id) {
        mDatabaseID = id;
    }
    public long getDatabaseID() {
        return mDatabaseID;
    }
    public void setIsNew(boolean b) {
        mIsNew = b;
    }
    public boolean getIsNew() {
        return mIsNew;
    }
    public void setTimeMax(int n) {
        mTimeMaxCount = n;
    }
    public int getTimeMax() {
        return mTimeMaxCount;
    }
    public void setFwVer(String fwVer) {
        mFwVer = fwVer;
    }
    public String getFwVer() {
        return mFwVer;
    }
    public void setFwVer1(String fwVer) {
        mFwVer1 = fwVer;
    }
    public String getFwVer1() {
        return mFwVer1;
    }
    public void setNeedUpdate(boolean b) {
        mNeedUpdate = b;
    }
    public boolean getNeedUpdate() {
        return mNeedUpdate;
    }

    public void setDelaySwitch(int minutes) {
        mDelaySwitch = minutes;
    }
    public int getDelaySwitch() {
        return mDelaySwitch;
    }

    public void setImage(Image whichImage, Bitmap image) {
        switch (whichImage) {
            case SPACE:
                mSpaceImage = image;
                break;
            case LOCATION:
                mLocationImage = image;
                break;
            case EQUIPMENT:
                mEquipmentImage = image;
                break;
        }
    }
    /**
     * Returns null when the chosen image was never set or was set to null.
     */
    public Bitmap getImage(Image whichImage) {
        Bitmap image = null;
        switch (whichImage) {
            case SPACE:
                image = mSpaceImage;
                break;
            case LOCATION:
                image = mLocationImage;
                break;
            case EQUIPMENT:
                image = mEquipmentImage;
                break;
        }
        return image;
    }

    /**
     * A new entry has the alarm off and all four hour and minute fields at -1 until setTimeTable
     * copies values into it.
     */
    public static class TimeSection implements Serializable {
        boolean         bAlarmOn = false;
        int startHour = -1;
        int startMinutes = -1;
        int stopHour = -1;
        int stopMinutes = -1;
    }
}
