/*
 * Tests how ItemDAO stores devices and how older database files are brought up to the table it
 * reads. The first test round-trips a device with five time slots and one image through insert,
 * update and a reload by a new DAO. The upgrade tests write a file at an older schema version by
 * hand with SQLiteDatabase, close it, and then read it through ItemDAO. Each checks that the old
 * row comes back, with defaults for what the old schema lacked. The version 1 case runs start, so
 * the control screen shows the names rebuilt from the stored keys.
 */
package com.galtedor.bluetooth.le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

public class DataLayerTest extends AppTestBase {

    @Test
    public void itemDaoKeepsSlotsAndImagesAcrossAReload() {
        DeviceInfo device = new DeviceInfo();
        device.setDeviceAddress(PLUG_A);
        device.setSpaceName("Shed");
        device.setPower(true);
        // Slot values differ by slot and on/off alternates, so swapped columns would fail. Slot 3,
        // for example, is off, from 3:13 to 23:33.
        for (int i = 0; i < 5; i++) {
            DeviceInfo.TimeSection slot = new DeviceInfo.TimeSection();
            slot.bAlarmOn = i % 2 == 0;
            slot.startHour = i;
            slot.startMinutes = 10 + i;
            slot.stopHour = 20 + i;
            slot.stopMinutes = 30 + i;
            device.setTimeTable(i, slot);
        }
        // The image is set only for LOCATION, so SPACE can be checked as null after the reload.
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        device.setImage(DeviceInfo.Image.LOCATION, image);
        ItemDAO dao = new ItemDAO(RuntimeEnvironment.getApplication());
        dao.insert(device);
        // Changed after insert, so only update can write it; the reload expects "office".
        device.setSpaceResIndex("office");
        dao.update(device);
        dao.close();

        // A new DAO reads the rows back from the database rather than from objects the first DAO
        // handled.
        List<DeviceInfo> all = new ItemDAO(RuntimeEnvironment.getApplication()).getAll();
        assertEquals(1, all.size());
        DeviceInfo read = all.get(0);
        assertEquals(PLUG_A, read.getDeviceAddress());
        assertEquals("Shed", read.getSpaceName());
        assertEquals("office", read.getSpaceResIndex());
        assertEquals(true, read.getPower());
        for (int i = 0; i < 5; i++) {
            assertEquals(i % 2 == 0, read.getTimeTable(i).bAlarmOn);
            assertEquals(i, read.getTimeTable(i).startHour);
            assertEquals(10 + i, read.getTimeTable(i).startMinutes);
            assertEquals(20 + i, read.getTimeTable(i).stopHour);
            assertEquals(30 + i, read.getTimeTable(i).stopMinutes);
        }
        assertEquals(300, read.getImage(DeviceInfo.Image.LOCATION).getWidth());
        // The centre pixel must come back exactly Color.RED after storage.
        assertEquals(Color.RED, read.getImage(DeviceInfo.Image.LOCATION).getPixel(150, 150));
        assertNull(read.getImage(DeviceInfo.Image.SPACE));
    }

