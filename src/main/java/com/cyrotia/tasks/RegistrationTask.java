/*
 * Creates an account from a login, mail address and password via ServerAPI on a worker thread. It
 * passes the returned string to the listener's onAfterRegistration on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;

public class RegistrationTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "RegistrationTask";
    private String login = null;
    private String mail = null;
    private String password = null;
    private Context ctx = null;
    private String error = null;
    private UserOnServerListener lListener = null;


    public RegistrationTask(String login, String mail, String password, Context ctx, UserOnServerListener l){
        this.login = login;
        this.mail = mail;
        this.password = password;
        this.ctx = ctx;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Only the three credentials are sent, without the Context; the returned string goes to
        // the listener as it is.
        error = ServerAPI.registrationToServer(login, mail, password);
        return true;
    }

    protected void onPostExecute(Boolean result) {

        lListener.onAfterRegistration(error);
    }

}
