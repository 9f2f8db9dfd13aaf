/*
 * Loads the tracks belonging to one task through ServerAPI on a worker thread. It passes the raw
 * response string to the listener on the UI thread, leaving parsing to the caller.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class LoadTaskTracksTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "LoadTaskTracksTask";
	private Context ctx = null;
	private String taskId = null;
	private User user = null;
	private LoadTracksTaskListener lListener = null;
    private String result = null;
	
	public LoadTaskTracksTask(String taskId, User u, Context ctx, LoadTracksTaskListener l){
		this.taskId = taskId;
		this.user = u;
		this.ctx = ctx;
		this.lListener = l;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		result = ServerAPI.getTaskTracks(ctx, user, taskId);
		
		return true;
	}
    
    protected void onPostExecute(Boolean r) {
    	// The listener is called directly and must be non-null.
    	lListener.afterLoadTracksTask(result);
    }

}
