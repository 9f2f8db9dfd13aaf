/*
 * Wraps the server's version 1.0 endpoints in blocking static calls and a few AsyncTasks that run
 * them off the main thread. GET calls go through request, which checks connectivity, adds the
 * user's id and hash, and hands off to ServerAPIV2.sendGetRequest. Uploads go through postFile,
 * with credentials taken from the given user or from the stored user.id and user.hash. Each reply
 * goes through errorOf, so a local failure and a server-reported error are handled alike before
 * the JSON is turned into User and Track objects, written to preferences or returned raw. The
 * default SharedPreferences carry state between calls: sendLog stores track.id, which sendPhoto
 * reads, and the cardio zone changed flag links SetProfileTask to GetProfileTask.
 */
package com.cyrotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.api.ServerAPIV2;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;
import com.cyrotia.utils.ParseServerResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the version 1.0 API, on the same base URL and credentials as ServerAPIV2:
 * GET with the parameters in the query (avkey, hash, user_id), file uploads as multipart POST.
 * Every call blocks on network I/O. Failures come back as text starting with "ERROR".
 */
public class ServerAPI {

	private static final String TAG = "ServerAPI";

	/**
	 * Each endpoint below is this prefix plus a path, so changing ServerAPIV2.SERVER_URL also
	 * moves the v1.0 calls.
	 */
	private static final String SERVER_URL = ServerAPIV2.SERVER_URL + "1.0/";
	private static final String URL_LOGIN = SERVER_URL + "user/login";
	private static final String URL_SOCIAL_LOGIN = SERVER_URL + "user/social/login";
	private static final String URL_REGISTER = SERVER_URL + "user/register";
	private static final String URL_SOCIAL_REGISTER = SERVER_URL + "user/social/register";
	private static final String URL_REMIND = SERVER_URL + "user/password/remind";
	private static final String URL_PROFILE = SERVER_URL + "profile";
	private static final String URL_SET_PROFILE = SERVER_URL + "profile/set";
	private static final String URL_COORDS = SERVER_URL + "user/coords";
	private static final String URL_FRIENDS = SERVER_URL + "friends";
	private static final String URL_NEAR_USERS = SERVER_URL + "users/near";
	private static final String URL_SEARCH_USERS = SERVER_URL + "users/search";
	private static final String URL_USERS_PATH = SERVER_URL + "users/paths";
	private static final String URL_MULTISPORT = SERVER_URL + "multisport";
	private static final String URL_TASKS = SERVER_URL + "tasks";
	private static final String URL_TASK_TRACKS = SERVER_URL + "task/tracks";
	private static final String URL_TRACK = SERVER_URL + "track";
	private static final String URL_TRACK_LOG = SERVER_URL + "track/log";
	private static final String URL_TRACKS = SERVER_URL + "tracks";
	private static final String URL_USER_TRACKS = SERVER_URL + "user/tracks";
	private static final String URL_DEMO_TRACK = SERVER_URL + "track/demo";
	private static final String URL_SEND_LOG = SERVER_URL + "track/upload";
	private static final String URL_SEND_PHOTO = SERVER_URL + "photo/send";
	private static final String URL_MOTO_LOG = SERVER_URL + "moto/log";
	private static final String URL_FEEDBACK = SERVER_URL + "feedback";

	/**
	 * This text starts with "ERROR", so errorOf returns it unchanged as the error text, and
	 * callers treat it like any other failure.
	 */
	private static final String NO_NET = "ERROR: network is not available!";

