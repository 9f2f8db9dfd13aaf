/*
 * Retrieves a Summary from ServerAPIV2 on a worker thread. It hands the Summary, with any error
 * text from the one-slot out array, to the nested listener on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Summary;

public class GetSummaryTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "GetSummaryTask";
    private Context ctx = null;
    private GetSummaryListener lListener = null;
    private Summary result = null;
    private String[] error = new String[1];


    public GetSummaryTask(Context ctx, GetSummaryListener l){
        this.ctx = ctx;
        this.lListener = l;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        result = ServerAPIV2.getSummary(ctx, error);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean r) {
        // The parameter is named r, so result here is the Summary field; the Boolean itself is
        // unused.
        if (lListener != null) lListener.onAfterGetSummary(result, error[0]);
    }

    public interface GetSummaryListener {
        void onAfterGetSummary(Summary result, String error);
    }
}
