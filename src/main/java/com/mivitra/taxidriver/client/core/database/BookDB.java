/*
 * Stores a taxi driver's bookings, a trail of tracked GPS points and per-booking chat messages in
 * one local SQLite database, shared process-wide through a lazily created singleton. Booking rows
 * whose isStartTrip text is 'true' form the current trip. The other rows are the "my trips" list,
 * which addListBooking replaces as a whole. Book objects are flattened into columns by
 * getContentValues and rebuilt by getFromCursor, with every geo array stored and read as [lng,
 * lat]. Tracked points are appended as they arrive and read back whole, either thinned to at most
 * 99 waypoints or summed into a travelled distance.
 */
package com.mivitra.taxidriver.client.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.maps.model.LatLng;
import com.mivitra.taxidriver.client.core.model.book.Book;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;
import com.mivitra.taxidriver.client.core.model.book.Message;
import com.mivitra.taxidriver.client.core.payment.TripTrackingLocation;
import com.mivitra.taxidriver.library.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Open helper that owns the file and all three tables. getInstance hands out one shared object,
 * and each query method opens its database handle on demand.
 */
public class BookDB extends SQLiteOpenHelper {

    private final String TABLE_NAME = "booking";
    private final String TAG = BookDB.class.getSimpleName();

    private static final String DATABASE_NAME = "booking.db";
    /**
     * Upper bound on thinned waypoints returned by getListWayPoints; adding one gives the fixed
     * size of 100 used by the two "100" methods.
     */
    private static final int MAX_WAY_POINTS_EXCEEDED = 99;
    /**
     * Any increase triggers onUpgrade, which drops every table, so stored bookings, points and
     * messages are lost.
     */
    private static final int DATABASE_VERSION = 721;

    private final String BOOK_ID = "bookId";
    private final String FLEET_ID = "fleetId";
    private final String PSG_FLEET_ID = "psgFleetId";
    private final String PICKUP_TIME = "pickUpTime";
    private final String NOTE = "note";
    private final String OFFER_INTERVAL = "offerInterval";
    private final String PSG_NAME = "psgName";
    private final String PSG_PHONE = "psgPhone";
    private final String PSG_AVATAR = "psgAvatar";
    private final String VEHICLE_TYPE = "vehicleType";
    private final String STATUS = "status";
    private final String CANCELED = "canceled";
    private final String DURATION = "duration";
    private final String TIME_UPDATED_DURATION = "time_update_duration";
    private final String BOOK_FROM = "bookFrom";
    private final String P_ADDRESS = "p_address";
    private final String P_LAT = "p_lat";
    private final String P_LNG = "p_lng";
    private final String P_ZIP_CODE = "p_zip_code";
    private final String P_BUSINESS_NAME = "p_business_name";
    private final String D_ADDRESS = "d_address";
    private final String D_LAT = "d_lat";
    private final String D_LNG = "d_lng";
    private final String D_ZIP_CODE = "d_zip_code";
    private final String D_BUSINESS_NAME = "d_business_name";
    private final String LAT_PICKUP = "latPickUp";
    private final String LON_PICKUP = "lonPickUp";
    private final String IS_START_TRIPS = "isStartTrip";
    private final String RESERVATION = "reservation";
    private final String AIRLINE = "airline";
    private final String FLIGHT_NUMBER = "flightNumber";

