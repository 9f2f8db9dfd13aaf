/*
 * String constants for the names used on the wire: the query parameter names sent to the server
 * (SERVER_PARAM_*) and the keys read from its JSON replies (JSON_KEY_*), grouped by reply type.
 * Several constants hold the same text, such as user_id, date_start, events, description, status
 * and type. Changing one of them does not change the others, so each one must be edited where its
 * own request or reply uses it.
 */
package com.cyrotia.api;

public class Params {
	/**
	 * These are query parameter names sent by ServerAPIV2. date_start carries today's date in
	 * year-month-day form when events are fetched or joined.
	 */
	public final static String SERVER_PARAM_EVENT_DATE_START = "date_start";
	/**
	 * Sent in place of task_id when an event rather than a task is joined or left.
	 */
	public final static String SERVER_PARAM_EVENT_ID = "event_id";
	public final static String SERVER_PARAM_TASK_ID = "task_id";
	public final static String SERVER_PARAM_STATUS = "status";
	public final static String SERVER_PARAM_TRACK_ID = "track_id";
	/**
	 * field and value form the pair sent to the track edit endpoint.
	 */
	public final static String SERVER_PARAM_FIELD = "field";
	public final static String SERVER_PARAM_VALUE = "value";
	public final static String SERVER_PARAM_EVENT_DATE_END = "date_end";
	/**
	 * Filled from the last stored message id, or -1 when none is stored.
	 */
	public final static String SERVER_PARAM_LAST_TALK_ID = "last_talk_id";
	/**
	 * Same text as ServerAPIV2.PARAM_USER_ID. sendGetRequest fills that key from preferences, so
	 * its value replaces any value a caller puts under this name.
	 */
	public final static String SERVER_PARAM_USER_ID = "user_id";

	/**
	 * postTrackImage accepts a photo_id only when this key holds the text ok. A reply without this
	 * key ends the upload with id 0.
	 */
	public static final String JSON_KEY_RESULT = "result";
	public static final String JSON_KEY_ERROR = "error";

	// JSON key for various events related methods
	public static final String JSON_KEY_EVENTS = "events";
	/**
	 * Event keys are read from the events reply. description is also the text of
	 * JSON_KEY_TRACK_DESCRIPTION.
	 */
	public static final String JSON_KEY_EVENT_ID = "id";
	public static final String JSON_KEY_EVENT_USER_STATUS = "user_status";
	public static final String JSON_KEY_EVENT_NAME = "name";
	public static final String JSON_KEY_EVENT_DESCRIPTION = "description";
	public static final String JSON_KEY_EVENT_COUNT_USERS = "count_users";
	public static final String JSON_KEY_EVENT_COMMITTEE = "committee";
	public static final String JSON_KEY_EVENT_COMMITTEE_EN = "committee_en";
	public static final String JSON_KEY_EVENT_DESCRIPTION_EN = "description_en";
	public static final String JSON_KEY_EVENT_TERMS = "terms";
	public static final String JSON_KEY_EVENT_TERMS_EN = "terms_en";
	public static final String JSON_KEY_EVENT_URL = "url";
	public static final String JSON_KEY_EVENT_TYPE = "type";
	/**
	 * Same text as SERVER_PARAM_EVENT_DATE_START, used here as a reply key rather than as a query
	 * name.
	 */
	public static final String JSON_KEY_EVENT_DATE_START = "date_start";
	public static final String JSON_KEY_EVENT_DATE_END = "date_end";

	// JSON messages keys
	public static final String JSON_KEY_NEW = "new";
	/**
	 * new and in are short reply keys for messages, alongside the talk-prefixed keys that follow.
	 */
	public static final String JSON_KEY_IN = "in";

