/*
 * Builds the manual track-entry form from R.xml.addtrackmanual_preferences, with each field stored
 * in the default SharedPreferences and shown as its summary. Sport type is picked in a separate
 * activity started for a result; onActivityResult saves the returned extra and redraws the label
 * and icon. Access is picked in a single-choice dialog that converts between stored codes and list
 * positions using Utils.SHOW_ACCESS and Utils.DB_ACCESS. Distance and duration open custom dialogs
 * whose positive button hands the typed value to the slider preference, and the date is stored as
 * yyyy-MM-dd but shown in a long localized format. initPrefs sets ctx and prefs first, and every
 * later method relies on them.
 */
package com.cyrotia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cyrotia.Activity_Select_My_Transportation;
import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IconPreferenceScreen;
import com.cyrotia.custom.SingleSliderPreference;
import com.cyrotia.custom.SingleSliderPreferenceDuration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddTrackManualPrefsFragment extends PreferenceFragment {
	private static final String TAG = "AddTrackManualPrefsFragment";
	
	/**
	 * Uses the device locale, so the month is spelled out in the user's language in the summary.
	 */
	private SimpleDateFormat mDisplayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    /**
     * Matches the stored date string; with no Locale given, the default locale is used for
     * parsing.
     */
    private SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
    
	private SharedPreferences prefs = null;
	private Context ctx = null;
	private IconPreferenceScreen trackTypePref = null;
	private IconPreferenceScreen trackAccessPref = null;
	private SingleSliderPreference trackDistPref = null;
	private SingleSliderPreferenceDuration trackDurationPref = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.addtrackmanual_preferences);
        
        initPrefs();
    }
	
	private void initPrefs() {
		// Captured once here; the click listeners, dialogs and onActivityResult all use this
		// context and prefs.
		ctx = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// track type - sport type
		trackTypePref = (IconPreferenceScreen) findPreference(ctx.getString(R.string.key_add_track_type));
		// Draws the summary and icon from the stored sport type before the user clicks anything.
		updateTrackTypePref();
		trackTypePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startTrackTypesActivity();
				return true;
			}
		});
		
        // Track access (dialog)
		trackAccessPref = (IconPreferenceScreen) findPreference(ctx.getString(R.string.key_add_track_access));
		updateTrackAccessPref();
		trackAccessPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAccessDialog();
				return true;
			}
		});
		
		// Track distance
		trackDistPref = (SingleSliderPreference) findPreference(ctx.getString(R.string.key_add_track_dist));
		trackDistPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
		        View distanceDialog = inflater.inflate(R.layout.distance_dialog, null);
		        final EditText etValue = (EditText) distanceDialog.findViewById(R.id.distance);
		        // Pre-fills the field with the stored distance string, or val_add_track_dist if
		        // none is saved.
		        String value = prefs.getString(ctx.getString(R.string.key_add_track_dist), ctx.getString(R.string.val_add_track_dist));
		        etValue.setText(value);
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setTitle(R.string.add_track_distance_dialog_title).setView(distanceDialog).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   // set new value
		                	   trackDistPref.updateValue(etValue.getText().toString());
		                	   dialog.cancel();
		                   }})
		               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                        }});
		        AlertDialog alert = builder.create();
		        alert.show();
				// Returning false leaves the click unhandled, so the framework's default click
				// handling for this preference still runs.
				return false;
			}
		});
		
		// Track duration
		trackDurationPref = (SingleSliderPreferenceDuration) findPreference(ctx.getString(R.string.key_add_track_duration));
		trackDurationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LayoutInflater inflater = LayoutInflater.from(ctx);
		        View durationDialog = inflater.inflate(R.layout.duration_dialog, null);
		        final EditText hoursValue = (EditText) durationDialog.findViewById(R.id.hours);
		        final EditText minutesValue = (EditText) durationDialog.findViewById(R.id.minutes);
		        try {
			        String dValue = prefs.getString(ctx.getString(R.string.key_add_track_duration), ctx.getString(R.string.val_add_track_duration));
		            // The stored duration is a total in minutes; for example 95 splits into 1 hour
		            // (95/60) and 35 minutes (95%60). If the value cannot be parsed, both fields
		            // stay empty.
		            int value = Integer.parseInt(dValue);
			        minutesValue.setText(""+value%60);
			        hoursValue.setText(""+value/60);
		        } catch (Exception e) {}
		        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		        builder.setTitle(R.string.add_track_duration).setView(durationDialog).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		        	    try {
		        	    	int hours = Integer.parseInt(hoursValue.getText().toString());
		        	        int minutes = Integer.parseInt(minutesValue.getText().toString());
		        	        // Joins the fields back into minutes, so 1 hour and 35 minutes gives
		        	        // 95. A blank or non-numeric field throws, the value is left
		        	        // unchanged, and the dialog still closes.
		        	        trackDurationPref.updateValue(hours*60+minutes);
		        	        } catch (Exception e)
		        	    {}
		                   dialog.cancel();
		                   }})
		               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                        }});
		        AlertDialog alert = builder.create();
		        alert.show();
				return false;
			}
		});
		
		// Track date (format)
		Preference datePref = findPreference(ctx.getString(R.string.key_add_track_date));
		try {
	    	// When no date is stored, getString returns null and the parse fails, so the catch
	    	// shows today's date as the summary without saving it.
	    	Date stDate = dtTimestamp.parse(prefs.getString(ctx.getString(R.string.key_add_track_date), null));
			// format receives the date as a long of milliseconds, which DateFormat accepts as a
			// Number.
			datePref.setSummary(mDisplayFormat.format(stDate.getTime()));
	    	} catch (Exception e) {
	        Calendar cal = Calendar.getInstance();
			datePref.setSummary(mDisplayFormat.format(cal.getTime().getTime()));
	    	}
	    datePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					String newDate = newValue.toString();
					try {
				    	// If the new value does not parse, the old summary stays, but the method
				    	// still returns true, so the value is saved anyway.
				    	Date stDate = dtTimestamp.parse(newDate);
						preference.setSummary(mDisplayFormat.format(stDate.getTime()));
					} catch (Exception e) {}
					return true;
				}
        });
		
		// Track time (format)
		Preference timePref = findPreference(ctx.getString(R.string.key_add_track_start_time));
		timePref.setSummary(prefs.getString(ctx.getString(R.string.key_add_track_start_time),
				ctx.getString(R.string.val_add_track_start_time)));
		timePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(newValue.toString());
					return true;
				}
		});
		
		// Comment
		Preference commentPref = findPreference(ctx.getString(R.string.key_add_track_comment));
		commentPref.setSummary(prefs.getString(ctx.getString(R.string.key_add_track_comment),
				ctx.getString(R.string.val_add_track_comment)));
		commentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					preference.setSummary(newValue.toString());
					return true;
				}
		});
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the picker closes without setting a result, and then nothing is
		// changed.
		if (null != data){
	    switch(requestCode) {
	    case MainActivity.SPORT_TYPE_ACTIVITY:
	      String sportType = data.getStringExtra("sport_type");
    	  SharedPreferences.Editor editor = prefs.edit();
		  editor.putString(ctx.getString(R.string.key_add_track_type), sportType);
		  // commit writes synchronously, so updateTrackTypePref on the next line reads the new
		  // sport type.
		  editor.commit();
		  updateTrackTypePref();
	    	break;
		default:
			break;
        }
	   	}
	}
	
	private void startTrackTypesActivity() {
		Intent intent = new Intent(getActivity(), Activity_Select_My_Transportation.class);
	    startActivityForResult(intent, MainActivity.SPORT_TYPE_ACTIVITY);
	}
	
	private void updateTrackTypePref() {
		Resources res = ctx.getResources();
		String sType = prefs.getString(ctx.getString(R.string.key_add_track_type), ctx.getString(R.string.val_add_track_type));		
		trackTypePref.setSummary(Utils.getSportTypeLabel(ctx, sType));
		// Finds the icon resource by name: a type value of bike looks up drawable ic_tr_bike.
		// getIdentifier returns 0 when no such drawable exists.
		int iconId = res.getIdentifier("ic_tr_"+sType, "drawable", ctx.getPackageName());		    
		trackTypePref.setIcon(new BitmapDrawable(ctx.getResources(), Utils.createIconInCircle(ctx, iconId)));
	}
	
	private void updateTrackAccessPref() {
		String aType = prefs.getString(ctx.getString(R.string.key_add_track_access),
				ctx.getString(R.string.val_add_track_access));
        try {
    		// The stored code is used directly as an index into ACCESS_LABELS and ACCESS_ICONS; a
    		// non-numeric or out-of-range code throws and is swallowed, leaving the previous
    		// summary and icon.
    		int access = Integer.parseInt(aType);     		
    		trackAccessPref.setSummary(Utils.ACCESS_LABELS[access]);		
    		trackAccessPref.setIcon(new BitmapDrawable(ctx.getResources(), Utils.createIconInCircle(ctx, Utils.ACCESS_ICONS[access])));
        } catch (Exception e) {}
	}
	
	private void showAccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.choose_access);		
		String aType = prefs.getString(ctx.getString(R.string.key_add_track_access),
				ctx.getString(R.string.val_add_track_access));
        // If the stored code fails to parse or map, the catch below skips the whole dialog, so a
        // click then shows nothing.
        try {
    		// SHOW_ACCESS turns the stored code into the list position to pre-check; DB_ACCESS
    		// below turns a tapped position back into the code that is saved.
    		int access = Utils.SHOW_ACCESS[Integer.parseInt(aType)];
        builder.setSingleChoiceItems(R.array.access_array, access, new DialogInterface.OnClickListener() {
      	    public void onClick(DialogInterface dialog, int newAccess) {
      	        int i = Utils.DB_ACCESS[newAccess];
      		    SharedPreferences.Editor editor = prefs.edit();
      	 	    editor.putString(ctx.getString(R.string.key_add_track_access), ""+i);
      	 	    editor.commit();
      	 	    updateTrackAccessPref();
      	    	// Closes on the first tap, so a single selection both saves the choice and
      	    	// refreshes the summary.
      	    	dialog.dismiss();
      	    }
       	});
        AlertDialog accessDialog = builder.create();	        
        accessDialog.show();
        } catch (Exception e) {}
	}
	
}
