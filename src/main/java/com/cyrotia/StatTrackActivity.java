/*
 * Shows per-sport-type track statistics for the current user, grouped by week, month, year or over
 * all time. createAggregation reads the user's tracks and sums distance, speed, time and count
 * into items, keyed by type and then by period start, and sets curCalendar to the current period.
 * updateContentView then fills the adapter with the entries of the selected period, sorts them and
 * redraws. The arrows shift curCalendar by one period, header taps change the sort key and flip
 * its direction, and the menu picks the grouping, which is stored in preferences along with the
 * sort key.
 */
package com.cyrotia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotia.adapters.StatTrackAdapter;
import com.cyrotia.adapters.TrackStatItem;
import com.cyrotia.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class StatTrackActivity extends CyrotiaActionBarActivity {
	private static final String TAG = "StatTrackActivity";

	/**
	 * Values match positions in stat_tracks_array, since the index chosen in the dialog is stored
	 * directly as aggregationType.
	 */
	public static final int AGGREGATION_TRACKS_BY_WEEK = 0;
	public static final int AGGREGATION_TRACKS_BY_MONTH = 1;
	public static final int AGGREGATION_TRACKS_BY_YEAR = 2;
	public static final int AGGREGATION_TRACKS_ALL = 3;
	
	public static final int SORT_BY_DIST = 0;
	public static final int SORT_BY_SP = 1;
	public static final int SORT_BY_COUNT = 2;
	public static final int SORT_BY_TIME = 3;
	/**
	 * sortDirect multiplies the comparator's result to reverse the order.
	 */
	public static final int UP_SORT_DIRECT = 1;
	public static final int DOWN_SORT_DIRECT = -1;
	
	private DatabaseHelper db;
	private SharedPreferences prefs;
	private User user = null;
	private Calendar curCalendar = null;
	private TextView btnPrev = null;
	private TextView btnNext = null;
	private TextView tvStatDate = null;
	private ListView lv = null;
	private TextView tvDist = null;
	private TextView tvTime = null;
	private TextView tvCount = null;
	private StatTrackAdapter adapter = null;
	/**
	 * Outer key is the track type and inner key a Calendar at the period start; for
	 * AGGREGATION_TRACKS_ALL each type holds a single entry.
	 */
	private HashMap<String, HashMap<Calendar, TrackStatItem>> items = new HashMap<String, HashMap<Calendar, TrackStatItem>>();
	/**
	 * Points at one of the three formats below; truncating dates through it defines the grouping
	 * period.
	 */
	private SimpleDateFormat dtTimestamp = null;
	private SimpleDateFormat dtTimestampByMonth = new SimpleDateFormat(
			"yyyy-MM");
	private SimpleDateFormat dtTimestampByYear = new SimpleDateFormat("yyyy");
	private SimpleDateFormat dtTimestampByWeek = new SimpleDateFormat("yyyy-MM-dd");
	private int aggregationType = AGGREGATION_TRACKS_BY_MONTH;
	private int sortType = SORT_BY_DIST;
	private int sortDirect = UP_SORT_DIRECT;
	private Comparator sortComparator = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list_stat_track);

		user = Mapper.getCurrentUser(this);
		db = new DatabaseHelper(this);
		lv = (ListView) findViewById(R.id.list_stat_track);

		tvStatDate = (TextView) findViewById(R.id.stat_date);

		tvDist = (TextView) findViewById(R.id.tv_dist);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvCount = (TextView) findViewById(R.id.tv_count);

		btnPrev = (TextView) findViewById(R.id.btn_to_prev);
		btnNext = (TextView) findViewById(R.id.btn_to_next);

		btnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "from btn prev");
				changeDate(-1);
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "from btn next");
				changeDate(1);
			}
		});

		tvDist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortType = SORT_BY_DIST;
				updateSort();
			}
		});

		tvTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortType = SORT_BY_TIME;
				updateSort();
			}
		});
		tvCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sortType = SORT_BY_COUNT;
				updateSort();
			}
		});
		
		adapter = new StatTrackAdapter(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		aggregationType = prefs.getInt("aggregation.track.type", AGGREGATION_TRACKS_BY_MONTH);
		// Only the sort key survives restarts; sortDirect starts at UP_SORT_DIRECT, which with the
		// comparator below lists larger values first.
		sortType = prefs.getInt("aggregation.track.sort", SORT_BY_DIST);
		// Before sortDirect is applied it orders by the chosen field, descending; any other
		// sortType returns 0, so the stable sort keeps the existing order.
		sortComparator = new Comparator<TrackStatItem>() {
			public int compare(TrackStatItem a, TrackStatItem b) {
				int result = 0;
				if (sortType == SORT_BY_DIST) {
					if (a.distance > b.distance) {
						result = -1;
					}
					if (a.distance < b.distance) {
						result = 1;
					}
				}
				else if (sortType == SORT_BY_TIME) {
					if (a.time > b.time) {
						result = -1;
					}
					if (a.time < b.time) {
						result = 1;
					}					
				}
				else if (sortType == SORT_BY_COUNT) {
					if (a.count > b.count) {
						result = -1;
					}
					if (a.count < b.count) {
						result = 1;
					}					
				}
				return sortDirect * result;
			}
		};
		// Must run after prefs and the comparator are set, because it reads aggregationType and
		// ends by sorting.
		createAggregation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stat_track_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.period:
			createDialogForPeriod();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	private void updateContentView() {
		adapter.clear();
		for (HashMap<Calendar, TrackStatItem> hashItem : items
				.values()) {
			for (Calendar item : hashItem.keySet()) {
				// Matches each period start against curCalendar; for weeks both sides are set to
				// Monday, then WEEK_OF_YEAR and YEAR are compared.
				if ((aggregationType == AGGREGATION_TRACKS_BY_MONTH && item.get(Calendar.MONTH) == curCalendar.get(Calendar.MONTH) && item.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
						|| (aggregationType == AGGREGATION_TRACKS_BY_YEAR && item.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
						|| (aggregationType == AGGREGATION_TRACKS_BY_WEEK && item.get(Calendar.WEEK_OF_YEAR) == curCalendar.get(Calendar.WEEK_OF_YEAR) && item.get(Calendar.YEAR) == curCalendar.get(Calendar.YEAR))
						|| (aggregationType == AGGREGATION_TRACKS_ALL)	) {
					TrackStatItem sItem = hashItem.get(item);
					// Groups whose summed distance is 100 or less are left out of the list.
					if (sItem.distance > 100) {						
						adapter.add(sItem);
					}
				}
			}
		}
		adapter.sort(sortComparator);
		lv.setAdapter(adapter);
		lv.invalidateViews();
		
		btnPrev.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);
		tvStatDate.setText(dtTimestamp.format(curCalendar.getTime()));
		// Week label pairs the Monday held in curCalendar with the date reached by setting
		// DAY_OF_WEEK to SUNDAY, both in yyyy-MM-dd.
		if (aggregationType == AGGREGATION_TRACKS_BY_WEEK) {
			Calendar c = Calendar.getInstance();
			c.setTime(curCalendar.getTime());
			String sDate = dtTimestamp.format(c.getTime());
			c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			String eDate = dtTimestamp.format(c.getTime());
			tvStatDate.setText(sDate+"-"+eDate);
		}
		else if (aggregationType == AGGREGATION_TRACKS_ALL) {
			// The all-time view has no periods to step through, so both arrows are hidden.
			tvStatDate.setText(R.string.stat_tracks_all);
			btnPrev.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
		}
	}

	private void changeDate(int value) {
		// Steps by one period in the given direction; for AGGREGATION_TRACKS_ALL nothing moves and
		// the list is only rebuilt.
		if (aggregationType == AGGREGATION_TRACKS_BY_MONTH) {
			curCalendar.add(Calendar.MONTH, value);
		}
		else if (aggregationType == AGGREGATION_TRACKS_BY_YEAR) {
			curCalendar.add(Calendar.YEAR, value);
		}
		else if (aggregationType == AGGREGATION_TRACKS_BY_WEEK) {
			curCalendar.add(Calendar.WEEK_OF_YEAR, value);
		}
		updateContentView();
	}

	private void createDialogForPeriod() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.choose_stat_tracks);
		builder.setSingleChoiceItems(R.array.stat_tracks_array,
				aggregationType, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int newAggregationType) {
						// Choosing the current grouping again only closes the dialog; a new choice
						// is saved and triggers a full re-read of the database.
						if (aggregationType != newAggregationType) {
							aggregationType = newAggregationType;
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt("aggregation.track.type", aggregationType);
							editor.commit();
							
							createAggregation();
						}
						dialog.dismiss();
					}
				});
		AlertDialog periodDialog = builder.create();
		periodDialog.show();
	}

	private void createAggregation() {
		// The month format is the default, so AGGREGATION_TRACKS_ALL also truncates curCalendar to
		// the month.
		dtTimestamp = dtTimestampByMonth;
		if (aggregationType == AGGREGATION_TRACKS_BY_MONTH) {
			dtTimestamp = dtTimestampByMonth;
		}
		else if (aggregationType == AGGREGATION_TRACKS_BY_YEAR) {
			dtTimestamp = dtTimestampByYear;
		}
		else if (aggregationType == AGGREGATION_TRACKS_BY_WEEK) {
			dtTimestamp = dtTimestampByWeek;
		}
		items.clear();
		// Only the user's rows with a positive id_track and del = 0 are read, newest first.
		Cursor cursor = db.getReadableDatabase().rawQuery(
				" select type, distance, dt_start, sp_avg, time "
				+ " from track where id_track > 0 and id_user = ? "
				+ " and del = 0 "
				+ " order by dt_start desc",
				new String[] { user.getUserId() });
		curCalendar = Calendar.getInstance();

		Date curDateFull = new Date();
		// Formatting and then parsing the current time drops everything finer than the period;
		// with months, any moment becomes midnight on the first of that month.
		String sCurDate = dtTimestamp.format(curDateFull);
		Date curDate = null;
		try {
			curDate = dtTimestamp.parse(sCurDate);
		} catch (ParseException pe) {
		}

		curCalendar.setTime(curDate);
		if (aggregationType == AGGREGATION_TRACKS_BY_WEEK) {
			// Week periods are keyed by their Monday, matching the week keys built from tracks
			// below.
			curCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		while (cursor.moveToNext()) {
			String trackType = cursor.getString(0);
			HashMap<Calendar, TrackStatItem> hashItem = items.get(trackType);
			Date trackDate = null;
			Calendar trackCalendar = null;
			
			if (aggregationType == AGGREGATION_TRACKS_ALL) {
				// All-time grouping keeps one Calendar per type: the first row creates it and
				// later rows reuse that same key.
				if (hashItem == null) {
					trackCalendar = Calendar.getInstance();
				}
				else {
					Iterator<Calendar> iterator = hashItem.keySet().iterator();
					while (iterator.hasNext()) {
						trackCalendar = iterator.next();
						break;
					}
				}
			}
			else {
				try {
					// dt_start is parsed with the period format, which reads only the leading
					// fields and ignores the rest, so the date lands on the period start; rows it
					// cannot parse are skipped.
					trackDate = dtTimestamp.parse(cursor.getString(2));
					Log.d(TAG, "trackDate " + trackDate);
				} catch (ParseException pe) {
					continue;
				}
				trackCalendar = Calendar.getInstance();
				trackCalendar.setTime(trackDate);
				if (aggregationType == AGGREGATION_TRACKS_BY_WEEK) {
					trackCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				}
			}
			if (hashItem == null) {
				hashItem = new HashMap<Calendar, TrackStatItem>();
				items.put(trackType, hashItem);
			}
			// Calendars with the same time and settings are equal keys, so tracks of one type and
			// period add into one item.
			TrackStatItem item = hashItem.get(trackCalendar);
			if (item == null) {
				item = new TrackStatItem(trackType, 0, 0, 0);
				hashItem.put(trackCalendar, item);
			}
			item.distance += cursor.getFloat(1);
			// sp becomes a total of per-track average speeds, summed like distance and time.
			item.sp += cursor.getFloat(3);
			item.time += cursor.getFloat(4);
			item.count++;
		}
		cursor.close();
		Log.d(TAG, "items.count:" + items.size());
		updateContentView();
	}


	private void updateSort() {
		// Every header tap reverses direction, even when switching to another column; the new
		// sortType is saved but the direction is not.
		sortDirect *= -1;
		// Re-sorts the current adapter contents without re-reading the database.
		adapter.sort(sortComparator);
		lv.invalidateViews();
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("aggregation.track.sort", sortType);
		editor.commit();
	}

}
