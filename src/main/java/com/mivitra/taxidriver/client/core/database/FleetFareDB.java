/*
 * Caches the fleet's fare settings, including a cancellation policy, as one row of an SQLite table
 * reached through a single shared helper. addFleetFare writes that row, getFleetFare rebuilds a
 * FleetFare from it, and clear empties the table.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.fleet.FleetFare;
import com.mivitra.taxidriver.client.core.model.setting.CancellationPolicy;

public class FleetFareDB extends SQLiteOpenHelper
{
	// Database Version
	private static final int DATABASE_VERSION = 2;
	
	// Database Name
	private static final String DATABASE_NAME = "fleet_fare.db";

	private static FleetFareDB instance = null;

	private static String TABLE_FLEET_FARE 		= "fleet_fare";
	private String AIRPORT_SURCHARGE 			= "airportSurcharge";
	private String HEAVY_TRAFFIC_SURCHARGE 		= "heavyTrafficSurcharge";
	private String TIPS 						= "tips";
	private String RUSH_HOUR 					= "rushHour";
	private String RUSH_HOUR_SURCHARGE 			= "rushHourSurcharge";
	private String CP_VALUE						= "cp_value";
	private String CP_TIME						= "cp_time";
	private String CP_DURATION					= "cp_duration";

	String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_FLEET_FARE + "("
			+ AIRPORT_SURCHARGE					+ " INTEGER," 
			+ HEAVY_TRAFFIC_SURCHARGE 			+ " INTEGER,"
			+ TIPS 								+ " FLOAT,"
			+ RUSH_HOUR 						+ " INTEGER,"
			+ RUSH_HOUR_SURCHARGE 				+ " INTEGER,"
			+ CP_VALUE 							+ " DOUBLE,"
			+ CP_TIME 							+ " INTEGER,"
			+ CP_DURATION 						+ " INTEGER"
			+ ")";
	
	/**
	 * The constructor is private and sets instance itself, so every caller shares the one helper
	 * created on the first call.
	 */
	public static synchronized FleetFareDB getInstance(Context context) {
		if(instance == null) {
			instance = new FleetFareDB(context);
		}
		return instance;
	}

	private FleetFareDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		instance = this;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_INFO);
	}

	/**
	 * Any version change drops the table and recreates it empty, so the stored fare is lost until
	 * addFleetFare runs again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLEET_FARE);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Returns null when nothing is stored.
	 */
	public FleetFare getFleetFare()
	{
		SQLiteDatabase db = getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_FLEET_FARE;
		if(!db.isOpen())
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		Cursor cursor = db.rawQuery(selectQuery, null);
		FleetFare fleetFare = null;
		// Columns are read by name, so their order in the table does not matter; when a row exists
		// the cancellation policy is always rebuilt, never null.
		if (cursor.moveToFirst()) {
			fleetFare = new FleetFare();
			fleetFare.setRushHour(cursor.getInt(cursor.getColumnIndex(RUSH_HOUR)));
			fleetFare.setAirportSurcharge(cursor.getInt(cursor.getColumnIndex(AIRPORT_SURCHARGE)));
			fleetFare.setTips(cursor.getFloat(cursor.getColumnIndex(TIPS)));
			fleetFare.setHeavyTrafficSurcharge(cursor.getInt(cursor.getColumnIndex(HEAVY_TRAFFIC_SURCHARGE)));
			fleetFare.setRushHourSurcharge(cursor.getInt(cursor.getColumnIndex(RUSH_HOUR_SURCHARGE)));
			fleetFare.setCancellationPolicy(new CancellationPolicy(cursor.getDouble(cursor.getColumnIndex(CP_VALUE)), cursor.getInt(cursor.getColumnIndex(CP_TIME)), cursor.getInt(cursor.getColumnIndex(CP_DURATION))));
		}
		cursor.close();
		return fleetFare;
	}
	
	/**
	 * Upsert of the single row: update rewrites every existing row, and only when no row was
	 * changed does it insert, so the table holds at most one row.
	 */
	public void addFleetFare(FleetFare fleetFare)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(RUSH_HOUR, fleetFare.getRushHour());
		values.put(AIRPORT_SURCHARGE, fleetFare.getAirportSurcharge());
		values.put(TIPS, fleetFare.getTips());
		values.put(HEAVY_TRAFFIC_SURCHARGE, fleetFare.getHeavyTrafficSurcharge());
		values.put(RUSH_HOUR_SURCHARGE, fleetFare.getRushHourSurcharge());
		if(fleetFare.getCancellationPolicy() != null)
		{
			values.put(CP_VALUE, fleetFare.getCancellationPolicy().getValue());
			values.put(CP_TIME, fleetFare.getCancellationPolicy().getTimes());
			values.put(CP_DURATION, fleetFare.getCancellationPolicy().getDuration());
		}
		else
		{
			// A missing policy is stored as 0.0, 0, 0, so reading back gives
			// CancellationPolicy(0.0, 0, 0) instead of null.
			values.put(CP_VALUE, 0.0);
			values.put(CP_TIME, 0);
			values.put(CP_DURATION, 0);
		}
		int result = db.update(TABLE_FLEET_FARE, values, null, null);
		if(result == 0)
			db.insert(TABLE_FLEET_FARE, null, values);
	}
	
	public void clear()
	{
		SQLiteDatabase db = getWritableDatabase();
		// The where clause "1" is true for every row, so all rows are deleted and getFleetFare
		// returns null until the next addFleetFare.
		db.delete(TABLE_FLEET_FARE, "1", null);
	}
}
