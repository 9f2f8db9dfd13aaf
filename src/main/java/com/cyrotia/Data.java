package com.cyrotia;

/**
 * Demo sample series, zero-filled, of the lengths their readers wrap at: LogService's demo location and
 * pressure samples (1131) and CyrotiaSputnik's demo heart rate (633).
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
}
