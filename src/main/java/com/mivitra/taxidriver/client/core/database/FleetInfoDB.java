/*
 * Keeps one fleet's settings and its payment methods in a local SQLite database with two tables,
 * behind a single shared helper. Writers are addFleetInfo, which upserts the one fleet row and
 * replaces every payment row, plus addPaymentMethods and clear. Each reader opens the database,
 * reads only the first row its query returns, and falls back to a default (null, empty text, zero
 * or false) when the table is empty. Callers should write before reading, or they get those
 * defaults.
 */
package com.mivitra.taxidriver.client.core.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.Currency;
import com.mivitra.taxidriver.client.core.model.fleet.FleetInfo;
import com.mivitra.taxidriver.client.core.model.user.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FleetInfoDB extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade drop both tables on the next open, so all cached fleet
     * and payment data is lost and must be written again.
     */
    private static final int DATABASE_VERSION = 10;
    private static final String DATABASE_NAME = "fleet_info.db";
    /**
     * The one helper shared by all callers; it keeps the Context passed on first creation.
     */
    @SuppressLint("StaticFieldLeak")
    private static FleetInfoDB instance = null;

    private static String TABLE_FLEET_INFO = "fleet_info";
    private static String TABLE_PAYMENT_METHOD = "payment_methods";

    /**
     * Column names are instance fields, and instance initializers run in declaration order, so
     * they must stay above the CREATE strings that concatenate them; moved below, those strings
     * would contain "null" instead of the names.
     */
    private String FLEET_ID = "fleetId";
    private String NAME = "name";
    private String UNIT_DISTANCE = "unitDistance";
    private String C_SYMBOL = "C_symbol";
    private String C_ISO = "C_iso";
    private String PHONE = "phone";
    private String P_TYPE = "P_type";
    private String P_GATEWAY = "P_gateway";
    private String MASKED_PHONE_NUMBER = "maskedPhoneNumber";
    private String P_IS_ACTIVE = "P_isActive";
    private String IS_LICENSE_PLATE = "licensePlate";
    private String DRIVER_APP_ALERT = "driverAppAlert";
    private String CAR_HAILING = "carHailing";


    /**
     * Payment rows have no key column, so duplicates are possible; addFleetInfo and
     * addPaymentMethods avoid them by deleting every row before inserting.
     */
    private String CREATE_TABLE_PAYMENT_METHOD = "CREATE TABLE " + TABLE_PAYMENT_METHOD + "(" +
            P_TYPE + " TEXT," +
            P_GATEWAY + " TEXT," +
            P_IS_ACTIVE + " INTEGER)";




    /**
     * The fleet table has no key either; it stays at one row only because addFleetInfo updates
     * before it inserts.
     */
    private String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_FLEET_INFO + "(" +
            FLEET_ID + " TEXT," +
            NAME + " TEXT," +
            UNIT_DISTANCE + " TEXT," +
            DRIVER_APP_ALERT + " INTEGER," +
            PHONE + " TEXT," +
            C_SYMBOL + " TEXT," +
            MASKED_PHONE_NUMBER + " TEXT," +
            C_ISO + " TEXT," +
            IS_LICENSE_PLATE + " INTEGER," +
            CAR_HAILING + " TEXT)";

    /**
     * Private so that instances come only through getInstance; the database file itself is not
     * opened until the first getReadableDatabase or getWritableDatabase call.
     */
    private FleetInfoDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    /**
     * Returns the shared database helper, creating it on first use.
     *
     * @param context (can't be null)
     * @return instance of FleetInfoDB
     */
    public static synchronized FleetInfoDB getInstance(Context context) {
        // Checked under the class lock, so concurrent first calls still build only one helper, and
        // later calls ignore their context argument.
        if (instance == null)
            instance = new FleetInfoDB(context);
        return instance;
    }

    /**
     * Runs only when the database file is first created, so each table is created exactly once.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INFO);
        db.execSQL(CREATE_TABLE_PAYMENT_METHOD);
    }

    /**
     * Upgrades do not migrate data: both tables are dropped and rebuilt empty, so callers must
     * repopulate them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLEET_INFO);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAYMENT_METHOD);
        // Creating tables again
        onCreate(db);
    }

    /**
     * Builds a FleetInfo from the first row of the fleet table, or returns null when the table is
     * empty.
     */
    public FleetInfo getFleetInfo() {
        FleetInfo fleetInfo = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            fleetInfo = new FleetInfo();
            fleetInfo.setFleetId(cursor.getString(cursor.getColumnIndex(FLEET_ID)));
            fleetInfo.setUnitDistance(cursor.getString(cursor.getColumnIndex(UNIT_DISTANCE)));
            fleetInfo.setName(cursor.getString(cursor.getColumnIndex(NAME)));
            fleetInfo.setPhone(cursor.getString(cursor.getColumnIndex(PHONE)));
            fleetInfo.setDriverAppAlert(cursor.getInt(cursor.getColumnIndex(DRIVER_APP_ALERT)));
            // Car hailing is stored as the text "1" or "0", so only the exact text "1" reads as
            // true.
            fleetInfo.setCarHailing(cursor.getString(cursor.getColumnIndex(CAR_HAILING)).equals("1"));
            // Symbol and ISO code are stored in two separate columns and recombined into one
            // Currency here.
            fleetInfo.setCurrency(new Currency(cursor.getString(cursor.getColumnIndex(C_SYMBOL)), cursor.getString(cursor.getColumnIndex(C_ISO))));
            fleetInfo.setMaskedPhoneNumber(cursor.getString(cursor.getColumnIndex(MASKED_PHONE_NUMBER)));
            // Only the exact value 1 counts here, while isPlateClickable accepts any positive
            // value; a stored 2 would read false here but true there.
            fleetInfo.setLicensePlate(cursor.getInt(cursor.getColumnIndex(IS_LICENSE_PLATE)) == 1);
        }
        cursor.close();
        return fleetInfo;
    }

    /**
     * Returns the phone column of the first fleet row, or null when no row exists.
     */
    public String getPhone() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String phone = null;
        String selectQuery = "SELECT " + PHONE + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            phone = cursor.getString(cursor.getColumnIndex(PHONE));
        }
        cursor.close();
        return phone;
    }

    /**
     * Returns the fleet id of the first row, or null when the table is empty.
     */
    public String getFleetId() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String fleetId = null;
        String selectQuery = "SELECT " + FLEET_ID + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            fleetId = cursor.getString(cursor.getColumnIndex(FLEET_ID));
        }
        cursor.close();
        return fleetId;
    }

    /**
     * Returns the first number in the stored masked-phone JSON array, e.g. ["111","222"] gives
     * "111"; an empty array or unparsable text leaves the result null.
     */
    public String getPhoneVoiceAndSMS() {
        String number = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + MASKED_PHONE_NUMBER + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            String maskString = cursor.getString(cursor.getColumnIndex(MASKED_PHONE_NUMBER));
            try {
                // stored as a JSON array; the first entry is used
                JSONArray arr = new JSONArray(maskString);
                if (arr.length() > 0) {
                    number = arr.getString(0);
                }
            } catch (JSONException e) {
                // Parse errors are only logged, so callers see them as a null number.
                e.printStackTrace();
            }
        }
        cursor.close();
        return number;
    }

    /**
     * Unlike getPhone, this returns an empty string rather than null when no fleet row exists.
     */
    public String getUnitDistance() {
        String unitDistance = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + UNIT_DISTANCE + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            unitDistance = cursor.getString(cursor.getColumnIndex(UNIT_DISTANCE));
        }
        cursor.close();
        return unitDistance;
    }

    /**
     * Defaults to 0 when the table is empty.
     */
    public int getDriverAppAlert() {
        int driverAppAlert = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + DRIVER_APP_ALERT + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            driverAppAlert = cursor.getInt(cursor.getColumnIndex(DRIVER_APP_ALERT));
        }
        cursor.close();
        return driverAppAlert;
    }

    /**
     * Any value above zero counts as true, e.g. 1 or 2 gives true, and 0, a negative value or a
     * missing row gives false.
     */
    public boolean isPlateClickable() {
        boolean isClick = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + IS_LICENSE_PLATE + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int isPlate = cursor.getInt(cursor.getColumnIndex(IS_LICENSE_PLATE));
            if (isPlate > 0) {
                isClick = true;
            } else {
                isClick = false;
            }
        }
        cursor.close();
        return isClick;
    }

    /**
     * Reads the same "1"/"0" text that addFleetInfo writes; no row gives false.
     */
    public boolean getCarHailing() {
        boolean carHailing = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + CAR_HAILING + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            carHailing = cursor.getString(cursor.getColumnIndex(CAR_HAILING)).equals("1");
        }
        cursor.close();
        return carHailing;
    }

    /**
     * Returns an empty string when no fleet row exists.
     */
    public String getCurrencySymbol() {
        String symbol = "";
        SQLiteDatabase db = this.getReadableDatabase();
        // Select query
        String selectQuery = "SELECT " + C_SYMBOL + " FROM " + TABLE_FLEET_INFO;
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            symbol = cursor.getString(cursor.getColumnIndex(C_SYMBOL));
        }
        cursor.close();
        return symbol;
    }

    /**
     * Writes the fleet row and replaces the whole payment table; fleetInfo, its currency and its
     * payment list must be non-null because each is dereferenced. No transaction wraps these
     * statements, so each one commits on its own.
     */
    public void addFleetInfo(FleetInfo fleetInfo) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FLEET_ID, fleetInfo.getFleetId());
        values.put(UNIT_DISTANCE, fleetInfo.getUnitDistance());
        values.put(NAME, fleetInfo.getName());
        values.put(PHONE, fleetInfo.getPhone());
        values.put(DRIVER_APP_ALERT, fleetInfo.getDriverAppAlert());
        values.put(C_SYMBOL, fleetInfo.getCurrency().getSymbol());
        values.put(MASKED_PHONE_NUMBER, fleetInfo.getMaskedPhoneNumber());
        values.put(CAR_HAILING, fleetInfo.isCarHailing() ? "1" : "0");
        values.put(C_ISO, fleetInfo.getCurrency().getIso());
        values.put(IS_LICENSE_PLATE, fleetInfo.isLicensePlate() ? 1 : 0);

        // Update the single row, or insert it if none exists yet
        int numberOfRow = db.update(TABLE_FLEET_INFO, values, null, null);
        // A null where clause makes update touch every row, so it returns 0 only on an empty
        // table, and a second row is never inserted while one exists.
        if (numberOfRow == 0) {
            db.insert(TABLE_FLEET_INFO, null, values);
        }

        // The "1" where clause deletes every payment row, so the list written below fully replaces
        // the old one.
        db.delete(TABLE_PAYMENT_METHOD, "1", null);
        ContentValues paymentValues = new ContentValues();
        // The same ContentValues is reused because every pass puts all three columns, overwriting
        // the previous row's values.
        for (PaymentMethod paymentMethod : fleetInfo.getPaymentClearanceHouses()) {
            paymentValues.put(P_TYPE, paymentMethod.getType());
            paymentValues.put(P_IS_ACTIVE, paymentMethod.isActive() ? 1 : 0);
            paymentValues.put(P_GATEWAY, paymentMethod.getGateway());
            // Inserting Row
            db.insert(TABLE_PAYMENT_METHOD, null, paymentValues);
        }
    }

    /**
     * Replaces all stored payment methods with the given list without touching the fleet row; an
     * empty list leaves the table empty.
     */
    public void addPaymentMethods(List<PaymentMethod> methods) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PAYMENT_METHOD, "1", null);
        ContentValues paymentValues = new ContentValues();
        for (PaymentMethod paymentMethod : methods) {
            paymentValues.put(P_TYPE, paymentMethod.getType());
            paymentValues.put(P_IS_ACTIVE, paymentMethod.isActive() ? 1 : 0);
            paymentValues.put(P_GATEWAY, paymentMethod.getGateway());
            // Inserting Row
            db.insert(TABLE_PAYMENT_METHOD, null, paymentValues);
        }
    }

    /**
     * Returns only methods whose active flag is 1, in query order, and returns null rather than an
     * empty list when none match.
     */
    public List<PaymentMethod> getListPaymentMethod() {
        List<PaymentMethod> paymentMethods = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select active payment methods
        String selectQuery = "SELECT * FROM " + TABLE_PAYMENT_METHOD +
                " WHERE " + P_IS_ACTIVE + " = 1";
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            paymentMethods = new ArrayList<>();
            while (cursor.isAfterLast() == false) {
                PaymentMethod paymentMethod = new PaymentMethod();
                paymentMethod.setType(cursor.getString(cursor.getColumnIndex(P_TYPE)));
                paymentMethod.setGateway(cursor.getString(cursor.getColumnIndex(P_GATEWAY)));
                // The WHERE clause already keeps only active rows, so the flag is set to true
                // without reading it.
                paymentMethod.setActive(true);
                paymentMethods.add(paymentMethod);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return paymentMethods;
    }

    /**
     * Looks up the first payment row whose type matches, or returns null; the type is bound as a
     * parameter, and a null type becomes the literal text "null" through String.valueOf.
     */
    public PaymentMethod getPaymentMethods(String type) {
        PaymentMethod paymentMethod = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Select the payment method of the given type
        String selectQuery = "SELECT * FROM " + TABLE_PAYMENT_METHOD +
                " WHERE " + P_TYPE + " = ?";
        if (!db.isOpen()) {
            SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
        }

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(type)});
        if (cursor.moveToFirst()) {
            paymentMethod = new PaymentMethod();
            paymentMethod.setType(cursor.getString(cursor.getColumnIndex(P_TYPE)));
            paymentMethod.setGateway(cursor.getString(cursor.getColumnIndex(P_GATEWAY)));
            // Unlike getListPaymentMethod, this reads the stored flag, so inactive methods are
            // returned with active false.
            paymentMethod.setActive(cursor.getInt(cursor.getColumnIndex(P_IS_ACTIVE)) == 1);
            cursor.close();
        } else {
            cursor.close();
        }
        return paymentMethod;
    }

    /**
     * Empties both tables but keeps their schema, so later reads return their empty defaults until
     * addFleetInfo runs again.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FLEET_INFO, "1", null);
        db.delete(TABLE_PAYMENT_METHOD, "1", null);
    }
}
