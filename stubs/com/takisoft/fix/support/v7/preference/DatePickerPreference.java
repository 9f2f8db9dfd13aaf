// Stand-in for the takisoft preference fix's DatePickerPreference (not served by any registry): a support-v7 Preference holding
// a date; a click opens a DatePickerDialog, and a picked date the change listener accepts (as a DateWrapper, month zero based)
// is kept and persisted as "yyyy-MM-dd".
package com.takisoft.fix.support.v7.preference;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerPreference extends Preference {
	public static class DateWrapper {
		public int year, month, day;

		public DateWrapper(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}

	private Date date;

	public DatePickerPreference(Context context) { super(context); }

	public DatePickerPreference(Context context, AttributeSet attrs) { super(context, attrs); }

	public void setDate(Date date) { this.date = date; }

	@Override
	protected void onClick() {
		final Calendar c = Calendar.getInstance();
		if (date != null) c.setTime(date);
		new DatePickerDialog(getContext(), (view, y, m, d) -> {
			if (!callChangeListener(new DateWrapper(y, m, d))) return;
			c.set(y, m, d);
			date = c.getTime();
			persistString(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d));
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}
}
