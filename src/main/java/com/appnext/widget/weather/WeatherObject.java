/*
 * Holds one weather reading parsed from a JSON response. The temperature comes from main.temp, the
 * city from name, the country from sys.country, the description and icon from the first entry of
 * the weather array, and the timestamp from a time field. Any missing key or an empty weather
 * array makes the constructor throw JSONException.
 */
package com.appnext.widget.weather;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherObject {
    private String weatherStatus;
    private String icon;
    private String city;
    private String country;
    private int localTemp;
    private String timeStamp;

    public WeatherObject(JSONObject response) throws JSONException {
        // getInt truncates a fractional temperature, so 21.7 is stored as 21.
        this.localTemp = response.getJSONObject("main").getInt("temp");
        this.city = response.getString("name");
        this.country = response.getJSONObject("sys").getString("country");
        this.weatherStatus = ((JSONObject) response.getJSONArray("weather").get(0)).getString("description");
        this.icon = ((JSONObject) response.getJSONArray("weather").get(0)).getString("icon");
        this.timeStamp = response.getString("time");
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getIcon() {
        return icon;
    }

    public String getLocalTemp() {
        return String.valueOf(localTemp);
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * Upper-cases the first letter and stores the result back, so "light rain" becomes "Light
     * rain" and later calls return the same text.
     */
    public String getWeatherStatus() {
        String capitalize = weatherStatus.substring(0, 1);
        weatherStatus = weatherStatus.substring(1);
        weatherStatus = capitalize.toUpperCase().concat(weatherStatus);
        return weatherStatus;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLocalTemp(int localTemp) {
        this.localTemp = localTemp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setWeatherStatus(String weatherStatus) {
        this.weatherStatus = weatherStatus;
    }
}
