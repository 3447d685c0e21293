/*
 * Stores DeviceInfo records in one SQLite table and reads them back, with one row per device. The
 * column constants and CREATE_TABLE define the schema. buildContentValue flattens a DeviceInfo
 * into ContentValues for insert and update, and getRecord rebuilds a DeviceInfo from a cursor row
 * by column position. Booleans are stored as INTEGER 1 or 0, five alarm time slots are spread over
 * twenty-five columns, and three images are stored as BLOBs converted through Utilities. The
 * database handle comes from DBHelper in the constructor and is kept until close is called.
 */
package com.galtedor.bluetooth.le;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brewdog.bcamera.Utilities;

import java.util.ArrayList;

public class ItemDAO {

    public static final String TABLE_NAME = "TABLE_OSMART";

    // Table columns
    public static final String KEY_ID = "_id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_NAME = "name";
    /**
     * The index columns are TEXT, and getRecord replaces a NULL space index with "home" when
     * reading.
     */
    public static final String COLUMN_SPACE_INDEX = "space_index";
    public static final String COLUMN_SPACE_NAME = "space_name";
    public static final String COLUMN_LOCATION_INDEX = "location_index";
    public static final String COLUMN_LOCATION_NAME = "location_name";
    public static final String COLUMN_EQUIPMENT_INDEX = "equipment_index";
    public static final String COLUMN_EQUIPMENT_NAME = "equipment_name";
    /**
     * Proximity and power are stored as INTEGER flags, written as 1 or 0 by buildContentValue and
     * read back as true only when the value is 1.
     */
    public static final String COLUMN_EQUIPMENT_PROXIMITY = "equipment_proximity";
    public static final String COLUMN_EQUIPMENT_POWER = "equipment_power";
    /**
     * Slot 1's state column is named alarm_state with no number suffix, unlike slots 2 to 5; every
     * other part of the class reaches it through this constant.
     */
    public static final String COLUMN_ALARM_STATE_1 = "alarm_state";
    public static final String COLUMN_ALARM_HOUR_START_1 = "alarm_hour_start_1";
    public static final String COLUMN_ALARM_MINUTES_START_1 = "alarm_minutes_start_1";
    public static final String COLUMN_ALARM_HOUR_STOP_1 = "alarm_hour_stop_1";
    public static final String COLUMN_ALARM_MINUTES_STOP_1 = "alarm_minutes_stop_1";
    public static final String COLUMN_ALARM_STATE_2 = "alarm_state_2";
    public static final String COLUMN_ALARM_HOUR_START_2 = "alarm_hour_start_2";
    public static final String COLUMN_ALARM_MINUTES_START_2 = "alarm_minutes_start_2";
    public static final String COLUMN_ALARM_HOUR_STOP_2 = "alarm_hour_stop_2";
    public static final String COLUMN_ALARM_MINUTES_STOP_2 = "alarm_minutes_stop_2";
    public static final String COLUMN_ALARM_STATE_3 = "alarm_state_3";
    public static final String COLUMN_ALARM_HOUR_START_3 = "alarm_hour_start_3";
    public static final String COLUMN_ALARM_MINUTES_START_3 = "alarm_minutes_start_3";
    public static final String COLUMN_ALARM_HOUR_STOP_3 = "alarm_hour_stop_3";
    public static final String COLUMN_ALARM_MINUTES_STOP_3 = "alarm_minutes_stop_3";
    public static final String COLUMN_ALARM_STATE_4 = "alarm_state_4";
    public static final String COLUMN_ALARM_HOUR_START_4 = "alarm_hour_start_4";
    public static final String COLUMN_ALARM_MINUTES_START_4 = "alarm_minutes_start_4";
    public static final String COLUMN_ALARM_HOUR_STOP_4 = "alarm_hour_stop_4";
    public static final String COLUMN_ALARM_MINUTES_STOP_4 = "alarm_minutes_stop_4";
    public static final String COLUMN_ALARM_STATE_5 = "alarm_state_5";
    public static final String COLUMN_ALARM_HOUR_START_5 = "alarm_hour_start_5";
    public static final String COLUMN_ALARM_MINUTES_START_5 = "alarm_minutes_start_5";
    public static final String COLUMN_ALARM_HOUR_STOP_5 = "alarm_hour_stop_5";
    public static final String COLUMN_ALARM_MINUTES_STOP_5 = "alarm_minutes_stop_5";
    /**
     * The three images are BLOB columns holding bytes produced by Utilities.getBytes.
     */
    public static final String COLUMN_SPACE_IMAGE = "space_image";
    public static final String COLUMN_LOCATION_IMAGE = "location_image";
    public static final String COLUMN_EQUIPMENT_IMAGE = "equipment_image";