    /**
     * The table has no primary key or unique constraint on bookId, so the same id can be stored in
     * several rows; getListBooking groups by bookId to show each once. Booleans are kept as the
     * text 'true' or 'false', and queries compare against that literal. latPickUp and lonPickUp
     * are written by updatePickUpLocation but never read back by getFromCursor.
     */
    final String CREATE_TABLE_INFO = "CREATE TABLE " + TABLE_NAME +
            "(" + BOOK_ID + " TEXT," +
            FLEET_ID + " TEXT," +
            PSG_FLEET_ID + " TEXT," +
            PICKUP_TIME + " TEXT," +
            DURATION + " LONG," +
            TIME_UPDATED_DURATION + " LONG," +
            CANCELED + " INTEGER," +
            VEHICLE_TYPE + " TEXT," +
            NOTE + " TEXT," +
            OFFER_INTERVAL + " TEXT," +
            P_ADDRESS + " TEXT," +
            P_LAT + " DOUBLE," +
            P_LNG + " DOUBLE," +
            P_ZIP_CODE + " TEXT," +
            P_BUSINESS_NAME + " TEXT," +
            PSG_NAME + " TEXT," +
            PSG_PHONE + " TEXT," +
            PSG_AVATAR + " TEXT," +
            STATUS + " TEXT," +
            BOOK_FROM + " TEXT," +
            IS_START_TRIPS + " TEXT," +
            RESERVATION + " TEXT," +
            AIRLINE + " TEXT," +
            FLIGHT_NUMBER + " TEXT," +
            D_ADDRESS + " TEXT," +
            D_LAT + " DOUBLE," +
            D_LNG + " DOUBLE," +
            D_ZIP_CODE + " TEXT," +
            D_BUSINESS_NAME + " TEXT," +
            LAT_PICKUP + " DOUBLE," +
            LON_PICKUP + " DOUBLE)";

    /**
     * Shared helper returned by getInstance.
     */
    private static BookDB instance = null;

