package com.cyrotia.model;

import com.cyrotia.MainActivity;

/**
 * A per-sport-type statistics row of one month: the inherited distance, time and spAvg hold sums
 * over count tracks.
 */
public class TrackListStatElement extends Track {
	private int count = 0;
	private int month = 0;
	private int year = 0;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * The month page of the user for this sport type, e.g. ".../stat42_2017_05_run"; month is
	 * 0-based as in Calendar.
	 */
	@Override
	public String getWebUrl() {
		String base = MainActivity.CYROTIA_TRACK_LINK.substring(0, MainActivity.CYROTIA_TRACK_LINK.lastIndexOf('/') + 1);
		return base + "stat" + getIdUser() + "_" + year + "_" + String.format("%02d", month + 1) + "_" + getType();
	}
}
