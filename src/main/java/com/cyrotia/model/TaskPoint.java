/*
 * Pairs a GeoPoint, null by default, with a double radius starting at zero.
 */
package com.cyrotia.model;

import org.osmdroid.util.GeoPoint;

public class TaskPoint {

    public GeoPoint point = null;
    public double radius = 0d;
}
