package com.cyrotia.weather;

/**
 * Gets the raw reply of the weather service, or a text starting with "ERROR".
 */
public interface GetWeatherListener {
    void onAfterGetWeather(String result);
}
