/*
 * Loads tasks near a given latitude and longitude for a user and turns the JSON reply into a
 * TasksAdapter for the UI. doInBackground fetches the raw response string through ServerAPI and
 * flags failure. onPostExecute parses the response on the UI thread and adds one TaskItem per
 * entry. The listener is called in every outcome, and the adapter is empty when the user is
 * missing, the reply starts with ERROR, or parsing fails before any item is added.
 */
package com.cyrotia.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.ServerAPI;
import com.cyrotia.adapters.TaskItem;
import com.cyrotia.adapters.TasksAdapter;
import com.cyrotia.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTasksTask extends AsyncTask<String, Void, Boolean> {
	
	private static final String TAG = "CheckTasksTask";
	private SharedPreferences prefs;
	private User user = null;
	private String lat = null;
	private String lon = null;
	private String response = null;	
	private CheckTasksListener listener = null;
	private Context ctx = null;
	
	
	public CheckTasksTask(Context ctx, User user, String lat, String lon, CheckTasksListener listener){
		init(ctx, user, lat, lon, listener);
	}
	
	private void init(Context ctx, User user, String lat, String lon, CheckTasksListener listener){
		this.user = user;
		this.lat = lat;
		this.lon = lon;
		this.listener = listener;
		this.ctx = ctx;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		// Without a user nothing is fetched and response stays null; the false result makes
		// onPostExecute skip parsing.
		if (user == null) return false;
		response = ServerAPI.getTasks(ctx, user, this.lat, this.lon );
		// A reply beginning with the text ERROR is treated as failure and is not parsed.
		if (response.startsWith("ERROR")) return false;
		else return true;
	}
    
    protected void onPostExecute(Boolean result) {
    	TasksAdapter adapter = new TasksAdapter(ctx);
		if (result){
			try {
				JSONObject o = new JSONObject(response);
				if (o.getJSONArray("aTasks").length() > 0) {
					for (int i=0;i < o.getJSONArray("aTasks").length();i++){
						// Each aTasks entry must hold an aTaskInfo object with description, name
						// and id. A missing key throws and ends the loop, keeping the items
						// already added.
						String taskDesc = o.getJSONArray("aTasks").getJSONObject(i).getJSONObject("aTaskInfo").getString("description");
						String taskName = o.getJSONArray("aTasks").getJSONObject(i).getJSONObject("aTaskInfo").getString("name");
						String taskId = o.getJSONArray("aTasks").getJSONObject(i).getJSONObject("aTaskInfo").getString("id");
						// The whole entry, including aTaskInfo, is serialized and passed on as the
						// waypoints string.
						String taskWaypoints = o.getJSONArray("aTasks").getJSONObject(i).toString();
						adapter.add(new TaskItem(taskName, taskDesc, taskId, taskWaypoints));
					}
				}
			} catch (JSONException e) {
				Log.d(TAG, "JSONException: ", e);				
			} catch (Exception e){
				Log.d(TAG, "Exception: ", e);
			}
        }
		// Reached whether or not parsing succeeded, so the listener must be non-null.
		listener.onLoaded(adapter);
    }

}
