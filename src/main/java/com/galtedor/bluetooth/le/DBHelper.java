/*
 * Opens the app's SQLite database and brings its single table, TABLE_OSMART, up to the schema of
 * VERSION 4. getDatabase first opens the file "osmart_plug.db" directly, checks whether
 * TABLE_OSMART there has a space_id column and, if so, marks that file as version 1. It then
 * closes it and opens DATABASE_NAME through this helper, so the framework runs onCreate or
 * onUpgrade for that file. onUpgrade runs the step methods in ascending order, starting at the old
 * version, inside one transaction, and then calls onCreate. onCreate's CREATE TABLE IF NOT EXISTS
 * adds nothing when the table is already present.
 */
package com.galtedor.bluetooth.le;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "bPoint_plug.db";
    public static final int VERSION = 4;
    /**
     * Shared by every caller; each getDatabase call replaces it with a new handle and never closes
     * the previous helper-opened one.
     */
    private static SQLiteDatabase database;
    
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    
    public static SQLiteDatabase getDatabase(Context context) {
    	database = context.openOrCreateDatabase("osmart_plug.db", Context.MODE_PRIVATE, null);
		// Counts entries in sqlite_master named TABLE_OSMART, so the result is 0 or 1 and only
		// tells whether the table exists.
		String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='TABLE_OSMART' ";
		Cursor cursor = database.rawQuery(sql, null);
		boolean isTableExist = false;
		if(cursor.moveToNext()) {
			int count = cursor.getInt(0);
			if(count>0) isTableExist = true;
		}
		cursor.close();
		if(isTableExist) {
			// A query with no columns listed returns every column, so getColumnIndex can test for
			// space_id without reading any rows.
			cursor = database.query("TABLE_OSMART",null,null,null,null,null,null);
			if(cursor.getColumnIndex("space_id")!=-1) {
				database.setVersion(1);
		    }
			cursor.close();
		}
		database.close();
		database = null;
		// database was cleared on the line above, so this branch always runs and opens a writable
		// handle, which is when the framework calls onCreate or onUpgrade.
		if(database==null||!database.isOpen()) database = (new DBHelper(context,DATABASE_NAME, null, VERSION)).getWritableDatabase();
		int version = database.getVersion();
		Log.d("database","getDatabase version="+version);
    	return database;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Full version-4 schema; slot 1 uses alarm_state with no suffix, while slots 2 to 5 carry
		// _2 to _5. It must list the same columns that the upgrade steps produce, so fresh and
		// upgraded installs match.
		String CREATE_TABLE_OSMART = "CREATE TABLE IF NOT EXISTS TABLE_OSMART (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY, " + "address TEXT," + "name TEXT," + "space_index TEXT," + "space_name TEXT," 
				+ "location_index TEXT," + "location_name TEXT," + "equipment_index TEXT," +"equipment_name TEXT,"
				+ "equipment_proximity INTEGER," + "equipment_power INTEGER," + "alarm_state INTEGER," 
				+ "alarm_hour_start_1 INTEGER," + "alarm_minutes_start_1 INTEGER," + "alarm_hour_stop_1 INTEGER," + "alarm_minutes_stop_1 INTEGER," 
				+ "alarm_state_2 INTEGER," + "alarm_hour_start_2 INTEGER," + "alarm_minutes_start_2 INTEGER," + "alarm_hour_stop_2 INTEGER," + "alarm_minutes_stop_2 INTEGER," 
			    + "alarm_state_3 INTEGER," + "alarm_hour_start_3 INTEGER," + "alarm_minutes_start_3 INTEGER," + "alarm_hour_stop_3 INTEGER," + "alarm_minutes_stop_3 INTEGER," 
				+ "alarm_state_4 INTEGER," + "alarm_hour_start_4 INTEGER," + "alarm_minutes_start_4 INTEGER," + "alarm_hour_stop_4 INTEGER," + "alarm_minutes_stop_4 INTEGER," 
				+ "alarm_state_5 INTEGER," + "alarm_hour_start_5 INTEGER," + "alarm_minutes_start_5 INTEGER," + "alarm_hour_stop_5 INTEGER," + "alarm_minutes_stop_5 INTEGER,"
				+ "space_image BLOB," + "location_image BLOB," + "equipment_image BLOB"
				+ ");"; 
		db.execSQL(CREATE_TABLE_OSMART);
		Log.d("database","onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("database","oldversion="+oldVersion);
		// Each old version runs only the steps it lacks; for example, upgrading from 2 to 4 runs
		// updateDatabase1 then updateDatabase2. An old version of 0 or anything above 3 runs no
		// step.
		if(newVersion>oldVersion) {
			db.beginTransaction();
            boolean isTransactionSuccessful = true; 
            switch (oldVersion) {
            	case 1: updateDatabase0(db); updateDatabase1(db); updateDatabase2(db); break;
            	case 2:	updateDatabase1(db); updateDatabase2(db); break;
            	case 3:	updateDatabase2(db); break;
            	default: break;
            }
            if (isTransactionSuccessful)
                db.setTransactionSuccessful();
            db.endTransaction();
            // Runs after the migration commits, so the table exists even when no step matched the
            // old version.
            onCreate(db);
		} else {
			onCreate(db);
		}
	}
    
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding this replaces SQLiteOpenHelper's default downgrade, which throws; here a
		// downgrade only logs and the database keeps its existing tables.
		Log.d("database","onDowngrade old="+oldVersion);
		Log.d("database","onDowngrade new="+newVersion);
	}
	
	private void updateDatabase0(SQLiteDatabase db) {
		// Holds only the version-1 columns, up to alarm slot 1; later slots and images are added
		// by updateDatabase1 and updateDatabase2.
		String CREATE_TABLE_TEMP = "CREATE TABLE TABLE_PLUG_TEMP (" + BaseColumns._ID
				+ " INTEGER PRIMARY KEY, " + "address TEXT," + "name TEXT," + "space_index TEXT," + "space_name TEXT," 
				+ "location_index TEXT," + "location_name TEXT," + "equipment_index TEXT," +"equipment_name TEXT,"
				+ "equipment_proximity INTEGER," + "equipment_power INTEGER," + "alarm_state INTEGER," 
				+ "alarm_hour_start_1 INTEGER," + "alarm_minutes_start_1 INTEGER," + "alarm_hour_stop_1 INTEGER," + "alarm_minutes_stop_1 INTEGER" 
				+ ");";
		db.execSQL(CREATE_TABLE_TEMP);
		Log.d("database","updateDatabase0");
		
		int i;
		Cursor c = db.rawQuery("SELECT * FROM TABLE_PLUG ORDER BY ID", null);
		// Reused for every row; every key is put on each pass, so no value carries over from the
		// previous row.
		ContentValues v = new ContentValues();
		long id;
		while(c.moveToNext()) {
			i=c.getColumnIndex("address");
			v.put("address", c.getString(i));
			v.put("name", "");
			i=c.getColumnIndex("space_name");
			// The old table's name columns are copied into the new index columns, and the new name
			// columns start empty.
			v.put("space_index", c.getString(i));
			v.put("space_name", "");
			i=c.getColumnIndex("location_name");
			v.put("location_index", c.getString(i));
			v.put("location_name", "");
			i=c.getColumnIndex("device_name");
			v.put("equipment_index", c.getString(i));
			v.put("equipment_name", "");
			v.put("equipment_proximity", 0);
			v.put("equipment_power", 0);
			v.put("alarm_state", 0);
			// -1 marks an unset alarm time, matching the ADD COLUMN defaults in updateDatabase1.
			v.put("alarm_hour_start_1", -1);
			v.put("alarm_minutes_start_1", -1);
			v.put("alarm_hour_stop_1", -1);
			v.put("alarm_minutes_stop_1", -1);
			// insert returns -1 when a row fails, and that value is only logged.
			id = db.insert("TABLE_PLUG_TEMP", null, v);
			Log.d("database", "id= "+id);
		}
		c.close();
		
		// The copy is complete before the drop, so the old TABLE_OSMART is replaced by the temp
		// table under the same name.
		db.execSQL("DROP TABLE IF EXISTS TABLE_OSMART");
		db.execSQL("ALTER TABLE TABLE_PLUG_TEMP RENAME TO TABLE_OSMART");
	}
	
	private void updateDatabase1(SQLiteDatabase db) {
		// New columns are appended to existing rows with state 0 and times -1, matching the values
		// that updateDatabase0 writes for slot 1.
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_state_2 integer DEFAULT 0");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_start_2 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_start_2 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_stop_2 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_stop_2 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_state_3 integer DEFAULT 0");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_start_3 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_start_3 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_stop_3 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_stop_3 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_state_4 integer DEFAULT 0");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_start_4 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_start_4 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_stop_4 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_stop_4 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_state_5 integer DEFAULT 0");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_start_5 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_start_5 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_hour_stop_5 integer DEFAULT -1");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN alarm_minutes_stop_5 integer DEFAULT -1");
	}
	
	private void updateDatabase2(SQLiteDatabase db) {
		// Existing rows get NULL images.
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN space_image blob");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN location_image blob");
		db.execSQL("ALTER TABLE TABLE_OSMART ADD COLUMN equipment_image blob");
	}

}