    /**
     * The constructor also stores itself in the shared field, so constructing a helper directly
     * replaces the one getInstance returns.
     */
    public BookDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        instance = this;
    }

    /**
     * Synchronized lazy creation. The context is used only on the first call; later callers get
     * the existing helper whatever context they pass.
     */
    public static synchronized BookDB getInstance(Context context) {
        if (BookDB.instance == null)
            BookDB.instance = new BookDB(context);
        return BookDB.instance;
    }

    /**
     * All three CREATE strings run here, so a new table must also be added to this method and to
     * onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_INFO);
        db.execSQL(CREATE_TRACKING_LOCATION_TABLE);
        db.execSQL(CREATE_TABLE_MESSAGE);
    }

    /**
     * Upgrades make no attempt to migrate: each table is dropped and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + TRACKING_LOCATION_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGE);
        onCreate(db);
    }

    /**
     * Returns the first started-trip row, or null when none exists. There is no ORDER BY, so with
     * several started rows the result is whichever row SQLite yields first.
     */
    public Book getBooking() {
        Book model = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_NAME + " where " + IS_START_TRIPS + "='true'";
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            model = getFromCursor(cursor);
        }
        cursor.close();
        return model;
    }

    /**
     * Removes every row carrying this id, including duplicates. Tracked points and messages for
     * the booking are left in place.
     */
    public void deleteBook(String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Reads the avatar of the first booking row, whether it is started or not, and returns null
     * when the table is empty.
     */
    public String getAvatar() {
        String avatar = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + PSG_AVATAR + " FROM " + TABLE_NAME;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            avatar = cursor.getString(0);
            cursor.close();
        }
        else
            cursor.close();
        return avatar;
    }

    /**
     * Returns time_update_duration minus duration from the first booking row, or 0 when that row
     * is missing or its duration is not positive. For example, a stored duration of 120000 and a
     * stored time of 5000000 give 4880000. The time column is stamped with
     * SystemClock.elapsedRealtime() on insert and overwritten by updateDuration.
     */
    public long getLastTimeDuration() {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
        try {
            String query = "SELECT " + DURATION + "," + TIME_UPDATED_DURATION + " FROM " + TABLE_NAME;
            if (!db.isOpen()) {
                SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
            }
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return cursor.getLong(1) - cursor.getLong(0);
            }
            else
                return 0;
        } finally {
            // The finally block closes the cursor on both return paths.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up a booking by id and returns the first matching row, or null.
     */
    public Book getBooking(String bookId) {
        Book model = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_NAME + " where " + BOOK_ID + "=?";
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(bookId)});
        if (cursor.moveToFirst()) {
            model = getFromCursor(cursor);
        }
        cursor.close();
        return model;
    }

	/**
	 * Deletes every non-started row and then inserts each book in its own statement, with no
	 * transaction. The current trip row survives, so a listed book that is also the started
	 * booking ends up stored twice. A null list throws after the delete has already run.
	 */
	public void addListBooking(List<Book> list) {
		clearMyTrips();
		SQLiteDatabase db = this.getWritableDatabase();
		for (Book book : list) {
			insertDatabase(db, book);
		}
	}

    /**
     * Builds the list in two queries: started rows first, then all others. Each query is grouped
     * by bookId and applies the same offset and limit, so one page can hold up to two times limit
     * items. Example: offset 0, limit 10, one started trip and fifteen others give 1 + 10 = 11
     * books. Returns null when both queries are empty.
     */
    public List<Book> getListBooking(int offset, int limit) {
        List<Book> list = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// pickUpTime is a TEXT column, so ORDER BY sorts by the string form of the time.
		String query = "SELECT * FROM " + TABLE_NAME + " where " + IS_START_TRIPS + "='true'"
                + " GROUP BY " +BOOK_ID + " ORDER BY " + PICKUP_TIME + " LIMIT " + offset + ", "+ limit;
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            list = new ArrayList<Book>();
            while (!cursor.isAfterLast()) {
                list.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        query = "SELECT * FROM " + TABLE_NAME + " where " + IS_START_TRIPS + "!='true'"
                + " GROUP BY " +BOOK_ID + " ORDER BY " + PICKUP_TIME + " LIMIT " + offset + ", "+ limit;
        cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            if (list == null)
                list = new ArrayList<Book>();
            while (!cursor.isAfterLast()) {
                list.add(getFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Plain insert with no check for an existing row; adding the same book twice leaves two rows.
     */
    public void addBook(Book model) {
        SQLiteDatabase db = this.getWritableDatabase();
        insertDatabase(db, model);
    }

    /**
     * Ignores a null destination or one with an empty address. Otherwise, with no WHERE clause, it
     * writes the destination into every booking row. Geo index 0 is longitude and index 1 is
     * latitude.
     */
    public void updateDestination(BookingLocation destination) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (destination == null || TextUtils.isEmpty(destination.getAddress())) {
            return ;
        }
        values.put(D_ADDRESS, destination.getAddress());
        values.put(D_LNG, destination.getGeo()[0]);
        values.put(D_LAT, destination.getGeo()[1]);
        values.put(D_ZIP_CODE, destination.getZipCode());
        values.put(D_BUSINESS_NAME, destination.getBusinessName());
        db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Overwrites the mapped columns of every row with this id. time_update_duration is left alone.
     * Because getContentValues omits destination fields when the book has no destination address,
     * the stored destination columns then keep their old values.
     */
    public void updateBook(Book model) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getContentValues(model);
        db.update(TABLE_NAME, values, BOOK_ID + "=?", new String[]{String.valueOf(model.getBookId())});
    }

    /**
     * Changes the status of every started row at once. The value goes into a TEXT column and is
     * read back with getInt.
     */
    public void updateStatus(int newStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, newStatus);
        db.update(TABLE_NAME, values, IS_START_TRIPS + "='true'", null);
    }

    /**
     * Sets the status of the given booking and marks it started. Rows that were already started
     * keep their flag.
     */
    public void updateStatusAndStartTrip(String bookId, int newStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, newStatus);
        values.put(IS_START_TRIPS, "true");
        db.update(TABLE_NAME, values, BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    public void updateStatus(String bookId, int newStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, newStatus);
        db.update(TABLE_NAME, values, BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Writes the status and the canceled flag together in one update.
     */
    public void updateStatusAndCancel(String bookId, int newStatus, int cancel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS, newStatus);
        values.put(CANCELED, cancel);
        db.update(TABLE_NAME, values, BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Returns true if any started row has canceled = 1.
     */
    public boolean isCancelTripOnWay() {
        boolean state = false;
		SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME + " where " + IS_START_TRIPS + "='true' and " + CANCELED + "=1";
		if (!db.isOpen()) {
			SQLiteDatabase.openOrCreateDatabase(db.getPath(), null);
		}
		Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            state = true;
        }
        cursor.close();
        return state;
    }

    /**
     * With no WHERE clause, every booking row gets the same duration and time; getLastTimeDuration
     * later reads these from the first row.
     */
    public void updateDuration(long duration, long lastPause) {
        Log.d(TAG, "updateDuration duration :" + duration + ", lastPause: " + lastPause);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DURATION, duration);
        values.put(TIME_UPDATED_DURATION, lastPause);
        db.update(TABLE_NAME, values, null, null);
    }

    /**
     * Only inserts stamp time_update_duration, with elapsed milliseconds since boot (sleep
     * included); updateBook does not refresh it.
     */
    private void insertDatabase(SQLiteDatabase db, Book model) {
        ContentValues values = getContentValues(model);
        values.put(TIME_UPDATED_DURATION, SystemClock.elapsedRealtime());
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Maps a Book to columns. The pickup must be non-null and carry a geo array of at least two
     * entries, or this throws. Destination columns are added only when the destination has a
     * non-empty address, so they stay NULL on insert and unchanged on update.
     */
    private ContentValues getContentValues(Book model) {
        ContentValues values = new ContentValues();
        values.put(BOOK_ID, model.getBookId());
        values.put(FLEET_ID, model.getFleetId());
        values.put(PSG_FLEET_ID, model.getPsgFleetId());
        values.put(PICKUP_TIME, model.getPickUpTime());
        values.put(NOTE, model.getNote());
        values.put(OFFER_INTERVAL, model.getOfferInterval());
        values.put(PSG_NAME, model.getPsgName());
        values.put(PSG_PHONE, model.getPsgPhone());
        values.put(PSG_AVATAR, model.getPsgAvatar());
        values.put(VEHICLE_TYPE, model.getVehicleType());
        values.put(STATUS, model.getStatus());
        values.put(DURATION, model.getDuration());
        values.put(BOOK_FROM, model.getBookFrom());
        values.put(FLIGHT_NUMBER, model.getFlightNumber());
        values.put(AIRLINE, model.getAirline());
        // String.valueOf produces "true" or "false", the text that queries and clearMyTrips
        // compare against.
        values.put(IS_START_TRIPS, String.valueOf(model.isStartTrip()));
        values.put(RESERVATION, String.valueOf(model.isReservation()));
        values.put(CANCELED, model.getCanceled());
        values.put(P_ADDRESS, model.getPickup().getAddress());
        // Geo arrays hold [lng, lat], so index 0 goes to the longitude column and index 1 to
        // latitude.
        values.put(P_LNG, model.getPickup().getGeo()[0]);
        values.put(P_LAT, model.getPickup().getGeo()[1]);
        values.put(P_ZIP_CODE, model.getPickup().getZipCode());
        values.put(P_BUSINESS_NAME, model.getPickup().getBusinessName());
        if (model.getDestination() != null && !TextUtils.isEmpty(model.getDestination().getAddress())) {
            values.put(D_ADDRESS, model.getDestination().getAddress());
            values.put(D_LNG, model.getDestination().getGeo()[0]);
            values.put(D_LAT, model.getDestination().getGeo()[1]);
            values.put(D_ZIP_CODE, model.getDestination().getZipCode());
            values.put(D_BUSINESS_NAME, model.getDestination().getBusinessName());
        }
        return values;
    }

    /**
     * Reads columns by name, so it works with any SELECT * row. The isStartTrip and reservation
     * columns must be non-null, since equals is called on the returned strings.
     */
    private Book getFromCursor(Cursor cursor) {
        Book model = new Book();
        model.setBookId(cursor.getString(cursor.getColumnIndex(BOOK_ID)));
        model.setFleetId(cursor.getString(cursor.getColumnIndex(FLEET_ID)));
        model.setPsgFleetId(cursor.getString(cursor.getColumnIndex(PSG_FLEET_ID)));
        model.setPickUpTime(cursor.getString(cursor.getColumnIndex(PICKUP_TIME)));
        model.setNote(cursor.getString(cursor.getColumnIndex(NOTE)));
        model.setOfferInterval(cursor.getString(cursor.getColumnIndex(OFFER_INTERVAL)));
        model.setPsgName(cursor.getString(cursor.getColumnIndex(PSG_NAME)));
        model.setPsgPhone(cursor.getString(cursor.getColumnIndex(PSG_PHONE)));
        model.setPsgAvatar(cursor.getString(cursor.getColumnIndex(PSG_AVATAR)));
        model.setVehicleType(cursor.getString(cursor.getColumnIndex(VEHICLE_TYPE)));
        model.setBookFrom(cursor.getString(cursor.getColumnIndex(BOOK_FROM)));
        model.setFlightNumber(cursor.getString(cursor.getColumnIndex(FLIGHT_NUMBER)));
        model.setAirline(cursor.getString(cursor.getColumnIndex(AIRLINE)));
        model.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
        model.setDuration(cursor.getInt(cursor.getColumnIndex(DURATION)));
        model.setCanceled(cursor.getInt(cursor.getColumnIndex(CANCELED)));
        model.setIsStartTrip(cursor.getString(cursor.getColumnIndex(IS_START_TRIPS)).equals("true"));
        model.setIsReservation(cursor.getString(cursor.getColumnIndex(RESERVATION)).equals("true"));

        BookingLocation pickup = new BookingLocation();
        pickup.setAddress(cursor.getString(cursor.getColumnIndex(P_ADDRESS)));
        // Rebuilds the pickup geo array in the same [lng, lat] order it was written.
        pickup.setGeo(new double[] {cursor.getDouble(
                cursor.getColumnIndex(P_LNG)),
                cursor.getDouble(cursor.getColumnIndex(P_LAT))});
        pickup.setZipCode(cursor.getString(cursor.getColumnIndex(P_ZIP_CODE)));
        pickup.setBusinessName(cursor.getString(cursor.getColumnIndex(P_BUSINESS_NAME)));
        model.setPickup(pickup);

        // A destination is attached only when d_address is non-empty, mirroring the condition used
        // when writing.
        if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(D_ADDRESS)))) {
            BookingLocation destination = new BookingLocation();
            destination.setAddress(cursor.getString(cursor.getColumnIndex(D_ADDRESS)));
            destination.setGeo(new double[]{cursor.getDouble(
                    cursor.getColumnIndex(D_LNG)),
                    cursor.getDouble(cursor.getColumnIndex(D_LAT))});
            destination.setZipCode(cursor.getString(cursor.getColumnIndex(D_ZIP_CODE)));
            destination.setBusinessName(cursor.getString(cursor.getColumnIndex(D_BUSINESS_NAME)));
            model.setDestination(destination);
        }
        return model;
    }

    /**
     * A where clause of "1" matches every row. This empties bookings and messages but keeps
     * tracked points.
     */
    public void clear() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "1", null);
        db.delete(TABLE_NAME_MESSAGE, "1", null);
    }

    /**
     * Empties only the booking table.
     */
    public void clearBook() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "1", null);
    }

    /**
     * Empties tracked points and messages but keeps bookings.
     */
    public void cleanTrackingAndMessage() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TRACKING_LOCATION_TABLE, "1", null);
        db.delete(TABLE_NAME_MESSAGE, "1", null);
    }

    /**
     * Deletes non-started rows. A row whose flag is NULL would not match !='true' and would be
     * kept; rows inserted here always carry "true" or "false".
     */
    public void clearMyTrips() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, "" + IS_START_TRIPS + "!='true'", null);
    }

    /**
     * Point trail with two DOUBLE columns and no ordering column. Every reader takes rows in the
     * order SQLite returns them, without ORDER BY.
     */
    private final String TRACKING_LOCATION_TABLE = "trackingLocationDB";
    private final String TRACKING_LOCATION_LON = "trackingLocationLat";
    private final String TRACKING_LOCATION_LAT = "trackingLocationLon";
	// table create SQL command.
    final String CREATE_TRACKING_LOCATION_TABLE = "CREATE TABLE " + TRACKING_LOCATION_TABLE
    		+ " (" + TRACKING_LOCATION_LON + " DOUBLE, " + TRACKING_LOCATION_LAT + " DOUBLE)";
    /**
     * Empties the tracked point trail.
     */
    public void clearLocation() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TRACKING_LOCATION_TABLE, "1", null);
    }

    /**
     * Inserts the point only if the exact same pair is not already stored, and returns whether it
     * was inserted. The doubles are written into the SQL as text, so the match uses their string
     * form. Any earlier repeat, not just the previous point, blocks the insert: calling twice with
     * (10.5, 20.25) returns true, then false.
     */
    public boolean addTrackingLocation(double latitude, double longitude) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	String queryCount = "SELECT COUNT(*) ";
    	queryCount += " FROM " + TRACKING_LOCATION_TABLE;
        queryCount += " WHERE " + TRACKING_LOCATION_LAT + "=" + latitude
                + " AND " + TRACKING_LOCATION_LON + "=" + longitude;
        Cursor cursor = db.rawQuery(queryCount, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        if (count <= 0) {
            ContentValues values = new ContentValues();
            values.put(TRACKING_LOCATION_LAT, latitude);
            values.put(TRACKING_LOCATION_LON, longitude);
            db.insert(TRACKING_LOCATION_TABLE, null, values);
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /**
     * Always appends the point, with no duplicate check, then counts rows. At exactly 100 rows it
     * returns all 100 points; otherwise it returns null. Once the count passes 100, it keeps
     * returning null on every call until the table is cleared. Any exception also yields null.
     */
    public LatLng[] addTrackingLocation100(double latitude, double longitude) {
    	SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put(TRACKING_LOCATION_LAT, latitude);
            values.put(TRACKING_LOCATION_LON, longitude);
            db.insert(TRACKING_LOCATION_TABLE, null, values);

            String queryCount = "SELECT COUNT(*) ";
            queryCount += " FROM " + TRACKING_LOCATION_TABLE;
            cursor = db.rawQuery(queryCount, null);

            cursor.moveToFirst();
            int count = cursor.getInt(0);
            if (count == 100) {
                // 99 + 1 = 100, matching the count tested just above.
                LatLng[] result = new LatLng[MAX_WAY_POINTS_EXCEEDED + 1];
                queryCount = "SELECT * ";
                queryCount += " FROM " + TRACKING_LOCATION_TABLE;
                cursor.close();
                cursor = db.rawQuery(queryCount, null);
                cursor.moveToFirst();
                for (int i = 0; i < result.length; i++)
                {
                    result[i] = new LatLng(cursor.getDouble(
                            cursor.getColumnIndex(TRACKING_LOCATION_LAT)),
                            cursor.getDouble(cursor.getColumnIndex(TRACKING_LOCATION_LON)));
                    Log.e(TAG, "getListWayPoints i:" + i + ": " + result[i].toString());
                    cursor.moveToNext();
                }
                return result;
            }
            else
                return null;
        }
        catch (Exception e)
        {
            return null;
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Fills a fixed array of 100 points from the first rows. With fewer rows, reading past the end
     * throws; the exception is caught, so the remaining entries stay null.
     */
    public LatLng[] getListWayPoints100() {
        SQLiteDatabase db = this.getReadableDatabase();
        LatLng[] result = new LatLng[MAX_WAY_POINTS_EXCEEDED + 1];
        String queryCount = "SELECT * ";
        queryCount += " FROM " + TRACKING_LOCATION_TABLE;
        Cursor cursor = db.rawQuery(queryCount, null);
        try {
            cursor.moveToFirst();
            for (int i = 0; i < result.length; i++) {
                result[i] = new LatLng(cursor.getDouble(
                        cursor.getColumnIndex(TRACKING_LOCATION_LAT)),
                        cursor.getDouble(cursor.getColumnIndex(TRACKING_LOCATION_LON)));
                Log.e(TAG, "getListWayPoints i:" + i + ": " + result[i].toString());
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return result;
    }

    /**
     * Walks all stored points in order, collecting them and summing the straight-line distance in
     * metres between each consecutive pair. Example: three points with gaps of 100 m and 150 m
     * give 250. An empty table yields a null list and a distance of 0.
     */
    public TripTrackingLocation getTripTrackingLocation() {
        SQLiteDatabase db = this.getReadableDatabase();
        List<LatLng> list = null;
        String queryCount = "SELECT * ";
        queryCount += " FROM " + TRACKING_LOCATION_TABLE;
        Cursor cursor = db.rawQuery(queryCount, null);
        float distance = 0f;
        try {
            if (cursor.moveToFirst()) {
                Location preLocation = null;
                list = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    Location nextLocation = new Location("");
                    double lat = cursor.getDouble(
                            cursor.getColumnIndex(TRACKING_LOCATION_LAT));
                    double lng = cursor.getDouble(cursor.getColumnIndex(TRACKING_LOCATION_LON));
                    nextLocation.setLatitude(lat);
                    nextLocation.setLongitude(lng);
                    if (preLocation != null)
                        distance += preLocation.distanceTo(nextLocation);
                    preLocation = nextLocation;
                    list.add(new LatLng(lat, lng));
                    cursor.moveToNext();
                }
                Log.e(TAG, "getTripTrackingLocation distance :" + distance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return new TripTrackingLocation(list, distance);
    }

    /**
     * Returns at most 99 points. Tables with up to 148 rows (below the 148.5 threshold) keep their
     * first rows in order, so 120 rows lose the last 21. Larger tables are sampled at a fixed
     * step: for 149 rows, round(149 / 99) = 2 and 149 / 2 = 74 points, taken from rows 0, 2, …,
     * 146. An empty table gives a zero-length array.
     */
    public LatLng[] getListWayPoints() {
        SQLiteDatabase db = this.getReadableDatabase();
        LatLng[] result = null;

        String queryCount = "SELECT * ";
        queryCount += " FROM " + TRACKING_LOCATION_TABLE;
        Cursor cursor = db.rawQuery(queryCount, null);

        try {
            double MAX_DISTANCE_GG = 1.0;
            double LIMIT_FACTOR = 1.5;
            double limitedDistance = LIMIT_FACTOR * MAX_DISTANCE_GG;
            // points are thinned out only when there are more than 1.5 times the maximum
            double maximumCheck = limitedDistance * MAX_WAY_POINTS_EXCEEDED;

            int jumpStep = 1;
            if (maximumCheck < cursor.getCount()) {
                // The step is the row count divided by 99, rounded. For example, 300 rows give
                // round(3.03) = 3, so maxLength = 100, which is capped to 99. The points then come
                // from rows 0, 3, …, 294.
                jumpStep = (int)Math.round(cursor.getCount() * 1d / MAX_WAY_POINTS_EXCEEDED * 1d);
                int maxLength = cursor.getCount() / jumpStep;
                result = new LatLng[maxLength <= MAX_WAY_POINTS_EXCEEDED ? maxLength : MAX_WAY_POINTS_EXCEEDED];
            }
            else
                result = new LatLng[cursor.getCount() <= MAX_WAY_POINTS_EXCEEDED ? cursor.getCount() : MAX_WAY_POINTS_EXCEEDED];

            int position = 0;
            Log.e(TAG, "getListWayPoints i:" + result.length);
            // The loop stops when the array is full or when moveToPosition runs past the last row.
            for (int i=0; i<result.length && cursor.moveToPosition(position); i++, position += jumpStep) {
                result[i] = new LatLng(cursor.getDouble(
                        cursor.getColumnIndex(TRACKING_LOCATION_LAT)),
                        cursor.getDouble(cursor.getColumnIndex(TRACKING_LOCATION_LON)));
                Log.e(TAG, "getListWayPoints i:" + i + ": " + result[i].toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the same pickup coordinates into every booking row, since there is no WHERE clause.
     */
    public void updatePickUpLocation(double lat, double lon) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(LAT_PICKUP, lat);
        newValues.put(LON_PICKUP, lon);
        db.update(TABLE_NAME, newValues, null, null);
    }

    /**
     * Message table. Its content column is also named "message", and its bookId column has the
     * same literal name that getMessages writes directly into its query.
     */
    private final String TABLE_NAME_MESSAGE = "message";
    private final String M_CONTENT = "message";
    private final String M_IS_SENDER = "isSender";
    private final String M_STATUS = "m_status";
    private final String M_BOOK_ID = "bookId";
    private final String M_MESSAGE_ID = "messageID";
    private final String M_TIME = "time";

    /**
     * No key on messageID, so updateMessageStatus changes every row that shares an id.
     */
    final String CREATE_TABLE_MESSAGE = "CREATE TABLE " + TABLE_NAME_MESSAGE
            + "(" + M_BOOK_ID + " TEXT,"
            + M_MESSAGE_ID + " TEXT," + M_CONTENT + " TEXT," + M_IS_SENDER + " INTEGER," + M_STATUS + " INTEGER," + M_TIME + " TEXT)";

    /**
     * Returns a booking's messages in stored order, or null when there are none. An isSender value
     * above 0 marks a message the driver sent.
     */
    public ArrayList<Message> getMessages(String bookId) {
        ArrayList<Message> list = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String queryCount = "select  * from " + TABLE_NAME_MESSAGE + " where bookId=?";
        Cursor cursor = db.rawQuery(queryCount, new String[]{String.valueOf(bookId)});
        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            list = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                Message model = new Message(cursor.getString(cursor.getColumnIndex(M_MESSAGE_ID)),
                        cursor.getInt(cursor.getColumnIndex(M_IS_SENDER)) > 0, cursor.getString(cursor.getColumnIndex(M_CONTENT)),
                        cursor.getString(cursor.getColumnIndex(M_TIME)), cursor.getInt(cursor.getColumnIndex(M_STATUS)));
                list.add(model);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Stores an incoming message with isSender 0. The status column is left NULL.
     */
    public void addMessageReceiver(Message message, String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(M_MESSAGE_ID, message.getId());
        values.put(M_TIME, message.getTime());
        values.put(M_CONTENT, message.getMessage());
        values.put(M_IS_SENDER, 0);
        values.put(M_BOOK_ID, bookId);
        db.insert(TABLE_NAME_MESSAGE, null, values);
    }

    /**
     * Stores an outgoing message with isSender 1 and status 0; updateMessageStatus changes the
     * status later.
     */
    public void addMessageSend(Message message, String bookId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(M_MESSAGE_ID, message.getId());
        values.put(M_TIME, message.getTime());
        values.put(M_CONTENT, message.getMessage());
        values.put(M_IS_SENDER, 1);
        values.put(M_STATUS, 0);
        values.put(M_BOOK_ID, bookId);
        db.insert(TABLE_NAME_MESSAGE, null, values);
    }

    /**
     * Updates the status of every message row with this id.
     */
    public void updateMessageStatus(String messageID, int newStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(M_STATUS, newStatus);
        db.update(TABLE_NAME_MESSAGE, values, M_MESSAGE_ID + "=?", new String[]{String.valueOf(messageID)});
    }


}
