/*
 * Track-list element carrying a date string and a hideStatRows flag, false by default.
 */
package com.cyrotia.model;

public class LabelTrackListElement extends TrackListElement {

    public String date = "";
    public boolean hideStatRows = false;
}
