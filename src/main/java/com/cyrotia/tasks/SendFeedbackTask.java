/*
 * Sends a user's feedback text through ServerAPI on a worker thread and passes the server response
 * to the listener on the UI thread. Without a user nothing is sent, and the listener receives
 * null.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class SendFeedbackTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "SendFeedbackTask";
	private User user = null;
	private String response = null;	
	private SendFeedbackListener listener = null;
	private Context ctx = null;
	private String text = null;
	
	
	public SendFeedbackTask(Context ctx, User user, String text, SendFeedbackListener listener){
		init(ctx, user, text, listener);
	}
	
	private void init(Context ctx, User user, String text, SendFeedbackListener listener){
		this.user = user;
		this.listener = listener;
		this.ctx = ctx;
		this.text = text;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		// Returning early leaves response at its initial null, which the listener then receives.
		if (user == null) return false;
		response = ServerAPI.sendFeedback(ctx, user, text);
		return true;
	}
    
    protected void onPostExecute(Boolean result) {
		// The Boolean result is not forwarded; a null listener drops the response.
		if(listener!=null) listener.onSent(response);
    }

}
