/*
 * Fetches the list of auto-start entries from ServerAPIV2 in the background and delivers the list,
 * together with any error text, to a nested listener on the UI thread. The list and the one-slot
 * error array are filled during doInBackground and read in onPostExecute.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.AutoStart;

import java.util.List;

public class CheckAutoStartsTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetSummaryTask";
    private Context ctx = null;
    private CheckAutoStartsListener lListener = null;
    private List<AutoStart> result = null;
    private String[] error = new String[1];


    public CheckAutoStartsTask(Context ctx, CheckAutoStartsListener l){
        this.ctx = ctx;
        this.lListener = l;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        result = ServerAPIV2.checkAutoStart(ctx, error);

        return true;
    }

    protected void onPostExecute(Boolean result) {
        // this.result is the fetched list, not the Boolean parameter, which is always true here; a
        // null listener simply drops the outcome.
        if (lListener != null) lListener.onAfterCheckAutoStarts(this.result, error[0]);
    }

    public interface CheckAutoStartsListener {
        void onAfterCheckAutoStarts(List<AutoStart> result, String error);
    }
}
