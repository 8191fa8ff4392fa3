/*
 * Runs the weather flow against a local stub HTTP server: Host.stubServer serves a folder of files
 * and points the weather URL and the ads feed at it. The tests read the city back from the
 * WeatherResponse cached in SharedPref. Fetches are triggered by a TasksReceiver action, a
 * WeatherBroadcast location update, WeatherProvider.init, the recurring worker or the permission
 * screens, with the position set through the LocationManager shadow. The app does this work on its
 * worker thread, so each trigger is followed by Host.drainWorker before anything is checked. Other
 * tests cover skipped fetches: inside the interval, after a short move, or when the server has no
 * place.
 */
package com.appnext.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.appnext.widget.activities.UserEnableTasksActivity;
import com.appnext.widget.activities.UserLocationChangeActivity;
import com.appnext.widget.broadcasts.TasksReceiver;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.weather.LocationHelper;
import com.appnext.widget.weather.WeatherBroadcast;
import com.appnext.widget.weather.WeatherProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Both location permissions, granted together, and also the exact array the permission request
     * must carry.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    private SharedPref prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        prefs = SharedPref.getInstance(app);
        // Each test gets a new server on a free port; Host.start stops the previous test's
        // servers.
        Host.stubServer(new File("stubs/server"), "ads/feed.json");
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    /**
     * Builds a GPS location at the given point with 30 m accuracy, timestamped with the current
     * time.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void phoneAt(double lat, double lon) {
        // Grants both permissions and sets a last-known GPS location, so the app finds a position
        // without requesting updates.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(lat, lon));
    }

    private void send(Intent intent) throws Exception {
        // Calls the receiver directly rather than broadcasting, then drains the worker so the
        // fetch it posted has finished.
        new TasksReceiver().onReceive(app, intent);
        Host.drainWorker();
    }

    private String city() throws Exception {
        // Returns the cached response's name field, or null when nothing is cached, because the
        // fallback is "{}".
        return new JSONObject(prefs.getString("WeatherResponse", "{}")).optString("name", null);
    }

    @Test
    public void weatherTaskFetchesCachesAndRedrawsOncePerInterval() throws Exception {
        phoneAt(51.5, -0.12);
        shadowOf(app).clearBroadcastIntents();
        send(new Intent(TasksReceiver.WEATHER_TASK));
        assertEquals("London", city());
        // The fetched latitude is stored as text, 51.5 exactly as given.
        assertEquals("51.5", prefs.getString(WeatherProvider.WEATHER_LAT, null));
        assertEquals("12", WeatherProvider.getInstance(app).getWeatherData().getLocalTemp());
        assertEquals(AssistantWidget.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());

        // The recorded fetch time must survive a second trigger within the interval, even though
        // the phone has moved to Paris, and the cached city stays London.
        long fetched = prefs.getLong(WeatherProvider.WEATHER_LAST_RUNNING, 0);
        phoneAt(48.85, 2.35);
        send(new Intent(TasksReceiver.LOCATION_ENABLED));
        assertEquals("London", city());
        assertEquals(fetched, prefs.getLong(WeatherProvider.WEATHER_LAST_RUNNING, 0));
    }

    @Test
    public void localeChangeFetchesAgainInTheNewLanguage() throws Exception {
        phoneAt(51.5, -0.12);
        send(new Intent(TasksReceiver.WEATHER_TASK));
        phoneAt(48.85, 2.35);
        Configuration config = app.getResources().getConfiguration();
        config.setLocale(Locale.FRANCE);
        app.getResources().updateConfiguration(config, null);
        // The locale change fetches again despite the interval, now for the Paris position, and
        // stores the language as "fr-fr" from Locale.FRANCE.
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("Paris", city());
        assertEquals("fr-fr", prefs.getString("weatherDataLang", null));
    }

    @Test
    public void locationBroadcastFetchesForThatPlace() throws Exception {
        // The broadcast carries its own Location extra, so this test sets up no permission or
        // last-known position, and the stored latitude comes from that extra.
        Intent update = new Intent(app.getString(R.string.LOCATION_INTENT)).putExtra("location", at(35.7, 139.7));
        new WeatherBroadcast().onReceive(app, update);
        Host.drainWorker();
        assertEquals("Tokyo", city());
        assertEquals("35.7", prefs.getString(WeatherProvider.WEATHER_LAT, null));
    }

    @Test
    public void aMoveBeyondTheDistanceFetchesAgain() throws Exception {
        // With the interval at 0, time never blocks a fetch, so only the distance moved decides.
        WeatherProvider.getInstance(app).setInterval(0);
        phoneAt(51.5, -0.12);
        WeatherProvider.getInstance(app).init("test");
        Host.drainWorker();
        long fetched = prefs.getLong(WeatherProvider.WEATHER_LAST_RUNNING, 0);
        // A shift of 0.01 degrees in each direction, about a kilometre at this latitude, stays
        // within the distance and leaves the fetch time unchanged.
        phoneAt(51.51, -0.13);
        WeatherProvider.getInstance(app).init("test");
        Host.drainWorker();
        assertEquals(fetched, prefs.getLong(WeatherProvider.WEATHER_LAST_RUNNING, 0));
        // Berlin is hundreds of kilometres away, so this init fetches again.
        phoneAt(52.52, 13.4);
        WeatherProvider.getInstance(app).init("test");
        Host.drainWorker();
        assertEquals("Berlin", city());
    }

    @Test
    public void recurringWorkerRunsInit() throws Exception {
        phoneAt(40.4, -3.7);
        WeatherProvider.getInstance(app).startRecurringTask();
        // The recurring worker runs on WorkManager's threads, so await polls the main looper until
        // a response is cached; the worker is drained afterwards.
        assertTrue(Host.await(() -> prefs.getString("WeatherResponse", null) != null));
        Host.drainWorker();
        assertEquals("Madrid", city());
    }

    @Test
    public void withoutALastKnownLocationAsksForUpdatesInsteadOfFetching() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        WeatherProvider.getInstance(app).init("test");
        Host.drainWorker();
        // With permissions but no last-known location, init marks weatherLocationInit and caches
        // nothing.
        assertTrue(prefs.getBoolean("weatherLocationInit", false));
        assertNull(prefs.getString("WeatherResponse", null));

        // The update then arrives; the updates are removed.
        Intent update = new Intent(app, WeatherBroadcast.class).setAction(app.getString(R.string.LOCATION_INTENT));
        // FLAG_NO_CREATE returns the PendingIntent already registered for this request code and
        // intent, without creating one.
        PendingIntent requested = PendingIntent.getBroadcast(app, LocationHelper.class.hashCode(), update, PendingIntent.FLAG_NO_CREATE);
        // Delivering the update fetches for Moscow and cancels that PendingIntent, so no further
        // updates arrive.
        new WeatherBroadcast().onReceive(app, update.putExtra("location", at(55.75, 37.6)));
        Host.drainWorker();
        assertEquals("Moscow", city());
        assertTrue(shadowOf(requested).isCanceled());
    }

    @Test
    public void aServerErrorKeepsTheCachedWeather() throws Exception {
        phoneAt(51.5, -0.12);
        send(new Intent(TasksReceiver.WEATHER_TASK));
        File empty = Files.createTempDirectory("places").toFile();
        // A places.csv holding only its header, served from a fresh server, gives the next fetch
        // no place; interval 0 and a move to Paris make sure a fetch is attempted.
        Files.write(new File(empty, "places.csv").toPath(), "name,country,lat,lon,temp,description,icon\n".getBytes());
        Host.stubServer(empty, "feed.json");
        WeatherProvider.getInstance(app).setInterval(0);
        phoneAt(48.85, 2.35);
        WeatherProvider.getInstance(app).init("test");
        Host.drainWorker();
        // The earlier London response and its latitude remain cached.
        assertEquals("London", city());
        assertEquals("51.5", prefs.getString(WeatherProvider.WEATHER_LAT, null));
    }

    @Test
    public void permissionFlowRunsInitAndOpensTheLocationCheck() throws Exception {
        phoneAt(41.9, 12.5);
        // With permission denied, the screen must request it: code 100, both permissions.
        shadowOf(app).denyPermissions(LOCATION);
        Activity ask = Robolectric.buildActivity(UserEnableTasksActivity.class,
                new Intent(UserEnableTasksActivity.REQUEST_LOCATION_PERMISSION)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(LOCATION, request.requestedPermissions);

        shadowOf(app).grantPermissions(LOCATION);
        // Replying with both granted starts UserLocationChangeActivity, finishes the screen and
        // runs init, which fetches Rome from the last-known position set above.
        ask.onRequestPermissionsResult(100, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(UserLocationChangeActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ask.isFinishing());
        Host.drainWorker();
        assertEquals("Rome", city());

        Activity enable = Robolectric.buildActivity(UserEnableTasksActivity.class,
                new Intent(UserEnableTasksActivity.ENABLE_LOCATION_SCREEN)).setup().get();
        Intent settings = shadowOf(enable).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // A cancelled result from location settings still finishes the screen.
        shadowOf(enable).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(enable.isFinishing());
    }

    @Test
    public void acceptedLocationSettingsSendTheWeatherTask() {
        Activity check = Robolectric.buildActivity(UserLocationChangeActivity.class).setup().get();
        shadowOf(app).clearBroadcastIntents();
        // A RESULT_OK for request 100 sends WEATHER_TASK as an explicit broadcast to
        // TasksReceiver, then the check screen finishes.
        shadowOf(check).callOnActivityResult(100, Activity.RESULT_OK, null);
        Intent task = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TasksReceiver.class.getName(), task.getComponent().getClassName());
        assertEquals(TasksReceiver.WEATHER_TASK, task.getAction());
        assertTrue(check.isFinishing());
    }
}
