package com.cyrotia.model;

/**
 * Current weather near the user. Fields that were not reported keep the "unknown" marks that
 * LogService uses: -1000 for the temperature, -1 for the others.
 */
public class WeatherInfo {
	private int temp = -1000;
	private int humidity = -1;
	private int windSpeed = -1;
	private int windDir = -1;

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
}
