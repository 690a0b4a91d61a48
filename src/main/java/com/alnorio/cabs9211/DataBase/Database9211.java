/*
 * Stores taxi trip records in a local SQLite table and serves them back to the app. Each trip is
 * inserted once with its booking details. Its status and end figures are then rewritten in place
 * by matching tripId, through the start, reject and end updates. Every insert first trims the
 * table to the newest rows, so only a handful of recent trips are kept. Reads come back as raw
 * cursors the caller must close, as tripId lists, or as a column-name map of the newest row. The
 * TRIP constants name every column and are shared by the schema, the inserts, the updates and the
 * map keys.
 */
package com.alnorio.cabs9211.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Database9211 extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "TripData";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops every
     * stored trip instead of migrating it.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * IF NOT EXISTS lets the same statement run against an existing table without error, which
     * getAllTrips relies on when it calls onCreate after recovering.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";

    /**
     * Extending BaseColumns supplies _ID, the "_id" autoincrement key that the trimming in
     * insertTrip and the ordering in selectLast depend on.
     */
    public static interface TRIP extends BaseColumns {
        public static final String TABLE_NAME = "tripDetails";
        public static final String tripId = "tripId";
        public static final String tripStatus = "tripStatus";
        public static final String tripRejectReason = "tripRejectReason";
        public static final String pickUpDriverName = "pickUpDriverName";
        public static final String pickUpDriverPhone = "pickUpDriverPhone";
        public static final String taxiNumber = "taxiNumber";
        public static final String taxiType = "taxiType";
        public static final String pickUpLocation = "pickUpLocation";
        public static final String pickUpLong = "pickUpLong";
        public static final String pickUpLat = "pickUpLat";
        public static final String dropLocation = "dropLocation";
        public static final String dropLocationLat =  "dropLocationLat";
        public static final String dropLocationLong = "dropLocationLong";
        public static final String tripDate = "tripDate";
        public static final String tripDistance = "tripDistance";
        public static final String tripTime = "tripTime";
        public static final String fareTotal = "fareTotal";
    }

    /**
     * Every column except _ID is TEXT, so coordinates, distance, time and fare are stored and
     * returned as strings. The column order here fixes the positions selectLast reads by index:
     * _ID 0, tripId 1 through dropLocationLong 12, tripRejectReason 13, tripDate 14, tripDistance
     * 15, tripTime 16, fareTotal 17.
     */
    private static final String CREATE_TABLE_FEED = CREATE_TABLE +
            TRIP.TABLE_NAME + " (" +
            TRIP._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            TRIP.tripId + " TEXT, " +
            TRIP.tripStatus + " TEXT, " +
            TRIP.pickUpDriverName + " TEXT, " +
            TRIP.pickUpDriverPhone + " TEXT, " +
            TRIP.taxiNumber + " TEXT, " +
            TRIP.taxiType + " TEXT, " +
            TRIP.pickUpLocation + " TEXT, " +
            TRIP.pickUpLat + " TEXT, " +
            TRIP.pickUpLong + " TEXT, " +
            TRIP.dropLocation + " TEXT, " +
            TRIP.dropLocationLat + " TEXT, " +
            TRIP.dropLocationLong + " TEXT, " +
            TRIP.tripRejectReason + " TEXT , " +
            TRIP.tripDate + " TEXT , " +
            TRIP.tripDistance + " TEXT, " +
            TRIP.tripTime + " TEXT, " +
            TRIP.fareTotal + " TEXT);" ;

    public Database9211(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the database file is first created, and also when onUpgrade or getAllTrips
        // call it directly.
        db.execSQL(CREATE_TABLE_FEED);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("Database", "Upgrading Database !!!!");
        // Drops the table with all its trips and recreates it empty; purgeDB calls this with equal
        // versions just to clear the data.
        db.execSQL("DROP TABLE IF EXISTS "+ TRIP.TABLE_NAME);
        onCreate(db);
    }

    /**
     * Returns a cursor over every row and column in no requested order; the caller owns the cursor
     * and must close it.
     */
    public Cursor getAllTrips() {

        Cursor cursor;

        try {

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query("tripDetails", null, null, null, null, null, null);

        }catch (SQLiteException e) {

            // A missing table surfaces as an SQLiteException, and only that case recreates the
            // table here, with the same columns as CREATE_TABLE_FEED.
            if (e.getMessage().contains("no such table")) {

                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL(CREATE_TABLE + "tripDetails" + " (" +
                        TRIP._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        TRIP.tripId + " TEXT, " +
                        TRIP.tripStatus + " TEXT, " +
                        TRIP.pickUpDriverName + " TEXT, " +
                        TRIP.pickUpDriverPhone + " TEXT, " +
                        TRIP.taxiNumber + " TEXT, " +
                        TRIP.taxiType + " TEXT, " +
                        TRIP.pickUpLocation + " TEXT, " +
                        TRIP.pickUpLat + " TEXT, " +
                        TRIP.pickUpLong + " TEXT, " +
                        TRIP.dropLocation + " TEXT, " +
                        TRIP.dropLocationLat + " TEXT, " +
                        TRIP.dropLocationLong + " TEXT, " +
                        TRIP.tripRejectReason + " TEXT , " +
                        TRIP.tripDate + " TEXT , " +
                        TRIP.tripDistance + " TEXT, " +
                        TRIP.tripTime + " TEXT, " +
                        TRIP.fareTotal + " TEXT);");
            }

            // onCreate does nothing harmful if the table now exists, because of IF NOT EXISTS. The
            // query is then retried once, and a second failure propagates to the caller.
            onCreate(getWritableDatabase());
            cursor = this.getReadableDatabase().query("tripDetails",null,null,null,null,null,null);
        }

        //return cursor
        return cursor;
    }

    /**
     * The count query always returns exactly one row, so moveToFirst lands on it, and an empty
     * table gives 0.
     */
    public int getSize() {

        Log.e("Database fetchNextRides", "Fetching Size from the Database");
        String countQuery = "select count(_id) from " + TRIP.TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = 0;
        if (cursor != null ){
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        cursor.close();
        Log.e("Database fetchNextRides", "Database Size :- " + count);
        return count;
    }

    /**
     * Empties the table by dropping and recreating it through onUpgrade; the return value is
     * always 0.
     */
    public int purgeDB (){

        SQLiteDatabase db = this.getWritableDatabase();
        onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
        return 0;
    }

    /**
     * Adds one trip row with all booking fields, stored as given, nulls included; tripRejectReason
     * stays null until tripRejected sets it.
     */
    public void insertTrip(String tripId, String tripStatus,
                           String pickUpDriverName, String pickUpDriverPhone,
                           String taxiNumber, String taxiType,
                           String pickUpLocation, String pickUpLat,
                           String pickUpLong, String dropLocation,
                           String dropLocationLat, String dropLocationLong,
                           String tripDate, String tripDistance,
                           String tripTime, String fareTotal) {

        ContentValues values = new ContentValues();
        values.put(TRIP.tripId,tripId);
        values.put(TRIP.tripStatus,tripStatus);
        values.put(TRIP.pickUpDriverName,pickUpDriverName);
        values.put(TRIP.pickUpDriverPhone,pickUpDriverPhone);
        values.put(TRIP.taxiNumber,taxiNumber);
        values.put(TRIP.taxiType,taxiType);
        values.put(TRIP.pickUpLocation,pickUpLocation);
        values.put(TRIP.pickUpLat,pickUpLat);
        values.put(TRIP.pickUpLong,pickUpLong);
        values.put(TRIP.dropLocationLat,dropLocationLat);
        values.put(TRIP.dropLocationLong,dropLocationLong);
        values.put(TRIP.dropLocation,dropLocation);
        values.put(TRIP.tripDate,tripDate);
        values.put(TRIP.tripDistance,tripDistance);
        values.put(TRIP.tripTime,tripTime);
        values.put(TRIP.fareTotal,fareTotal);

        //check size of Database - if greater than 5, keep only the latest 4
        while (getSize() > 5) {

            Log.e("DataBase TRIP","Database Size is more than 5 entries. Deleting first.");
            //delete older entries
            String query = "delete from " + TRIP.TABLE_NAME + " where " + TRIP._ID + " not in (select " + TRIP._ID + " from " + TRIP.TABLE_NAME + " order by " + TRIP._ID + " DESC Limit 4)";

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
        }

        Log.e("Database TRIP",  "Inserting into Database values - tripId :- "+ tripId +
                ", pickUpDriverName :-" + pickUpDriverName +
                ", pickUpDriverPhone :- "+ pickUpDriverPhone +
                ", pickUpLocation :-" + pickUpLocation +
                ", pickUpLat :-" + pickUpLat +
                ", pickUpLong :-" + pickUpLong +
                ", dropLocationLat :- " + dropLocationLat +
                ", dropLocationLong :- " + dropLocationLong +
                ", dropLocation :-" + dropLocation +
                ", tripDate :- " + tripDate +
                ", taxiNumber :- " + taxiNumber +
                ", taxiType :- " + taxiType +
                ", tripDistance :- " + tripDistance +
                ", tripTime :- "+ tripTime +
                ", fareTotal :- "+ fareTotal);

        // The new row gets the next autoincrement _ID, which makes it the row selectLast returns.
        getWritableDatabase().insert(TRIP.TABLE_NAME,null,values);
    }

    /**
     * Writes the end status, drop coordinates, time, distance and fare onto every row whose tripId
     * matches; if no row matches, nothing changes. Values are bound in the same order as the
     * placeholders.
     */
    public void tripEnd(String tripId, String tripStatus,
                        String dropLocationLat, String dropLocationLong,
                        String tripTime,  String tripDistance,
                        String fareTotal) {

        Log.e("Database TRIP","updateTrip values for TripActivity ID :- " + tripId +
                " values tripStatus :- " + tripStatus + " values tripTime :- " + tripTime +
                ", dropLocationLat :- " + dropLocationLat +
                ", dropLocationLong :- " + dropLocationLong +
                ", tripDistance :-" + tripDistance +
                ", fareTotal :- " + fareTotal);

        String query = "UPDATE " + TRIP.TABLE_NAME + " SET " + TRIP.tripStatus + "=?, " +
                TRIP.dropLocationLat + "=?, " + TRIP.dropLocationLong + "=?, " +
                TRIP.tripTime + "=?, " + TRIP.tripDistance + "=?, " +
                TRIP.fareTotal + "=? " + "WHERE " + TRIP.tripId + "=?";

        getWritableDatabase().execSQL(query, new Object[]{tripStatus, dropLocationLat, dropLocationLong,
                tripTime, tripDistance, fareTotal, tripId});

    }

    /**
     * Changes only the status of the rows matching tripId and leaves the other inserted fields as
     * they were.
     */
    public void tripStarted(String tripId, String tripStatus) {
        Log.e("Database TRIP","updateTrip values for TripActivity ID :- " + tripId + " values tripStatus :- " + tripStatus);

        String query = "UPDATE " + TRIP.TABLE_NAME + " SET " + TRIP.tripStatus + "=? " +"WHERE " + TRIP.tripId + "=?";
        getWritableDatabase().execSQL(query, new Object[]{tripStatus, tripId});

    }

    /**
     * Sets the status and the reject reason of the rows matching tripId; this is the only method
     * that writes tripRejectReason.
     */
    public void tripRejected(String tripId, String tripStatus, String tripRejectReason) {

        Log.e("Database TRIP","updateTrip values for TripActivity ID :- " + tripId + " values tripStatus :- " + tripStatus + " values tripRejectReason :- " + tripRejectReason);

        String query = "UPDATE " + TRIP.TABLE_NAME + " SET " + TRIP.tripStatus + "=?, " + TRIP.tripRejectReason + "=? " +"WHERE " + TRIP.tripId + "=?";
        getWritableDatabase().execSQL(query, new Object[]{tripStatus, tripRejectReason, tripId});
    }

    /**
     * Returns the tripId of each row in the order the query yields them, keeping duplicates, or an
     * empty list when the table has no rows.
     */
    public List<String> selectAll() {
        List<String> tripList = new ArrayList<String>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + TRIP.TABLE_NAME ;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {
                String tripId = c.getString(c.getColumnIndex(TRIP.tripId));
                tripList.add(tripId);
            } while (c.moveToNext());
        }
        c.close();
        // return list
        return tripList;

    }

    /**
     * Returns the row with the highest _ID, which is the most recently inserted trip, keyed by
     * column name. Values are read by position, so they depend on the column order in
     * CREATE_TABLE_FEED. With no rows, it returns an empty map.
     */
    public HashMap<String, String> selectLast() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Descending _ID with limit 1 picks the newest insert, even after older rows have been
        // trimmed.
        String selectQuery = "SELECT * from " + TRIP.TABLE_NAME + " ORDER BY " + TRIP._ID + " DESC Limit 1";
        Cursor cursor = db.rawQuery(selectQuery, null);

        HashMap<String, String> values = new HashMap<>();
        if (cursor != null && cursor.moveToFirst()) {

            // tripRejectReason at index 13 is not copied, so the map holds 16 keys and never the
            // reject reason.
            values.put(TRIP.tripId, cursor.getString(1));
            values.put(TRIP.tripStatus, cursor.getString(2));
            values.put(TRIP.pickUpDriverName, cursor.getString(3));
            values.put(TRIP.pickUpDriverPhone, cursor.getString(4));
            values.put(TRIP.taxiNumber, cursor.getString(5));
            values.put(TRIP.taxiType, cursor.getString(6));
            values.put(TRIP.pickUpLocation, cursor.getString(7));
            values.put(TRIP.pickUpLat, cursor.getString(8));
            values.put(TRIP.pickUpLong, cursor.getString(9));
            values.put(TRIP.dropLocation, cursor.getString(10));
            values.put(TRIP.dropLocationLong, cursor.getString(12));
            values.put(TRIP.dropLocationLat, cursor.getString(11));
            values.put(TRIP.tripDistance, cursor.getString(15));
            values.put(TRIP.tripDate, cursor.getString(14));
            values.put(TRIP.tripTime, cursor.getString(16));
            values.put(TRIP.fareTotal, cursor.getString(17));

            Log.e("Database 9211", "Values Sent Back" + values);
        }
        cursor.close();
        return values;
    }

    /**
     * Returns up to 5 rows after skipping startId rows, with no ORDER BY: startId 0 gives the
     * first five, startId 5 the sixth to tenth. The cursor is moved to its first row before it is
     * returned, and the caller must close it.
     */
    public Cursor fetchNextTrips(int startId) {

        Log.e("Database fetchNextRides", "Fetching Rides from StartID :- "+ startId);

        String query = "SELECT * FROM " + TRIP.TABLE_NAME + " LIMIT " + startId + ",5" ;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.rawQuery(query, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        } else {
            Log.e("Database fetchNextRides", "Cursor Values is null ");
        }

        return mCursor;
    }

}
