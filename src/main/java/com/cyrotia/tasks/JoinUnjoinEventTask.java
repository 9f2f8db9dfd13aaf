/*
 * Sends a join or leave request for one event through ServerAPIV2 on a worker thread and reports
 * only the error text back on the UI thread. The event id, join flag and type string are fixed at
 * construction and passed to the server unchanged.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;

/**
 * Joins or leaves an event depending on isJoin. type defaults to "event", but the constructor always
 * overwrites it.
 */
public class JoinUnjoinEventTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "JoinUnjoinEventTask";
    private Context ctx = null;
    private JoinUnjoinEventListener lListener = null;
    /**
     * One-slot out array given to the server call; slot 0 starts null.
     */
    private String[] error = new String[1];
    private int eventId = -1;
    private boolean isJoin = false;
    private String type = "event";

    public JoinUnjoinEventTask(Context ctx, int eventId, boolean isJoin, String type, JoinUnjoinEventListener l){
        this.ctx = ctx;
        this.lListener = l;
        this.eventId = eventId;
        this.isJoin = isJoin;
        this.type = type;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        ServerAPIV2.joinUnjoinEvent(ctx, eventId, this.isJoin, this.type, error);

        // Always true; the outcome is conveyed only through error[0].
        return true;
    }

    protected void onPostExecute(Boolean result) {
        if (lListener != null) lListener.onAfterJoinUnjoinToEvent(error[0]);
    }
}
