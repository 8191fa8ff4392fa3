/*
 * Fetches weather for the device's location, caches it in SharedPref and in memory, and redraws
 * the widget by broadcasting to AssistantWidget. init first checks the refresh interval, then on a
 * worker thread inspects the last known location. If that location is missing, stale or
 * inaccurate, init starts a location request and sets WEATHER_LOCATION_INIT, so that
 * onReceiveLocation fetches once a fix arrives. Otherwise setWeatherLocation fetches if the
 * language changed, the cached data has expired, or the device moved beyond mDistance. The static
 * settings fields are shared with the singleton and reloaded from SharedPref when used.
 */
package com.appnext.widget.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.appnext.widget.AssistantWidget;
import com.appnext.widget.R;
import com.appnext.widget.core.ExecutesManager;
import com.appnext.widget.core.NetworkUtils;
import com.appnext.widget.core.ScheduleJobManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.core.Wrapper;
import com.google.android.gms.location.LocationResult;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class WeatherProvider {
    /**
     * Refresh interval in minutes. It is reloaded by isInIntervalTime and used by
     * startRecurringTask as the worker period.
     */
    private static int mInterval;
    private static int mDistance;
    /**
     * Minutes after which a location fix or cached weather counts as stale. It is loaded only in
     * init, so isLocationTimeExpired and isWeatherExpired rely on init having run first.
     */
    private static int mMinTimeToRefresh;
    private Context mContext;
    private LocationHelper mLocationHelper;
    /**
     * In-memory copy of the latest weather. It is filled by setWeatherLocation or lazily restored
     * from WEATHER_RESPONSE.
     */
    private WeatherObject mData;
    private static final String WEATHER_RESPONSE = "WeatherResponse";
    private static final String WEATHER_INTERVAL = "weatherInterval";
    public static final String WEATHER_URL = "weatherUrl";
    public static final String WEATHER_LAST_RUNNING = "weatherLastRunningTime";
    private static final String WEATHER_DATA_LANG = "weatherDataLang";
    public static final String WEATHER_LANG = "weatherLang";
    private static final String WEATHER_DISTANCE = "weatherDistance";
    private static final String WEATHER_MIN_TIME_TO_REFRESH = "weatherMinTimeToRefresh";
    /**
     * True means a location request is pending and the next received fix should trigger a fetch.
     * onReceiveLocation treats a missing value as true.
     */
    private static final String WEATHER_LOCATION_INIT = "weatherLocationInit";
    public static final String WEATHER_LANGUAGE_CHANGED = "weatherLanguageChanged";
    public static final String WEATHER_LAT = "weatherLocationLat";
    private static final String WEATHER_LONG = "weatherLocationLong";
    private static volatile WeatherProvider mInstance = null;
    /**
     * Language sent with the request. It is set on init's worker thread from
     * LocationHelper.getFullLocale and stays null until then.
     */
    private static String mLang = null;
    private LocationManager locationManager;

    /**
     * Gets an instance of the WeatherProvider.
     *
     * @param context - The application or activity context.
     * @return the WeatherProvider instance.
     */

    public static WeatherProvider getInstance(Context context) {
        // Double-checked locking on the volatile field creates one instance. The interval is read
        // once here, with a default of 15 minutes.
        if (mInstance == null) {
            synchronized (WeatherProvider.class) {
                if (mInstance == null) {
                    mInterval = SharedPref.getInstance(context).getInt(WEATHER_INTERVAL, 15);
                    mInstance = new WeatherProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Gets the mData object.
     *
     * @return the WeatherObject instance.
     */
    public WeatherObject getWeatherData() {
        Wrapper.log("getWeatherData");
        if (mData == null){
            Wrapper.log("getWeatherData mData is null");
        }

        // Prefers the in-memory copy, otherwise parses the last stored response. It returns null
        // if nothing is stored or parsing throws.
        if (mData != null)
            return mData;

        try {
            String jsonResponse = SharedPref.getInstance(mContext).getString(WEATHER_RESPONSE, null);
            if (jsonResponse != null) {
                JSONObject json = new JSONObject(jsonResponse);
                Wrapper.log("getWeatherData mData restored from SharedPref");
                mData = new WeatherObject(json);
            }
        } catch (Throwable e) {
            Wrapper.logException(e);
        }

        return mData;
    }


    /**
     * Leaves mContext null, and only onReceiveLocation assigns it afterwards.
     */
    public WeatherProvider() {
    }

    public WeatherProvider(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity.
        this.mContext = context.getApplicationContext();
    }

    /**
     * Sends lat, lon, lang and an empty callback to the stored URL, or to the default URL when
     * none is stored. It returns the response body, or null if anything throws, including a null
     * loc.
     */
    private String getWeatherData(Location loc, Context context) {
        try {
            String url = SharedPref.getInstance(context).getString(WEATHER_URL, "https://weather-api.example/AdminService.asmx/GetWeather");
            Wrapper.log("call weather API " + mLang);
            Wrapper.log("call weather API location: " + loc.getLatitude() + ", " + loc.getLongitude());
            // Records which language the cached data was fetched in.
            SharedPref.getInstance(context).putString(WEATHER_DATA_LANG, mLang);
            HashMap<String, String> params = new HashMap<>();
            params.put("lat", "" + loc.getLatitude());
            params.put("lon", "" + loc.getLongitude());
            params.put("lang", mLang);
            params.put("callback", "");
            return NetworkUtils.performURLCall(url, params);
        } catch (Throwable e) {
            Wrapper.logException(e);
            e.printStackTrace();
        }
        return null;
    }

    private boolean isInIntervalTime() {
        mInterval = SharedPref.getInstance(mContext).getInt(WEATHER_INTERVAL, 15);
        long lastRunning = SharedPref.getInstance(mContext).getLong(WEATHER_LAST_RUNNING, 0);
        Wrapper.log("WeatherProvider isInIntervalTime: lastRunning " + lastRunning);
        // A lastRunning of 0 means weather was never fetched, so the call is never skipped. For
        // example, with the default of 15 minutes (900000 ms), a fetch 10 minutes ago returns
        // true.
        if (lastRunning != 0 && ((System.currentTimeMillis() - lastRunning) < ((mInterval * 60 * 1000)))) {
            Wrapper.log("WeatherProvider getWeather: call is less then interval");
            return true;
        }
        return false;
    }

    /**
     * Sets the minimum time to refresh in minutes.
     *
     * @param time int in minutes.
     */
    public void setMinTimeToRefresh(int time) {
        Wrapper.log("WeatherProvider WEATHER_MIN_TIME_TO_REFRESH is set to: " + time);
        SharedPref.getInstance(mContext).putInt(WEATHER_MIN_TIME_TO_REFRESH, time);
    }

    /**
     * Cancels all running Workers for service to stop.
     */
    public void destroy() {
        Wrapper.log("WeatherProvider cancelAllWorkByTag");
        // Stops the recurring worker that startRecurringTask scheduled under the same tag.
        ScheduleJobManager.getInstance(mContext).cancelAllWorkByTag(mContext.getString(R.string.WEATHER_TAG));
    }

    /**
     * Sets the locale language.
     *
     * @param language - string object representing the language.
     */
    public void setLanguage(String language) {
        // Only stores the value; the request language comes from mLang, not from this key.
        SharedPref.getInstance(mContext).putString(WEATHER_LANG, language);
    }

    /**
     * Initializes the WeatherProvider.
     *
     * @param intentToRefreshWeatherInformation - String representing the reason for refreshing the weather information.
     */
    @SuppressLint("MissingPermission")
    public WeatherProvider init(final String intentToRefreshWeatherInformation){
        Wrapper.log("WeatherProvider init " + intentToRefreshWeatherInformation);
        Wrapper.log("DisplayLanguage" + Locale.getDefault().getDisplayLanguage());
        try {
            // Defaults to 180 minutes.
            mMinTimeToRefresh = SharedPref.getInstance(mContext).getInt(WEATHER_MIN_TIME_TO_REFRESH, 180);

            // A null argument throws here, and the outer catch logs it, so init returns without
            // refreshing.
            boolean isIntentNotWeatherLanguageChanged =
                    !(intentToRefreshWeatherInformation.equals(WEATHER_LANGUAGE_CHANGED));

            // Inside the interval, only the widget is redrawn from cached data. A language change
            // bypasses this gate.
            if (isInIntervalTime() && isIntentNotWeatherLanguageChanged) {
                Intent intent = new Intent(mContext, AssistantWidget.class);
                mContext.sendBroadcast(intent);
                return mInstance;
            }

            // The interval is checked again on the worker thread, because time has passed by then;
            // a language change still skips that check.
            final boolean checkIsInIntervalTime = isIntentNotWeatherLanguageChanged;
            ExecutesManager.getInstance().postWorkerAction(new Runnable() {
                @Override
                public void run() {
                    Wrapper.log("WeatherProvider getWeather(init): " + intentToRefreshWeatherInformation);

                    mDistance = SharedPref.getInstance(mContext).getInt(WEATHER_DISTANCE, 5000);
                    LocationHelper locationHelper = new LocationHelper(mContext);
                    mLang = locationHelper.getFullLocale();
                    locationHelper.remove();
                    Location currentKnownLocation = locationHelper.getLastKnownLocation(mContext);

                    Wrapper.log("WeatherProvider getWeather WEATHER_MIN_TIME_TO_REFRESH is: " + mMinTimeToRefresh);
                    Wrapper.log("WeatherProvider currentKnownLocation : " + currentKnownLocation);
                    Wrapper.log("WeatherProvider isLocationTimeExpired:" + isLocationTimeExpired(currentKnownLocation));
                    // An unusable fix starts a fresh location request and leaves the fetch to
                    // onReceiveLocation via the flag.
                    if (currentKnownLocation == null || isLocationTimeExpired(currentKnownLocation) || isLocationNotValid(currentKnownLocation)) {
                        Wrapper.log("WeatherProvider mLocationHelper init()");
                        locationHelper.init();
                        SharedPref.getInstance(mContext).putBoolean(WEATHER_LOCATION_INIT, true);
                        return;
                    }

                    Wrapper.log("WeatherProvider currentKnownLocation LocationHelper: " + currentKnownLocation.toString() + "***"+currentKnownLocation.getAccuracy()+"***"+currentKnownLocation.hasAccuracy());
                    Wrapper.log("WeatherProvider getWeather: WEATHER_LANGUAGE_CHANGED:" + intentToRefreshWeatherInformation.equals(WEATHER_LANGUAGE_CHANGED) + "|| isWeatherExpired():" + isWeatherExpired() + "|| isOutOfRange(mDistance ,currentKnownLocation):" + isOutOfRange(mDistance, currentKnownLocation));

                    // On first run, lastRunning 0 makes isWeatherExpired true, and the stored
                    // coordinates default to 0,0, so isOutOfRange is also true almost anywhere
                    // with the default 5000 m.
                    if (intentToRefreshWeatherInformation.equals(WEATHER_LANGUAGE_CHANGED) || isWeatherExpired() || isOutOfRange(mDistance, currentKnownLocation)) {
                        // The fetch uses the known fix, so a later location broadcast will not
                        // fetch again.
                        SharedPref.getInstance(mContext).putBoolean(WEATHER_LOCATION_INIT, false);
                        setWeatherLocation(currentKnownLocation, checkIsInIntervalTime);
                    }

                }
            });
        } catch (Throwable t) {
            Wrapper.logException(t);
        }
        return mInstance;
    }


    /**
     * Handles the event that a location was received.
     *
     * @param context the context .
     * @param intent this intent received
     */
    public void onReceiveLocation(Context context, Intent intent) {
        // Replaces the stored context with whatever context the receiver passes.
        this.mContext = context;
        Wrapper.log("onReceive weather provider " + intent.getAction());

        if (intent.getAction().equals(context.getString(R.string.LOCATION_INTENT))) {
            // Accepts a fix either as a plain "location" extra or wrapped in a fused-location
            // LocationResult, using the first location in the list.
            Object locationObj = intent.getExtras().get("location");
            Location newLocation;
            if (locationObj == null) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                if (locationResult == null)
                    return;
                if (locationResult.getLocations().isEmpty())
                    return;

                newLocation = locationResult.getLocations().get(0);
            } else {
                newLocation = (Location) locationObj;
            }

            if (newLocation != null)
                Wrapper.log("WeatherProvider NewLocation onReceiveLocation" +newLocation.toString());

            // A fetch happens here only while a request started by init is pending, or when the
            // flag was never written.
            if (SharedPref.getInstance(mContext).getBoolean(WEATHER_LOCATION_INIT, true)) {
                Wrapper.log("WeatherProvider NewLocation onReceiveLocation setWeatherLocation");
                // If the fix is null, the flag stays set; setWeatherLocation then gets no data,
                // because getWeatherData catches the null and returns null, but it still redraws
                // the widget.
                if (newLocation != null)
                    SharedPref.getInstance(mContext).putBoolean(WEATHER_LOCATION_INIT, false);
                setWeatherLocation(newLocation, false);
            }
            // Stops location updates once a fix has been handled.
            mLocationHelper = new LocationHelper(mContext);
            mLocationHelper.remove();
        }
    }

    /**
     * Starts the recurring Worker for updating the locale and the weather information.
     */
    public void startRecurringTask() {
        // The recurring worker is scheduled only after getInstance has created the singleton,
        // using mInterval as the period.
        if (mInstance != null)
            ScheduleJobManager.getInstance(mContext).setRecurringTask(mContext.getString(R.string.WEATHER_TAG), mInterval, WeatherWorkerManager.class);
    }

    private boolean isLocationNotValid(Location location) {
        if (location == null) {
            return true;
        }
        // getAccuracy returns 0 when the fix has no accuracy, so both a 0 value and a radius above
        // 25 km are rejected.
        boolean accuracyTooHigh = location.getAccuracy() > 25000 || location.getAccuracy() == 0;
        Wrapper.log("WeatherProvider isLocationNotValid: "+accuracyTooHigh);
        return accuracyTooHigh;
    }

    /**
     * Sets the radius in meters.
     *
     * @param distance int in the radius in meters.
     */
    public void setDistance(int distance) {

        SharedPref.getInstance(mContext).putInt(WEATHER_DISTANCE, distance);
    }

    /**
     * Sets the refresh interval for the Weather data.
     *
     * @param interval int in minutes.
     */
    public void setInterval(int interval) {
        SharedPref.getInstance(mContext).putInt(WEATHER_INTERVAL, interval);
    }

    private boolean isLocationTimeExpired(Location location) {
        if (location == null)
            return true;
        // The age is compared in milliseconds; for example, 180 minutes is 10,800,000 ms, so a
        // four-hour-old fix is expired.
        return !(System.currentTimeMillis() - location.getTime() <= mMinTimeToRefresh * 60 * 1000);
    }

    private boolean isOutOfRange(int meters, Location newLocation) {
        // distanceBetween writes the distance in meters to results[0]. Missing stored coordinates
        // default to 0,0.
        float[] results = new float[3];
        String lat = SharedPref.getInstance(mContext).getString(WEATHER_LAT, "0");
        String lng = SharedPref.getInstance(mContext).getString(WEATHER_LONG, "0");
        Double latDouble = Double.parseDouble(lat);
        Double lngDouble = Double.parseDouble(lng);
        Location.distanceBetween(latDouble, lngDouble, newLocation.getLatitude(), newLocation.getLongitude(), results);
        return Math.abs(results[0]) > meters;
    }

    private boolean isWeatherExpired() {
        Calendar now = Calendar.getInstance();
        // Expiry is the last fetch time plus mMinTimeToRefresh minutes; when no fetch has
        // happened, it is the epoch plus 180 minutes, which is already past.
        now.setTime(new Date(SharedPref.getInstance(mContext).getLong(WEATHER_LAST_RUNNING, 0)));
        now.add(Calendar.MINUTE, mMinTimeToRefresh);
        Date expired = now.getTime();
        Date nowDate = Calendar.getInstance().getTime();

        return nowDate.after(expired);
    }

    private void setWeatherLocation(final Location loc, final boolean checkIsInIntervalTime) {
        Wrapper.log("WeatherProvider setWeatherLocation ");
        ExecutesManager.getInstance().postWorkerAction(new Runnable() {
            @Override
            public void run() {
                try {
                    // An early return still runs the finally block, so the widget is redrawn with
                    // the cached data.
                    if (checkIsInIntervalTime && isInIntervalTime()) {
                        return;
                    }
                    String json = getWeatherData(loc, mContext);
                    if (!TextUtils.isEmpty(json)) {
                        Wrapper.log("WeatherProvider response: " + json);
                        Long cacheLast = System.currentTimeMillis();
                        JSONObject jsonObject = new JSONObject(json);
                        // Adds the fetch time to the JSON so that data restored from SharedPref
                        // carries it.
                        jsonObject.put("time", cacheLast);
                        mData = new WeatherObject(jsonObject);
                        // The timestamp and coordinates are written only after a non-empty
                        // response parses, so a failed call does not postpone the next attempt or
                        // move the reference point.
                        SharedPref.getInstance(mContext).putLong(WEATHER_LAST_RUNNING, cacheLast);
                        SharedPref.getInstance(mContext).putString(WEATHER_RESPONSE, jsonObject.toString());
                        SharedPref.getInstance(mContext).putString(WEATHER_LONG, String.valueOf(loc.getLongitude()));
                        SharedPref.getInstance(mContext).putString(WEATHER_LAT, String.valueOf(loc.getLatitude()));
                    }
                } catch (Throwable t) {
                    Wrapper.logException(t);
                } finally {
                    // Runs on success, failure and skip alike, so the widget always redraws.
                    Intent intent = new Intent(mContext, AssistantWidget.class);
                    mContext.sendBroadcast(intent);
                    stopOperation();
                }
            }
        });
    }

    private void stopOperation() {
    }
}
