/*
 * Turns the server's JSON replies into model objects. Most methods report failure through the
 * caller's one-element error array and write error[0] only when something goes wrong, so the
 * caller must pass an array of length at least one and clear it beforehand. On a JSON error the
 * methods that return lists keep the items parsed before it, while the weather and track parsers
 * return null instead. Message parsing also records the highest message id in default preferences.
 */
package com.cyrotia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyrotia.R;
import com.cyrotia.model.AutoStart;
import com.cyrotia.model.Event;
import com.cyrotia.model.Message;
import com.cyrotia.model.Summary;
import com.cyrotia.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseServerResponse {

    /**
     *
     * @param error - В error[0] вернем ошибку
     */
    public static List <Event> parseEventsResponse(String response, String[] error) {

        List <Event> events = new ArrayList<Event>();

        try {

            // Expects an object with an events array. Every field read is required except
            // date_end, which stays unset when it is absent or null; a missing or mistyped field
            // ends the loop and returns the events read so far.
            JSONObject o = new JSONObject(response);

            JSONArray a = o.getJSONArray("events");

            for (int i = 0; i < a.length(); i++) {

                JSONObject eventJson = a.getJSONObject(i);

                Event e = new Event();

                e.id = eventJson.getInt("id");
                e.name = eventJson.getString("name");
                e.url = eventJson.getString("url");
                e.description = eventJson.getString("description");
                e.descriptionEn = eventJson.getString("description_en");
                e.dateStart = eventJson.getString("date_start");

                if (!eventJson.isNull("date_end")) {
                    e.dateEnd = eventJson.getString("date_end");
                }

                e.terms = eventJson.getString("terms");
                e.termsEn = eventJson.getString("terms_en");
                e.committee = eventJson.getString("committee");
                e.committeeEn = eventJson.getString("committee_en");
                e.countUsers = eventJson.getInt("count_users");
                e.userStatus = eventJson.getInt("user_status");
                e.type = eventJson.getString("type");

                events.add(e);

            }


        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
        }

        return events;
    }

    /**
     *
     * @param error
     *            - В error[0] вернем ошибку
     */
    public static void parseSimpleResponse(String response, String[] error) {

        try {

            JSONObject o = new JSONObject(response);

            // error[0] is set only when the reply has an error key; otherwise it keeps whatever
            // the caller put there.
            if (o.has("error")) {
               error[0] = o.getString("error");
            }


        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
        }

    }

    /**
     *
     * @param error - В error[0] вернем ошибку и null
     */
    public static double[] parseWeatherResponse(String response, String[] error) {

        double[] result = new double[4]; // temp, wind, wind_dir, humadity
        try {

            JSONObject o = new JSONObject(response);

            // An error key or any parse failure, even after some values were read, returns null
            // rather than a partly filled array.
            if (o.has("error")) {
                error[0] = "ERROR";
                result = null;
            } else {
                result[0] = o.getDouble("temp");
                result[1] = o.getDouble("wind_speed");
                result[2] = o.getDouble("wind_dir");
                result[3] = o.getDouble("humidity");
            }

        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
            result = null;
        }

        return result;

    }

    public static List<Message> parseMessagesResponse(Context ctx, String resString, String[] error) {

        List<Message> messages = new ArrayList<Message>();

        int maxId = -1;

        try {

            // The reply is a bare array of entries. The user object and its profile name are
            // optional, while talk and its three fields are required.
            JSONArray a = new JSONArray(resString);

            for (int i = 0; i < a.length(); i++) {

                JSONObject o = a.getJSONObject(i);

                Message m = new Message();
                m.id = o.getInt("talk_id");
                m.userId = o.getInt("user_id");
                m.isIn = o.getBoolean("in");
                m.isNew = o.getBoolean("new");

                if (o.has("user")) {
                    JSONObject u = o.getJSONObject("user");
                    m.senderId = u.getInt("user_id");
                    m.senderLogin = u.getString("user_login");
                    if (!u.isNull("user_profile_name")) {
                        m.senderProfileName = u.getString("user_profile_name");
                    }
                }

                JSONObject talk = o.getJSONObject("talk");
                m.title = talk.getString("talk_title");
                m.text = talk.getString("talk_text");
                m.date = talk.getString("talk_date");

                messages.add(m);

                // Tracks the largest talk_id seen: for ids 5, 9 and 7 it ends at 9.
                if (maxId < m.id) {
                    maxId = m.id;
                }
            }



        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
        }

        // The id is stored as a string even when parsing stopped early, using the messages added
        // before the failure; if none were added, the preference is left untouched.
        if (maxId > -1) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putString(ctx.getString(R.string.key_last_message_id), ""+maxId);
            editor.commit();
        }

        return messages;
    }

    /**
     *
     * @param error - В error[0] вернем ошибку
     */
    public static Summary parseSummaryResponse(String response, String[] error) {

        Summary s = new Summary();

        try {

            JSONObject o = new JSONObject(response);

            // An error key gives null, but a JSONException leaves s non-null, possibly with only
            // some counts set, so callers must check error[0] as well.
            if (o.has("error")) {
                error[0] = "ERROR";
                s = null;
            } else {
                s.newFriends = o.getInt("friends");
                s.newMessages = o.getInt("new_messages");
                s.events = o.getInt("events");
                s.tasksToday = o.getInt("tasks_today");
                s.usersOnTheWay = o.getInt("users_on_the_way");
                s.eventsTasks = o.getInt("eventstasks");
            }

        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
        }

        return s;

    }

    public static List<AutoStart> parseAutoStartResponse(String resString, String[] error) {

        List<AutoStart> autoStarts = new ArrayList<AutoStart>();

        try {

            // Each entry needs integer task_id and start_time fields; a bad entry stops parsing
            // and the earlier entries are returned.
            JSONArray a = new JSONArray(resString);

            for (int i = 0; i < a.length(); i++) {

                JSONObject o = a.getJSONObject(i);

                AutoStart autoStart = new AutoStart();
                autoStart.idTask = o.getInt("task_id");
                autoStart.startTime = o.getInt("start_time");

                autoStarts.add(autoStart);
            }

        } catch (JSONException e) {
            error[0] = "ERROR: "+e.getMessage();
        }

        return autoStarts;
    }

    public static Track parseTrackResponse(String resString, String[] error) {

        Track track = new Track();

        try {

            JSONObject o = new JSONObject(resString);

            // Track fields come from aTrack, weather from the sibling aWeather object, and the
            // owner from u, which is nested inside aTrack.
            JSONObject aTrack = o.getJSONObject("aTrack");

            track.setIdTrack(aTrack.getInt("id_track"));
            track.setType(aTrack.getString("type"));
            track.setTime(aTrack.getInt("time"));
            // distance and the vario bounds arrive as doubles and are narrowed to float.
            track.setDistance((float) aTrack.getDouble("distance"));

            track.setSpAvg(aTrack.getDouble("sp_avg"));
            track.setSpMax(aTrack.getDouble("sp_max"));

            track.setVarMin((float) aTrack.getDouble("var_min"));
            track.setVarMax((float) aTrack.getDouble("var_max"));
            track.setAccess(aTrack.getInt("access"));
            // cardio arrives as an integer, and any nonzero value means true.
            track.setCardio(aTrack.getInt("cardio") != 0);
            track.setDtStart(aTrack.getString("dt_start"));
            track.setAvgHR(aTrack.getInt("hr_avg"));
            track.setMaxHR(aTrack.getInt("hr_max"));

            if (!aTrack.isNull("description")) {
                track.setDescription(aTrack.getString("description"));
            }

            JSONObject aWeather = o.getJSONObject("aWeather");

            track.setWindSpeed(aWeather.getInt("wind_speed"));
            track.setWindDir(aWeather.getInt("wind_dir"));
            track.setTemp(aWeather.getInt("temp"));
            track.setHumidity(aWeather.getInt("humidity"));

            JSONObject oUser = aTrack.getJSONObject("u");

            track.setIdUser(oUser.getString("user_id"));
            track.setUserName(oUser.getString("login"));

        } catch (JSONException e) {
            // This parser never writes to error; any missing or mistyped field makes it return
            // null.
            e.printStackTrace();
            track = null;
        }

        return track;
    }
}
