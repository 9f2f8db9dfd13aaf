/*
 * Asks the server, through ServerAPI.newPassword on a worker thread, to issue a new password for a
 * login or mail address. It then passes the reply string to the listener on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;

public class ReminderTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "ReminderTask";
	private String loginOrMail = null;
	private Context ctx = null;
	private String result = null;
	private ReminderListener lListener = null;
	
	public ReminderTask(String loginOrMail, Context ctx, ReminderListener l){
		this.loginOrMail = loginOrMail;
		this.ctx = ctx;
		this.lListener = l;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		result = ServerAPI.newPassword(loginOrMail, ctx);
		return true;
	}
    
    protected void onPostExecute(Boolean result) {
    	// this.result is the reply; the Boolean parameter shadows it, and the listener must be
    	// non-null.
    	lListener.onAfterReminder(this.result);
    }

}
