/*
 * Fetches upcoming events from ServerAPIV2 on a worker thread. It passes the list, plus the error
 * text left in a one-slot array, to the listener on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Event;

import java.util.List;

public class GetEventsTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetEventsTask";
    private Context ctx = null;
    private GetEventsListener lListener = null;
    private List<Event> result = null;
    private String[] error = new String[1];


    public GetEventsTask(Context ctx, GetEventsListener l){
        this.ctx = ctx;
        this.lListener = l;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        result = ServerAPIV2.getUpcomingEvents(ctx, error);

        return true;
    }

    protected void onPostExecute(Boolean result) {
        // this.result is the event list, not the Boolean parameter; a null listener skips
        // delivery.
        if (lListener != null) lListener.onAfterGetEvents(this.result, error[0]);
    }
}