	public static boolean isNetAvailable(Context ctx) {
		// A null context skips the check and assumes a network. registrationToServer and
		// SaveLastUserCoordsTask rely on this, because they pass no Context to request.
		if (ctx == null) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both give null here, and null is
		// reported as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 at end of stream, which stops the loop. A 0 is only possible with an
		// empty buffer, so it never shows up with this 4096-byte one.
		while ((len = is.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// The bytes are decoded once, after the whole stream has been read. A multi-byte UTF-8
		// character that spans two reads therefore still decodes correctly.
		return out.toString("UTF-8");
	}

	/**
	 * "?k1=v1&k2=v2" from values that are already URL-encoded; "" for an empty map.
	 */
	public static String getStringWithParam(HashMap<String, String> params) {
		// Example: a map holding a=1 and b=2 gives "?a=1&b=2". The order follows HashMap
		// iteration, so it is not fixed.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sb.length() == 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * GET through ServerAPIV2.sendGetRequest, with the user's id and hash when a user is given
	 * (stored ones win there, as in v2).
	 */
	private static String request(Context ctx, String url, HashMap<String, String> data, User user) {
		if (!isNetAvailable(ctx)) {
			return NO_NET;
		}
		// The id and hash are put into the caller's own map. That map therefore changes after the
		// call, and any earlier entries under these keys are overwritten.
		if (user != null) {
			data.put(ServerAPIV2.PARAM_USER_ID, user.getUserId());
			data.put("hash", user.getHash());
		}
		return ServerAPIV2.sendGetRequest(url, data, ctx);
	}

	/**
	 * null when the reply is a JSON object without "error"; otherwise the error text.
	 */
	private static String errorOf(String res) {
		// Text that already starts with "ERROR" comes from this side (no network, HTTP status,
		// exception), so it is returned as is without JSON parsing.
		if (res.startsWith("ERROR")) {
			return res;
		}
		// The one-element array is the out-parameter that ParseServerResponse fills. It stays null
		// when nothing is written into it.
		String[] error = new String[1];
		ParseServerResponse.parseSimpleResponse(res, error);
		return error[0];
	}

	private static HashMap<String, String> credentials(Context ctx, User user) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		HashMap<String, String> parts = new HashMap<String, String>();
		parts.put("avkey", "YOUR_AVKEY");
		// The user's own id and hash are used when set. Otherwise the values stored under
		// "user.id" and "user.hash" are used, which sendMotoLog depends on because it passes no
		// user. If both are missing the value is null, and postFile then leaves the part out.
		parts.put(ServerAPIV2.PARAM_USER_ID, user != null && user.getUserId() != null ? user.getUserId() : prefs.getString("user.id", null));
		parts.put("hash", user != null && user.getHash() != null ? user.getHash() : prefs.getString("user.hash", null));
		return parts;
	}

	/**
	 * Multipart POST of a file plus text parts, like ServerAPIV2.postTrackImage.
	 */
	private static String postFile(String url, File file, HashMap<String, String> parts) {
		// The first client only provides default HTTP parameters. The client that sends the
		// request is built from them plus a registry that maps https to port 443 and http to port
		// 80.
		DefaultHttpClient client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		DefaultHttpClient httpClient = new DefaultHttpClient(new SingleClientConnManager(client.getParams(), registry), client.getParams());
		InputStream in = null;
		try {
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("file", new FileBody(file));
			for (Map.Entry<String, String> e : parts.entrySet()) {
				// Parts with a null value are skipped, so a missing stored hash or track.id sends
				// no field at all instead of an empty one.
				if (e.getValue() != null) {
					entity.addPart(e.getKey(), new StringBody(e.getValue(), Charset.forName("UTF-8")));
				}
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			HttpResponse response = httpClient.execute(post);
			// A status of 400 or more turns into text such as "ERROR: HTTP 404", and the body is
			// not read.
			if (response.getStatusLine().getStatusCode() >= 400) {
				return "ERROR: HTTP " + response.getStatusLine().getStatusCode();
			}
			in = response.getEntity().getContent();
			String res = convertStreamToString(in);
			Log.d(TAG, "post result: " + res);
			return res;
		} catch (Exception e) {
			Log.d(TAG, "e: ", e);
			return "ERROR: " + e.getMessage();
		} finally {
			// The stream is closed and the connection manager shut down on every path, including
			// the early HTTP error return.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

	// ------------------------------------------------------------ login and registration

	public static User getUserId(String login, String password, Context ctx) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("login", login);
		data.put("password", password);
		return parseLoginUser(request(ctx, URL_LOGIN, data, null));
	}

	public static User getUserIdFromSocial(String socialId, String prefix, Context ctx) {
		HashMap<String, String> data = new HashMap<String, String>();
		// The prefix is joined directly to the social id with no separator; the same joining is
		// used by regFromSocial.
		data.put("social_id", prefix + socialId);
		return parseLoginUser(request(ctx, URL_SOCIAL_LOGIN, data, null));
	}

	/**
	 * null on success, otherwise the error text.
	 */
	public static String registrationToServer(String login, String mail, String password) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("login", login);
		data.put("mail", mail);
		data.put("password", password);
		// No Context is passed, so request skips the connectivity check and this call always goes
		// out to the network.
		return errorOf(request(null, URL_REGISTER, data, null));
	}

	/**
	 * null on success, also for a social id that is already registered.
	 */
	public static String regFromSocial(String socialId, String firstName, String secondName, String email, String birthday,
			String sex, String photo, String prefix, Context ctx) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("social_id", prefix + socialId);
		data.put("first_name", firstName);
		data.put("second_name", secondName);
		data.put("email", email);
		data.put("birthday", birthday);
		data.put("sex", sex);
		data.put("photo", photo);
		return errorOf(request(ctx, URL_SOCIAL_REGISTER, data, null));
	}

	/**
	 * The text to show: the server's message on success, otherwise the error.
	 */
	public static String newPassword(String loginOrMail, Context ctx) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("mail", loginOrMail);
		String res = request(ctx, URL_REMIND, data, null);
		String error = errorOf(res);
		if (error != null) {
			return error;
		}
		try {
			JSONObject o = new JSONObject(res);
			// A successful reply without a message gives null here. The caller cannot tell that
			// apart from the null errorOf uses for success elsewhere.
			return o.isNull("message") ? null : o.getString("message");
		} catch (JSONException e) {
			return "ERROR: " + e.getMessage();
		}
	}

	private static User parseLoginUser(String res) {
		User user = new User();
		String error = errorOf(res);
		// On failure the returned User carries only the error text. Callers must check it before
		// using the id or hash.
		if (error != null) {
			user.setError(error);
			return user;
		}
		try {
			JSONObject o = new JSONObject(res);
			// user_id, hash and login are required: if any is missing, getString throws, and the
			// catch below puts the parse error on the user.
			user.setUserId(o.getString("user_id"));
			user.setHash(o.getString("hash"));
			user.setLogin(o.getString("login"));
			user.setName(opt(o, "name"));
			user.setUrlAvatar(opt(o, "avatar"));
			user.setUrlPhoto(opt(o, "photo"));
			user.setSubscription(o.optBoolean("subscription", false));
			// setCardioZones is only called when the server sends zones, so whatever the User
			// already holds stays when the key is null or absent.
			if (opt(o, "cardio_zones") != null) {
				user.setCardioZones(opt(o, "cardio_zones"));
			}
			// weight, height and max_hr arrive as text and go through toInt, so a missing value
			// becomes 0.
			user.setWeight(toInt(opt(o, "weight")));
			user.setHeight(toInt(opt(o, "height")));
			user.setHrMax(toInt(opt(o, "max_hr")));
			user.setBirthday(opt(o, "birthday"));
			user.setSex(opt(o, "sex"));
			user.setBoat(opt(o, "boat"));
			user.setBib(opt(o, "bib"));
			user.setSportClub(opt(o, "sport_club"));
			user.setScreens(opt(o, "screens"));
		} catch (JSONException e) {
			user.setError("ERROR: " + e.getMessage());
		}
		return user;
	}

	private static String opt(JSONObject o, String key) throws JSONException {
		return o.isNull(key) ? null : o.getString(key);
	}

	private static int toInt(String value) {
		try {
			// The text is parsed as a float and then truncated. For example "72.9" gives 72, while
			// null or "abc" gives 0.
			return value == null ? 0 : Float.valueOf(value).intValue();
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ------------------------------------------------------------ users

	public static List<User> getFriends(Context ctx, User user, String[] error) {
		// An empty parameter map, so only the id and hash that request adds are sent.
		return parseUsers(request(ctx, URL_FRIENDS, new HashMap<String, String>(), user), error);
	}

	public static List<User> getNearUsers(Context ctx, User user, String[] error, String lon, String lat) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("lat", lat);
		data.put("lon", lon);
		return parseUsers(request(ctx, URL_NEAR_USERS, data, user), error);
	}

	public static List<User> getSearchUsers(Context ctx, User user, String[] error, String query) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("query", query);
		return parseUsers(request(ctx, URL_SEARCH_USERS, data, user), error);
	}

	/**
	 * The points of the users' current tracks as {"<user id>": [lat, lon, lat, lon, ...]}; null on failure.
	 */
	public static JSONObject getFriendsPath(Context ctx, User user, List<User> friends) {
		StringBuilder ids = new StringBuilder();
		for (User f : friends) {
			// Ids are joined with commas and no trailing separator. Users 12 and 34 give "12,34",
			// and an empty list sends an empty user_ids.
			ids.append(ids.length() == 0 ? "" : ",").append(f.getUserId());
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("user_ids", ids.toString());
		String res = request(ctx, URL_USERS_PATH, data, user);
		try {
			// A failed request and an unparseable reply both give null, so callers only need one
			// check.
			return errorOf(res) == null ? new JSONObject(res) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Keys "MMyyyy" and "total"; an empty map on failure.
	 */
	public static HashMap<String, List<User>> getMultiSportResults(Context ctx, String[] error) {
		HashMap<String, List<User>> result = new HashMap<String, List<User>>();
		String res = request(ctx, URL_MULTISPORT, new HashMap<String, String>(), null);
		// error[0] is always overwritten here, so it ends up null on success whatever the caller
		// left in it before.
		error[0] = errorOf(res);
		if (error[0] == null) {
			try {
				JSONObject periods = new JSONObject(res).getJSONObject("results");
				Iterator<String> keys = periods.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					List<User> users = new ArrayList<User>();
					JSONArray a = periods.getJSONArray(key);
					for (int i = 0; i < a.length(); i++) {
						// Each period key maps to a JSON array of users in the same shape as the
						// other user lists. A parse error keeps the periods already added to the
						// map.
						users.add(parseListUser(a.getJSONObject(i)));
					}
					result.put(key, users);
				}
			} catch (JSONException e) {
				error[0] = "ERROR: " + e.getMessage();
			}
		}
		return result;
	}

	private static List<User> parseUsers(String res, String[] error) {
		List<User> users = new ArrayList<User>();
		String err = errorOf(res);
		// error[0] is only written on failure, so on success it keeps whatever the caller set. An
		// empty list can mean either no users or an error.
		if (err != null) {
			error[0] = err;
			return users;
		}
		try {
			JSONArray a = new JSONObject(res).getJSONArray("users");
			for (int i = 0; i < a.length(); i++) {
				users.add(parseListUser(a.getJSONObject(i)));
			}
		} catch (JSONException e) {
			error[0] = "ERROR: " + e.getMessage();
		}
		return users;
	}

	private static User parseListUser(JSONObject o) throws JSONException {
		User u = new User();
		u.setUserId(o.getString("user_id"));
		u.setLogin(o.getString("login"));
		u.setName(opt(o, "name"));
		u.setAvatar(opt(o, "avatar"));
		u.setOnline(o.optBoolean("online", false));
		// valueOf needs the exact constant name. When the key is absent the default NOT_FRIEND is
		// used.
		u.setFrStatus(User.FRIEND_STATUS.valueOf(o.optString("fr_status", "NOT_FRIEND")));
		// distance and points are checked with has, not isNull: a key that is present but null
		// reaches getDouble and fails the whole list.
		if (o.has("distance")) {
			u.setDistance((float) o.getDouble("distance"));
		}
		if (o.has("points")) {
			u.setPoints((float) o.getDouble("points"));
		}
		// track is checked with isNull, so both an absent key and JSON null leave the user without
		// a track.
		if (!o.isNull("track")) {
			u.setTrack(parseTrack(o.getJSONObject("track")));
		}
		return u;
	}

	private static Track parseTrack(JSONObject o) throws JSONException {
		Track t = new Track();
		// Each field except description and aWeather is required, so one missing key throws and
		// fails the whole user list.
		t.setIdTrack(o.getInt("id_track"));
		t.setType(o.getString("type"));
		t.setDtStart(o.getString("dt_start"));
		t.setDtEnd(o.getString("dt_end"));
		t.setTime(o.getInt("time"));
		t.setDistance((float) o.getDouble("distance"));
		t.setSpAvg(o.getDouble("sp_avg"));
		t.setSpMax(o.getDouble("sp_max"));
		t.setCal(o.getDouble("calories"));
		t.setVarMin((float) o.getDouble("var_min"));
		t.setVarMax((float) o.getDouble("var_max"));
		t.setAccess(o.getInt("access"));
		t.setWeight(o.getInt("weight"));
		// The server sends cardio as a number, and any non-zero value means true.
		t.setCardio(o.getInt("cardio") != 0);
		t.setAvgHR(o.getInt("hr_avg"));
		t.setMaxHR(o.getInt("hr_max"));
		t.setOnline(o.getBoolean("status"));
		t.setIdUser(o.getString("id_user"));
		t.setUserName(o.getString("user_name"));
		t.setDescription(opt(o, "description"));
		// The weather flag is set only when aWeather is present; otherwise the temperature and
		// wind fields are never set.
		if (!o.isNull("aWeather")) {
			JSONObject w = o.getJSONObject("aWeather");
			t.setWeather(true);
			t.setTemp(w.getInt("temp"));
			t.setWindSpeed(w.getInt("wind_speed"));
			t.setWindDir(w.getInt("wind_dir"));
			t.setHumidity(w.getInt("humidity"));
		}
		return t;
	}

	// ------------------------------------------------------------ tracks and tasks (raw replies)

	public static String getTasks(Context ctx, User user, String lat, String lon) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("lat", lat);
		data.put("lon", lon);
		return request(ctx, URL_TASKS, data, user);
	}

	public static String getTaskTracks(Context ctx, User user, String taskId) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("task_id", taskId);
		return request(ctx, URL_TASK_TRACKS, data, user);
	}

	public static String updateTrackLog(Context ctx, String trackId, String minId, User user) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("track_id", trackId);
		data.put("min_id", minId);
		return request(ctx, URL_TRACK_LOG, data, user);
	}

