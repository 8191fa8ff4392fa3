/*
 * Exercises the core helpers directly. RecentsAppsShowingLogicManager's rules are read and written
 * as JSON under KEY, and store backdates start_time to put a rule set at a chosen age.
 * showRecentsAppsMessage is checked one condition at a time: state on, the current hour listed,
 * still inside hours_from_reset, and usage access missing. NetworkUtils runs against a local
 * HttpServer. EventManager's analytics calls are recorded by the AnalyticsLog shadow, which is
 * cleared before each test.
 */
package com.appnext.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AppOpsManager;
import android.app.Application;

import com.appnext.widget.core.EventManager;
import com.appnext.widget.core.NetworkUtils;
import com.appnext.widget.core.RecentsAppsShowingLogicManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.services.WeatherWidgetPushNotificationService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsLog.class, instrumentedPackages = "com.google.firebase.analytics")
public class CoreTest {
    private static final String KEY = "RecentsAppsShowingLogicKey";
    private static final long HOUR = 3600000;
    private Application app;
    private RecentsAppsShowingLogicManager rules;

    @Before
    public void setUp() throws Exception {
        AnalyticsLog.EVENTS.clear();
        app = Host.start();
        rules = RecentsAppsShowingLogicManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        Host.quiet();
    }

    private static JSONObject params(int reset, int hoursFromReset, String hours) throws Exception {
        return new JSONObject().put("state", true).put("hours_from_reset", hoursFromReset).put("hours_to_show", hours).put("reset", reset);
    }

    /**
     * Reads the stored rules back. This throws if nothing is stored.
     */
    private JSONObject stored() throws Exception {
        return new JSONObject(SharedPref.getInstance(app).getString(KEY, null));
    }

    private void store(JSONObject params, long startedAgo) throws Exception {
        SharedPref.getInstance(app).putString(KEY, params.put("start_time", System.currentTimeMillis() - startedAgo).toString());
    }

    @Test
    public void parameterUpdatesFollowTheResetRules() throws Exception {
        rules.setRecentsAppsShowingParameters(app, params(1, 3, "1,2"));
        // The first set stamps start_time with the current time.
        long start = stored().getLong("start_time");
        assertTrue(System.currentTimeMillis() - start < 5000);

        // Within three hours of the start, a new reset value is stored, while hours_from_reset,
        // state and start_time stay as they were.
        rules.setRecentsAppsShowingParameters(app, params(5, 9, "7").put("state", false));
        assertEquals(5, stored().getInt("reset"));
        assertEquals(3, stored().getInt("hours_from_reset"));
        assertTrue(stored().getBoolean("state"));
        assertEquals(start, stored().getLong("start_time"));

        // Four hours in, the same reset value leaves the rules unchanged. A different one replaces
        // them and restarts the clock.
        store(params(5, 3, "1,2"), 4 * HOUR);
        rules.setRecentsAppsShowingParameters(app, params(5, 9, "7"));
        assertEquals(3, stored().getInt("hours_from_reset"));
        rules.setRecentsAppsShowingParameters(app, params(6, 9, "7"));
        assertEquals(9, stored().getInt("hours_from_reset"));
        assertTrue(System.currentTimeMillis() - stored().getLong("start_time") < 5000);

        // A stored value that isn't JSON is replaced by the new parameters.
        SharedPref.getInstance(app).putString(KEY, "not json");
        rules.setRecentsAppsShowingParameters(app, params(0, 2, "4"));
        assertEquals("4", stored().getString("hours_to_show"));
    }

    @Test
    public void messageShowsOnlyWhenEveryRuleHolds() throws Exception {
        String now = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // The next hour wraps, so 23 becomes 0.
        String other = String.valueOf((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24);
        Host.usageAccess(AppOpsManager.MODE_IGNORED);
        store(params(1, 3, "23," + now), HOUR);
        assertTrue(rules.showRecentsAppsMessage(app));
        store(params(1, 3, other), HOUR);
        assertFalse(rules.showRecentsAppsMessage(app));
        // One minute past the three-hour window is enough to hide the message.
        store(params(1, 3, now), 3 * HOUR + 60000);
        assertFalse(rules.showRecentsAppsMessage(app));
        store(params(1, 0, now), 0);
        assertFalse(rules.showRecentsAppsMessage(app));
        store(params(1, 3, now).put("state", false), HOUR);
        assertFalse(rules.showRecentsAppsMessage(app));
        store(params(1, 3, now), HOUR);
        Host.usageAccess(AppOpsManager.MODE_ALLOWED);
        assertFalse(rules.showRecentsAppsMessage(app));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // The Content-Length header is sent first. Closing the stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void networkCallsReturnBodiesFollowRedirectsAndReportErrors() throws Throwable {
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/plain", e -> reply(e, 200, "plain body".getBytes()));
        server.createContext("/gzip", e -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("zipped body".getBytes());
            }
            reply(e, 200, zipped.toByteArray());
        });
        server.createContext("/moved", e -> {
            e.getResponseHeaders().add("Location", "/plain");
            reply(e, 302, new byte[0]);
        });
        server.createContext("/error", e -> reply(e, 500, "broken".getBytes()));
        server.createContext("/form", e -> reply(e, 200, (e.getRequestMethod() + " " + new String(e.getRequestBody().readAllBytes())).getBytes()));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("plain body", NetworkUtils.performNetworkCall(app, base + "/plain"));
            // The compressed body comes back as plain text, as does the redirect's target.
            assertEquals("zipped body", NetworkUtils.performNetworkCall(app, base + "/gzip"));
            assertEquals("plain body", NetworkUtils.performNetworkCall(app, base + "/moved"));
            try {
                // A 500 response surfaces as HttpRetryException, carrying the status and the body
                // as its reason.
                NetworkUtils.performNetworkCall(app, base + "/error");
                fail();
            } catch (HttpRetryException e) {
                assertEquals(500, e.responseCode());
                assertEquals("broken", e.getReason());
            }
            HashMap<String, String> form = new HashMap<>();
            form.put("city", "Tel Aviv");
            // The form is POSTed URL-encoded, so the space becomes "+". An error response yields
            // null.
            assertEquals("POST city=Tel+Aviv", NetworkUtils.performURLCall(base + "/form", form));
            assertNull(NetworkUtils.performURLCall(base + "/error", form));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eventsAreSentOnceUnlessAlways() {
        EventManager events = EventManager.getInstance();
        // A non-always event is logged only the first time; an always event is logged every time.
        events.sendEvent(app, "once", false);
        events.sendEvent(app, "once", false);
        events.sendEvent(app, "always", true);
        events.sendEvent(app, "always", true);
        assertEquals(Arrays.asList("once", "always", "always"), AnalyticsLog.EVENTS);
    }

    @Test
    public void pushServiceTakesANewToken() {
        // Passes as long as onNewToken does not throw.
        Robolectric.buildService(WeatherWidgetPushNotificationService.class).create().get().onNewToken("token");
    }
}
