/*
 * Authenticates with a login and password via ServerAPI on a worker thread. It passes the returned
 * User to the listener's onAfterRequest on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "LoginTask";
    private String login = null;
    private String password = null;
    private Context ctx = null;
    private User user = null;
    private UserOnServerListener lListener = null;


    public LoginTask(String login, String password, Context ctx, UserOnServerListener l){
        this.login = login;
        this.password = password;
        this.ctx = ctx;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        user = ServerAPI.getUserId(login, password, ctx);
        // Always true; callers judge success by inspecting the User they receive.
        return true;
    }

    protected void onPostExecute(Boolean result) {
        lListener.onAfterRequest(user);
    }

}