	public static String getTrack(Context ctx, User user, String trackId) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("track_id", trackId);
		return request(ctx, URL_TRACK, data, user);
	}

	/**
	 * Own finished tracks with an id above lastTrackId and the track changes since lastDate.
	 */
	public static String getTracks(Context ctx, User user, int lastTrackId, String lastDate) {
		HashMap<String, String> data = new HashMap<String, String>();
		// The int becomes text by string concatenation, for example 0 gives "0".
		data.put("max_id", "" + lastTrackId);
		data.put("date_last", lastDate);
		return request(ctx, URL_TRACKS, data, user);
	}

	public static String getUserTracks(Context ctx, User user, String userIdForTracks) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("user_id_for_tracks", userIdForTracks);
		return request(ctx, URL_USER_TRACKS, data, user);
	}

	public static String getDemoTrack(Context ctx, String trackId) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("track_id", trackId);
		return request(ctx, URL_DEMO_TRACK, data, null);
	}

	/**
	 * Server time of the file at url in epoch ms, 0 when unknown.
	 */
	public static long getLastModified(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// HEAD fetches only the headers, so the file itself is not downloaded.
			connection.setRequestMethod("HEAD");
			// getLastModified returns 0 when the Last-Modified header is missing, so a reply
			// without it is treated the same as a failed one.
			return connection.getResponseCode() < 400 ? connection.getLastModified() : 0;
		} catch (Exception e) {
			Log.d(TAG, "e: ", e);
			return 0;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	// ------------------------------------------------------------ uploads

	/**
	 * Uploads the track log file; from the reply it stores the running track's server id
	 * ("track.id") and a new upload interval ("send.log.new.rt"), as LogService reads them.
	 * A missing or empty file counts as sent.
	 */
	public static boolean sendLog(String fileName, Context ctx, String deviceId, User user) {
		// Without a network this returns false before touching the file, so the caller keeps the
		// log and can try again.
		if (!isNetAvailable(ctx)) {
			return false;
		}
		File file = ctx.getFileStreamPath(fileName);
		// Nothing to upload is reported as success, so the caller does not keep retrying an empty
		// log.
		if (!file.exists() || file.length() == 0) {
			return true;
		}
		HashMap<String, String> parts = credentials(ctx, user);
		parts.put("device_id", deviceId);
		String res = postFile(URL_SEND_LOG, file, parts);
		// Here errorOf also catches the "ERROR: HTTP" and exception text that postFile returns.
		if (errorOf(res) != null) {
			return false;
		}
		try {
			JSONObject o = new JSONObject(res);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			// track.id is only written when the reply has a non-null id, so an earlier stored id
			// survives replies that leave it out. sendPhoto reads this key.
			if (!o.isNull("track_id")) {
				editor.putString("track.id", o.getString("track_id"));
			}
			if (o.has("send_interval")) {
				editor.putInt("send.log.new.rt", o.getInt("send_interval"));
			}
			// commit writes synchronously, so the new id and interval are stored before true is
			// returned.
			editor.commit();
		} catch (JSONException e) {
			// A reply that is not valid JSON is reported as a failed send, even after the upload
			// itself went through.
			return false;
		}
		return true;
	}

	public static boolean sendMotoLog(String fileName, Context ctx) {
		File file = ctx.getFileStreamPath(fileName);
		if (!isNetAvailable(ctx) || !file.exists()) {
			return false;
		}
		// With no user passed, credentials falls back entirely to the stored user.id and
		// user.hash.
		return errorOf(postFile(URL_MOTO_LOG, file, credentials(ctx, null))) == null;
	}

	/**
	 * Uploads a photo taken while recording; photoName is a file in the app's picture folder.
	 */
	public static boolean sendPhoto(String photoName, Context ctx, User user) {
		// The folder is the parent of the path Utils.getPictureFilename returns, and photoName is
		// looked up in that folder.
		File file = new File(Utils.getPictureFilename(ctx).getParentFile(), photoName);
		if (!isNetAvailable(ctx) || !file.exists()) {
			return false;
		}
		HashMap<String, String> parts = credentials(ctx, user);
		// The track id comes from what sendLog last stored. If it is not there, the value is null
		// and postFile leaves the part out.
		parts.put("track_id", PreferenceManager.getDefaultSharedPreferences(ctx).getString("track.id", null));
		return errorOf(postFile(URL_SEND_PHOTO, file, parts)) == null;
	}

	/**
	 * null when sent, otherwise the error text.
	 */
	public static String sendFeedback(Context ctx, User user, String text) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("text", text);
		// Passes the context, so unlike registrationToServer this call checks connectivity first.
		return errorOf(request(ctx, URL_FEEDBACK, data, user));
	}

	// ------------------------------------------------------------ profile tasks

	/**
	 * Loads the profile, stores it in the profile.* preferences and refreshes the activity's user
	 * the way MainActivity.onCreate restores it.
	 */
	public static class GetProfileTask extends AsyncTask<String, Void, Boolean> {

		private final User user;
		private final MainActivity activity;

		public GetProfileTask(User user, MainActivity activity) {
			this.user = user;
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The activity serves as the Context for the connectivity check and for preferences.
			String res = request(activity, URL_PROFILE, new HashMap<String, String>(), user);
			if (errorOf(res) != null) {
				return false;
			}
			try {
				JSONObject o = new JSONObject(res);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				// login is required: without it getString throws, and nothing is committed because
				// commit is never reached.
				editor.putString("profile.info.login", o.getString("login"));
				editor.putBoolean("profile.subscription", o.optBoolean("subscription", false));
				// putOpt only writes keys the server sent as non-null, so a null in the reply
				// keeps the value already stored on the device.
				putOpt(editor, o, "name", "profile.info.name");
				putOpt(editor, o, "avatar", "profile.avatar");
				putOpt(editor, o, "photo", "profile.photo");
				putOpt(editor, o, "weight", "profile.weight");
				putOpt(editor, o, "height", "profile.height");
				putOpt(editor, o, "max_hr", "profile.max_hr");
				putOpt(editor, o, "birthday", "profile.birthday");
				putOpt(editor, o, "sex", "profile.sex");
				putOpt(editor, o, "boat", "profile.boat");
				putOpt(editor, o, "bib", activity.getString(R.string.key_user_profile_bib));
				putOpt(editor, o, "sport_club", activity.getString(R.string.key_user_profile_sport_club));
				// Zones changed here and not yet sent stay as they are.
				if (!prefs.getBoolean(activity.getString(R.string.cardio_zones_changed), false)) {
					putOpt(editor, o, "cardio_zones", "cardio.zones");
				}
				// "main.screen.indexes.<type>:<csv>;map.indexes.<type>:<csv>;..." as SetProfileTask sends it
				String screens = opt(o, "screens");
				if (screens != null) {
					// Each segment is split at its first colon, so "key:a:b" stores "a:b" under
					// "key". Segments without a key before the colon, or with another prefix, are
					// skipped.
					for (String screen : screens.split(";")) {
						int i = screen.indexOf(':');
						if (i > 0 && (screen.startsWith(Preferences.KEY_MAIN_SCREEN_INDEXES) || screen.startsWith(Preferences.KEY_MAP_INDEXES))) {
							editor.putString(screen.substring(0, i), screen.substring(i + 1));
						}
					}
					// The user's screens are only replaced when the reply has screens.
					user.setScreens(screens);
				}
				editor.commit();
				return true;
			} catch (JSONException e) {
				Log.d(TAG, "e: ", e);
				return false;
			}
		}

		private static void putOpt(SharedPreferences.Editor editor, JSONObject o, String key, String prefKey) throws JSONException {
			if (!o.isNull(key)) {
				editor.putString(prefKey, o.getString(key));
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// onPostExecute runs on the main thread, so the activity's setters are safe to call
			// here. After a failed load nothing changes.
			if (!result) {
				return;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			user.setLogin(prefs.getString("profile.info.login", "-"));
			// The fallbacks only apply to keys never stored; doInBackground has just written the
			// keys the server sent.
			user.setSubscription(prefs.getBoolean("profile.subscription", true));
			user.setUrlAvatar(prefs.getString("profile.avatar", null));
			user.setUrlPhoto(prefs.getString("profile.photo", null));
			user.setCardioZones(prefs.getString("cardio.zones", Preferences.VAL_PROFILE_CARDIO_ZONES));
			activity.setName(prefs.getString("profile.info.name", null), false);
			activity.setWeight(prefs.getString("profile.weight", "0"), false);
			activity.setHeight(prefs.getString("profile.height", "0"), false);
			activity.setBirthday(prefs.getString("profile.birthday", null), false);
			// The max heart rate is only applied when it has been stored, so an absent value
			// leaves the activity's current one.
			if (prefs.contains("profile.max_hr")) {
				activity.setHrMax(prefs.getString("profile.max_hr", null), false);
			}
			activity.setSex(prefs.getString("profile.sex", null), false);
			activity.setBoat(prefs.getString("profile.boat", null), false);
			activity.setBib(prefs.getString(activity.getString(R.string.key_user_profile_bib), null), false);
			activity.setSportClub(prefs.getString(activity.getString(R.string.key_user_profile_sport_club), null), false);
		}
	}

	/**
	 * Sends the user's profile (and the screens when asked); on success the pending cardio zone
	 * change is marked as sent.
	 */
	public static class SetProfileTask extends AsyncTask<String, Void, Boolean> {

		private final User user;
		private final MainActivity activity;
		private final boolean isSetScreens;

		public SetProfileTask(User user, MainActivity activity, boolean isSetScreens) {
			this.user = user;
			this.activity = activity;
			this.isSetScreens = isSetScreens;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("name", user.getName());
			// Numbers become text by concatenation, so an unset weight of 0 is sent as "0".
			data.put("weight", "" + user.getWeight());
			data.put("height", "" + user.getHeight());
			data.put("max_hr", "" + user.getHrMax());
			data.put("birthday", user.getBirthday());
			data.put("sex", user.getSex());
			data.put("boat", user.getBoat());
			data.put("bib", user.getBib());
			data.put("sport_club", user.getSportClub());
			data.put("cardio_zones", user.getCardioZones());
			// screens is only sent when asked for, so a plain profile save leaves the screens on
			// the server as they are.
			if (isSetScreens) {
				data.put("screens", user.getScreens());
			}
			if (errorOf(request(activity, URL_SET_PROFILE, data, user)) != null) {
				return false;
			}
			// The changed flag is cleared only after the server accepts the data. Until then
			// GetProfileTask keeps the zones edited on the device instead of the server's.
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean(activity.getString(R.string.cardio_zones_changed), false).commit();
			return true;
		}
	}

	/**
	 * Draws the chosen users' paths on the activity's map, each in the colour picked for it.
	 */
	public static class GetFriendsPathTask extends AsyncTask<String, Void, JSONObject> {

		private final User user;
		private final MainActivity activity;
		private final List<User> friends;

		public GetFriendsPathTask(User user, MainActivity activity, List<User> friends) {
			this.user = user;
			this.activity = activity;
			this.friends = friends;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return getFriendsPath(activity, user, friends);
		}

		@Override
		protected void onPostExecute(JSONObject paths) {
			com.cyrotia.Map map = activity.getMap();
			// Nothing is drawn when the request failed or the map is not available; the paths
			// already shown stay.
			if (paths == null || map == null) {
				return;
			}
			// Each friend's colour position indexes this array, so it must lie within the
			// track_colors resource.
			int[] colors = activity.getResources().getIntArray(R.array.track_colors);
			// The order matters: the old paths are cleared first, then each friend is registered
			// with its colour, and only then are the reply's points handed over and the view
			// redrawn.
			map.clearFriendsPath();
			for (User f : friends) {
				map.addFriendPath(f.getUserId(), colors[f.getColorPosition()]);
			}
			map.updateFriendsPath(paths);
			map.invalidate();
		}
	}

	/**
	 * Sends the user's position; it feeds the distances of getNearUsers.
	 */
	public static class SaveLastUserCoordsTask extends AsyncTask<String, Void, Boolean> {

		private final User user;
		private final double lat;
		private final double lon;

		public SaveLastUserCoordsTask(User user, double lat, double lon) {
			this.user = user;
			this.lat = lat;
			this.lon = lon;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("lat", "" + lat);
			data.put("lon", "" + lon);
			// Passes no Context, so the connectivity check is skipped. The coordinates are turned
			// into text by concatenation, for example 55.75 gives "55.75".
			return errorOf(request(null, URL_COORDS, data, user)) == null;
		}
	}
}
