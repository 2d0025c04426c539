/*
 * Keeps the device's settings and identity in one row of a single SQLite table: server and image
 * URLs, fleet code, vehicle, phone number, country, password, token, IMEI, last location and a few
 * flags. Every writer first selects all rows only to test whether one exists, then either updates
 * all rows with its columns or inserts a new row. With these methods the table therefore never
 * holds more than one row. Readers take the first row and fall back to fixed defaults or null when
 * the table is empty or a column is empty.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;

import com.mivitra.taxidriver.client.core.model.setting.Vehicle;

public class DeviceDB extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 12;

	// Database Name
	private static final String DATABASE_NAME = "device.db";

	// Device table name
	private static final String DEVICE_TABLE_NAME = "device";
	
	// device Table Columns names

    private final String SERVER = "server";
    /**
     * These strings are the stored column names; changing one without a version change leaves
     * queries pointing at a column the existing table lacks.
     */
    private final String SERVER_IMAGE = "server_image";
    private final String REMINDED = "remided";
    private final String APP_REVISION_REMIND = "app_rv_rm";
    private final String FLEET_ID = "fleetId";
	private final String VEHICLE_ID = "vehicle_id";
	private final String VEHICLE_TYPE = "vehicle_type";
	private final String PLATE_NUMBER = "plate_numer";
	private final String DEVICE_IMEI = "device_imei";
	private final String PHONE_NUMBER = "phone_number";
	private final String COUNTRY = "country";
	private final String DEVICE_TOKEN = "device_token";
	private final String SWITCH_STATUS = "swStatus";
	private final String LAST_LOCATION_LAT = "lat";
	private final String LAST_LOCATION_LNG = "lng";
	private final String PASSWORD_SETTING = "password";
    private final String PASSWORD = "pass";
	
	/**
	 * Password setting starts at 0, which the readers below treat as no setting received yet; the
	 * writers only ever store 1 (required) or -1 (not required).
	 */
	String CREATE_TABLE = "create table " + DEVICE_TABLE_NAME 
			+ "(" + SERVER + " TEXT, " + SERVER_IMAGE + " TEXT, " + LAST_LOCATION_LAT + " DOUBLE, " + LAST_LOCATION_LNG + " DOUBLE, " + REMINDED + " INTEGER, " + APP_REVISION_REMIND + " TEXT, " + PLATE_NUMBER + " TEXT, " + VEHICLE_ID + " TEXT, " + VEHICLE_TYPE + " TEXT, " + DEVICE_IMEI + " TEXT, " + FLEET_ID + " TEXT, " + PHONE_NUMBER 
			+ " TEXT, " + COUNTRY + " TEXT, " + DEVICE_TOKEN + " TEXT, " + PASSWORD_SETTING + " INTEGER DEFAULT 0, " + SWITCH_STATUS + " INTEGER, " + PASSWORD + " TEXT)";

	private static DeviceDB instance = null;
	
	/**
	 * The constructor stores itself in instance, so the object made on the first call is the one
	 * returned afterwards; a later direct construction replaces it.
	 */
	public static synchronized DeviceDB getInstance(Context ctx) {
		if(instance == null)
			return new DeviceDB(ctx);
		else
			return instance;
	}
	
	public DeviceDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		instance = this;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);		
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade from 10 straight to 12 keeps existing data, by adding the two password
		// columns. The added setting defaults to -1, so migrated rows read as setting received,
		// password not required, rather than the 0 of a fresh table. Any other version pair drops
		// the table and recreates it empty, losing all stored values.
		if (oldVersion == 10 && newVersion == 12){
			String upgradeQuery = "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + PASSWORD_SETTING + " INTEGER DEFAULT -1"; 
			db.execSQL(upgradeQuery);
            upgradeQuery = "ALTER TABLE " + DEVICE_TABLE_NAME + " ADD COLUMN " + PASSWORD + " TEXT";
            db.execSQL(upgradeQuery);
		}else{
			// Drop older table if existed
			db.execSQL("DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME);
			// Create tables again
			onCreate(db);
		}
	}
	
	public void addLastKnowLocation(Location location){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(LAST_LOCATION_LAT, location.getLatitude());
		values.put(LAST_LOCATION_LNG, location.getLongitude());
		// Only latitude and longitude are in values, so an existing row keeps its other columns.
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	public Location getLastKnowLocation(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + LAST_LOCATION_LAT + "," + LAST_LOCATION_LNG + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		Location location = null;
		// A row with both coordinates at 0.0 counts as no location and yields null; e.g. lat 0.0,
		// lng 0.0 gives null, while lat 0.0, lng 10.5 gives a Location at (0.0, 10.5) with an
		// empty provider name.
		if(cursor.moveToFirst() && (cursor.getDouble(0)!=0.0 || cursor.getDouble(1)!=0.0)){
			location = new Location("");
			location.setLatitude(cursor.getDouble(0));
			location.setLongitude(cursor.getDouble(1));
			cursor.close();
		}
		else cursor.close();
		return location;
	}
		
	/**
	 * Sets only the server column; unlike addImageUrl, a first insert here leaves every other
	 * column empty.
	 */
	public void addTestingInfo(String server){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(SERVER, server);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}

    public void addImageUrl(String imageUrl){
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select * from " + DEVICE_TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        ContentValues values = new ContentValues();
        values.put(SERVER_IMAGE, imageUrl);
        if(cursor.moveToFirst()){
            db.update(DEVICE_TABLE_NAME, values, null, null);
        }
        else{
            // A first insert also seeds the server column with the default URL, the same one
            // getServer falls back to.
            values.put(SERVER, "https://dispatch.example:443");
            db.insert(DEVICE_TABLE_NAME, null, values);
        }
        cursor.close();
    }
	
	public String getServer(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + SERVER + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		// Fallback used when the table is empty or the stored server is null or empty.
		String server = "https://dispatch.example:443";
		if (cursor.moveToFirst()) {
			if(!TextUtils.isEmpty(cursor.getString(0)))
				server = cursor.getString(0);
		}
		cursor.close();
		return server;
	}

    public String getImageUrl(){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + SERVER_IMAGE + " from " + DEVICE_TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        // The image URL falls back to the same default as the server URL.
        String server = "https://dispatch.example:443";
        if (cursor.moveToFirst()) {
            if(!TextUtils.isEmpty(cursor.getString(0)))
                server = cursor.getString(0);
        }
        cursor.close();
        return server;
    }

    public void setAppUpdateReminded(){
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "select * from " + DEVICE_TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        ContentValues values = new ContentValues();
        values.put(REMINDED, 1);
        // The revision written here must equal the one isUpdateAppReminded compares against; a
        // stored revision that differs reads as not reminded.
        values.put(APP_REVISION_REMIND, "2.14.0");
        if(cursor.moveToFirst()){
            db.update(DEVICE_TABLE_NAME, values, null, null);
        }
        else{
            values.put(SERVER, "https://dispatch.example:443");
            db.insert(DEVICE_TABLE_NAME, null, values);
        }
        cursor.close();
    }

    public boolean isUpdateAppReminded(){
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "select " + REMINDED + ", " + APP_REVISION_REMIND + " from " + DEVICE_TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        boolean result = false;
        if (cursor.moveToFirst()) {
            // True only when the flag is 1 and the stored revision equals the literal; any other
            // revision, or no row, gives false.
            if (cursor.getInt(0) == 1 && cursor.getString(1).equals("2.14.0"))
                result = true;
        }
        cursor.close();
        return result;
    }
	
	public String getFleetId(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + FLEET_ID + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		// Fleet code used when no row exists or the stored one is null or empty.
		String fleetCode = "yago";
		if (cursor.moveToFirst())
			if(!TextUtils.isEmpty(cursor.getString(0)))
				fleetCode = cursor.getString(0);
		cursor.close();
		return fleetCode;
	}
	
	public boolean isPasswordRequire(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + PASSWORD_SETTING + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		boolean result = false;
		// Only a positive value means required; -1, the initial 0 and an empty table all give
		// false.
		if (cursor.moveToFirst()) 
			if(cursor.getInt(0) > 0)
				result = true;
			else
				result = false;
		cursor.close();
		return result;
	}
	
	/**
	 * Returns true once some password setting has been written (stored value 1 or -1), and false
	 * while it is still 0 or no row exists.
	 */
	public boolean isGotPassSetting(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + FLEET_ID + "," + PASSWORD_SETTING + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String fleetId = "yago";
		boolean gotPassSetting = false;
		if (cursor.moveToFirst()) {
			if(!TextUtils.isEmpty(cursor.getString(0)))
				fleetId = cursor.getString(0);
			if(cursor.getInt(1) != 0) 
				gotPassSetting = true;
			else 
				gotPassSetting = false;
		}
		cursor.close();
		boolean result = true;
		if(!TextUtils.isEmpty(fleetId))
			result = gotPassSetting;
		return result;
	}

	/**
	 * Reads the column by name; 0 when the table is empty.
	 */
	public int getSwitchStt(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + SWITCH_STATUS + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		int switchStatus = 0;
		if (cursor.moveToFirst()) {
			switchStatus = cursor.getInt(cursor.getColumnIndex(SWITCH_STATUS));
		}
		cursor.close();
		return switchStatus;
	}
	
	/**
	 * Writes server, fleet code, switch status and password setting together; the setting becomes
	 * 1 or -1, so isGotPassSetting returns true afterwards.
	 */
	public void addTestingInfo(String server, String fleetCode, int swStatus, boolean passSetting){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(SERVER, server);
		values.put(FLEET_ID, fleetCode);
		values.put(SWITCH_STATUS, swStatus);
		values.put(PASSWORD_SETTING, passSetting ? 1 : -1);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	public void addFleetCode(String fleetCode){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(FLEET_ID, fleetCode);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
            values.put(SERVER, "https://dispatch.example:443");
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}

	/**
	 * Returns {server, fleet code}; each element falls back to its own default independently, e.g.
	 * a stored fleet with an empty server gives the default server and the stored fleet.
	 */
	public String [] getTestingInfo(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String [] testingInfo = {"https://dispatch.example:443", "yago"};
		if (cursor.moveToFirst()) {
			if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(SERVER))))
				testingInfo[0] = cursor.getString(cursor.getColumnIndex(SERVER));
			if(!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(FLEET_ID))))
				testingInfo[1] = cursor.getString(cursor.getColumnIndex(FLEET_ID));
		}
		cursor.close();
		return testingInfo;
	}
	
	/**
	 * The password is stored alongside phone and country; a first insert here seeds no server, so
	 * getServer still returns its default.
	 */
	public void addPhoneNumberAndCountry(String phoneNumber, String country, String password){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(PHONE_NUMBER, phoneNumber);
		values.put(COUNTRY, country);
		values.put(PASSWORD, password);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	public void editPassword(String password){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(PASSWORD, password);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	/**
	 * Null when no row exists; otherwise whatever is stored, which may itself be null.
	 */
	public String getPass(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + PASSWORD + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String pass = null;
		if(cursor.moveToFirst()){
			pass = cursor.getString(0) ;
		}
		cursor.close();
		return pass;
	}
	
	public void addDeviceToken(String deviceToken){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(DEVICE_TOKEN, deviceToken);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	public void addDeviceIMEI(String deviceImei){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(DEVICE_IMEI, deviceImei);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	/**
	 * The vehicle argument must be non-null; its three fields overwrite the stored ones, null
	 * values included.
	 */
	public void addVehicle(Vehicle vehicle){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(PLATE_NUMBER, vehicle.getPlateNumber());
		values.put(VEHICLE_ID, vehicle.getVehicleId());
		values.put(VEHICLE_TYPE, vehicle.getType());
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();
	}
	
	/**
	 * Null when the table is empty; otherwise a two-element array {phone, country} whose entries
	 * may be null.
	 */
	public String [] getPhoneNumberAndCountry(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + PHONE_NUMBER + "," + COUNTRY + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String [] phonecountry = null;
		if (cursor.moveToFirst()) 
		{
			phonecountry = new String[]{cursor.getString(0), cursor.getString(1)} ;
		}
		cursor.close();
		return phonecountry;
	}
	
	/**
	 * Null when the table is empty or no token has been stored.
	 */
	public String getDeviceToken(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + DEVICE_TOKEN	 + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String deviceToken = null;
		if (cursor.moveToFirst()) 
		{
			deviceToken = cursor.getString(0) ;
		}
		cursor.close();
		return deviceToken;
	}
	
	public String getDeviceIMEI(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + DEVICE_IMEI	 + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		String deviceIMEI = null;
		if (cursor.moveToFirst()) 
		{
			deviceIMEI = cursor.getString(0) ;
		}
		cursor.close();
		return deviceIMEI;
	}
	
	/**
	 * Passes type, vehicle id and plate number, in that order, to the Vehicle constructor; null
	 * when no row exists.
	 */
	public Vehicle getVehicle(){
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select " + VEHICLE_TYPE + "," + VEHICLE_ID + "," + PLATE_NUMBER + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		Vehicle vehicle = null;
		if (cursor.moveToFirst())
			vehicle = new Vehicle(cursor.getString(0), cursor.getString(1), cursor.getString(2));
		cursor.close();
		return vehicle;
	}
	
	public void addPasswordSetting(boolean isPasswordRequire){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		// true stores 1 and false stores -1, never 0, so after this call the setting counts as
		// received.
		values.put(PASSWORD_SETTING, isPasswordRequire ? 1 : -1);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
			values.put(SERVER, "https://dispatch.example:443");
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();		
	}
	
	/**
	 * Flips a received setting between 1 and -1; a setting of 0 or an empty table is left
	 * unchanged.
	 */
	public void addPasswordToggleSetting(){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select " + PASSWORD_SETTING + " from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		if(cursor.moveToFirst() && cursor.getInt(0) != 0){
			ContentValues values = new ContentValues();
			if(cursor.getInt(0) > 0)
				values.put(PASSWORD_SETTING, -1);
			else
				values.put(PASSWORD_SETTING, 1);
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		cursor.close();		
	}
	
	public void addPasswordSettingAndImageUrl(String imageUrl, boolean isPasswordRequire){
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "select * from " + DEVICE_TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		ContentValues values = new ContentValues();
		values.put(PASSWORD_SETTING, isPasswordRequire ? 1 : -1);
        // A null image URL leaves the stored one untouched on update rather than clearing it.
        if(imageUrl!=null)
	    	values.put(SERVER_IMAGE, imageUrl);
		if(cursor.moveToFirst()){
			db.update(DEVICE_TABLE_NAME, values, null, null);
		}
		else{
            values.put(SERVER, "https://dispatch.example:443");
			db.insert(DEVICE_TABLE_NAME, null, values);
		}
		cursor.close();		
	}
}
