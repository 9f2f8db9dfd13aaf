/*
 * Statistics holder for one track type. The constructor sets type, distance, sp and time but
 * leaves count at 0.
 */
package com.cyrotia.adapters;

public class TrackStatItem {
	public String type = "";
	public float distance = 0;
	public float sp = 0;
	public int count = 0;
	public long time = 0;
	public TrackStatItem(String type, float distance, float sp, long time)
	{
		this.type = type;
		this.distance = distance;
		this.sp = sp;
		this.time = time;
	}
}
