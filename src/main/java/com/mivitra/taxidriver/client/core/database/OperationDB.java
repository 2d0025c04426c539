/*
 * Stores the driver's operation state in a local SQLite database with two tables. The first is an
 * operation table whose single row flattens the timezone, status, like and dislike counts, the
 * current vehicle and the shift's weekday values together. The second is a vehicle_plate table
 * listing plates. Writers keep the operation table to one row by updating every row and inserting
 * only when nothing was touched, and readers take just the first row. The plate table is replaced
 * wholesale by addPlateNumbers. All callers share one helper through getInstance, and clear
 * empties both tables.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.setting.Operation;
import com.mivitra.taxidriver.client.core.model.setting.PlateNumber;
import com.mivitra.taxidriver.client.core.model.setting.Shift;
import com.mivitra.taxidriver.client.core.model.setting.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class OperationDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "operation.db";
    /**
     * Changing this version makes onUpgrade drop and recreate both tables, discarding any stored
     * operation and plate rows.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Shared helper, assigned by the constructor and returned by getInstance.
     */
    private static OperationDB instance = null;
    private static String TABLE_OPERATION = "operation";
    private static String TABLE_VEHICLE_PLATE = "vehicle_plate";

    /**
     * Column names of the operation table; V_ columns hold the vehicle and S_ columns the shift,
     * flattened into the same row as the operation fields.
     */
    private String TIME_ZONE = "TIME_ZONE";
    private String STATUS = "STATUS";
    private String LIKED = "LIKED";
    private String DISLIKED = "DISLIKED";
    private String V_TYPE = "V_TYPE";
    private String V_VEHICLE_ID = "V_VEHICLE_ID";
    private String V_PLATE_NUMBER = "V_PLATE_NUMBER";
    private String S_SHIFT_ID = "s_shiftId";
    private String S_NAME = "s_name";
    private String S_FULL = "s_full";
    private String S_MON = "s_Mon";
    private String S_TUE = "s_Tue";
    private String S_WED = "s_Wed";
    private String S_THU = "s_Thu";
    private String S_FRI = "s_Fri";
    private String S_SAT = "s_Sat";
    private String S_SUN = "s_Sun";
    /**
     * Every column is nullable and there is no key, so the one-row shape is kept only by the
     * writers' update-then-insert pattern, not by the schema.
     */
    String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_OPERATION + "("
        + TIME_ZONE + " TEXT," + STATUS + " INTEGER," + LIKED + " INTEGER," + DISLIKED + " INTEGER,"
         + V_TYPE + " TEXT,"+ V_VEHICLE_ID + " TEXT,"+ V_PLATE_NUMBER + " TEXT,"
            + S_SHIFT_ID + " TEXT,"+ S_NAME + " TEXT,"+ S_FULL + " INTEGER,"
            + S_MON + " TEXT,"+ S_TUE + " TEXT,"+ S_WED + " TEXT,"+ S_THU + " TEXT,"+ S_FRI + " TEXT,"
                    + S_SAT + " TEXT,"+ S_SUN + " TEXT)";

    /**
     * Columns of the plate list table; it has no key either, so duplicate ids are stored as given.
     */
    private String VP_ID = "vp_id";
    private String VP_PLATE_NUMBER = "vp_plate_number";
    private String VP_TYPE = "vp_type";
    String CREATE_TABLE_VEHICLE_PLATE = "CREATE TABLE " + TABLE_VEHICLE_PLATE + "("
            + VP_ID + " TEXT, " + VP_PLATE_NUMBER + " TEXT, " + VP_TYPE + " TEXT)";

    private OperationDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    /**
     * Synchronized so concurrent first calls create only one helper; the context of the first call
     * is the one kept and later contexts are ignored.
     */
    public static synchronized OperationDB getInstance(Context context) {
        if (instance == null) {
            instance = new OperationDB(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INFO);
        db.execSQL(CREATE_TABLE_VEHICLE_PLATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPERATION);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLE_PLATE);
        onCreate(db);
    }

    /**
     * Reads only the first row of the operation table and returns null when the table is empty.
     * Vehicle and shift columns are not read here; getVehicle and getShift read them from the same
     * row.
     */
    public Operation getOperation(){
        Operation operation = null;
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_OPERATION;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            operation = new Operation();
            operation.setTimezone(cursor.getString(cursor.getColumnIndex(TIME_ZONE)));
            operation.setLiked(cursor.getInt(cursor.getColumnIndex(LIKED)));
            operation.setDisLiked(cursor.getInt(cursor.getColumnIndex(DISLIKED)));
            operation.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
        }
        cursor.close();
        return operation;
    }

    /**
     * Returns the status of the first operation row, or 2 when no row exists yet.
     */
    public int getStatusDriver(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + STATUS + " FROM " + TABLE_OPERATION;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(STATUS));
            cursor.close();
            return status;
        }else{
            cursor.close();
            return 2;
        }
    }

    /**
     * The update has no where clause, so it hits every row; if no operation row exists yet nothing
     * is written, because this method never inserts.
     */
    public void updateStatusDriver(int status){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(STATUS, status);
        db.update(TABLE_OPERATION, newValues, null, null);
    }

    /**
     * Returns null, not an empty list, when the plate table has no rows; otherwise one PlateNumber
     * per row in query order.
     */
    public List<PlateNumber> getPlateNumbers(){
        List<PlateNumber> plateNumberList = null;
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_VEHICLE_PLATE;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        cursor.moveToFirst();
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            plateNumberList = new ArrayList<>();
            while (cursor.isAfterLast() == false) {
                PlateNumber plateNumber = new PlateNumber();
                plateNumber.set_id(cursor.getString(cursor.getColumnIndex(VP_ID)));
                plateNumber.setPlateNumber(cursor.getString(cursor.getColumnIndex(VP_PLATE_NUMBER)));
                plateNumber.setType(cursor.getString(cursor.getColumnIndex(VP_TYPE)));
                plateNumberList.add(plateNumber);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return plateNumberList;
    }

    /**
     * Replaces the whole list: the where clause "1" matches every row, so old plates are removed
     * before the new ones go in. An empty list leaves the table empty.
     */
    public void addPlateNumbers(List<PlateNumber> plateNumberList){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_VEHICLE_PLATE, "1", null);
        // One ContentValues is reused across the loop; each pass overwrites all three keys, so no
        // value carries over from the previous plate.
        ContentValues values = new ContentValues();
        for(PlateNumber plateNumber: plateNumberList) {
            values.put(VP_ID, plateNumber.get_id());
            values.put(VP_PLATE_NUMBER, plateNumber.getPlateNumber());
            if(plateNumber.getType() != null) {
                values.put(VP_TYPE, plateNumber.getType().getName());
            } else {
                // A missing type is stored as an empty string rather than NULL.
                values.put(VP_TYPE, "");
            }

            db.insert(TABLE_VEHICLE_PLATE, null, values);
        }
    }

    /**
     * Changes only the plate column of the existing operation row; like updateStatusDriver, it
     * never creates a row.
     */
    public void updatePlateNumber(String plate){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(V_PLATE_NUMBER, plate);
        db.update(TABLE_OPERATION, newValues, null, null);
    }

    /**
     * The increment is done in SQL, so the count is never read into Java first. A row created by
     * addVehicle alone has NULL here, which counts as 0.
     */
    public void updateLike(boolean like){
        SQLiteDatabase db = this.getWritableDatabase();
        if(like) {
            String query = "UPDATE " + TABLE_OPERATION + " SET " + LIKED + " = IFNULL("+ LIKED +",0) +1 ";
            db.execSQL(query);
        } else{
            String query = "UPDATE " + TABLE_OPERATION + " SET " + DISLIKED + " = IFNULL("+ DISLIKED +",0) +1 ";
            db.execSQL(query);
        }
    }

    /**
     * Builds the vehicle from the first row's V_ columns, or returns null when there is no row.
     */
    public Vehicle getVehicle(){
        Vehicle vehicle = null;
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_OPERATION;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            vehicle = new Vehicle();
            vehicle.setVehicleId(cursor.getString(cursor.getColumnIndex(V_VEHICLE_ID)));
            vehicle.setType(cursor.getString(cursor.getColumnIndex(V_TYPE)));
            vehicle.setPlateNumber(cursor.getString(cursor.getColumnIndex(V_PLATE_NUMBER)));
        }
        cursor.close();
        return vehicle;
    }

    /**
     * Returns null both when there is no row and when the row's plate column is NULL.
     */
    public String getPlateNumber(){
        String plateNumber = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT " + V_PLATE_NUMBER + " FROM " + TABLE_OPERATION;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            plateNumber = cursor.getString(cursor.getColumnIndex(V_PLATE_NUMBER));
            cursor.close();
            return plateNumber;
        }else{
            cursor.close();
            return plateNumber;
        }
    }

    /**
     * Builds the shift from the S_ columns of the first row, or returns null when the table is
     * empty; S_FULL comes back as the 1 or 0 written by addOperation.
     */
    public Shift getShift(){
        Shift shift = null;
        // Select All Query
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_OPERATION;
        if(db.isOpen() == false)
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            shift = new Shift();
            shift.setShiftId(cursor.getString(cursor.getColumnIndex(S_SHIFT_ID)));
            shift.setName(cursor.getString(cursor.getColumnIndex(S_NAME)));
            shift.setFull(cursor.getInt(cursor.getColumnIndex(S_FULL)));
            shift.setMon(cursor.getString(cursor.getColumnIndex(S_MON)));
            shift.setTue(cursor.getString(cursor.getColumnIndex(S_TUE)));
            shift.setWed(cursor.getString(cursor.getColumnIndex(S_WED)));
            shift.setThu(cursor.getString(cursor.getColumnIndex(S_THU)));
            shift.setFri(cursor.getString(cursor.getColumnIndex(S_FRI)));
            shift.setSat(cursor.getString(cursor.getColumnIndex(S_SAT)));
            shift.setSun(cursor.getString(cursor.getColumnIndex(S_SUN)));
        }
        cursor.close();
        return shift;
    }

    /**
     * Writes every column from the operation, its vehicle and its shift; getVehicle() and
     * getShift() are dereferenced without checks, so both must be non-null.
     */
    public void addOperation(Operation operation){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DISLIKED, operation.getDisLiked());
        values.put(TIME_ZONE, operation.getTimezone());
        values.put(LIKED, operation.getLiked());
        values.put(STATUS, operation.getStatus());

        values.put(V_VEHICLE_ID, operation.getVehicle().getVehicleId());
        values.put(V_TYPE, operation.getVehicle().getType());
        values.put(V_PLATE_NUMBER, operation.getVehicle().getPlateNumber());

        values.put(S_SHIFT_ID, operation.getShift().getShiftId());
        values.put(S_NAME, operation.getShift().getName());
        values.put(S_FULL, operation.getShift().isFull() ? 1 : 0);
        values.put(S_MON, operation.getShift().getMon());
        values.put(S_TUE, operation.getShift().getTue());
        values.put(S_WED, operation.getShift().getWed());
        values.put(S_THU, operation.getShift().getThu());
        values.put(S_FRI, operation.getShift().getFri());
        values.put(S_SAT, operation.getShift().getSat());
        values.put(S_SUN, operation.getShift().getSun());

        // Upsert of the single row. The update touches every existing row, and only when it
        // changed 0 rows is a new row inserted, for example on the first call after install or
        // after clear.
        int result = db.update(TABLE_OPERATION, values, null, null);
        if(result == 0)
            db.insert(TABLE_OPERATION, null, values);
    }

    /**
     * Same upsert as addOperation, but it sets only the three vehicle columns; when it inserts,
     * all the other columns start as NULL.
     */
    public void addVehicle(Vehicle vehicle){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(V_VEHICLE_ID, vehicle.getVehicleId());
        values.put(V_TYPE, vehicle.getType());
        values.put(V_PLATE_NUMBER, vehicle.getPlateNumber());
        int result = db.update(TABLE_OPERATION, values, null, null);
        if(result == 0)
            db.insert(TABLE_OPERATION, null, values);
    }

    /**
     * Empties both tables but keeps their schema, so the next addOperation or addVehicle inserts a
     * fresh row.
     */
    public void clear(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_OPERATION, "1", null);
        db.delete(TABLE_VEHICLE_PLATE, "1", null);
    }
}
