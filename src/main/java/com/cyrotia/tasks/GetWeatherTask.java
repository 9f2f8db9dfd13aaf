/*
 * Requests weather data for one track from ServerAPIV2 in the background. It passes the returned
 * double array and error text to the nested listener on the UI thread. The track id is fixed at
 * construction.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;

public class GetWeatherTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetWeatherTask";
    private Context ctx = null;
    private GetWeatherListener lListener = null;
    private double[] result = null;
    private String[] error = new String[1];
    private String trackId = null;


    public GetWeatherTask(Context ctx, String trackId, GetWeatherListener l){
        this.ctx = ctx;
        this.lListener = l;
        this.trackId = trackId;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        result = ServerAPIV2.getTrackWeather(ctx, trackId, error);

        // Always true, so listeners must read the error text to judge the outcome.
        return true;
    }

    @Override
    protected void onPostExecute(Boolean r) {
        if (lListener != null) lListener.onAfterGetWeather(result, error[0]);
    }

    public interface GetWeatherListener {
        void onAfterGetWeather(double[] result, String error);
    }
}
