/*
 * Keeps a date preference as a "year-month-day" string and edits it in a dialog holding a
 * DatePicker. onSetInitialValue or setText split the string into cached year, 1-based month and
 * day fields. onCreateDialogView builds the picker and falls back to today when all three fields
 * are still zero; onBindDialogView then loads the cached fields into the picker. On OK,
 * onDialogClosed reads the picker back, rebuilds the string and persists it only if the change
 * listener accepts it. The summary text is held in this class instead of the base Preference.
 */
package com.cyrotia.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ValidFragment")
public class DatePreference extends DialogPreference {

	private static final String TAG = "DialogPreference";
	private String mDateValue;
	private CharSequence mSummary;
	/**
	 * When year, month and day are all zero, no value has been loaded yet, so onCreateDialogView
	 * starts at today.
	 */
	private int mLastDate = 0;
	private int mLastMonth = 0;
	private int mLastYear = 0;
	/**
	 * Created anew in each onCreateDialogView; onBindDialogView and onDialogClosed read it, so
	 * that call must run first.
	 */
	private DatePicker mDatePicker = null;
	
	/** setting date format for saving to preferences */
	public static final SimpleDateFormat mDateStoreFormat = new
			SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	public DatePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		setPositiveButtonText(ctxt.getString(android.R.string.ok));
		setNegativeButtonText(ctxt.getString(android.R.string.cancel));
	}

	public static int getYear(String dateval) {
		// Splits on "-", so zero-padded and unpadded parts both parse; a string with fewer than
		// three parts throws.
		return Integer.parseInt(dateval.split("-")[0]);
	}

	public static int getMonth(String dateval) {
		return Integer.parseInt(dateval.split("-")[1]);
	}

	public static int getDate(String dateval) {
		return Integer.parseInt(dateval.split("-")[2]);
	}

	@SuppressLint("NewApi")
	@Override
	protected View onCreateDialogView() {
		mDatePicker = new DatePicker(getContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        mDatePicker.setCalendarViewShown(false);
		}
		if(mLastYear==0 && mLastMonth== 0 && mLastDate==0){
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			mLastYear = cal.get(Calendar.YEAR);
			// month is kept 1-based, like the persisted value
			mLastMonth = cal.get(Calendar.MONTH) + 1;
			mLastDate = cal.get(Calendar.DAY_OF_MONTH);
		}
		mDatePicker.updateDate(mLastYear, mLastMonth, mLastDate);
		return (mDatePicker);
	}
	
	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// DatePicker months are 0-based, so a cached month of 4 is shown as index 3; this runs
		// after onCreateDialogView and sets the date the dialog opens on.
		mDatePicker.updateDate(mLastYear, mLastMonth - 1, mLastDate);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			mLastYear = mDatePicker.getYear();
			// Picker index 3 becomes month 4, and the string is built without padding (year-4-7),
			// which getMonth and getDate still read as 4 and 7.
			mLastMonth = mDatePicker.getMonth() + 1;
			mLastDate = mDatePicker.getDayOfMonth();
			
			String dateval = String.valueOf(mLastYear) + "-"
					+ String.valueOf(mLastMonth) + "-"
					+ String.valueOf(mLastDate);

			if (callChangeListener(dateval)) {
				persistString(dateval);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getString(index));
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		mDateValue = null;
		if (restoreValue) {
			// With no XML default, today's date in the "yyyy-MM-dd" store format is the fallback
			// when nothing is persisted.
			if (defaultValue == null) {
				Calendar cal = Calendar.getInstance();
				String formatted= DatePreference.mDateStoreFormat.format(cal.getTime());
				mDateValue = getPersistedString(formatted);
			} else {
				mDateValue = getPersistedString(defaultValue.toString());
			}
		}
		else {
			mDateValue = defaultValue.toString();
		}
		
		// have to handle year/month/date specially
		mLastYear = getYear(mDateValue);
		mLastMonth = getMonth(mDateValue);
		mLastDate = getDate(mDateValue);
	}
    
    // Method to let external classes initialize the selection from shared preferences.
    // Key will be stored in the View's "persistance" area.
	public void setText(String text) {
		// Dependents are told only when the disabled state flips between the old and new value.
		final boolean wasBlocking = shouldDisableDependents();
		mDateValue = text;
		persistString(text);
		// The dialog opens on the cached parts, so they follow the new date.
		mLastYear = getYear(text);
		mLastMonth = getMonth(text);
		mLastDate = getDate(text);
		final boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}
	
	public String getText() {
		return mDateValue;
	}
	
	
	/*
	 * Get/set of summary
	 * 
	 */
	@Override
	public CharSequence getSummary() {
		return mSummary;
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		// Notifies only on a real change, including a switch between null and non-null.
		if (summary == null && mSummary != null || summary != null && !summary.equals(mSummary)) {
			mSummary = summary;
			notifyChanged();
		}
	}

}
