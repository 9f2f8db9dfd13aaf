/*
 * Empty base type extended by the date and label list elements, so both can be held as one type.
 */
package com.cyrotia.model;

public class TrackListElement {

}
