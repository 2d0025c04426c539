/*
 * Stores integer setting values for the user and for each fleet in their own SQLite database. The
 * user_setting table is treated as one row: it is written by update-then-insert and read from its
 * first row. The fleet_setting table holds rows keyed in practice by fleet id. getRVSSetting joins
 * the user row with every fleet row read by getFleetRevisions. The inbox counter in the user row
 * is adjusted in place with SQL arithmetic. Callers share one helper from getInstance, and clear
 * empties both tables.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.fleet.FleetRevision;
import com.mivitra.taxidriver.client.core.model.setting.RVSSetting;

import java.util.ArrayList;
import java.util.List;

public class RVSSettingDB  extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "revision_setting.db";
    /**
     * Changing this version drops and recreates both tables in onUpgrade, losing all stored
     * values.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Shared helper, assigned by the constructor and returned by getInstance.
     */
    private static RVSSettingDB instance = null;

    private static String TABLE_FLEET_SETTING = "fleet_setting";
    private static String TABLE_USER_SETTING = "user_setting";

    private String FLEET_ID = "fleetId";
    private String VEHICLE_TYPE = "vehicleType";
    private String FARE_FLAT = "fareFlat";
    private String FLEET_FARE = "fleetFare";
    private String FLEET_INFO = "fleetInfo";
    private String FARE_LOCATION = "fareLocation";
    private String FARE_NORMAL = "fareNormal";
    /**
     * fleetId is TEXT and every other column is INTEGER. There is no key, so one row per fleet id
     * holds only through addRVSSetting's match on fleetId.
     */
    String CREATE_TABLE_FLEET_SETTING = "CREATE TABLE " + TABLE_FLEET_SETTING + "("
            + FLEET_ID + " TEXT," + VEHICLE_TYPE + " INTEGER," + FARE_FLAT + " INTEGER," + FLEET_FARE + " INTEGER,"
            + FLEET_INFO + " INTEGER," + FARE_LOCATION + " INTEGER," + FARE_NORMAL + " INTEGER)";

    private String USER_INFO = "userInfo";
    private String OPERATION = "operation";
    private String MASKED_PHONE_NUMBER = "maskedPhoneNumber";
    private String INBOX = "inbox";
    String CREATE_TABLE_USER_SETTING = "CREATE TABLE " + TABLE_USER_SETTING + "("
            + USER_INFO + " INTEGER," + OPERATION + " INTEGER," + MASKED_PHONE_NUMBER + " INTEGER," + INBOX
            + " INTEGER)";

    private RVSSettingDB(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
        instance = this;
    }

    /**
     * Synchronized lazy creation; the first caller's context is the one kept.
     */
    public static synchronized RVSSettingDB getInstance(Context context) {
        if (instance == null) {
            instance = new RVSSettingDB(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_FLEET_SETTING);
        db.execSQL(CREATE_TABLE_USER_SETTING);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLEET_SETTING);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_SETTING);
        onCreate(db);
    }

    /**
     * Returns null when the user table is empty, even if fleet rows exist; otherwise it returns
     * the first user row plus all fleet rows.
     */
    public RVSSetting getRVSSetting(){
        RVSSetting rvsSetting = null;
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_USER_SETTING;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            rvsSetting = new RVSSetting();
            rvsSetting.setUserInfo(cursor.getInt(cursor.getColumnIndex(USER_INFO)));
            rvsSetting.setInbox(cursor.getInt(cursor.getColumnIndex(INBOX)));
            rvsSetting.setOperation(cursor.getInt(cursor.getColumnIndex(OPERATION)));
            rvsSetting.setMaskedPhoneNumber(cursor.getInt(cursor.getColumnIndex(MASKED_PHONE_NUMBER)));
            // Runs a second query through the same helper while this cursor is still open; the
            // list is never null and is empty when there are no fleet rows.
            rvsSetting.setFleetInfo(getFleetRevisions());
        }
        cursor.close();
        return rvsSetting;
    }

    /**
     * Returns the inbox value of the first user row, or 0 when there is no user row.
     */
    public int getInboxNumber(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + INBOX + " FROM " + TABLE_USER_SETTING;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int inbox = cursor.getInt(cursor.getColumnIndex(INBOX));
            cursor.close();
            return inbox;
        }else{
            cursor.close();
            return 0;
        }
    }

    /**
     * With no user row neither branch changes anything. Unlike updateLike in OperationDB, the
     * increment has no IFNULL, so a NULL inbox stays NULL, since NULL + 1 is NULL in SQL.
     */
    public void updateInboxNumber(boolean isIncrease){
        SQLiteDatabase db = this.getWritableDatabase();
        if(isIncrease) {
            String query = "UPDATE " + TABLE_USER_SETTING + " SET " + INBOX + " = " + INBOX + "+1";
            db.execSQL(query);
        }else{
            String query = "UPDATE " + TABLE_USER_SETTING + " SET " + INBOX + " = " + INBOX + "-1 WHERE " + INBOX + ">>0";
            db.execSQL(query);
        }
    }

    /**
     * The user row is upserted by updating all rows and inserting only when none changed. Each
     * fleet entry is then matched on fleetId: an id such as "7" that is already stored is updated
     * in place, and an unseen id is inserted. getFleetInfo() must not return null.
     */
    public void addRVSSetting(RVSSetting rvsSetting){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(USER_INFO, rvsSetting.getUserInfo());
        values.put(INBOX, rvsSetting.getInbox());
        values.put(OPERATION, rvsSetting.getOperation());
        values.put(MASKED_PHONE_NUMBER, rvsSetting.getMaskedPhoneNumber());

        int result = db.update(TABLE_USER_SETTING, values, null, null);
        if(result == 0){
            db.insert(TABLE_USER_SETTING, null, values);
        }

        for(FleetRevision fleetRevision: rvsSetting.getFleetInfo()) {
            // A fresh ContentValues per fleet, so the user columns put above are not written into
            // fleet rows.
            values = new ContentValues();
            values.put(FLEET_ID, fleetRevision.getFleetId());
            values.put(FLEET_FARE, fleetRevision.getFleetFare());
            values.put(FLEET_INFO, fleetRevision.getFleetInfo());
            values.put(FARE_NORMAL, fleetRevision.getFareNormal());
            values.put(VEHICLE_TYPE, fleetRevision.getVehicleType());
            values.put(FARE_FLAT, fleetRevision.getFareFlat());
            values.put(FARE_LOCATION, fleetRevision.getFareLocation());
            result = db.update(TABLE_FLEET_SETTING, values, FLEET_ID + "=?", new String[]{String.valueOf(fleetRevision.getFleetId())});
            if(result == 0){
                db.insert(TABLE_FLEET_SETTING, null, values);
            }
        }
    }

    /**
     * Always returns a list. On an empty result moveToFirst fails and isAfterLast is already true,
     * so the loop body never runs and the list stays empty.
     */
    public List<FleetRevision> getFleetRevisions(){

        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_FLEET_SETTING;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        // looping through all rows and adding to list
        List<FleetRevision> fleetRevisionList = new ArrayList<>();
        while (cursor.isAfterLast() == false) {
            FleetRevision fleetRevision = new FleetRevision();
            fleetRevision.setFleetId(cursor.getString(cursor.getColumnIndex(FLEET_ID)));
            fleetRevision.setFareFlat(cursor.getInt(cursor.getColumnIndex(FARE_FLAT)));
            fleetRevision.setFareLocation(cursor.getInt(cursor.getColumnIndex(FARE_LOCATION)));
            fleetRevision.setFareNormal(cursor.getInt(cursor.getColumnIndex(FARE_NORMAL)));
            fleetRevision.setFleetFare(cursor.getInt(cursor.getColumnIndex(FLEET_FARE)));
            fleetRevision.setFleetInfo(cursor.getInt(cursor.getColumnIndex(FLEET_INFO)));
            fleetRevision.setVehicleType(cursor.getInt(cursor.getColumnIndex(VEHICLE_TYPE)));
            fleetRevisionList.add(fleetRevision);
            cursor.moveToNext();
        }
        cursor.close();
        return fleetRevisionList;
    }

    /**
     * Plain insert per entry with no match on fleetId, so an entry whose fleetId is already stored
     * ends up in a second row next to the old one. addRVSSetting is the path that updates in
     * place.
     */
    public void addFleetRevision(List<FleetRevision> fleetRevisions){
        SQLiteDatabase db = this.getWritableDatabase();
        for(FleetRevision fleetRevision: fleetRevisions) {
            ContentValues values = new ContentValues();
            values.put(FLEET_ID, fleetRevision.getFleetId());
            values.put(FARE_FLAT, fleetRevision.getFareFlat());
            values.put(FARE_LOCATION, fleetRevision.getFareLocation());
            values.put(FARE_NORMAL, fleetRevision.getFareNormal());
            values.put(FLEET_INFO, fleetRevision.getFleetInfo());
            values.put(FLEET_FARE, fleetRevision.getFleetFare());
            values.put(VEHICLE_TYPE, fleetRevision.getVehicleType());
            db.insert(TABLE_FLEET_SETTING, null, values);
        }
    }

    /**
     * The where clause "1" matches every row; both tables keep their schema.
     */
    public void clear(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FLEET_SETTING, "1", null);
        db.delete(TABLE_USER_SETTING, "1", null);
    }
}
