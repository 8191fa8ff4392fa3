/*
 * Drives EventsActivity through Robolectric, one intent action per click, and checks two things:
 * which activity it starts next and which event names reach AnalyticsLog.EVENTS. Each test begins
 * with Host.start, which clears the app singletons and supplies a validated network. Each test
 * ends with Host.quiet, so background work cannot run on into the next test. The click helpers
 * require the activity to finish during setup, whether or not it started anything. Permission,
 * location-enabled and usage-access state are set through Robolectric shadows before a click to
 * choose the branch it takes.
 */
package com.appnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.widget.TextView;

import com.appnext.widget.activities.EventsActivity;
import com.appnext.widget.activities.SettingsActivity;
import com.appnext.widget.activities.UserEnableTasksActivity;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.core.utils.UserEnableTaskssUtils;
import com.appnext.widget.weather.WeatherProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/**
 * Robolectric has to instrument classes in the Firebase analytics package before a shadow can take
 * them over; AnalyticsLog is installed as such a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsLog.class, instrumentedPackages = "com.google.firebase.analytics")
public class EventsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // EVENTS is static and outlives each test, so it is emptied before the app starts;
        // otherwise the list assertions would also see events from earlier tests.
        AnalyticsLog.EVENTS.clear();
        app = Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    /**
     * setup runs create, start and resume. The assertion fails any click in which EventsActivity
     * does not finish itself, even a click that starts nothing.
     */
    private EventsActivity click(Intent intent) {
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    private EventsActivity click(String action) {
        return click(new Intent(app, EventsActivity.class).setAction(action));
    }

    private Intent started(EventsActivity activity) {
        // Takes the next queued started intent, or null when none is queued, so consecutive clicks
        // each see only what they launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void clockOpensAlarmsEachTimeAndSwallowsAFailure() {
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started(click("clock_clicking_event")).getAction());
        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the second click's start fails; click still requires a finished activity,
        // and nothing is queued.
        shadowOf(app).checkActivities(true);
        assertNull(started(click("clock_clicking_event")));
        // The event is logged on both clicks, the failed one included.
        assertEquals(Arrays.asList("clock_clicking_event", "clock_clicking_event"), AnalyticsLog.EVENTS);
    }

    @Test
    public void weatherAsksForPermissionThenLocationThenSearches() {
        // Location is off and no location permission is granted yet, so the first click must lead
        // to the permission request.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        Intent ask = started(click("weather_clicking_event"));
        assertEquals(UserEnableTasksActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(UserEnableTasksActivity.REQUEST_LOCATION_PERMISSION, ask.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse permission granted but location still off, the next step is the
        // enable-location screen.
        assertEquals(UserEnableTasksActivity.ENABLE_LOCATION_SCREEN, started(click("weather_clicking_event")).getAction());

        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // With location on, the query comes from the cached response's name field: "Rome" gives
        // "weather Rome".
        SharedPref.getInstance(app).putString("WeatherResponse", "{\"main\":{\"temp\":21},\"name\":\"Rome\",\"sys\":{\"country\":\"IT\"},"
                + "\"weather\":[{\"description\":\"few clouds\",\"icon\":\"02d\"}],\"time\":\"1\"}");
        Intent search = started(click("weather_clicking_event"));
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("weather Rome", search.getStringExtra(SearchManager.QUERY));
        // All three clicks log the same event, whichever branch each one took.
        assertEquals(Collections.nCopies(3, "weather_clicking_event"), AnalyticsLog.EVENTS);
    }

    @Test
    public void recentAppOpensThatApp() throws Exception {
        // Registers com.example.mail with a launcher activity com.example.mail.Main, which the
        // appPackage extra below names.
        Host.installApp("com.example.mail");
        Intent intent = new Intent(app, EventsActivity.class).setAction("recent_app_clicking_event").putExtra("appPackage", "com.example.mail");
        Intent launch = started(click(intent));
        assertEquals("com.example.mail.Main", launch.getComponent().getClassName());
        // The mask check passes whatever other flags the launch also carries.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(Collections.singletonList("recent_app_clicking_event"), AnalyticsLog.EVENTS);
    }

    @Test
    public void usageAccessRoundTripRedrawsTheWidgetAndReportsTheGrantOnce() {
        Host.usageAccess(AppOpsManager.MODE_IGNORED);
        // While usage access is ignored, the click opens the system usage-access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started(click("usage_access_clicking_event")).getAction());
        Host.usageAccess(AppOpsManager.MODE_ALLOWED);
        // No click caused this start: once the app-op turns allowed, EventsActivity is started
        // again with the granted action, so it is read from the application's queue.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("usage_access_clicking_granted", back.getAction());
        assertTrue(back.getBooleanExtra(UserEnableTaskssUtils.FROM_OPEN_SECURITY_SETTINGS, false));

        // Clearing first makes index 0 the broadcast sent while the returned intent is handled.
        shadowOf(app).clearBroadcastIntents();
        click(back);
        assertEquals(AssistantWidget.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        // Handling the same intent a second time adds no second granted event, so the grant is
        // reported once.
        click(back);
        assertEquals(Arrays.asList("usage_access_clicking_event", "usage_access_clicking_granted"), AnalyticsLog.EVENTS);
    }

    @Test
    public void emptyActionJustFinishes() {
        // An intent with no action starts nothing and logs nothing, yet still finishes.
        assertNull(started(click(new Intent(app, EventsActivity.class))));
        assertTrue(AnalyticsLog.EVENTS.isEmpty());
    }

    @Test
    public void settingsUsageAccessRowShowsOnAfterTheGrant() {
        // SettingsActivity reads the same app-op, so "ignored" shows Off.
        Host.usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        TextView state = settings.findViewById(R.id.usage_access);
        assertEquals("Off", state.getText().toString());
        settings.findViewById(R.id.usage_access_click).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Host.usageAccess(AppOpsManager.MODE_ALLOWED);
        // The grant brings SettingsActivity back to the front.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming mirrors a return from the system settings screen; after the resume
        // the label reads On.
        controller.pause().resume();
        assertEquals("On", state.getText().toString());
    }
}