	/**
	 * The message id is read under talk_id, and the text, title and date keys use the same talk
	 * prefix.
	 */
	public static final String JSON_KEY_MESSAGE_ID = "talk_id";
	public static final String JSON_KEY_TALK_TEXT = "talk_text";
	public static final String JSON_KEY_TALK_TITLE = "talk_title";
	public static final String JSON_KEY_TALK_DATE = "talk_date";
	/**
	 * JSON_KEY_MESSAGE_USER_ID and JSON_KEY_MESSAGE_SENDER_ID both hold user_id, so they match the
	 * same key wherever they are read.
	 */
	public static final String JSON_KEY_MESSAGE_USER_ID = "user_id";
	public static final String JSON_KEY_TALK = "talk";
	public static final String JSON_KEY_MESSAGE_SENDER = "user";
	public static final String JSON_KEY_MESSAGE_SENDER_ID = "user_id";
	public static final String JSON_KEY_MESSAGE_SENDER_USER_LOGIN = "user_login";
	public static final String JSON_KEY_MESSAGE_SENDER_USER_PROFILE_NAME = "user_profile_name";

	
	// JSON track keys
	public static final String JSON_KEY_TRACK_ID_TRACK = "id_track";
	/**
	 * Track keys mix case styles, such as aTrack and aWeather next to dt_start, and JSON keys are
	 * case-sensitive, so each must match the reply exactly.
	 */
	public static final String JSON_KEY_TRACK_ACCESS = "access";
	public static final String JSON_KEY_TRACK_ATRACK = "aTrack";
	public static final String JSON_KEY_TRACK_AWEATHER = "aWeather";
	public static final String JSON_KEY_TRACK_CALORIES = "calories";
	public static final String JSON_KEY_TRACK_CARDIO = "cardio";
	public static final String JSON_KEY_TRACK_DESCRIPTION = "description";
	public static final String JSON_KEY_TRACK_DISTANCE = "distance";
	public static final String JSON_KEY_TRACK_DT_END = "dt_end";
	public static final String JSON_KEY_TRACK_DT_START = "dt_start";
	public static final String JSON_KEY_TRACK_HR_AVG = "hr_avg";
	public static final String JSON_KEY_TRACK_HR_MAX = "hr_max";
	public static final String JSON_KEY_TRACK_SP_AVG = "sp_avg";
	public static final String JSON_KEY_TRACK_SP_MAX = "sp_max";
	public static final String JSON_KEY_TRACK_STATUS = "status";
	public static final String JSON_KEY_TRACK_TYPE = "type";
	/**
	 * The user key is the single letter u, while the id and name keys are user_id and login.
	 */
	public static final String JSON_KEY_TRACK_USER = "u";
	public static final String JSON_KEY_TRACK_USER_ID = "user_id";
	public static final String JSON_KEY_TRACK_USER_NAME = "login";
	public static final String JSON_KEY_TRACK_VAR_MAX = "var_max";
	public static final String JSON_KEY_TRACK_VAR_MIN = "var_min";
	public static final String JSON_KEY_TRACK_WEIGHT = "weight";
	public static final String JSON_KEY_TRACK_TIME = "time";

	// JSON summary keys
	public static final String JSON_KEY_SUMMARY_EVENTS = "events";
	/**
	 * JSON_KEY_SUMMARY_EVENTS has the same text as JSON_KEY_EVENTS, and eventstasks matches the
	 * last path segment of ServerAPIV2's events endpoint.
	 */
	public static final String JSON_KEY_SUMMARY_EVENTS_TASKS = "eventstasks";
	public static final String JSON_KEY_SUMMARY_FRIENDS = "friends";
	public static final String JSON_KEY_SUMMARY_MESSAGES = "new_messages";
	public static final String JSON_KEY_SUMMARY_UOT = "users_on_the_way";
	public static final String JSON_KEY_SUMMARY_TASKS_TODAY = "tasks_today";

	// JSON autostart keys
	public static final String JSON_KEY_AUTOSTART_TASK_ID = "task_id";
	public static final String JSON_KEY_AUTOSTART_START_TIME = "start_time";

	// JSON weather keys
	public static final String JSON_KEY_WEATHER_TEMP = "temp";
	/**
	 * getTrackWeather hands back the parsed weather values as a double array.
	 */
	public static final String JSON_KEY_WEATHER_WIND_DIR = "wind_dir";
	public static final String JSON_KEY_WEATHER_HUMIDITY = "humidity";
	public static final String JSON_KEY_WEATHER_WIND_SPEED = "wind_speed";
}
