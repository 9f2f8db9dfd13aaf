/*
 * Holds a photo's file URL, coordinates and an int id. Only the id has a setter, so the URL and
 * coordinates are fixed once the object is constructed.
 */
package com.cyrotia.model;

public class TrackPhoto {

    private int photoId;
    private String fileUrl = null;
    private double lat;
    private double lon;

    public TrackPhoto() {
    }

    /**
     * The lat and lon stay 0.0 here, which cannot be told apart from a photo placed at that
     * coordinate.
     */
    public TrackPhoto(final String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public TrackPhoto(final String fileUrl, final double lat, final double lon) {
        super();
        this.fileUrl = fileUrl;
        this.lat = lat;
        this.lon = lon;
    }

    public int getPhotoId() {
        return photoId;
    }

    public void setPhotoId(final int photoId) {
        this.photoId = photoId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

}
