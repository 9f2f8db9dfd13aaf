/*
 * Calls ServerAPI.updateTrackLog for a track, a minimum id and a user on a worker thread. It
 * delivers the string reply unchanged to the listener on the UI thread.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class UpdateTrackLogTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "UpdateTrackLogTask";
	private Context ctx = null;
	private String trackId = null;
	private String minId = null;
	private User user = null;
	private UpdateTrackListener lListener = null;
    private String result = null;
	
	public UpdateTrackLogTask(String trackId, String minId, User u, Context ctx, UpdateTrackListener l){
		this.trackId = trackId;
        this.minId = minId;
        this.user = u;
		this.ctx = ctx;
		this.lListener = l;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		result = ServerAPI.updateTrackLog(ctx, trackId, minId, user);
		
		return true;
	}
    
    protected void onPostExecute(Boolean r) {
    	// The listener is called directly and must be non-null.
    	lListener.onAfterUpdate(result);
    }

}
