/*
 * Keeps the latest trip receipt in a local SQLite table that holds one row. addReceipt empties the
 * table and then inserts through insertDatabase, which turns a Receipt into ContentValues.
 * getReceipt reads the first row back through receiptFromCursor, which maps each column to its
 * setter by name. The column names are instance fields used by the schema string, the writer and
 * the reader, so a column must appear in all three to round-trip. getInstance hands out one shared
 * helper, and any schema version change throws the stored receipt away.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivitra.taxidriver.client.core.model.Receipt;

public class ReceiptDB extends SQLiteOpenHelper{
    /**
     * Raising this value makes onUpgrade run on existing installs, which drops and recreates the
     * table. onCreate runs only when the file is first created, so a column added to
     * CREATE_TABLE_INFO reaches old databases only after this number changes.
     */
    private static final int DATABASE_VERSION 	= 10;
    private static final String DATABASE_NAME 	= "receipt.db";
    private static final String TABLE_NAME = "receipt";

    /**
     * getInstance sets this shared helper, and so does every call to the public constructor, so a
     * direct new ReceiptDB(context) replaces the helper that getInstance returns.
     */
    private static ReceiptDB instance 					= null;

    /**
     * These column names for the receipt table are used by the schema, insertDatabase and
     * receiptFromCursor alike, so renaming one changes that column in all three places.
     */
    private String BOOK_ID 						= "bookId";
    private String FLEET_ID 					= "fleetId";
    private String COMPLETE_TIME 				= "completedTime";
    private String TOTAL 						= "total";
    private String FARE 						= "fare";
    private String TIP 							= "tip";
    private String TAX 							= "taxValue";
    private String AIRPORT_ACTIVE 				= "airportActive";
    private String TAX_ACTIVE 					= "taxActive";
    private String TECH_FEE_ACTIVE 				= "techFeeActive";
    private String HEAVYTRAFFIC_ACTIVE 			= "heavyTrafficActive";
    private String OTHERFEE_ACTIVE 				= "otherFeeActive";
    private String RUSHHOUR_ACTIVE 				= "rushHourActive";
    private String TECH_FEE_TYPE 				= "techFeeType";
    private String TECH_FEE_VALUE 				= "techFeeValue";
    private String AIRPORT_SURCHARGE 			= "airportSurcharge";
    private String RUSH_HOUR 					= "rushHour";
    private String HEAVY_TRAFFIC 				= "heavyTraffic";
    private String PARTNER_COMMISSION_TYPE 		= "partnerCommissionType";
    private String PARTNER_COMMISSION_VALUE 	= "partnerCommissionValue";
    private String PROMO_CODE 					= "promoCode";
    private String PROMO_AMOUNT 				= "promoAmount";
    private String COUPON_VALUE 				= "couponValue";
    private String COUPON_TYPE 					= "couponType";
    private String PAID_BY 						= "paidBy";
    private String BOOK_FROM 					= "bookFrom";
    private String VEHICLE_TYPE 				= "vehicleType";
    private String PLATFORM 					= "platform";
    private String CANCELER 					= "canceller";
    private String CREATE_TIME 					= "createdTime";
    private String CUSTOMER_NAME 				= "customerName";
    private String DRIVER_NAME 					= "driverName";
    private String RECEIPT_COMMENT 				= "receiptComment";
    private String PICK_UP 						= "pickup";
    private String DESTINATION 					= "destination";
    private String RECEIPT_NUMBER 				= "receiptNumber";
    private String CURRENCY_SYMBOL 				= "currencySymbol";
    private String TRANSACTION_STATUS 			= "transactionStatus";
    private String MINIMUM 						= "minimum";
    private String TOKEN 						= "token";
    private String PSG_EMAIL 					= "psgEmail";
    private String DISTANCE_TOUR                = "distanceTour";

    /**
     * The flags ending in "Active" are INTEGER columns that hold 1 or 0, while money and distance
     * values are DOUBLE. No primary key is declared, so the schema allows several rows; the table
     * keeps a single row only because addReceipt clears it first.
     */
    String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_NAME +
            "("+BOOK_ID+" TEXT," +
            FLEET_ID+" TEXT," +
            COMPLETE_TIME+" TEXT," +
            TOTAL+" DOUBLE," +
            DISTANCE_TOUR+" DOUBLE," +
            FARE+" DOUBLE," +
            TIP+" DOUBLE," +
            TAX+" DOUBLE," +
            TECH_FEE_TYPE+" TEXT," +
            TECH_FEE_VALUE+" DOUBLE," +
            AIRPORT_SURCHARGE+" DOUBLE," +
            RUSH_HOUR+" DOUBLE," +
            HEAVY_TRAFFIC+" DOUBLE," +
            PARTNER_COMMISSION_TYPE+" TEXT," +
            PARTNER_COMMISSION_VALUE+" DOUBLE," +
            PROMO_CODE+" TEXT," +
            COUPON_TYPE+" TEXT," +
            PROMO_AMOUNT+" DOUBLE," +
            COUPON_VALUE+" DOUBLE," +
            PAID_BY+" TEXT," +
            BOOK_FROM+" TEXT," +
            VEHICLE_TYPE+" TEXT," +
            PLATFORM+" TEXT," +
            CANCELER+" TEXT," +
            CREATE_TIME+" TEXT," +
            CUSTOMER_NAME+" TEXT," +
            DRIVER_NAME+" TEXT," +
            RECEIPT_COMMENT+" TEXT," +
            TOKEN+" TEXT," +
            PICK_UP+" TEXT," +
            DESTINATION+" TEXT," +
            RECEIPT_NUMBER+" TEXT," +
            CURRENCY_SYMBOL+" TEXT," +
            TRANSACTION_STATUS+" INTEGER," +
            AIRPORT_ACTIVE+" INTEGER," +
            TAX_ACTIVE+" INTEGER," +
            HEAVYTRAFFIC_ACTIVE+" INTEGER," +
            OTHERFEE_ACTIVE+" INTEGER," +
            RUSHHOUR_ACTIVE+" INTEGER," +
            MINIMUM+" DOUBLE," +
            PSG_EMAIL+" TEXT," +
            TECH_FEE_ACTIVE+" INTEGER)";

    public ReceiptDB(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    /**
     * This is synchronized on the class so two threads can't each build a helper. The Context from
     * the first call is the one kept; Contexts passed on later calls are ignored.
     */
    public synchronized static ReceiptDB getInstance(Context context) {
        if (instance == null) {
            instance = new ReceiptDB(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INFO);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade, from any older version, discards the stored receipt instead of migrating
        // it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns null when the table is empty. Otherwise it reads only the first row, which is the
     * only row when all writes go through addReceipt.
     */
    public Receipt getReceipt() {
        Receipt receipt = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "select * from " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            receipt = receiptFromCursor(cursor);
        }
        cursor.close();
        return receipt;
    }

    /**
     * Deleting and then inserting makes the new receipt replace the old one. The two steps don't
     * share a transaction, so if the insert fails the table is left empty.
     */
    public void addReceipt(Receipt receipt) {
        SQLiteDatabase db = getWritableDatabase();
        // remove all old records;
        db.delete(TABLE_NAME, "1", null);
        insertDatabase(db, receipt);
    }

    /**
     * Each column is found by name, so the order of columns in the schema doesn't matter. An
     * integer flag becomes true for any value above zero, so a stored 1 reads back as true and a 0
     * as false.
     */
    private Receipt receiptFromCursor(Cursor cursor) {
        Receipt receipt = new Receipt();
        // The fee and commission amounts are read into setTechFeeValue and setCommissionValue, but
        // insertDatabase writes them from getTechFeeDefaultValue and getCommissionDefaultValue.
        receipt.setTechFeeValue(cursor.getDouble(cursor.getColumnIndex(TECH_FEE_VALUE)));
        receipt.setCommissionValue(cursor.getDouble(cursor.getColumnIndex(PARTNER_COMMISSION_VALUE)));
        receipt.setTechFeeType(cursor.getString(cursor.getColumnIndex(TECH_FEE_TYPE)));
        receipt.setCommissionType(cursor.getString(cursor.getColumnIndex(PARTNER_COMMISSION_TYPE)));

        receipt.setBookId(cursor.getString(cursor.getColumnIndex(BOOK_ID)));
        receipt.setFleetId(cursor.getString(cursor.getColumnIndex(FLEET_ID)));
        receipt.setCompletedTime(cursor.getString(cursor.getColumnIndex(COMPLETE_TIME)));
        receipt.setTotal(cursor.getDouble(cursor.getColumnIndex(TOTAL)));
        receipt.setDistanceTour(cursor.getDouble(cursor.getColumnIndex(DISTANCE_TOUR)));
        receipt.setFare(cursor.getDouble(cursor.getColumnIndex(FARE)));
        receipt.setTip(cursor.getDouble(cursor.getColumnIndex(TIP)));
        receipt.setTaxValue(cursor.getDouble(cursor.getColumnIndex(TAX)));
        receipt.setAirportActive(cursor.getInt(cursor.getColumnIndex(AIRPORT_ACTIVE)) > 0);
        receipt.setRushHourActive(cursor.getInt(cursor.getColumnIndex(RUSHHOUR_ACTIVE)) > 0);
        receipt.setHeavyTrafficActive(cursor.getInt(cursor.getColumnIndex(HEAVYTRAFFIC_ACTIVE)) > 0);
        receipt.setTaxActive(cursor.getInt(cursor.getColumnIndex(TAX_ACTIVE)) > 0);
        receipt.setOtherFeeActive(cursor.getInt(cursor.getColumnIndex(OTHERFEE_ACTIVE)) > 0);
        receipt.setAirportSurcharge(cursor.getDouble(cursor.getColumnIndex(AIRPORT_SURCHARGE)));
        receipt.setRushHour(cursor.getDouble(cursor.getColumnIndex(RUSH_HOUR)));
        receipt.setHeavyTraffic(cursor.getDouble(cursor.getColumnIndex(HEAVY_TRAFFIC)));
        receipt.setPromoCode(cursor.getString(cursor.getColumnIndex(PROMO_CODE)));
        receipt.setPromoAmount(cursor.getDouble(cursor.getColumnIndex(PROMO_AMOUNT)));
        receipt.setCouponType(cursor.getString(cursor.getColumnIndex(COUPON_TYPE)));
        receipt.setCouponValue(cursor.getDouble(cursor.getColumnIndex(COUPON_VALUE)));
        receipt.setPaidBy(cursor.getString(cursor.getColumnIndex(PAID_BY)));
        receipt.setBookFrom(cursor.getString(cursor.getColumnIndex(BOOK_FROM)));
        receipt.setVehicleType(cursor.getString(cursor.getColumnIndex(VEHICLE_TYPE)));
        receipt.setPlatform(cursor.getString(cursor.getColumnIndex(PLATFORM)));
        receipt.setCanceller(cursor.getString(cursor.getColumnIndex(CANCELER)));
        receipt.setCreatedTime(cursor.getString(cursor.getColumnIndex(CREATE_TIME)));
        receipt.setCustomerName(cursor.getString(cursor.getColumnIndex(CUSTOMER_NAME)));
        receipt.setDriverName(cursor.getString(cursor.getColumnIndex(DRIVER_NAME)));
        receipt.setReceiptComment(cursor.getString(cursor.getColumnIndex(RECEIPT_COMMENT)));
        receipt.setPickup(cursor.getString(cursor.getColumnIndex(PICK_UP)));
        receipt.setDestination(cursor.getString(cursor.getColumnIndex(DESTINATION)));
        receipt.setReceiptNumber(cursor.getString(cursor.getColumnIndex(RECEIPT_NUMBER)));
        receipt.setCurrencySymbol(cursor.getString(cursor.getColumnIndex(CURRENCY_SYMBOL)));
        receipt.setTransactionStatus(cursor.getInt(cursor.getColumnIndex(TRANSACTION_STATUS)));
        receipt.setMinimum(cursor.getDouble(cursor.getColumnIndex(MINIMUM)));
        receipt.setToken(cursor.getString(cursor.getColumnIndex(TOKEN)));
        receipt.setPsgEmail(cursor.getString(cursor.getColumnIndex(PSG_EMAIL)));
        receipt.setTechFeeActive(cursor.getInt(cursor.getColumnIndex(TECH_FEE_ACTIVE)) > 0);
        return receipt;
    }

    /**
     * Each boolean is written as 1 or 0 to match the INTEGER flag columns. Every column is put
     * into values, so insert's second argument can be null because values is never empty.
     */
    private void insertDatabase(SQLiteDatabase db, Receipt receipt) {
        ContentValues values 								        = new ContentValues();
        values.put(TECH_FEE_TYPE, receipt.getTechFeeType());
        values.put(TECH_FEE_VALUE,receipt.getTechFeeDefaultValue());

        values.put(BOOK_ID, receipt.getBookId());
        values.put(FLEET_ID, receipt.getFleetId());
        values.put(COMPLETE_TIME, receipt.getCompletedTime());
        values.put(TOTAL, receipt.getTotal());
        values.put(DISTANCE_TOUR, receipt.getDistanceTour());
        values.put(FARE, receipt.getFare());
        values.put(TIP, receipt.getTip());
        values.put(TAX, receipt.getTaxValue());
        values.put(TAX_ACTIVE, receipt.isTaxActive() ? 1 : 0);
        values.put(AIRPORT_ACTIVE, receipt.isAirportActive() ? 1 : 0);
        values.put(RUSHHOUR_ACTIVE, receipt.isRushHourActive() ? 1 : 0);
        values.put(HEAVYTRAFFIC_ACTIVE, receipt.isHeavyTrafficActive() ? 1 : 0);
        values.put(OTHERFEE_ACTIVE, receipt.isOtherFeeActive() ? 1 : 0);
        values.put(AIRPORT_SURCHARGE, receipt.getAirportSurcharge());
        values.put(RUSH_HOUR, receipt.getRushHour());
        values.put(HEAVY_TRAFFIC, receipt.getHeavyTraffic());
        values.put(PARTNER_COMMISSION_TYPE, receipt.getCommissionType());
        values.put(PARTNER_COMMISSION_VALUE, receipt.getCommissionDefaultValue());
        values.put(PROMO_CODE, receipt.getPromoCode());
        values.put(PROMO_AMOUNT, receipt.getPromoAmount());
        values.put(COUPON_TYPE, receipt.getCouponType());
        values.put(COUPON_VALUE, receipt.getCouponValue());
        values.put(PAID_BY, receipt.getPaidBy());
        values.put(BOOK_FROM, receipt.getBookFrom());
        values.put(VEHICLE_TYPE, receipt.getVehicleType());
        values.put(PLATFORM, receipt.getPlatform());
        values.put(CANCELER, receipt.getCanceller());
        values.put(CREATE_TIME, receipt.getCreatedTime());
        values.put(CUSTOMER_NAME, receipt.getCustomerName());
        values.put(DRIVER_NAME, receipt.getDriverName());
        values.put(RECEIPT_COMMENT, receipt.getReceiptComment());
        values.put(PICK_UP, receipt.getPickup());
        values.put(DESTINATION, receipt.getDestination());
        values.put(RECEIPT_NUMBER, receipt.getReceiptNumber());
        values.put(CURRENCY_SYMBOL, receipt.getCurrencySymbol());
        values.put(TRANSACTION_STATUS, receipt.getTransactionStatus());
        values.put(MINIMUM, receipt.getMinimum());
        values.put(TOKEN, receipt.getToken());
        values.put(PSG_EMAIL, receipt.getPsgEmail());
        values.put(TECH_FEE_ACTIVE, receipt.isTechFeeActive() ? 1 : 0);
        // On failure db.insert returns -1 instead of throwing; because addReceipt has already
        // cleared the table, getReceipt then returns null.
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Removes the stored receipt but keeps the table, so later calls to addReceipt or getReceipt
     * work as before.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        // The where clause "1" is true for every row, so this deletes all rows.
        db.delete(TABLE_NAME, "1", null);
    }
}
