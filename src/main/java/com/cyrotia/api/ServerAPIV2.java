/*
 * Static client for version 2.0 of the server API, with every endpoint URL built from one base
 * address. Most public calls follow the same path. They check the network with
 * ServerAPI.isNetAvailable and put their parameters in a map. They then send a GET through
 * sendGetRequest, which adds the app key and the stored user hash and id, and pass the reply body
 * to a ParseServerResponse method. Failures travel as text starting with ERROR, written into
 * error[0] of the caller's array, while the return value falls back to null, an empty list or a
 * new object. postTrackImage instead posts a multipart form through Apache HttpClient and returns
 * a photo id.
 */
package com.cyrotia.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.R;
import com.cyrotia.ServerAPI;
import com.cyrotia.model.AutoStart;
import com.cyrotia.model.Event;
import com.cyrotia.model.Message;
import com.cyrotia.model.Summary;
import com.cyrotia.model.Track;
import com.cyrotia.utils.ParseServerResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONObject;

public class ServerAPIV2 {

	private static final String TAG = "ServerAPIV2";

	/**
	 * The base comes from the cyrotia.server.url system property when it is set. Every endpoint
	 * below appends VERSION and a path to it directly, so a custom base must end with a slash or
	 * the version segment runs into the host or path.
	 */
	public static final String SERVER_URL = System.getProperty("cyrotia.server.url", "https://api.cyrotia.com/");
	private static final String VERSION = "2.0/";
	private static final String SERVER_URL_EVENTS = SERVER_URL+VERSION+"eventstasks";
	private static final String SERVER_URL_JOIN_TASK = SERVER_URL+VERSION+"task/join";
	private static final String SERVER_URL_UNJOIN_TASK = SERVER_URL+VERSION+"task/unjoin";
	private static final String SERVER_URL_JOIN_EVENT = SERVER_URL+VERSION+"event/join";
	private static final String SERVER_URL_UNJOIN_EVENT = SERVER_URL+VERSION+"event/unjoin";
	private static final String SERVER_URL_CHANGE_STATUS = SERVER_URL+VERSION+"user/status/set_for_task";
	private static final String SERVER_URL_GET_TRACK = SERVER_URL+VERSION+"track";
	private static final String SERVER_URL_TRACK_EDIT = SERVER_URL+VERSION+"track/edit";
	private static final String SERVER_URL_GET_WEATHER = SERVER_URL+VERSION+"track/weather";
	private static final String SERVER_URL_MESSAGES = SERVER_URL+VERSION+"messages";
	private static final String SERVER_URL_FRIEND_STATUS = SERVER_URL+VERSION+"friend/status/change";
	private static final String SERVER_URL_POST_IMAGE_TRACK = SERVER_URL+VERSION+"photo/upload";
	private static final String SERVER_URL_SUMMARY = SERVER_URL+VERSION+"summary";
	private static final String SERVER_URL_AUTOSTARTS_TASK = SERVER_URL+VERSION+"task/autostarts";
	private static final String SERVER_URL_UPDATE_PREFERENCE = SERVER_URL+VERSION+"preference/update";

	/**
	 * Same text as Params.SERVER_PARAM_TRACK_ID, so both names reach the same query key.
	 */
	private final static String PARAM_TASK_ID = "task_id";
	private final static String PARAM_TRACK_ID = "track_id";
	private final static String PARAM_TRACK_IDS = "track_ids";
	private final static String PARAM_USER_ID_FOR_TRACKS = "user_id_for_tracks";
	/**
	 * sendGetRequest and postTrackImage write the stored user id under this key, replacing any
	 * value a caller put there.
	 */
	public final static String PARAM_USER_ID = "user_id";
	private final static String PARAM_USER_IDS = "user_ids";
	public static final String PARAM_FRIEND_ACTION = "action";
	public static final String PARAM_USER_TO = "user_to";

	private static final String PARAM_DATE_END = "dt_end";
	private static final String PARAM_DATE_LAST = "date_last";
	private static final String PARAM_DATE_START = "dt_start";
	private static final String PARAM_MIN_ID = "min_id";
	private static final String PARAM_MAX_ID = "max_id";
	/**
	 * Type codes sent as the type parameter by updateSettingsOnServer, chosen from the runtime
	 * class of the stored preference value.
	 */
	public static final int APP_SETTINGS_TYPE_STRING = 0;
	public static final int APP_SETTINGS_TYPE_BOOLEAN = 1;
	public static final int APP_SETTINGS_TYPE_INT = 2;
	public static final int APP_SETTINGS_TYPE_DOUBLE = 3;

