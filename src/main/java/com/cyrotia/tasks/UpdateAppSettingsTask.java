/*
 * Pushes the app setting identified by a key to the server on a worker thread, as a
 * fire-and-forget call. There is no listener and onPostExecute does nothing, so callers get no
 * result or error.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;

public class UpdateAppSettingsTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "UpdateAppSettingsTask";
    private Context ctx = null;
    private String key = null;


    public UpdateAppSettingsTask(Context ctx, String key){
        this.ctx = ctx;
        this.key = key;

    }

    @Override
    protected Boolean doInBackground(String... urls) {
        ServerAPIV2.updateSettingsOnServer(ctx, key);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean r) {
    }
}
