package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

/**
 * Registers a user from social profile data; the server's reply string goes to
 * onAfterRegistration.
 */
public class RegistrationSSTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "RegistrationSSTask";
    private String error = null;
    private String vkID = null;
    private String ssID = null;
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
     * The constructor takes birthday before sex and ssID second; keep it aligned with the
     * regFromSocial call when editing either.
     */
    public RegistrationSSTask(String vkID, String ssID, String firstName, String secondName, String email, String birthday, String sex, String photo, Context ctx, UserOnServerListener l){
        this.vkID = vkID;
        this.ssID = ssID;
        this.firstName = firstName;
        this.secondName = secondName;
        this.email = email;
        this.sex = sex;
        this.birthday = birthday;
        this.photo = photo;
        this.ctx = ctx;
        this.lListener = l;
    }

    @Override
    protected Boolean doInBackground(String... urls) {

        // The order here differs from the constructor: ssID moves to the end.
        error = ServerAPI.regFromSocial(vkID, firstName, secondName, email, birthday, sex, photo, ssID, ctx);
        return true;
    }

    protected void onPostExecute(Boolean result) {
        // error holds the returned string as is; onAfterRequest is never called here.
        lListener.onAfterRegistration(error);
    }

}