    private static SQLiteDatabase oldDatabase(int version) {
        // mkdirs creates the databases directory so openOrCreateDatabase can make the file at the
        // path the app uses.
        RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME), null);
        // Stores the old schema number in the file's user_version; the test then migrates from
        // that number.
        db.setVersion(version);
        return db;
    }

    private static String slotColumns(int slot) {
        // Slot 1's state column is plain alarm_state, while later slots add a suffix, as in
        // alarm_state_2; every time column carries the slot number. Each fragment starts with a
        // comma so fragments can be appended to a column list, for example slotColumns(2) gives ",
        // alarm_state_2 INTEGER, alarm_hour_start_2 INTEGER, ...".
        return ", alarm_state" + (slot == 1 ? "" : "_" + slot) + " INTEGER, alarm_hour_start_" + slot + " INTEGER, alarm_minutes_start_"
                + slot + " INTEGER, alarm_hour_stop_" + slot + " INTEGER, alarm_minutes_stop_" + slot + " INTEGER";
    }

    /**
     * Left without its closing parenthesis, so version 3 can append slots 2 to 5 before closing
     * it.
     */
    private static final String VERSION_2_TABLE = "CREATE TABLE TABLE_OSMART (_id INTEGER PRIMARY KEY, address TEXT, name TEXT,"
            + " space_index TEXT, space_name TEXT, location_index TEXT, location_name TEXT, equipment_index TEXT,"
            + " equipment_name TEXT, equipment_proximity INTEGER, equipment_power INTEGER" + slotColumns(1);

    /**
     * Only the address is bound; the row has power on and slot 1 on from 7:30 to 8:45.
     */
    private static final String VERSION_2_ROW = "INSERT INTO TABLE_OSMART (address, space_index, space_name, location_index,"
            + " location_name, equipment_index, equipment_name, equipment_power, alarm_state, alarm_hour_start_1,"
            + " alarm_minutes_start_1, alarm_hour_stop_1, alarm_minutes_stop_1) VALUES (?, 'office', 'Office', 'lobby', 'Lobby',"
            + " 'tv', 'TV', 1, 1, 7, 30, 8, 45)";

    /**
     * Slot 0 is read from the _1 columns. Slot 4 must start at hour -1, and the image is null
     * because these schemas have no image column.
     */
    private static void assertVersion2RowKept() {
        List<DeviceInfo> all = new ItemDAO(RuntimeEnvironment.getApplication()).getAll();
        assertEquals(1, all.size());
        DeviceInfo read = all.get(0);
        assertEquals(PLUG_A, read.getDeviceAddress());
        assertEquals("Lobby", read.getLocationName());
        assertEquals("tv", read.getEquipmentResIndex());
        assertEquals(true, read.getPower());
        assertEquals(true, read.getTimeTable(0).bAlarmOn);
        assertEquals(45, read.getTimeTable(0).stopMinutes);
        assertEquals(-1, read.getTimeTable(4).startHour);
        assertNull(read.getImage(DeviceInfo.Image.EQUIPMENT));
    }

    @Test
    public void upgradesVersion2ToTheTableItemDaoReads() {
        SQLiteDatabase db = oldDatabase(2);
        // Version 2 has slot 1 only, so the table is closed straight after it.
        db.execSQL(VERSION_2_TABLE + ")");
        db.execSQL(VERSION_2_ROW, new Object[] {PLUG_A});
        db.close();
        assertVersion2RowKept();
    }

    @Test
    public void upgradesVersion3ToTheTableItemDaoReads() {
        SQLiteDatabase db = oldDatabase(3);
        db.execSQL(VERSION_2_TABLE + slotColumns(2) + slotColumns(3) + slotColumns(4) + slotColumns(5) + ")");
        db.execSQL(VERSION_2_ROW, new Object[] {PLUG_A});
        // Slot 5's columns would otherwise be null; with start hour -1 the row matches what the
        // version 2 upgrade must yield for slot 4.
        db.execSQL("UPDATE TABLE_OSMART SET alarm_hour_start_5 = -1");
        db.close();
        assertVersion2RowKept();
    }

    /**
     * Version 1 kept the names' keys in TABLE_PLUG; the control screen names them again.
     */
    @Test
    public void upgradesVersion1AndTheControlScreenNamesItsPlug() {
        SQLiteDatabase db = oldDatabase(1);
        // Version 1's table is TABLE_PLUG with its own ID column, and its name columns hold keys
        // such as 'DiningRoom' and 'Modem&Router'.
        db.execSQL("CREATE TABLE TABLE_PLUG (ID INTEGER PRIMARY KEY, address TEXT, space_name TEXT, location_name TEXT,"
                + " device_name TEXT)");
        db.execSQL("INSERT INTO TABLE_PLUG (address, space_name, location_name, device_name) VALUES (?, 'Home', 'DiningRoom',"
                + " 'Modem&Router')", new Object[] {PLUG_A});
        db.close();

        start(PLUG_A + ",single,V1512.05");
        // The row text joins space, location and equipment with " / ", then the power, countdown
        // and alarm button images after " | ". "DiningRoom" must show as "Dining room" and
        // "Modem&Router" as "Modem & Router".
        assertEquals("Home / Dining room / Modem & Router | button_power_off | countdown_icon_02 | button_clock_off",
                Host.screen(control.get()).get(0));
        DeviceInfo read = binder.getDevice(PLUG_A);
        // The equipment key is now in the snake-case form the later schema uses.
        assertEquals("modem_router", read.getEquipmentResIndex());
        // Slots absent from version 1 start at hour -1.
        assertEquals(-1, read.getTimeTable(0).startHour);
    }
}
