/*
 * Extends the empty track-list element base with a public date string that starts empty.
 */
package com.cyrotia.model;

public class DateTrackListElement extends TrackListElement {
    public String date = "";
}
