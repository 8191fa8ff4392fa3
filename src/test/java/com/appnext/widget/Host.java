package com.appnext.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.stubs.StubServer;
import com.appnext.widget.ads.AdsProvider;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.core.EventManager;
import com.appnext.widget.core.ExecutesManager;
import com.appnext.widget.core.RecentsAppsShowingLogicManager;
import com.appnext.widget.core.ScheduleJobManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.weather.WeatherProvider;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The host's part that Robolectric skips, shared by the tests and the start. */
public final class Host {

    private static final List<HttpServer> SERVERS = new ArrayList<>();

    /**
     * A fresh process: the last one's background work has ended and its servers are stopped; no
     * app singletons, a validated network and WorkManager started.
     */
    public static Application start() throws Exception {
        settle();
        SERVERS.forEach(server -> server.stop(0));
        SERVERS.clear();
        for (Class<?> type : new Class<?>[]{SharedPref.class, WeatherProvider.class, AdsProvider.class, DataStoreManager.class,
                ScheduleJobManager.class, EventManager.class, RecentsAppsShowingLogicManager.class}) {
            setStatic(type, "mInstance", null);
        }
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Play services reads the app's version meta-data once per JVM; read it now, while the
        // application is whole, not first from a services thread during a reset.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        return app;
    }

    /** Waits (up to a minute) until no other thread runs the app's code. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 1200 && busy(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends the app's background work: cancels WorkManager's work, then waits (about a minute at
     * most) until the app's worker thread has run what was posted to it and no other thread runs
     * the app's code. Each test ends with it: Robolectric's reset between tests drops queued
     * preference writes and the running application, so app work still running through it waits
     * for good, dies, or writes into the next test.
     */
    public static void quiet() throws Exception {
        WorkManager.getInstance(RuntimeEnvironment.getApplication()).cancelAllWork().getResult().get(20, TimeUnit.SECONDS);
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            if (workerRan() && !busy()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** True while another thread runs the app's code. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.appnext.")) {
                    return true;
                }
            }
        }
        return false;
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the stub server on loopback and points the weather API and the ads feed at it. */
    public static HttpServer stubServer(File folder, String feed) throws Exception {
        HttpServer server = StubServer.start(0, folder);
        SERVERS.add(server);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        SharedPref.getInstance(app).putString(WeatherProvider.WEATHER_URL, base + "weather");
        app.getSharedPreferences(AppnextAPI.FEED_SETTINGS, 0).edit().putString(AppnextAPI.FEED_URL, base + feed).commit();
        return server;
    }

    /** Places the widget on the home screen: the host binds an id and sends APPWIDGET_UPDATE. */
    public static int placeWidget(int id) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, AssistantWidget.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** What the home screen shows for the widget, or null before it is first drawn. */
    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    /** Installs a launchable app. */
    public static void installApp(String packageName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** Sets this app's usage-access app-op. */
    public static void usageAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Waits until the app's worker thread has run what was posted to it, and what that posted. */
    public static void drainWorker() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            workerRan();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (up to 20 s) until the app's worker thread has run what was posted to it so far. */
    private static boolean workerRan() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ExecutesManager.getInstance().postWorkerAction(done::countDown);
        return done.await(20, TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds, for work done on background threads. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
