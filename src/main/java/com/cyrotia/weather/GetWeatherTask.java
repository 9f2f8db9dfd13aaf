package com.cyrotia.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyrotia.ServerAPI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks a current-weather service for the weather at lat/lon. The listener gets the JSON reply
 * (main.temp in Kelvin, main.humidity, wind.speed, wind.deg) or a text starting with "ERROR".
 * The service URL is the system property cyrotia.weather.url; lat and lon are added to its query.
 */
public class GetWeatherTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetWeatherTask";
    private static final String DEFAULT_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather?appid=YOUR_WEATHER_KEY";
    private Context ctx = null;
    private GetWeatherListener lListener = null;
    private String lat = null;
    private String lon = null;
    private String result = null;

    public GetWeatherTask(Context ctx, String lat, String lon, GetWeatherListener l) {
        this.ctx = ctx;
        this.lat = lat;
        this.lon = lon;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        if (!ServerAPI.isNetAvailable(ctx)) {
            result = "ERROR: network is not available!";
            return false;
        }
        HttpURLConnection connection = null;
        try {
            String url = System.getProperty("cyrotia.weather.url", DEFAULT_WEATHER_URL);
            url += (url.contains("?") ? "&" : "?") + "lat=" + URLEncoder.encode(lat, "UTF-8") + "&lon=" + URLEncoder.encode(lon, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            result = ServerAPI.convertStreamToString(connection.getInputStream());
        } catch (Exception e) {
            Log.d(TAG, "e:", e);
            result = "ERROR: " + e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return !result.startsWith("ERROR");
    }

    @Override
    protected void onPostExecute(Boolean r) {
        if (lListener != null) lListener.onAfterGetWeather(result);
    }
}
