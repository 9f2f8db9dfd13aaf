package com.cyrotia;

/**
 * Demo samples, one per second: a paraglider flight from the default start point that alternates
 * thermal circling and straight glides in a westerly wind, and the pilot's heart rate.
 * Speeds are ground speeds in m/s, headings in degrees, altitudes in metres, pressure in hPa.
 */
public class Data {
	public static final int COUNT = 1131;
	public static final int HR_COUNT = 633;

	public static final double[] lat = new double[COUNT];
	public static final double[] lon = new double[COUNT];
	public static final float[] sp = new float[COUNT];
	public static final double[] alt = new double[COUNT];
	public static final float[] hd = new float[COUNT];
	public static final float[] pressure = new float[COUNT];
	public static final float[] hr = new float[HR_COUNT];

	static {
		final double metresPerDegree = 111320;
		final double windEast = 3.0, windNorth = 0.5;
		double la = Preferences.VAL_LAST_LATITUDE, lo = Preferences.VAL_LAST_LONGITUDE;
		double altitude = 420, heading = 60;
		for (int i = 0; i < COUNT; i++) {
			// 120 s of circling (30 s per turn, climbing) after every 150 s of glide (sinking)
			boolean thermal = i % 270 >= 150;
			double airSpeed = thermal ? 9.0 : 10.5 + Math.sin(i / 23.0);
			if (thermal) {
				heading = (heading + 12) % 360;
				altitude += 1.6 + 0.6 * Math.sin(i / 7.0);
			} else {
				heading = (heading + 0.4 * Math.sin(i / 40.0) + 360) % 360;
				altitude -= 1.1 + 0.2 * Math.cos(i / 11.0);
			}
			double r = Math.toRadians(heading);
			double vEast = airSpeed * Math.sin(r) + windEast;
			double vNorth = airSpeed * Math.cos(r) + windNorth;
			la += vNorth / metresPerDegree;
			lo += vEast / (metresPerDegree * Math.cos(Math.toRadians(la)));
			lat[i] = la;
			lon[i] = lo;
			sp[i] = (float) Math.hypot(vEast, vNorth);
			hd[i] = (float) ((Math.toDegrees(Math.atan2(vEast, vNorth)) + 360) % 360);
			alt[i] = altitude;
			// standard atmosphere, the inverse of LogService.baroData
			pressure[i] = (float) (1013.25 * Math.pow(1 - altitude / 44330, 1 / 0.190295));
		}
		for (int i = 0; i < HR_COUNT; i++) {
			hr[i] = (float) (78 + 34 * (1 - Math.exp(-i / 90.0)) + 6 * Math.sin(i / 17.0) + 2 * Math.sin(i / 3.0));
		}
	}
}
