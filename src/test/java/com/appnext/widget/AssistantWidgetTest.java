/*
 * Drives the widget through Host and reads what it drew. clicked performs a view's click and
 * returns the activity that started. cacheWeatherAndAds writes a weather response and six ads
 * straight into preferences, with last-run times of now, so drawing uses known data. The tests
 * cover what placing a widget starts, the full drawing with every click target, a Fahrenheit
 * redraw triggered by an action-less broadcast, and the usage-access message rules.
 */
package com.appnext.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.appnext.widget.activities.EventsActivity;
import com.appnext.widget.ads.Ad;
import com.appnext.widget.ads.ShowAdActivity;
import com.appnext.widget.core.RecentsAppsShowingLogicManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.weather.WeatherProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssistantWidgetTest {
    private Application app;
    private SharedPref prefs;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        prefs = SharedPref.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    private String text(int id, int viewId) {
        return ((TextView) Host.widget(id).findViewById(viewId)).getText().toString();
    }

    private Intent clicked(View view) {
        view.performClick();
        // Returns and removes the next recorded activity start, or null if there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String icon() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG as Base64, in the form drawSuggestedApps decodes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
    }

    private void cacheWeatherAndAds() throws Exception {
        // A temperature of 21 is drawn as "21 C°" by default and as "70 F°" after the unit
        // changes.
        prefs.putString("WeatherResponse", "{\"main\":{\"temp\":21},\"name\":\"Rome\",\"sys\":{\"country\":\"IT\"},"
                + "\"weather\":[{\"description\":\"few clouds\",\"icon\":\"02d\"}],\"time\":\"1\"}");
        prefs.putLong(WeatherProvider.WEATHER_LAST_RUNNING, System.currentTimeMillis());
        prefs.putLong("ads_last_run", System.currentTimeMillis());
        JSONArray ads = new JSONArray();
        for (int i = 1; i <= 6; i++) {
            // Six ads, one more than the widget shows.
            ads.put(new JSONObject().put("bannerID", "b" + i).put("adPackage", "com.example.ad" + i).put("iconBase64", icon()));
        }
        prefs.putString("ADS_PROVIDER_STORE", ads.toString());
    }

    @Test
    public void placingStartsBothProvidersAndDrawsTheWidget() throws Exception {
        // Placing the widget runs onUpdate. One job is queued under each provider tag, and with
        // nothing cached the city stays empty.
        int id = Host.placeWidget(7);
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(1, work.getWorkInfosByTag(app.getString(R.string.WEATHER_TAG)).get().size());
        assertEquals(1, work.getWorkInfosByTag(app.getString(R.string.ADS_TAG)).get().size());
        assertEquals("", text(id, R.id.weather_city));
        assertEquals("clock_clicking_event", clicked(Host.widget(id).findViewById(R.id.widget_clock)).getAction());
    }

    @Test
    public void showsWeatherRecentAppsAndAdsWithTheirClicks() throws Exception {
        cacheWeatherAndAds();
        Host.usageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // Usage times step back one minute per entry, so the order is a, b, this app, nolauncher,
        // c, d, e, f. This app and the uninstalled nolauncher package are dropped, and the cap
        // then removes f.
        String[] used = {"com.example.a", "com.example.b", app.getPackageName(), "com.example.nolauncher",
                "com.example.c", "com.example.d", "com.example.e", "com.example.f"};
        for (int i = 0; i < used.length; i++) {
            if (!used[i].endsWith("nolauncher") && !used[i].equals(app.getPackageName())) {
                Host.installApp(used[i]);
            }
            shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(used[i]).setFirstTimeStamp(now - 7200000)
                            .setLastTimeStamp(now - 60000).setLastTimeUsed(now - 60000 * (i + 1)).build());
        }
        int id = Host.placeWidget(3);

        assertEquals("Rome", text(id, R.id.weather_city));
        assertEquals("21 C°", text(id, R.id.weather_temp));
        assertEquals("Few clouds", text(id, R.id.weather_status));
        assertEquals("weather_clicking_event", clicked(Host.widget(id).findViewById(R.id.weather_click)).getAction());

        ViewGroup recent = Host.widget(id).findViewById(R.id.recent_apps);
        String[] expected = {"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e"};
        assertEquals(expected.length, recent.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            Intent click = clicked(recent.getChildAt(i));
            assertEquals(EventsActivity.class.getName(), click.getComponent().getClassName());
            assertEquals("recent_app_clicking_event", click.getAction());
            assertEquals(expected[i], click.getStringExtra("appPackage"));
        }
        assertEquals(View.GONE, Host.widget(id).findViewById(R.id.usage_access_message).getVisibility());

        ViewGroup suggested = Host.widget(id).findViewById(R.id.suggested_apps);
        assertEquals(5, suggested.getChildCount());
        // Child 1 is the second stored ad.
        Intent adClick = clicked(suggested.getChildAt(1));
        assertEquals(ShowAdActivity.class.getName(), adClick.getComponent().getClassName());
        assertEquals("com.example.ad2", ((Ad) adClick.getSerializableExtra("adData")).getAdPackage());

        // A redraw with no action draws the new unit and starts no provider work.
        prefs.putString("tempSign", "f");
        // Work and broadcasts left over from placing the widget are drained before the count
        // below.
        Host.quiet();
        ShadowLooper.idleMainLooper();
        Host.quiet();
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(app, AssistantWidget.class));
        ShadowLooper.idleMainLooper();
        assertEquals("70 F°", text(id, R.id.weather_temp));
        // The only broadcast is the one sent here, so the redraw started no provider.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void withoutUsageAccessTheMessageFollowsItsRules() throws Exception {
        // With access ignored and default rules, the message stays hidden.
        Host.usageAccess(AppOpsManager.MODE_IGNORED);
        int id = Host.placeWidget(5);
        assertEquals(View.GONE, Host.widget(id).findViewById(R.id.usage_access_message).getVisibility());

        // Listing all 24 hours, with state on and three hours from the reset, lets the message
        // show at any time of day.
        RecentsAppsShowingLogicManager.getInstance().setRecentsAppsShowingParameters(app, new JSONObject()
                .put("state", true).put("hours_from_reset", 3).put("reset", 1)
                .put("hours_to_show", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23"));
        app.sendBroadcast(new Intent(app, AssistantWidget.class));
        ShadowLooper.idleMainLooper();
        View message = Host.widget(id).findViewById(R.id.usage_access_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(0, ((ViewGroup) Host.widget(id).findViewById(R.id.recent_apps)).getChildCount());
        assertEquals("usage_access_clicking_event", clicked(message).getAction());
    }
}
