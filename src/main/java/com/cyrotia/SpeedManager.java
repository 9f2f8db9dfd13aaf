/*
 * Turns a stream of location fixes into two values: a distance threshold that grows with the
 * average of the last 20 reported speeds, and a per-step speed in km/h. Each step is expected to
 * call addNewValue, then calculateSpeedForFile, then getSpeedForFile, which makes the current fix
 * the previous one for the next step.
 */
package com.cyrotia;

import android.location.Location;

public class SpeedManager {
	private static final String TAG = "SpeedManager";
	private static final int SPEEDS_AMOUNT = 10;
	private static final int SPEED_AVG_AMOUNT = 20;
	private static final float[] SPEEDS = { 500, 200, 150, 130, 100, 80, 60,
			40, 15, 5 };
	private static final float DISTANCE_LIMIT = 20;
	private float[] speedsForAvg = new float[SPEED_AVG_AMOUNT];
	private int speedCounter = 0;
	private boolean speedsForAvgInited = false;
	private float speedForF = 0;
	private int speedDelimiter = 1;
	private long speedDate = 0;
	private Location prevLocForSpeed = null;
	private Location curLoc = null;
	private int trackTime = 0;
	private float distance = 0;

	public void init() {
		speedsForAvgInited = false;
		speedCounter = 0;
		speedDelimiter = 1;
		speedForF = 0;
		speedDate = 0;
		trackTime = 0;
		distance = 0;
		prevLocForSpeed = null;
	}

	public void addNewValue(Location newLoc) {
		curLoc = newLoc;
		if (speedCounter < SPEED_AVG_AMOUNT) {
			speedsForAvg[speedCounter] = newLoc.getSpeed();
			speedCounter++;
		} else {
			// On the 21st value the write wraps to index 0 and the buffer counts as full, so
			// averages only start once 20 real samples exist.
			speedCounter = 1;
			speedsForAvg[0] = newLoc.getSpeed();
			speedsForAvgInited = true;
		}
	}

	public float getDistanceLimit() {
		float result = DISTANCE_LIMIT;
		if (speedsForAvgInited) {
			float spavg = 0;
			for (int idx2 = 0; idx2 < SPEED_AVG_AMOUNT; idx2++) {
				spavg += speedsForAvg[idx2];
			}
			spavg /= SPEED_AVG_AMOUNT;
			// Thresholds run from fastest down and the first one below the average wins: an
			// average of 30 m/s passes 27.8 (100 km/h), giving 277.8; at 1.39 m/s or less the
			// limit stays 20.
			for (int idx1 = 0; idx1 < SPEEDS_AMOUNT; idx1++) {
				if (spavg > SPEEDS[idx1] / 3.6) {// km/h to m/s
					result = (float) (SPEEDS[idx1] / 3.6) * 10;
					break;
				}

			}
		}
		return result;
	}

	public void calculateSpeedForFile() {
		if (curLoc != null) {
			if (prevLocForSpeed == null) {
				speedForF = curLoc.getSpeed() * 3.6f;
			} else {
				if (speedDate != curLoc.getTime()) {
					float speedF = curLoc.distanceTo(prevLocForSpeed) * 3.6f / speedDelimiter;
					// Change of speed per second of fix time: 20 to 30 km/h over 1000 ms gives 10,
					// above 2, so the whole-track average replaces the new value.
					float diffSpeed = (speedForF - speedF)
							/ ((speedDate - curLoc.getTime()) / 1000f);
					if (Math.abs(diffSpeed) > 2) {
						speedForF = distance / trackTime * 3.6f;
					} else {
						speedForF = speedF;
					}

					speedDelimiter = 1;

				} else {
					speedDelimiter++;
				}
				distance += curLoc.distanceTo(prevLocForSpeed);
			}
			speedDate = curLoc.getTime();
		}
		trackTime++;
	}

	public float getSpeedForFile() {
		prevLocForSpeed = curLoc;
		return speedForF;
	}

}
