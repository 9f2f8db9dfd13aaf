/*
 * Uploads a named photo for a user through ServerAPI and, when the upload does not succeed, queues
 * the name in default shared preferences for a later retry. doInBackground returns the upload's
 * own success flag. onPostExecute, on the UI thread, acts only on failure.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyrotia.R;
import com.cyrotia.ServerAPI;
import com.cyrotia.model.User;

public class UploadPhotoTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "UploadPhotoTask";
	private User user = null;
	private Context ctx = null;
    private String photoName = null;
	
	
	public UploadPhotoTask(Context ctx, User user, String photoName){
		init(ctx, user, photoName);
	}
	
	private void init(Context ctx, User user, String photoName){
		this.user = user;
		this.ctx = ctx;
		this.photoName = photoName;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		// A missing user counts as a failed upload, so the photo name is still queued.
		if (user == null) return false;
		return ServerAPI.sendPhoto(this.photoName, this.ctx, this.user);
	}
    
    protected void onPostExecute(Boolean result) {
        if (!result){
            // queue the photo name for a later retry
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.ctx);
            // When nothing is stored yet, the value from a string resource is used instead.
            String photos = prefs.getString(ctx.getString(R.string.key_photos_for_sending), ctx.getString(R.string.val_photos_for_sending));
            // The queue is one semicolon-separated string. With a.jpg stored and photoName b.jpg,
            // it becomes a.jpg;b.jpg; when it is empty, it becomes just b.jpg. A name already
            // queued is appended again.
            if (photos != null && !TextUtils.isEmpty(photos)) {
                photos += ";" + this.photoName;
            } else
                photos = this.photoName;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ctx.getString(R.string.key_photos_for_sending), photos);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

}
