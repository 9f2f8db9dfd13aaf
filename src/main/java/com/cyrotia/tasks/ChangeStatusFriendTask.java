/*
 * Changes the friendship status toward another user by passing the target and the action string to
 * ServerAPIV2.changeFriendStatus on a worker thread. The returned string is kept in a field and
 * delivered unchanged to the listener on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.User;

public class ChangeStatusFriendTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "ChangeStatusFriendTask";
    private Context ctx = null;
    private ChangeStatusFriendListener lListener = null;
    private String result = null;
    private String action = "";
    private User user = null;
    private String userTo = "";

    public ChangeStatusFriendTask(Context ctx, User user, String userTo, String action, ChangeStatusFriendListener l){
        this.ctx = ctx;
        this.lListener = l;
        this.action = action;
        this.userTo=userTo;
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        // Only ctx, userTo and action reach the server; the stored user is not passed.
        result = ServerAPIV2.changeFriendStatus(ctx, userTo, action);

        return true;
    }

    protected void onPostExecute(Boolean result) {
        // The Boolean parameter shadows the field, so this.result is needed to pass the server's
        // string; the listener must be non-null.
        lListener.onAfterChangeStatusFriend(this.result);
    }

}
