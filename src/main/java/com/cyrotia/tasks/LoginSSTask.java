/*
 * Looks up a server user by social-network id and prefix on a worker thread. It hands the
 * resulting User to the listener's onAfterRequest on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class LoginSSTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "LoginVKTask";
    private String socialId = null;
    private String prefix = null;
    private Context ctx = null;
    private User user = null;
    private UserOnServerListener lListener = null;


    public LoginSSTask(String socialId, String prefix, Context ctx, UserOnServerListener l){
        this.socialId = socialId;
        this.prefix = prefix;
        this.ctx = ctx;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Whatever getUserIdFromSocial returns is passed on as it is; the task adds no success
        // check of its own.
        user = ServerAPI.getUserIdFromSocial(socialId, prefix, ctx);
        return true;
    }

    protected void onPostExecute(Boolean result) {
        // The listener is called directly and must be non-null.
        lListener.onAfterRequest(user);
    }

}