    /**
     * getRecord reads columns by number from a query with a null projection, which returns them in
     * this table order: _id is 0, address 1, name 2, and so on up to equipment_image at 38. Any
     * reordering or insertion here must be matched there. IF NOT EXISTS lets the statement run
     * again when the table already exists, but it does not add new columns to an existing table.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
            TABLE_NAME + " (" +
            KEY_ID + " INTEGER PRIMARY KEY, " +
            COLUMN_ADDRESS + " TEXT," +
            COLUMN_NAME + " TEXT," +
            COLUMN_SPACE_INDEX + " TEXT," +
            COLUMN_SPACE_NAME  +" TEXT," +
            COLUMN_LOCATION_INDEX  +" TEXT," +
            COLUMN_LOCATION_NAME + " TEXT," +
            COLUMN_EQUIPMENT_INDEX + " TEXT," +
            COLUMN_EQUIPMENT_NAME + " TEXT," +
            COLUMN_EQUIPMENT_PROXIMITY + " INTEGER," +
            COLUMN_EQUIPMENT_POWER + " INTEGER," +

            COLUMN_ALARM_STATE_1 + " INTEGER," +
            COLUMN_ALARM_HOUR_START_1 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_1 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_1 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_1 + " INTEGER," +

            COLUMN_ALARM_STATE_2 + " INTEGER," +
            COLUMN_ALARM_HOUR_START_2 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_2 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_2 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_2 + " INTEGER," +

            COLUMN_ALARM_STATE_3 + " INTEGER," +
            COLUMN_ALARM_HOUR_START_3 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_3 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_3 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_3 + " INTEGER," +

            COLUMN_ALARM_STATE_4 + " INTEGER," +
            COLUMN_ALARM_HOUR_START_4 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_4 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_4 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_4 + " INTEGER," +

            COLUMN_ALARM_STATE_5 + " INTEGER," +
            COLUMN_ALARM_HOUR_START_5 + " INTEGER," +
            COLUMN_ALARM_MINUTES_START_5 + " INTEGER," +
            COLUMN_ALARM_HOUR_STOP_5 + " INTEGER," +
            COLUMN_ALARM_MINUTES_STOP_5 + " INTEGER," +

            COLUMN_SPACE_IMAGE + " BLOB,"+
            COLUMN_LOCATION_IMAGE + " BLOB,"+
            COLUMN_EQUIPMENT_IMAGE + " BLOB);";


    /**
     * Every method below uses this handle, so none of them may be called after close().
     */
    private SQLiteDatabase db;

    public ItemDAO(Context context) {
        db = DBHelper.getDatabase(context);
    }

    // Close the database
    public void close() {
        db.close();
    }

    // Insert a new record
    public DeviceInfo insert(DeviceInfo item) {
        ContentValues cv = buildContentValue(item);

        // The ContentValues carry no _id, so SQLite assigns the INTEGER PRIMARY KEY.
        // SQLiteDatabase.insert returns that new ID, or -1 if the insert fails. Either value is
        // stored on the item.
        long id = db.insert(TABLE_NAME, null, cv);
        item.setDatabaseID(id);

        // Returns the same object that was passed in, now holding its database ID.
        return item;
    }

    // Update a record
    public boolean update(DeviceInfo item) {
        ContentValues cv = buildContentValue(item);

        // Matches the row by the ID that insert stored on the item.
        String where = KEY_ID + "=" + item.getDatabaseID();
        // Rewrites every column except _id from the current object, including all three images.
        int rows = db.update(TABLE_NAME, cv, where, null);

        // False when no row has that ID, for example an item whose insert returned -1.
        return rows > 0;
    }

    // Delete a record
    public boolean delete(long id) {
        String where = KEY_ID + "=" + id;
        // Removes at most one row, because _id is the primary key. The result is false if the ID
        // was not present.
        int rows = db.delete(TABLE_NAME, where, null);

        return rows > 0;
    }

    // Read all records
    public ArrayList<DeviceInfo> getAll() {
        ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
        // Null projection, selection and order return all columns of every row, in table order and
        // with no defined row order.
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null, null);

