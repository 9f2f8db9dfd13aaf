/*
 * Registers a user from social-network profile data through ServerAPI on a worker thread. It
 * reports the returned string to the listener's onAfterRegistration on the UI thread. All profile
 * fields are captured in the constructor and forwarded in a single regFromSocial call.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class RegistrationSSTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "RegistrationSSTask";
    /**
     * Holds the string regFromSocial returns; it starts null and is passed unchanged to the
     * listener.
     */
    private String error = null;
    private String socialId = null;
    private String prefix = null;
    private String firstName = null;
    private String secondName = null;
    private String email = null;
    private String sex = null;
    private String birthday = null;
    private String photo = null;
    private Context ctx = null;
    private User user = null;
    private UserOnServerListener lListener = null;


    /**
     * The constructor takes birthday before sex and prefix second; keep it aligned with the
     * regFromSocial call when editing either.
     */
    public RegistrationSSTask(String socialId, String prefix, String firstName, String secondName, String email, String birthday, String sex, String photo, Context ctx, UserOnServerListener l){
        this.socialId = socialId;
        this.prefix = prefix;
        this.firstName = firstName;
        this.secondName = secondName;
        this.email = email;
        // Assignments go by name, so sex and birthday land in the right fields even though the
        // constructor lists birthday first.
        this.sex = sex;
        this.birthday = birthday;
        this.photo = photo;
        this.ctx = ctx;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {

        // The order here differs from the constructor: prefix moves to the end.
        error = ServerAPI.regFromSocial(socialId, firstName, secondName, email, birthday, sex, photo, prefix, ctx);
        // Always true; only the returned string tells the listener the outcome.
        return true;
    }

    protected void onPostExecute(Boolean result) {
        // Uses the registration callback rather than onAfterRequest, and requires a non-null
        // listener.
        lListener.onAfterRegistration(error);
    }

}
