/*
 * Stores the signed-in driver's profile in a one-row SQLite table and returns it either whole or
 * one field at a time. addDriverInfo updates the existing row, or inserts one when the table is
 * empty, and updateAvatar and clear act on that row. The getters read only the first row and
 * return null when there is none. The column names are instance fields shared by the schema string
 * and every query, and getInstance hands out a single helper.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import java.util.HashMap;

public class UserInfoDB extends SQLiteOpenHelper {
    /**
     * Raising this version runs onUpgrade on existing installs. Only the step from 6 to 7 keeps
     * the data; any other jump drops the table.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = "driver_info.db";
    private static String TABLE_DRIVER_INFO = "driver_info";
    /**
     * Only the private constructor sets this, and only getInstance calls that constructor, so all
     * callers share one helper.
     */
    private static UserInfoDB instance = null;
    private String USER_ID = "userId";
    private String FIRST_NAME = "firstName";
    private String LAST_NAME = "lastName";
    private String PHONE = "phone";
    private String PASSWORD = "password";
    private String EMAIL = "email";
    private String AVATAR = "avatar";
    private String DEVICE_TOKEN = "deviceToken";
    private String FLEET_ID = "fleetId";

    /**
     * There is no primary key; the table stays at one row only because addDriverInfo tries an
     * update before it inserts.
     */
    String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_DRIVER_INFO +
            "("+USER_ID+" TEXT," +
            FIRST_NAME+" TEXT," +
            LAST_NAME+" TEXT," +
            PASSWORD+" TEXT," +
            PHONE+" TEXT," +
            EMAIL+" TEXT," +
            AVATAR+" TEXT," +
            DEVICE_TOKEN+" TEXT," +
            FLEET_ID+" TEXT)";

    private UserInfoDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    public synchronized static UserInfoDB getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoDB(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 6 database gains the password column and keeps its row, and password then
        // reads back as null. A move from 5 to 7, for example, takes the else branch and the
        // stored profile is lost.
        if(oldVersion == 6 && newVersion == 7) {
            String query = "ALTER TABLE "+TABLE_DRIVER_INFO + " ADD COLUMN "+PASSWORD + " TEXT";
            db.execSQL(query);
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVER_INFO);
            onCreate(db);
        }
    }

    /**
     * Returns null for an empty table. Otherwise it copies each column of the first row, found by
     * name, into a new UserInfo.
     */
    public UserInfo getDriverInfo() {
        String query = "SELECT * FROM "+TABLE_DRIVER_INFO;
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(),null);
        }
        Cursor cursor = db.rawQuery(query,null);
        UserInfo driverInfo = null;
        if (cursor.moveToFirst()) {
            driverInfo = new UserInfo();
            driverInfo.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD)));
            driverInfo.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
            driverInfo.setUserId(cursor.getString(cursor.getColumnIndex(USER_ID)));
            driverInfo.setLastName(cursor.getString(cursor.getColumnIndex(LAST_NAME)));
            driverInfo.setFirstName(cursor.getString(cursor.getColumnIndex(FIRST_NAME)));
            driverInfo.setAvatar(cursor.getString(cursor.getColumnIndex(AVATAR)));
            driverInfo.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
            driverInfo.setDeviceToken(cursor.getString(cursor.getColumnIndex(DEVICE_TOKEN)));
            driverInfo.setFleetId(cursor.getString(cursor.getColumnIndex(FLEET_ID)));
        }
        cursor.close();
        return driverInfo;
    }

    /**
     * Returns true when at least one row exists. Only the id column is selected because the method
     * just checks whether a row is present.
     */
    public boolean isHaveUserData() {
        String query = "SELECT "+USER_ID+" FROM " + TABLE_DRIVER_INFO;
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }
        Cursor cursor = db.rawQuery(query,null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Returns null when there is no row, or else a map with the keys "userId" and "fleetId".
     * Unlike the other readers, this method is synchronized on the helper.
     */
    public synchronized HashMap<String, String> getUserIdAndFleetId() {
        String query = "SELECT "+USER_ID+","+FLEET_ID+" from "+TABLE_DRIVER_INFO;
        HashMap<String,String> result = null;
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(),null);
        }
        Cursor cursor = db.rawQuery(query,null);
        if (cursor.moveToFirst()) {
            result = new HashMap<>();
            result.put("userId",cursor.getString(cursor.getColumnIndex(USER_ID)));
            result.put("fleetId",cursor.getString(cursor.getColumnIndex(FLEET_ID)));
        }
        cursor.close();
        return result;
    }

    public void addDriverInfo(UserInfo driverInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PASSWORD,driverInfo.getPassword());
        values.put(PHONE,driverInfo.getPhone());
        values.put(USER_ID,driverInfo.getUserId());
        values.put(LAST_NAME,driverInfo.getLastName());
        values.put(FIRST_NAME,driverInfo.getFirstName());
        values.put(AVATAR,driverInfo.getAvatar());
        values.put(EMAIL,driverInfo.getEmail());
        values.put(DEVICE_TOKEN,driverInfo.getDeviceToken());
        values.put(FLEET_ID,driverInfo.getFleetId());
        // With no where clause the update touches every row. A result of 0 means the table was
        // empty, so the row is inserted instead, which keeps the table at one row as long as all
        // writes go through here.
        int result = db.update(TABLE_DRIVER_INFO,values,null,null);
        if(result == 0) {
            db.insert(TABLE_DRIVER_INFO,null,values);
        }
    }

    /**
     * Sets the avatar on every row. If the table is empty nothing is written and no row is
     * created.
     */
    public void updateAvatar(String newUrl){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(AVATAR,newUrl);
        db.update(TABLE_DRIVER_INFO,values,null,null);
    }

    /**
     * The where clause "1" matches every row, so the profile is deleted but the table stays.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_DRIVER_INFO,"1",null);
    }

    public String getUserId() {
        String query = "SELECT "+USER_ID+" from "+TABLE_DRIVER_INFO;
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(),null);
        }
        Cursor cursor = db.rawQuery(query,null);
        String userID = null;
        if (cursor.moveToFirst()) {
            // Index 0 is the userId column, the only column selected.
            userID = cursor.getString(0);
        }
        cursor.close();
        return userID;
    }

    public String getPhone() {
        String query = "SELECT "+PHONE+" from "+TABLE_DRIVER_INFO;
        SQLiteDatabase db = getReadableDatabase();
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }
        Cursor cursor = db.rawQuery(query, null);
        String phone = null;
        if (cursor.moveToFirst()) {
            // Index 0 is the phone column, the only column selected.
            phone = cursor.getString(0);
        }
        cursor.close();
        return phone;
    }
}