        // The cursor starts before the first row, so an empty table returns an empty list.
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        // The cursor is closed before returning. The DeviceInfo objects are already built and do
        // not read from it later.
        cursor.close();
        return result;
    }

    // Read a record for the specified ID
    public DeviceInfo get(long id) {
        DeviceInfo item = null;
        String where = KEY_ID + "=" + id;
        Cursor result = db.query(
                TABLE_NAME, null, where, null, null, null, null, null);

        // moveToFirst is false when no row matches, and then null is returned.
        if (result.moveToFirst()) {
            item = getRecord(result);
        }

        result.close();
        return item;
    }

    // Change the record from Cursor to object
    public DeviceInfo getRecord(Cursor cursor) {
        // The cursor must already be on a row that holds the full column set in CREATE_TABLE
        // order, as the queries in getAll and get provide.
        DeviceInfo result = new DeviceInfo();

        result.setDatabaseID(cursor.getLong(0));
        result.setDeviceAddress(cursor.getString(1));
        result.setDeviceName(cursor.getString(2));
        // Rows with no stored space index come back with "home" instead of null.
        if(cursor.getString(3)!= null) {
            result.setSpaceResIndex(cursor.getString(3));
        } else {
            result.setSpaceResIndex("home");
        }
        result.setSpaceName(cursor.getString(4));
        result.setLocationResIndex(cursor.getString(5));
        result.setLocationName(cursor.getString(6));
        result.setEquipmentResIndex(cursor.getString(7));
        result.setEquipmentName(cursor.getString(8));
        // Any stored value other than 1 becomes false.
        result.setProximity((cursor.getInt(9) == 1));
        result.setPower((cursor.getInt(10) == 1));

        // Each time slot uses five consecutive columns starting at 11 + 5 × slot: state, start
        // hour, start minutes, stop hour, stop minutes. For example, slot 4 reads columns 31 to
        // 35.
        result.getTimeTable(0).bAlarmOn = (cursor.getInt(11) == 1);
        result.getTimeTable(0).startHour = cursor.getInt(12);
        result.getTimeTable(0).startMinutes = cursor.getInt(13);
        result.getTimeTable(0).stopHour = cursor.getInt(14);
        result.getTimeTable(0).stopMinutes = cursor.getInt(15);
        result.getTimeTable(1).bAlarmOn = (cursor.getInt(16) == 1);
        result.getTimeTable(1).startHour = cursor.getInt(17);
        result.getTimeTable(1).startMinutes = cursor.getInt(18);
        result.getTimeTable(1).stopHour = cursor.getInt(19);
        result.getTimeTable(1).stopMinutes = cursor.getInt(20);
        result.getTimeTable(2).bAlarmOn = (cursor.getInt(21) == 1);
        result.getTimeTable(2).startHour = cursor.getInt(22);
        result.getTimeTable(2).startMinutes = cursor.getInt(23);
        result.getTimeTable(2).stopHour = cursor.getInt(24);
        result.getTimeTable(2).stopMinutes = cursor.getInt(25);
        result.getTimeTable(3).bAlarmOn = (cursor.getInt(26) == 1);
        result.getTimeTable(3).startHour = cursor.getInt(27);
        result.getTimeTable(3).startMinutes = cursor.getInt(28);
        result.getTimeTable(3).stopHour = cursor.getInt(29);
        result.getTimeTable(3).stopMinutes = cursor.getInt(30);
        result.getTimeTable(4).bAlarmOn = (cursor.getInt(31) == 1);
        result.getTimeTable(4).startHour = cursor.getInt(32);
        result.getTimeTable(4).startMinutes = cursor.getInt(33);
        result.getTimeTable(4).stopHour = cursor.getInt(34);
        result.getTimeTable(4).stopMinutes = cursor.getInt(35);

        // Columns 36, 37 and 38 hold the space, location and equipment images, decoded by
        // Utilities.getImage.
        result.setImage(DeviceInfo.Image.SPACE, Utilities.getImage(cursor.getBlob(36)));
        result.setImage(DeviceInfo.Image.LOCATION, Utilities.getImage(cursor.getBlob(37)));
        result.setImage(DeviceInfo.Image.EQUIPMENT, Utilities.getImage(cursor.getBlob(38)));

        return result;
    }

    // Read records with count
    public int getCount() {
        int result = 0;
        // COUNT(*) returns exactly one row, so the result stays 0 only if that row cannot be read.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);

        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }

        cursor.close();
        return result;
    }

    // Change the object to ContentValues
    private ContentValues buildContentValue(DeviceInfo deviceInfo) {
        // _id is left out on purpose. insert lets SQLite assign it, and update never changes the
        // key.
        ContentValues values = new ContentValues();

        values.put(COLUMN_ADDRESS, deviceInfo.getDeviceAddress());
        values.put(COLUMN_NAME, deviceInfo.getDeviceName());
        values.put(COLUMN_SPACE_INDEX, deviceInfo.getSpaceResIndex());
        values.put(COLUMN_SPACE_NAME, deviceInfo.getSpaceName());
        values.put(COLUMN_LOCATION_INDEX, deviceInfo.getLocationResIndex());
        values.put(COLUMN_LOCATION_NAME, deviceInfo.getLocationName());
        values.put(COLUMN_EQUIPMENT_INDEX, deviceInfo.getEquipmentResIndex());
        values.put(COLUMN_EQUIPMENT_NAME, deviceInfo.getEquipmentName());
        // This is the reverse of getRecord's == 1 test: true is stored as 1, false as 0.
        values.put(COLUMN_EQUIPMENT_PROXIMITY, ((deviceInfo.getProximity()) ? 1 : 0));
        values.put(COLUMN_EQUIPMENT_POWER, ((deviceInfo.getPower()) ? 1 : 0));

        // Time-table slots 0 to 4 map to column suffixes 1 to 5.
        values.put(COLUMN_ALARM_STATE_1, ((deviceInfo.getTimeTable(0).bAlarmOn) ? 1 : 0));
        values.put(COLUMN_ALARM_HOUR_START_1, deviceInfo.getTimeTable(0).startHour);
        values.put(COLUMN_ALARM_MINUTES_START_1, deviceInfo.getTimeTable(0).startMinutes);
        values.put(COLUMN_ALARM_HOUR_STOP_1, deviceInfo.getTimeTable(0).stopHour);
        values.put(COLUMN_ALARM_MINUTES_STOP_1, deviceInfo.getTimeTable(0).stopMinutes);

        values.put(COLUMN_ALARM_STATE_2, ((deviceInfo.getTimeTable(1).bAlarmOn) ? 1 : 0));
        values.put(COLUMN_ALARM_HOUR_START_2, deviceInfo.getTimeTable(1).startHour);
        values.put(COLUMN_ALARM_MINUTES_START_2, deviceInfo.getTimeTable(1).startMinutes);
        values.put(COLUMN_ALARM_HOUR_STOP_2, deviceInfo.getTimeTable(1).stopHour);
        values.put(COLUMN_ALARM_MINUTES_STOP_2, deviceInfo.getTimeTable(1).stopMinutes);

        values.put(COLUMN_ALARM_STATE_3, ((deviceInfo.getTimeTable(2).bAlarmOn) ? 1 : 0));
        values.put(COLUMN_ALARM_HOUR_START_3, deviceInfo.getTimeTable(2).startHour);
        values.put(COLUMN_ALARM_MINUTES_START_3, deviceInfo.getTimeTable(2).startMinutes);
        values.put(COLUMN_ALARM_HOUR_STOP_3, deviceInfo.getTimeTable(2).stopHour);
        values.put(COLUMN_ALARM_MINUTES_STOP_3, deviceInfo.getTimeTable(2).stopMinutes);

        values.put(COLUMN_ALARM_STATE_4, ((deviceInfo.getTimeTable(3).bAlarmOn) ? 1 : 0));
        values.put(COLUMN_ALARM_HOUR_START_4, deviceInfo.getTimeTable(3).startHour);
        values.put(COLUMN_ALARM_MINUTES_START_4, deviceInfo.getTimeTable(3).startMinutes);
        values.put(COLUMN_ALARM_HOUR_STOP_4, deviceInfo.getTimeTable(3).stopHour);
        values.put(COLUMN_ALARM_MINUTES_STOP_4, deviceInfo.getTimeTable(3).stopMinutes);

        values.put(COLUMN_ALARM_STATE_5, ((deviceInfo.getTimeTable(4).bAlarmOn) ? 1 : 0));
        values.put(COLUMN_ALARM_HOUR_START_5, deviceInfo.getTimeTable(4).startHour);
        values.put(COLUMN_ALARM_MINUTES_START_5, deviceInfo.getTimeTable(4).startMinutes);
        values.put(COLUMN_ALARM_HOUR_STOP_5, deviceInfo.getTimeTable(4).stopHour);
        values.put(COLUMN_ALARM_MINUTES_STOP_5, deviceInfo.getTimeTable(4).stopMinutes);

        // A missing image is written as an explicit NULL, so update clears an image stored earlier
        // instead of leaving the column untouched. The byte[] cast selects the put overload,
        // because a bare null would be ambiguous.
        if(deviceInfo.getImage(DeviceInfo.Image.SPACE) == null) {
            values.put(COLUMN_SPACE_IMAGE, (byte[])null);
        } else {
            values.put(COLUMN_SPACE_IMAGE, Utilities.getBytes(deviceInfo.getImage(DeviceInfo.Image.SPACE)));
        }

        if(deviceInfo.getImage(DeviceInfo.Image.LOCATION) == null) {
            values.put(COLUMN_LOCATION_IMAGE, (byte[])null);
        } else {
            values.put(COLUMN_LOCATION_IMAGE, Utilities.getBytes(deviceInfo.getImage(DeviceInfo.Image.LOCATION)));
        }

        if(deviceInfo.getImage(DeviceInfo.Image.EQUIPMENT) == null) {
            values.put(COLUMN_EQUIPMENT_IMAGE, (byte[])null);
        } else {
            values.put(COLUMN_EQUIPMENT_IMAGE, Utilities.getBytes(deviceInfo.getImage(DeviceInfo.Image.EQUIPMENT)));
        }

        return values;
    }
}
