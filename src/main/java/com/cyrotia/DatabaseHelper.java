/*
 * Keeps the app's SQLite database of recorded tracks, their GPS log points, track photos and
 * messages, and builds, drops and migrates its four tables. Column names and ready-made SQL
 * strings are public constants so callers can run their own queries with them. One row of the
 * track table stands for the track being recorded. createCurrentTrack inserts that row under the
 * id held in the current.track.id preference. The methods named update...ForCurrentTrack then fill
 * it through updateCurrentTrack, which finds it by the same preference. The static methods work on
 * a database or context handed in by the caller and change tracks by id_track; deleteTrack only
 * sets the del flag.
 */
package com.cyrotia;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.model.Message;
import com.cyrotia.model.Track;

import java.math.BigDecimal;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private String userId = null;
    private Context ctx = null;

    /**
     * Value of id_track reserved for the track being recorded: onUpgrade inserts a row with it,
     * updateTrack matches by dt_start instead when given it, and SQL_SELECT_CURRENT_TRACK looks
     * for it.
     */
    public final static String CURRENT_TRACK_ID = "-1";

    public static final String TBL_TRACK = "track";
    public static final String TBL_LOG = "log";
    public static final String TBL_TRACK_PHOTO = "track_photo";
    public static final String TBL_MESSAGE = "message";

    //track
    public static final String COL_ID = "id";
    public static final String COL_ID_TRACK = "id_track";
    public static final String COL_TIME = "time";
    public static final String COL_TYPE = "type";
    public static final String COL_DT_START = "dt_start";
    public static final String COL_DT_END = "dt_end";
    public static final String COL_DISTANCE = "distance";
    public static final String COL_SPEED_MAX = "sp_max";
    public static final String COL_SPEED_AVG = "sp_avg";
    public static final String COL_CAL = "calories";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_ID_USER = "id_user";
    public static final String COL_ACCESS = "access";
    public static final String COL_DELETE = "del";
    public static final String COL_CARDIO = "cardio";
    public static final String COL_HR_MAX = "hr_max";
    public static final String COL_HR_AVG = "hr_avg";
    public static final String COL_WEIGHT = "weight";
    public static final String COL_VAR_MAX = "var_max";
    public static final String COL_VAR_MIN = "var_min";
    public static final String COL_WEATHER = "weather";
    public static final String COL_WEATHER_TEMP = "w_temp";
    public static final String COL_WEATHER_HUMIDITY = "w_humidity";
    public static final String COL_WEATHER_WIND_SPEED = "w_wind_speed";
    public static final String COL_WEATHER_WIND_DIR = "w_wind_dir";

    //log
    public static final String COL_LON = "lon";
    public static final String COL_LAT = "lat";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_ALTITUDE = "alt";
    public static final String COL_SPEED = "speed";
    public static final String COL_HR = "hr";
    public static final String COL_DT = "dt";

    //track_photo
    public static final String COL_FILE_URL = "file_url";

    //message
    public static final String COL_MESSAGE_ID = "messageID";
    public static final String COL_MESSAGE_IS_IN = "is_in";
    public static final String COL_MESSAGE_DATE = "date";
    public static final String COL_MESSAGE_TEXT = "text";
    public static final String COL_MESSAGE_NEW = "new";
    public static final String COL_MESSAGE_USER_ID = "user_id";
    public static final String COL_MESSAGE_TITLE = "title";
    public static final String COL_MESSAGE_SENDER_ID = "sender_id";
    public static final String COL_MESSAGE_SENDER_LOGIN = "sender_login";
    public static final String COL_MESSAGE_SENDER_PROFILE_NAME = "sender_profile_name";


    private static final String DB_NAME = "cyrotia.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the version stored on the device as
     * oldVersion; onCreate runs only when no database file exists yet.
     */
    private static final int DB_VERSION = 15;

    /**
     * Lists one user's tracks, newest start first, hiding rows whose del flag is set; the single ?
     * takes the user id.
     */
    public static final String SQL_SELECT_TABLE_TRACK
            = "select * from " + TBL_TRACK + " where " + COL_ID_USER + " = ? " +
            " and " + COL_DELETE + " = 0 " +
            " order by " + COL_DT_START + " desc";

    /**
     * Only rows with a positive id_track count, which leaves out the current track at -1 and any
     * other non-positive id, besides deleted rows; the ? takes the user id.
     */
    public static final String SQL_SELECT_TABLE_TRACK_FOR_STAT = " select " + COL_TYPE + ", " + COL_DISTANCE + ", " + COL_DT_START
            + ", " + COL_SPEED_AVG + ", " + COL_TIME + "  from " + DatabaseHelper.TBL_TRACK
            + " where " + COL_ID_TRACK + " > 0 and " + COL_ID_USER + " = ? "
            + " and " + COL_DELETE + " = 0 "
            + " order by " + COL_DT_START + " desc";

    /**
     * One row per sport type with total distance, mean of the per-track average speeds and track
     * count, over the same rows as the statistics query. For example two walk tracks of 2000 and
     * 3000 with average speeds 4 and 6 give walk, 5000, 5.0, 2.
     */
    public static final String SQL_SELECT_GROUP_TRACKS = "select " + COL_TYPE + ", "
            + " sum(" + COL_DISTANCE + "), "
            + " avg(" + COL_SPEED_AVG + "), "
            + " count(" + COL_ID_TRACK + ") "
            + " from " + TBL_TRACK
            + " where " + COL_ID_TRACK + " > 0 and " + COL_ID_USER + " = ? "
            + " and " + COL_DELETE + " = 0 "
            + " group by " + COL_TYPE;

    /**
     * Log points, like photos below, are fetched by id_track with one ? argument.
     */
    public static final String SQL_SELECT_TABLE_LOG
            = "select * from " + TBL_LOG + " where " + COL_ID_TRACK + " = ? ";

    public static final String SQL_SELECT_TABLE_MESSAGES
            = "select * from " + TBL_MESSAGE + " order by " + COL_MESSAGE_ID + " desc";

    public static final String SQL_SELECT_TABLE_TRACK_PHOTO
            = "select * from " + TBL_TRACK_PHOTO + " where " + COL_ID_TRACK + " = ? ";

    /**
     * Matches the fixed id -1 written into the SQL text, not the current.track.id preference that
     * createCurrentTrack and updateCurrentTrack read.
     */
    public static final String SQL_SELECT_CURRENT_TRACK
            = "select * from " + TBL_TRACK + " where " + COL_ID_TRACK + " =  " + CURRENT_TRACK_ID;

    /**
     * Takes two arguments in this order: id_track, then the user id, so a track is returned only
     * together with its owner's id.
     */
    public static final String SQL_SELECT_TRACK_BY_ID
            = "select * from " + TBL_TRACK + " where " + COL_ID_TRACK + " = ? and " + COL_ID_USER + " = ? ";

    /**
     * Highest id_track among the user's finished tracks: rows whose dt_end is the zero date are
     * skipped, and so are rows with a null dt_end, since != against NULL is never true in SQL.
     * With no such row the result is null.
     */
    public static final String SQL_SELECT_MAX_TRACK_ID = "select max(" + COL_ID_TRACK + ") from " + TBL_TRACK +
            " where " + COL_ID_USER + " = ? and " + COL_DT_END + " != '0000-00-00 00:00:00'";

    /**
     * Removes track rows with a negative id_track, the current-track row at -1 among them, while
     * the log and message deletes below empty their whole tables.
     */
    public static final String SQL_DELETE_FROM_TRACKS = "delete from " + TBL_TRACK
            + " where " + COL_ID_TRACK + " < 0";
    public static final String SQL_DELETE_FROM_LOG = "delete from " + TBL_LOG;
    public static final String SQL_DELETE_FROM_MESSAGES = "delete from " + TBL_MESSAGE;


    /**
     * id_track is unique and not null, so inserting a second row with an existing id fails;
     * SQLiteDatabase.insert then returns -1 and the first row stays. Columns added in later
     * versions carry a default of 0.
     */
    private static final String SQL_CREATE_TABLE_TRACK = "create table " + TBL_TRACK + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_ID_TRACK + " integer not null unique,"
            + COL_TIME + " integer,"
            + COL_TYPE + " text,"
            + COL_DT_START + " text,"
            + COL_DT_END + " text,"
            + COL_DISTANCE + " real,"
            + COL_SPEED_MAX + " double,"
            + COL_SPEED_AVG + " double,"
            + COL_CAL + " double,"
            + COL_DESCRIPTION + " text,"
            + COL_ID_USER + " integer,"
            + COL_ACCESS + " integer,"
            + COL_DELETE + " integer default 0,"
            + COL_CARDIO + " integer default 0,"
            + COL_HR_MAX + " integer default 0,"
            + COL_HR_AVG + " integer default 0,"
            + COL_WEIGHT + " double default 0,"
            + COL_VAR_MAX + " double default 0,"
            + COL_VAR_MIN + " double default 0,"
            + COL_WEATHER + " integer default 0,"
            + COL_WEATHER_TEMP + " integer default 0,"
            + COL_WEATHER_WIND_DIR + " integer default 0,"
            + COL_WEATHER_WIND_SPEED + " integer default 0,"
            + COL_WEATHER_HUMIDITY + " integer default 0"
            + ")";

    /**
     * Log and photo rows point to a track only through the id_track value; the schema declares no
     * foreign key between the tables.
     */
    private static final String SQL_CREATE_TABLE_LOG = "create table " + TBL_LOG + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_ID_TRACK + " integer,"
            + COL_LONGITUDE + " real,"
            + COL_LATITUDE + " real,"
            + COL_ALTITUDE + " double,"
            + COL_SPEED + " double,"
            + COL_HR + " integer default 0,"
            + COL_DT + " integer default 0"
            + ")";

    private static final String SQL_CREATE_TABLE_TRACK_PHOTO = "create table " + TBL_TRACK_PHOTO + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_ID_TRACK + " integer,"
            + COL_LON + " real,"
            + COL_LAT + " real,"
            + COL_FILE_URL + " text"
            + ")";

    /**
     * is_in is quoted with backticks in this statement only; every other name is written plain.
     */
    private static final String SQL_CREATE_TABLE_MESSAGE = "create table " + TBL_MESSAGE + " ("
            + COL_ID + " integer primary key autoincrement,"
            + COL_MESSAGE_ID + " integer,"
            + COL_MESSAGE_USER_ID + " integer,"
            + COL_MESSAGE_TITLE + " text,"
            + COL_MESSAGE_TEXT + " text,"
            + COL_MESSAGE_DATE + " text,"
            + "`" + COL_MESSAGE_IS_IN + "`" + " integer,"
            + COL_MESSAGE_NEW + " integer,"
            + COL_MESSAGE_SENDER_ID + " integer,"
            + COL_MESSAGE_SENDER_LOGIN + " text,"
            + COL_MESSAGE_SENDER_PROFILE_NAME + " text"
            + ")";

    /**
     * The context is kept for reading the default shared preferences in onUpgrade and
     * createCurrentTrack.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        ctx = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is dropped before it is created, so onUpgrade can call this on a database
        // that already has tables and get all four rebuilt empty.
        db.execSQL("drop table if exists " + TBL_TRACK);
        db.execSQL(SQL_CREATE_TABLE_TRACK);
        db.execSQL("drop table if exists " + TBL_LOG);
        db.execSQL(SQL_CREATE_TABLE_LOG);
        db.execSQL("drop table if exists " + TBL_TRACK_PHOTO);
        db.execSQL(SQL_CREATE_TABLE_TRACK_PHOTO);
        db.execSQL("drop table if exists " + TBL_MESSAGE);
        db.execSQL(SQL_CREATE_TABLE_MESSAGE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "oldVersion: " + oldVersion);
        Log.d(TAG, "newVersion: " + newVersion);
        // The cases have no break, so control enters at oldVersion and runs every later case
        // through 14. The oldVersion guards skip steps whose result an earlier case of the same
        // run already produced. Any start at 11 or lower reaches onCreate at case 11 and ends with
        // all four tables recreated empty. For example oldVersion 12 adds the five weather
        // columns, then creates track_photo and message; oldVersion 14 only creates message.
        switch (oldVersion) {
            case 1 :
                db.execSQL(SQL_CREATE_TABLE_LOG);
            case 2 :
                db.execSQL("alter table " + TBL_TRACK + " add column " + COL_SPEED_MAX + " double");
                // Below version 2, case 1 has just created the log table with these columns.
                if (oldVersion >= 2) {
                    db.execSQL("alter table " + TBL_LOG + " add column " + COL_ALTITUDE + " double");
                    db.execSQL("alter table " + TBL_LOG + " add column " + COL_SPEED + " double");
                }
                ContentValues values = new ContentValues();
                // Adds the current-track row at id_track -1 so that later updates by that id have
                // a row to change.
                values.put(COL_ID_TRACK, Integer.valueOf(CURRENT_TRACK_ID));
                db.insert(TBL_TRACK, null, values);
            case 3 :
                db.execSQL("alter table " + TBL_TRACK + " add column " + COL_ID_USER + " integer");
            case 4 :
                // Copies the stored user id onto the current track. A missing or non-numeric value
                // leaves it unset. The update goes through db, since getWritableDatabase() may not
                // be called again from inside onUpgrade.
                String userId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("user.id", null);
                if (userId != null) {
                    try {
                        ContentValues userValues = new ContentValues();
                        userValues.put(COL_ID_USER, Integer.parseInt(userId));
                        // The row is chosen by the current.track.id preference, read again here,
                        // with -1 when it is unset.
                        db.update(TBL_TRACK, userValues, COL_ID_TRACK + "= ?", new String[]{String.valueOf(PreferenceManager.getDefaultSharedPreferences(ctx).getInt("current.track.id", -1))});
                    } catch (NumberFormatException e) {
                    }
                }
            case 5 :
                onCreate(db);
            case 6 :
                // A run starting at 6 recreates only the track table, already in full form, which
                // is why cases 7 to 10 add columns only when the run began at 7 or later.
                db.execSQL("drop table if exists " + TBL_TRACK);
                db.execSQL(SQL_CREATE_TABLE_TRACK);
            case 7 :
                if (oldVersion >= 7) {
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_DELETE + " integer default 0");
                }
            case 8 :
            // Case 8 has no steps of its own and falls into case 9, so a database at version 8 or
            // 9 gets the same four heart-rate and weight columns.
            case 9 :
                if (oldVersion >= 7) {
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_CARDIO + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_HR_MAX + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_HR_AVG + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEIGHT + " double default 0");
                }
            case 10 :
                if (oldVersion >= 7) {
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_VAR_MAX + " double default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_VAR_MIN + " double default 0");
                }
            case 11 :
                // Every run that began at 11 or lower passes here, so the tables it leaves behind
                // are the full current ones, with no rows.
                onCreate(db);
            case 12 :
                if (oldVersion >= 12) {
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEATHER + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEATHER_TEMP + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEATHER_WIND_DIR + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEATHER_WIND_SPEED + " integer default 0");
                    db.execSQL("alter table " + TBL_TRACK + " add column " + COL_WEATHER_HUMIDITY + " integer default 0");
                }
            case 13 :
                // Below version 12, the onCreate call in case 11 has already built both tables.
                if (oldVersion >= 12) {
                    db.execSQL(SQL_CREATE_TABLE_TRACK_PHOTO);
                }
            case 14 :
                if (oldVersion >= 12) {
                    db.execSQL(SQL_CREATE_TABLE_MESSAGE);
                }
                // Ends the cascade after case 14; an oldVersion of 15 or more matches no case and
                // changes nothing.
                break;
        }
    }

    /**
     * Inserts the row of the current track
     */
    public void createCurrentTrack(String startDate, int weight) {
        // id_track comes from the current.track.id preference (-1 when unset), so a second call
        // while that row exists fails on the unique id_track and the old row stays.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues map = new ContentValues();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String userId = prefs.getString("user.id", null);
        // A missing or non-numeric user.id leaves id_user null in the new row.
        if (userId != null) {
            try {
                map.put(COL_ID_USER, Integer.parseInt(userId));
            } catch (NumberFormatException e) {
            }
        }
        // dt_start stays null when no start date is passed.
        if (startDate != null) {
            map.put(COL_DT_START, startDate);
        }
        map.put(COL_WEIGHT, weight);

        // The sport type falls back to walk, and the access key to access_public, which
        // Utils.getAccessByKey turns into the stored integer.
        String sportType = prefs.getString("last.activity", "walk");
        map.put(COL_TYPE, sportType);

        final String trackAccess_prefKey = prefs.getString("track.access", "access_public");
        map.put(COL_ACCESS, Integer.valueOf(Utils.getAccessByKey(trackAccess_prefKey)));
        Integer currentTrackId = prefs.getInt("current.track.id", -1);
        map.put(COL_ID_TRACK, currentTrackId);
        db.insert(TBL_TRACK, null, map);
    }

    public void updateDataForCurrentTrack(double distance, double sp_max, long time,
                                          int hr_max, int hr_avg, int weight) {
        // distance is divided by 1000, so it is taken in metres; with time in seconds the average
        // comes out in km/h as 3600 * km / time. For example 5000 and 1800 give 5 km and 60 * 5 *
        // 60 / 1800 = 10.0.
        double distanceKM = distance / 1000;
        BigDecimal decimal;
        double sp_avg = 0;
        // A time of 0 or less keeps the average at 0 and avoids dividing by zero, whose non-finite
        // result BigDecimal would reject with NumberFormatException.
        if (time > 0) {
            decimal = new BigDecimal(60 * distanceKM * 60 / time);
            sp_avg = decimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        }

        // Calories are 0.9 * weight * km, rounded half up to one decimal: weight 70 over 5 km
        // gives 315.0.
        decimal = new BigDecimal(0.9 * weight * distanceKM);
        double calories = decimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
        ContentValues values = new ContentValues();
        // The raw distance in metres is stored, not the kilometre value used above.
        values.put(COL_DISTANCE, distance);
        values.put(COL_SPEED_MAX, sp_max);
        values.put(COL_SPEED_AVG, sp_avg);
        values.put(COL_TIME, time);
        values.put(COL_HR_MAX, hr_max);
        values.put(COL_HR_AVG, hr_avg);
        values.put(COL_CAL, calories);
        // cardio is set to 1 only when hr_max is positive; otherwise the column keeps whatever
        // value it had.
        if (hr_max > 0) {
            values.put(COL_CARDIO, 1);
        }
        updateCurrentTrack(values);
    }

    public void updateUserForCurrentTrack(int userId) {
        ContentValues values = new ContentValues();
        values.put(COL_ID_USER, userId);
        updateCurrentTrack(values);
    }

    public void updateTypeForCurrentTrack(String type) {
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        updateCurrentTrack(values);
    }

    public void updateEndForCurrentTrack(String endDate) {
        ContentValues values = new ContentValues();
        values.put(COL_DT_END, endDate);
        updateCurrentTrack(values);
    }

    public void updateDescAccessForCurrentTrack(String description, int access) {
        ContentValues values = new ContentValues();
        if (description != null) {
            values.put(COL_DESCRIPTION, description);
        }
        values.put(COL_ACCESS, access);
        updateCurrentTrack(values);
    }

    /**
     * Reads current.track.id on every call, so the row changed follows the preference at call
     * time; since id_track is unique, at most one row is updated.
     */
    public void updateCurrentTrack(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Integer currentTrackId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("current.track.id", -1);
        String whereClause = COL_ID_TRACK + "= " + currentTrackId;
        db.update(TBL_TRACK, values, whereClause, null);
    }

    /**
     * access is always written, description and type only when non-null. With the reserved id -1
     * the row is found by dt_start, which must match the stored text exactly; for other ids
     * dtStart is ignored. idTrack must not be null, as equals is called on it.
     */
    public static void updateTrack(SQLiteDatabase db, String idTrack, String dtStart, String description, String type, int access) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCESS, access);
        if (description != null) {
            values.put(COL_DESCRIPTION, description);
        }
        if (type != null) {
            values.put(COL_TYPE, type);
        }
        String whereClause;
        if (idTrack.equals(CURRENT_TRACK_ID)) {
            whereClause = COL_DT_START + "= ?";
            db.update(TBL_TRACK, values, whereClause, new String[]{dtStart});
        } else {
            whereClause = COL_ID_TRACK + "= ?";
            db.update(TBL_TRACK, values, whereClause, new String[]{idTrack});
        }
    }

    /**
     * del becomes 1 and the list and statistics queries filter on del = 0, while the row, its log
     * points and photos stay in their tables.
     */
    public static void deleteTrack(SQLiteDatabase db, String idTrack) {
        ContentValues values = new ContentValues();
        values.put(COL_DELETE, 1);
        String whereClause = COL_ID_TRACK + " = ?";
        db.update(TBL_TRACK, values, whereClause, new String[]{idTrack});
    }

    public static void updateAccessTrack(SQLiteDatabase db, String idTrack, int access) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCESS, access);
        String whereClause = COL_ID_TRACK + " = ?";
        db.update(TBL_TRACK, values, whereClause, new String[]{idTrack});
    }

    /**
     * Unlike updateTrack, a null description is written too and clears the column.
     */
    public static void updateDescriptionTrack(SQLiteDatabase db, String idTrack, String description) {
        ContentValues values = new ContentValues();
        values.put(COL_DESCRIPTION, description);
        String whereClause = COL_ID_TRACK + " = ?";
        db.update(TBL_TRACK, values, whereClause, new String[]{idTrack});
    }

    public static void updateTypeTrack(SQLiteDatabase db, String idTrack, String type) {
        ContentValues values = new ContentValues();
        values.put(COL_TYPE, type);
        String whereClause = COL_ID_TRACK + " = ?";
        db.update(TBL_TRACK, values, whereClause, new String[]{idTrack});
    }

    /**
     * Opens its own helper on ctx and sets the weather flag to 1 alongside the four readings, on
     * the row whose id_track equals the track's id.
     */
    public static void addWeatherTrack(Track track, Context ctx) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        ContentValues values = new ContentValues();
        values.put(COL_WEATHER, 1);
        values.put(COL_WEATHER_HUMIDITY, track.getHumidity());
        values.put(COL_WEATHER_TEMP, track.getTemp());
        values.put(COL_WEATHER_WIND_DIR, track.getWindDir());
        values.put(COL_WEATHER_WIND_SPEED, track.getWindSpeed());
        String whereClause = COL_ID_TRACK + " = " + track.getIdTrack();
        db.getWritableDatabase().update(TBL_TRACK, values, whereClause, null);
    }

    /**
     * Adds rows without clearing old ones; emptying the table first takes
     * SQL_DELETE_FROM_MESSAGES.
     */
    public static void insertMessages(Context ctx, List<Message> messages) {
        DatabaseHelper mDbHelper = new DatabaseHelper(ctx);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Message item : messages) {
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COL_MESSAGE_ID, item.id);
                values.put(DatabaseHelper.COL_MESSAGE_USER_ID, item.userId);
                values.put(DatabaseHelper.COL_MESSAGE_TEXT, item.text);
                values.put(DatabaseHelper.COL_MESSAGE_TITLE, item.title);
                values.put(DatabaseHelper.COL_MESSAGE_IS_IN, item.isIn);
                values.put(DatabaseHelper.COL_MESSAGE_NEW, item.isNew);
                values.put(DatabaseHelper.COL_MESSAGE_DATE, item.date);
                values.put(DatabaseHelper.COL_MESSAGE_SENDER_ID, item.senderId);
                values.put(DatabaseHelper.COL_MESSAGE_SENDER_LOGIN, item.senderLogin);
                values.put(DatabaseHelper.COL_MESSAGE_SENDER_PROFILE_NAME, item.senderProfileName);
                db.insert(DatabaseHelper.TBL_MESSAGE, null, values);
            }
            // An exception in the loop skips this call, so endTransaction in finally rolls back
            // every row of this batch; the exception is printed and not passed to the caller.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
