/*
 * Caches one weather text string per station name in a single-table SQLite database.
 * WeatherDataHandler creates the table with the station name as the primary key and provides add,
 * read, update, delete and count operations. WXReport is the name and text pair passed in and out
 * of these operations. Each operation opens the database, runs one statement and closes the
 * connection before returning, so the handler keeps no open state between calls. Both nested
 * classes are inner classes, so creating either one needs an existing WeatherDB instance.
 */
package com.calvato.mesonet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class WeatherDB {
    /**
     * Opens the "cachedwx" database at version 1. A higher version drops the table and rebuilds
     * it, which discards every cached row.
     */
    public class WeatherDataHandler extends SQLiteOpenHelper {

        // All Static variables
        // Database Version
        private static final int DATABASE_VERSION = 1;

        // Database Name
        public static final String DATABASE_NAME = "cachedwx";

        // Stations table name
        private static final String TABLE_STATIONS = "weatherData";

        // Stations Table Columns names
        private static final String COL_STATION_FULL_NAME = "station_full_name";
        /**
         * Holds the whole comma-separated weather string. getStationEpochtime reads its first
         * field.
         */
        private static final String COL_WX_STRING = "weather_string";

        public WeatherDataHandler(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Creating Tables
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key allows only one row per station name.
            String CREATE_STATIONS_TABLE = "CREATE TABLE " + TABLE_STATIONS + "("
                    + COL_STATION_FULL_NAME + " TEXT PRIMARY KEY," + COL_WX_STRING
                    + " TEXT" + ")";

            db.execSQL(CREATE_STATIONS_TABLE);
        }

        // Upgrading database
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);

            // Create tables again
            onCreate(db);
        }

        /**
         * All CRUD(Create, Read, Update, Delete) Operations
         */
        // Adding new station
        public void addStationWX(WXReport wx) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COL_STATION_FULL_NAME, wx.getStationFullName()); // Station full name
            values.put(COL_WX_STRING, wx.getWebWeatherDataString()); // Weather data string

            // Inserting Row
            db.insert(TABLE_STATIONS, null, values);
            // Inserting a name that already exists adds no row; SQLiteDatabase.insert returns -1
            // instead of throwing, so existing stations need updateStationWX.
            db.close(); // Closing database connection
        }

        // Getting single station wx
        public WXReport getStationWX(String stationName) {
            SQLiteDatabase db = this.getReadableDatabase();

            // The name is passed as a bound argument instead of being joined into the SQL text.
            Cursor cursor = db.query(TABLE_STATIONS, new String[]{COL_STATION_FULL_NAME,
                    COL_WX_STRING}, COL_STATION_FULL_NAME + "=?",
                    new String[]{stationName}, null, null, null, null);



            if (cursor != null) {
                cursor.moveToFirst();
            } else {
                db.close();
                return null;
            }
            WXReport stationWX = null;

            // An unknown station gives an empty cursor, and the method returns null.
            if (cursor.getCount() > 0) {
                stationWX = new WXReport(cursor.getString(0),
                        cursor.getString(1));
            }

            cursor.close();
            db.close();

            return stationWX;
        }

        // get timestamp from the first station row in the DB
        public String getStationEpochtime() {
            String epochTime = "";
            SQLiteDatabase db = this.getReadableDatabase();

            // With no ORDER BY, the "first" row is whichever one SQLite returns first, so the
            // timestamp can come from any station.
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_STATIONS + " LIMIT 1", null);

            if (cursor != null) {
                cursor.moveToFirst();
                // A stored string " 1234 ,72,..." yields "1234".
                epochTime = cursor.getString(1).split(",")[0].trim();
            }

            cursor.close();
            db.close();

            return epochTime;
        }

        // Getting all stations wx
        public List<WXReport> getAllStationWX() {
            List<WXReport> stationWXList = new ArrayList<WXReport>();
            // Select All Query
            String selectQuery = "SELECT  * FROM " + TABLE_STATIONS;

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the name and column 1 is the weather string, as set up in
                    // onCreate.
                    WXReport stationWx = new WXReport();
                    stationWx.setStationFullName(cursor.getString(0));
                    stationWx.setWebWeatherDataString(cursor.getString(1));
                    // Adding wx reports to list
                    stationWXList.add(stationWx);
                } while (cursor.moveToNext());
            }
            cursor.close();

            db.close();
            // return wx report list
            return stationWXList;
        }

        // Updating single station wx report
        public int updateStationWX(WXReport wx) {
            // Both columns are written, and the row is matched by the report's name.
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(COL_STATION_FULL_NAME, wx.getStationFullName());
            values.put(COL_WX_STRING, wx.getWebWeatherDataString());

            // updating row
            int returnInt = db.update(TABLE_STATIONS, values, COL_STATION_FULL_NAME + " = ?",
                    new String[]{wx.getStationFullName()});

            db.close();

            // Because the name is the primary key, this is 1 when the row was rewritten and 0 when
            // no row has that name.
            return returnInt;
        }

        // Deleting single station
        public void deleteStationWX(WXReport wx) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Only the name of the report is used to find the row; its weather string is ignored.
            db.delete(TABLE_STATIONS, COL_STATION_FULL_NAME + " = ?",
                    new String[]{wx.getStationFullName()});
            db.close();
        }

        // Getting stations WX Count
        public int getStationWXCount() {
            // Counts by fetching every row and asking the cursor for its size.
            String countQuery = "SELECT  * FROM " + TABLE_STATIONS;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(countQuery, null);

            int cursorCount = cursor.getCount();
            cursor.close();

            db.close();

            // return count
            return cursorCount;
        }
    }

    public class WXReport {
        String StationFullName;
        String WebWeatherDataString;

        public String getStationFullName() {
            return StationFullName;
        }

        public void setStationFullName(String stationFullName) {
            this.StationFullName = stationFullName;
        }

        public String getWebWeatherDataString() {
            return WebWeatherDataString;
        }

        public void setWebWeatherDataString(String webWeatherDataString) {
            this.WebWeatherDataString = webWeatherDataString;
        }

        /**
         * Constructor for a new WX report
         */
        public WXReport() {
        }

        /**
         * Constructor for a new WX report
         */
        public WXReport(String name, String weatherData) {
            // Goes through the setters, so both fields are set the same way as with the
            // no-argument constructor.
            this.setStationFullName(name);
            this.setWebWeatherDataString(weatherData);
        }
    }


}
