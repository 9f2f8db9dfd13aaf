/*
 * Mutable sample that bundles a GeoPoint location with a long dt, an int hr, speed, heading, alt,
 * var and dist, each read and written through its own getter and setter pair. Nothing here checks
 * or derives values, so callers must keep the fields consistent with each other.
 */
package com.cyrotia.model;

import org.osmdroid.util.GeoPoint;

public class Point {
    /**
     * Null until set, so getPoint on an instance built with the no-arg constructor returns null.
     */
    private GeoPoint point = null;
    private long dt = 0;
    private int hr = 0;
    private double speed = 0;
    private int heading = 0;
    private int alt = 0;
    private double var = 0;
    private float dist = 0;

    /**
     * Leaves every field at its default: the point is null and all numbers are zero.
     */
    public Point() {
    }

    /**
     * Sets only the location, dt and hr; speed, heading, alt, var and dist stay zero until their
     * setters run.
     */
    public Point(final GeoPoint point, final long dt, final int hr) {
        this.point = point;
        this.dt = dt;
        this.hr = hr;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(final GeoPoint point) {
        this.point = point;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(final long dt) {
        this.dt = dt;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(final int hr) {
        this.hr = hr;
    }

    public int getHeading() {
        return heading;
    }

    public void setHeading(final int heading) {
        this.heading = heading;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(final double speed) {
        this.speed = speed;
    }

    public int getAlt() {
        return alt;
    }

    public void setAlt(final int alt) {
        this.alt = alt;
    }

    public double getVar() {
        return var;
    }

    public void setVar(final double var) {
        this.var = var;
    }

    public float getDist() {
        return dist;
    }

    public void setDist(final float dist) {
        this.dist = dist;
    }
}
