/*
 * Sends a status change for a task and track to the server off the UI thread, then reports back on
 * the UI thread. The constructor captures all inputs and doInBackground makes the ServerAPIV2
 * call. onPostExecute then hands the listener whatever error text the call left in the shared
 * one-slot array.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;

public class ChangeSelfStatusTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "ChangeSelfStatusTask";
    private Context ctx = null;
    private ChangeSelfStatusListener lListener = null;
    private String result = null;
    private int status = 0;
    private int taskId = -1;
    private String trackId = null;
    /**
     * One-slot array passed to ServerAPIV2 as an out parameter; slot 0 starts null and is what the
     * listener receives.
     */
    private String[] error = new String[1];


    public ChangeSelfStatusTask(Context ctx, int status, int taskId, String trackId, ChangeSelfStatusListener l){
        this.ctx = ctx;
        this.lListener = l;
        this.status = status;
        this.taskId = taskId;
        this.trackId = trackId;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        ServerAPIV2.changeSelfStatus(ctx, status, taskId, trackId , error);

        return true;
    }

    protected void onPostExecute(Boolean result) {
        // The listener is called directly, so it must be non-null.
        lListener.onAfterChangeSelfStatus(error[0]);
    }

}