	/**
	 * Fetches one track by id. It returns null when the network is down, when the request fails or
	 * when the parser yields nothing, with the reason in error[0]. The error array must hold at
	 * least one slot, as in every method here that takes one.
	 */
	public static Track getTrack(Context ctx, String trackId, String[] error) {
		Track trackResult = null;
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			// A null trackId becomes the text null here rather than being dropped from the query.
			data.put(PARAM_TRACK_ID, "" + trackId);
			resString = sendGetRequest(SERVER_URL_GET_TRACK, data, ctx);
			// sendGetRequest reports connection and HTTP failures as text starting with ERROR, and
			// this prefix test is what separates them from a reply body.
			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				trackResult = ParseServerResponse.parseTrackResponse(resString, error);
			}
		}
		return trackResult;
	}

	/**
	 * Sends a status value for a task and a track. It returns nothing, so the caller learns of a
	 * failure only through error[0], filled either here or by parseSimpleResponse.
	 */
	public static void changeSelfStatus(Context ctx, int status, int taskId, String trackId, String[] error) {
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(Params.SERVER_PARAM_STATUS, "" + status);
			data.put(Params.SERVER_PARAM_TASK_ID, "" + taskId);
			data.put(Params.SERVER_PARAM_TRACK_ID, "" + trackId);
			resString = sendGetRequest(SERVER_URL_CHANGE_STATUS, data, ctx);
			Log.d(TAG, "resultstring = " + resString);
			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				ParseServerResponse.parseSimpleResponse(resString, error);
			}
		}
	}

	/**
	 * Uploads a photo file for a track and returns the photo_id from a reply whose result is ok,
	 * or 0 otherwise. Only the offline case writes error[0]. Any exception while building, sending
	 * or reading the request is only logged, so a caller must treat 0 as failure.
	 */
	public static int postTrackImage(Context ctx, String trackPhotoPath, String trackID, String[] error) {
		String result = "";
		int photoId = 0;

		if (!ServerAPI.isNetAvailable(ctx)) {
			result = "ERROR: network is not available!";
			error[0] = result;
		} else {

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(SERVER_URL_POST_IMAGE_TRACK);

			// A separate scheme registry maps https to port 443 through the default SSL socket
			// factory with its browser-compatible hostname check, and http to port 80. The
			// single-connection manager built on it backs httpClient, which executes the post,
			// while the first client only lends its params.
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", socketFactory, 443));
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

			InputStream instream = null;
			try {

				// The same credentials that sendGetRequest puts in a query string go here as form
				// parts. avkey is always sent, while hash and user_id are sent only when ctx is
				// non-null and they are stored.
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				FileBody fileBody = new FileBody(new File(trackPhotoPath));
				reqEntity.addPart("file", fileBody);
				// The track id goes under track_id, and a stored user id under user_id.
				reqEntity.addPart(PARAM_TRACK_ID, new StringBody(trackID));
				reqEntity.addPart("avkey", new StringBody("YOUR_AVKEY"));
				if (ctx != null) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
					String userHash = sharedPref.getString("user.hash", null);
					if (userHash != null) {
						reqEntity.addPart("hash", new StringBody(userHash));
					}
					String userId = sharedPref.getString("user.id", null);
					if (userId != null) {
						reqEntity.addPart(PARAM_USER_ID, new StringBody(userId));
					}
				}
				httppost.setEntity(reqEntity);

				HttpResponse response = httpClient.execute(httppost);
				HttpEntity resEntity = response.getEntity();

				// With no response entity, photoId stays 0. A reply whose result is anything other
				// than ok also leaves it at 0.
				if (resEntity != null) {
					instream = resEntity.getContent();
					result = ServerAPI.convertStreamToString(instream);
					Log.d(TAG, "result: " + result);
					JSONObject reply = new JSONObject(result);
					// getString throws if "result" is absent. That exception lands in the catch
					// below, leaving photoId at 0.
					if (reply.getString(Params.JSON_KEY_RESULT).equals("ok")) {
						photoId = reply.getInt("photo_id");
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "e: ", e);
			} finally {
				// Only the reply stream is closed here. A failure to close it is printed and does
				// not change the returned id.
				try {
					if (instream != null)
						instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return photoId;
	}

	/**
	 * Lists events from today onward, with date_start set to today's date in the device's default
	 * time zone, formatted year-month-day. On a network or request failure the empty list created
	 * above is returned.
	 */
	public static List<Event> getUpcomingEvents(Context ctx, String[] error) {
		List<Event> events = new ArrayList<Event>();
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();

			SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
			String dtTimestampText = dtTimestamp.format(new Date());

			data.put(Params.SERVER_PARAM_EVENT_DATE_START, dtTimestampText);

			resString = sendGetRequest(SERVER_URL_EVENTS, data, ctx);

			Log.d(TAG, "resultstring = " + resString);

			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				events = ParseServerResponse.parseEventsResponse(resString, error);
			}
		}
		return events;
	}

	/**
	 * Joins or leaves an event or a task, picking one of four endpoints. For example, type task
	 * with join false sends task_id to task/unjoin, while a null or any other type with join true
	 * sends event_id to event/join. Today's date goes along as date_start in every case.
	 */
	public static void joinUnjoinEvent(Context ctx, int eventId, boolean join, String type, String[] error) {
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
			String dtTimestampText = dtTimestamp.format(new Date());

			data.put(Params.SERVER_PARAM_EVENT_DATE_START, dtTimestampText);

			// The URL starts as event/unjoin and is only ever replaced, so the event branch needs
			// a change only when joining.
			String url = SERVER_URL_UNJOIN_EVENT;
			if (type != null && type.equals("task")) {
				data.put(Params.SERVER_PARAM_TASK_ID, "" + eventId);
				url = SERVER_URL_UNJOIN_TASK;
				if(join){
					url = SERVER_URL_JOIN_TASK;
				}
			} else {
				data.put(Params.SERVER_PARAM_EVENT_ID, "" + eventId);
				if(join){
					url = SERVER_URL_JOIN_EVENT;
				}
			}
			
			resString = sendGetRequest(url, data, ctx);

			Log.d(TAG, "resultstring = " + resString);

			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				ParseServerResponse.parseSimpleResponse(resString, error);
			}
		}
	}

	/**
	 * Builds a GET URL from a base and a parameter map and returns the reply body, or ERROR:
	 * followed by the exception message when opening or reading fails. The caller's map is changed
	 * in place. avkey is always set, and hash and user_id are set from preferences when ctx is
	 * non-null and they are stored, replacing any values the caller put under those keys.
	 */
	public static String sendGetRequest(String variableUrl, HashMap<String, String> variables, Context ctx) {
		String message = "";
		variables.put("avkey", "YOUR_AVKEY");
		if (ctx != null) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String userHash = sharedPref.getString("user.hash", null);
			if (userHash != null) {
				variables.put("hash", userHash);
			}
			String userId = sharedPref.getString("user.id", null);
			if (userId != null) {
				variables.put(PARAM_USER_ID, userId);
			}
		}
		HashMap<String, String> variablesEncode = new HashMap<String, String>();
		try {
			// Values are URL-encoded as UTF-8 and entries with a null value are left out, while
			// keys pass through as they are. For example, the value a b becomes a+b.
			for (String keyParam : variables.keySet()) {
				String param = variables.get(keyParam);
				if (param != null) {
					param = URLEncoder.encode(param, "UTF-8");
					variablesEncode.put(keyParam, param);
				}
			}

		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unsupported, the unencoded map, null values included, would be used
			// instead.
			variablesEncode = variables;
		}
		String urlstring = variableUrl + ServerAPI.getStringWithParam(variablesEncode);

		// the query string carries the key and the user hash, so only the base URL is logged
		Log.d(TAG, "urlstring = " + variableUrl);
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlstring);
			urlConnection = (HttpURLConnection) url.openConnection();
			// HttpURLConnection throws on an HTTP error status when the body stream is requested,
			// so such replies also come back as ERROR text rather than as a body. An exception
			// with no message yields ERROR: null.
			InputStream in = urlConnection.getInputStream();
			message = ServerAPI.convertStreamToString(in);
		} catch (Exception e) {
			message = "ERROR: " + e.getMessage();
			Log.d(TAG, "e:", e);
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		Log.d(TAG, "message GET: " + message);
		return message;
	}

	/**
	 * Sends a friend action toward another user. The returned text follows the getSimpleRequest
	 * convention.
	 */
	public static String changeFriendStatus(Context ctx, String userTo, String action) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put(PARAM_USER_TO, userTo);
		data.put(PARAM_FRIEND_ACTION, action);
		return getSimpleRequest(ctx, SERVER_URL_FRIEND_STATUS, data);
	}

	/**
	 * Returns the parsed weather values for a track, or null on any failure, with the reason in
	 * error[0]. A null trackId is dropped from the query by the encoding step in sendGetRequest,
	 * whereas getTrack sends the text null.
	 */
	public static double[] getTrackWeather(Context ctx, String trackId, String[] error) {
		double[] result = null;
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put(Params.SERVER_PARAM_TRACK_ID, trackId);
			resString = sendGetRequest(SERVER_URL_GET_WEATHER, data, ctx);
			Log.d(TAG, "resultstring = " + resString);
			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				result = ParseServerResponse.parseWeatherResponse(resString, error);
			}
		}
		return result;
	}

	/**
	 * Edits one track field. Only field and value are sent, together with the credentials that
	 * sendGetRequest adds.
	 */
	public static String changeTrack(Context ctx, String field, String value) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put(Params.SERVER_PARAM_FIELD, field);
		data.put(Params.SERVER_PARAM_VALUE, value);
		return getSimpleRequest(ctx, SERVER_URL_TRACK_EDIT, data);
	}

	/**
	 * Used by changeFriendStatus and changeTrack. It returns the ERROR text for offline or failed
	 * requests, and otherwise whatever parseSimpleResponse wrote into a fresh one-slot array. A
	 * null return therefore means the parser recorded no error.
	 */
	public static String getSimpleRequest(Context ctx, String url, HashMap<String, String> data) {
		String resString;
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
		} else {
			resString = sendGetRequest(url, data, ctx);
			Log.d(TAG, "resultstring = " + resString);
			if (!resString.startsWith("ERROR")) {
				String[] error = new String[1];
				ParseServerResponse.parseSimpleResponse(resString, error);
				resString = error[0];
			}
		}
		return resString;
	}

	/**
	 * Fetches messages after the last talk id stored in preferences under the key_last_message_id
	 * string, sending -1 when nothing is stored. On failure the empty list is returned, with the
	 * reason in error[0].
	 */
	public static List<Message> getMessages(Context ctx, String[] error) {
		List<Message> messages = new ArrayList<Message>();
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			String lastMessageId = sharedPref.getString(ctx.getString(R.string.key_last_message_id), "-1");

			data.put(Params.SERVER_PARAM_LAST_TALK_ID, "" + lastMessageId);
			resString = sendGetRequest(SERVER_URL_MESSAGES, data, ctx);

			Log.d(TAG, "resultstring = " + resString);

			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				messages = ParseServerResponse.parseMessagesResponse(ctx, resString, error);
			}
		}
		return messages;
	}

	/**
	 * Fetches the summary with no parameters beyond the credentials. On failure a newly
	 * constructed Summary is returned instead of null, so callers must check error[0] rather than
	 * the result.
	 */
	public static Summary getSummary(Context ctx, String[] error) {
		Summary summary = new Summary();
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			resString = sendGetRequest(SERVER_URL_SUMMARY, data, ctx);

			Log.d(TAG, "resultstring = " + resString);

			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				summary = ParseServerResponse.parseSummaryResponse(resString, error);
			}
		}
		return summary;
	}

	/**
	 * Asks for task autostarts with only the credentials. It returns the parsed list, or the empty
	 * list on failure with the reason in error[0].
	 */
	public static List<AutoStart> checkAutoStart(Context ctx, String[] error) {
		List<AutoStart> result = new ArrayList<AutoStart>();
		String resString = "";
		if (!ServerAPI.isNetAvailable(ctx)) {
			resString = "ERROR: network is not available!";
			error[0] = resString;
		} else {
			HashMap<String, String> data = new HashMap<String, String>();
			resString = sendGetRequest(SERVER_URL_AUTOSTARTS_TASK, data, ctx);
			Log.d(TAG, "resultstring = " + resString);
			if (resString.startsWith("ERROR")) {
				error[0] = resString;
			} else {
				result = ParseServerResponse.parseAutoStartResponse(resString, error);
			}
		}
		return result;
	}

	/**
	 * Pushes one changed preference to the server as key, value and type. For example, a stored
	 * Boolean true gives value true and type 1, and an Integer gives type 2. A String, Long, Float
	 * or string set falls through to type 0 and is sent as its toString text. When the network is
	 * down nothing is sent.
	 */
	public static void updateSettingsOnServer(Context ctx, String changedKey) {
		if (ServerAPI.isNetAvailable(ctx)) {
			HashMap<String, String> data = new HashMap<String, String>();

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			Map<String, ?> prefKeys = sharedPref.getAll();
			for (Map.Entry<String, ?> pref : prefKeys.entrySet()) {
				// If changedKey is not among the stored preferences, data stays empty and the
				// request still goes out with only the credentials.
				if (pref.getKey().equals(changedKey)) {
					Log.d("map values", pref.getKey() + ": " + pref.getValue().toString());
					int valueType = APP_SETTINGS_TYPE_STRING;
					if (pref.getValue() instanceof Boolean) {
						valueType = APP_SETTINGS_TYPE_BOOLEAN;
					}
					if (pref.getValue() instanceof Integer) {
						valueType = APP_SETTINGS_TYPE_INT;
					}
					if (pref.getValue() instanceof Double) {
						valueType = APP_SETTINGS_TYPE_DOUBLE;
					}

					data.put("value", pref.getValue().toString());
					data.put("key", changedKey);
					data.put("type", "" + valueType);

					// Preference keys are unique, so the first match is the only one.
					break;
				}
			}
			
			// The reply is discarded, so a failed update is neither reported nor retried.
			sendGetRequest(SERVER_URL_UPDATE_PREFERENCE, data, ctx);

		}
	}

}
