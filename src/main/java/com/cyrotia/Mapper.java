/*
 * Loads stored data into model objects: a track and its photos and the message list from the local
 * SQLite database through DatabaseHelper, and the signed-in user from the default shared
 * preferences. Every method reads columns or keys by fixed positions or names, builds a new
 * DatabaseHelper or preference handle on each call, and keeps nothing between calls. The database
 * methods close their cursors before returning.
 */
package com.cyrotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.cyrotia.model.Message;
import com.cyrotia.model.Track;
import com.cyrotia.model.TrackPhoto;
import com.cyrotia.model.User;

import java.util.ArrayList;
import java.util.List;

public class Mapper 
{

    /**
     * Returns null when no row matches both the track id and the user id; when rows match, only
     * the first one is read.
     */
    public static Track getTrackById(Context context, String sId_track, String userId)
    {
        Track track = null;

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(
                "select * from track" + 
                        " where id_track = ? and id_user = ? ",
                new String[] {sId_track, userId});

        if (cursor.moveToNext())
        {
            track = new Track();
            
            // Columns are read by position, so every setter here depends on the column order of
            // the track table; adding or moving a column shifts these values.
            track.setType(cursor.getString(3));
            track.setDtStart( cursor.getString(4) );
            track.setDtEnd( cursor.getString(5) );
            track.setTime(cursor.getInt(2)); // activityTime
            track.setDistance( cursor.getFloat(6) );
            track.setIdTrack( cursor.getInt(1) );
            // Speeds are rounded to one decimal, e.g. 12.345 becomes round(123.45) = 123, then
            // 12.3.
            track.setSpMax(Math.round(cursor.getDouble(7)*10) / 10.0);
            track.setSpAvg(Math.round(cursor.getDouble(8)*10) / 10.0);
            track.setCal( cursor.getDouble(9) );
            track.setDescription(cursor.getString(10));
            track.setAccess(cursor.getInt(12)); // access type
            track.setMaxHR( cursor.getInt(15) );
            track.setAvgHR( cursor.getInt(16) );
            track.setWeight(cursor.getInt(17)); // userWeight
            track.setVarMax(cursor.getFloat(18));
            track.setVarMin(cursor.getFloat(19));
            // Flags are stored as integers and any positive value counts as true; otherwise the
            // Track keeps its own default.
            if (cursor.getInt(14) > 0)
                track.setCardio(true);

            // The four weather fields are read only when the weather flag is set.
            if (cursor.getInt(20) > 0)
            {
                track.setWeather( true );
                track.setTemp(cursor.getInt(21));
                track.setWindDir(cursor.getInt(22));
                track.setWindSpeed(cursor.getInt(23));
                track.setHumidity(cursor.getInt(24));
            }

            // Runs only after a track row was found, and filters photos by track id alone, not by
            // user.
            Cursor tPhotos = databaseHelper.getReadableDatabase().rawQuery("select * from " + 
                    "track_photo where id_track = ? ",
                    new String[] {sId_track});
            while (tPhotos.moveToNext())
            {
                // Column 3 is passed before column 2, so the argument order differs from the
                // column order.
                TrackPhoto trackPhoto = new TrackPhoto( tPhotos.getString(4), tPhotos.getDouble(3), tPhotos.getDouble(2) );
                track.addTrackPhoto( trackPhoto );
            }
            tPhotos.close();
        }
        cursor.close();

        return track;
    }

    /**
     * Returns null when no "user.id" is stored. Otherwise missing keys fall back to defaults:
     * login "-", subscription true, cardio zones Preferences.VAL_PROFILE_CARDIO_ZONES, and null
     * for the rest.
     */
    public static User getCurrentUser(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        User user = null;
        String userId = prefs.getString("user.id", null);
        if (userId != null) {
            user = new User();
            user.setUserId(userId);
            user.setHash( prefs.getString("user.hash", null) );
            user.setLogin( prefs.getString("profile.info.login", 
                    "-") );
            user.setName(prefs.getString("profile.info.name", null));
            user.setSubscription(prefs.getBoolean("profile.subscription", 
                    true));
            user.setUrlAvatar(prefs.getString("profile.avatar", null));
            user.setUrlPhoto(prefs.getString("profile.photo", null));
            
            user.setCardioZones(prefs.getString("cardio.zones", 
                    Preferences.VAL_PROFILE_CARDIO_ZONES));

        }

        return user;
    }

    /**
     * Returns an empty list, never null, when the table has no rows. Rows come newest messageID
     * first. Only a stored value of exactly 1 makes isIn or isNew true.
     */
    public static List<Message> getMessages(Context context) {
        List<Message> messages = new ArrayList<Message>();

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery("select * from "
                + "message order by messageID desc" , new String[]{});

        while (cursor.moveToNext()) {
            Message m = new Message();
            m.id = cursor.getInt(1);
            m.userId = cursor.getInt(2);
            m.title = cursor.getString(3);
            m.text = cursor.getString(4);
            m.date = cursor.getString(5);
            m.isIn = cursor.getInt(6) == 1;
            m.isNew = cursor.getInt(7) == 1;
            m.senderId = cursor.getInt(8);
            m.senderLogin = cursor.getString(9);
            m.senderProfileName = cursor.getString(10);

            messages.add(m);
        }
        cursor.close();

        return messages;
    }

}
