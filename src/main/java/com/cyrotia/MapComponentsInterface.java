/*
 * Contract for hosts that share map state and receive track-load results.
 */
package com.cyrotia;

import org.osmdroid.util.GeoPoint;

public interface MapComponentsInterface {
	void afterLoadTrack(boolean protrusion, String request, GeoPoint startGeoPoint);
	MapComponents getMapComponents();	
}
