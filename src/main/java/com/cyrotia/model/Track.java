/*
 * Holds one track's values: setters fill the fields, getters read them, and two methods derive web
 * addresses from the id. The photo list belongs to the object from its creation and only grows.
 */
package com.cyrotia.model;

import android.graphics.Bitmap;

import com.cyrotia.MainActivity;

import java.util.ArrayList;

/**
 * A track as listed and shown: a row of the local track table or a track from the server.
 * Distance is in metres, time in seconds, speeds in km/h.
 */
public class Track extends TrackListElement {
	private int idTrack;
	private String type;
	private String dtStart;
	private String dtEnd;
	private int time;
	private float distance;
	private double spAvg;
	private double spMax;
	private double cal;
	private String description;
	private int access;
	private int avgHR;
	private int maxHR;
	private int weight;
	private float varMin;
	private float varMax;
	private boolean cardio;
	private boolean local;
	private boolean online;
	private boolean weather;
	/**
	 * These default to 0 and not to the unknown marks WeatherInfo starts with, so a 0 alone does
	 * not show that no weather was recorded.
	 */
	private int temp;
	private int humidity;
	private int windSpeed;
	private int windDir;
	private String idUser;
	private String userName;
	/**
	 * Kept in memory, so the image stays alive for as long as this track is referenced.
	 */
	private Bitmap bScreenshot;
	/**
	 * Created together with the object, so getTrackPhotos never returns null and a new track
	 * starts with no photos.
	 */
	private ArrayList<TrackPhoto> trackPhotos = new ArrayList<TrackPhoto>();

	public int getIdTrack() {
		return idTrack;
	}

	public void setIdTrack(int idTrack) {
		this.idTrack = idTrack;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDtStart() {
		return dtStart;
	}

	public void setDtStart(String dtStart) {
		this.dtStart = dtStart;
	}

	public void setDtEnd(String dtEnd) {
		this.dtEnd = dtEnd;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public float getDistance() {
		return distance;
	}

	/**
	 * Stored as given, with no range check; negative values or NaN pass through unchanged.
	 */
	public void setDistance(float distance) {
		this.distance = distance;
	}

	public double getSpAvg() {
		return spAvg;
	}

	public void setSpAvg(double spAvg) {
		this.spAvg = spAvg;
	}

	public double getSpMax() {
		return spMax;
	}

	public void setSpMax(double spMax) {
		this.spMax = spMax;
	}

	public void setCal(double cal) {
		this.cal = cal;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public int getAvgHR() {
		return avgHR;
	}

	public void setAvgHR(int avgHR) {
		this.avgHR = avgHR;
	}

	public int getMaxHR() {
		return maxHR;
	}

	public void setMaxHR(int maxHR) {
		this.maxHR = maxHR;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public float getVarMin() {
		return varMin;
	}

	public void setVarMin(float varMin) {
		this.varMin = varMin;
	}

	public float getVarMax() {
		return varMax;
	}

	public void setVarMax(float varMax) {
		this.varMax = varMax;
	}

	public boolean isCardio() {
		return cardio;
	}

	public void setCardio(boolean cardio) {
		this.cardio = cardio;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isWeather() {
		return weather;
	}

	public void setWeather(boolean weather) {
		this.weather = weather;
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public int getHumidity() {
		return humidity;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public int getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public int getWindDir() {
		return windDir;
	}

	public void setWindDir(int windDir) {
		this.windDir = windDir;
	}

	public String getIdUser() {
		return idUser;
	}

	public void setIdUser(String idUser) {
		this.idUser = idUser;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Bitmap getBScreenshot() {
		return bScreenshot;
	}

	public void setBScreenshot(Bitmap bScreenshot) {
		this.bScreenshot = bScreenshot;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes appear in this track.
	 */
	public ArrayList<TrackPhoto> getTrackPhotos() {
		return trackPhotos;
	}

	/**
	 * Appends without checking for duplicates or null, so adding the same photo twice lists it
	 * twice.
	 */
	public void addTrackPhoto(TrackPhoto photo) {
		trackPhotos.add(photo);
	}

	/**
	 * The public page of the track, the same link MainActivity shares ("...track<id>").
	 */
	public String getWebUrl() {
		// Plain concatenation. An idTrack that was never set is 0, and that still gives a link,
		// ending in 0.
		return MainActivity.CYROTIA_TRACK_LINK + idTrack;
	}

	/**
	 * The screenshot of the track page, next to it as "<page>.png".
	 */
	public String getWebScreenshotUrl() {
		// Goes through the overridable getWebUrl, so for a TrackListStatElement the result is the
		// month page plus ".png", e.g. ".../stat42_2017_05_run.png".
		return getWebUrl() + ".png";
	}
}
