/*
 * Builds the intents behind the widget's click events and runs the usage-access round trip.
 * openSecuritySettings registers an app-ops watcher before it opens the usage-access settings.
 * Once access is granted, the watcher unregisters itself and starts the given activity with
 * USAGE_ACCESS_CLICKING_GRANTED. usageAccessGranted sends AssistantWidget an action-less
 * broadcast, which only redraws it. The intents built and started here carry
 * FLAG_ACTIVITY_NEW_TASK so they can be started from a non-activity context.
 */
package com.appnext.widget;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.AlarmClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.appnext.widget.activities.EventsActivity;
import com.appnext.widget.activities.UserEnableTasksActivity;
import com.appnext.widget.core.EventManager;
import com.appnext.widget.core.utils.UserEnableTaskssUtils;
import com.appnext.widget.weather.WeatherObject;
import com.appnext.widget.weather.WeatherProvider;

/**
 * The widget's click actions: the intents its clicks start, and the usage-access round trip.
 */
public class WidgetUtils {

    public static Intent getClockIntent(Context context) {
        // Opens the alarms screen of the clock app. The context is not read.
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Asks for the location permission, then for location to be on; with both, searches the web
     * for the weather in the cached city.
     */
    public static Intent getWeatherAction(Context context) {
        Intent intent;
        // Either the fine or the coarse permission is enough. The request screen opens only when
        // both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            intent = new Intent(context, UserEnableTasksActivity.class).setAction(UserEnableTasksActivity.REQUEST_LOCATION_PERMISSION);
        } else if (!isLocationEnabled(context)) {
            intent = new Intent(context, UserEnableTasksActivity.class).setAction(UserEnableTasksActivity.ENABLE_LOCATION_SCREEN);
        } else {
            WeatherObject weather = WeatherProvider.getInstance(context).getWeatherData();
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            // Without cached weather the query is just "weather"; with Rome cached it is "weather
            // Rome".
            intent.putExtra(SearchManager.QUERY, weather == null ? "weather" : "weather " + weather.getCity());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getStartActivityIntentByPackage(Context context, String packageName) {
        // This is null for a package with no launch activity, so callers must check before
        // starting it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the usage-access settings and, once access is granted, starts the given class again
     * with the granted action.
     */
    public static AppOpsManager openSecuritySettings(Context context, final Class<?> backTo) {
        // The listener keeps the application context, not the caller's.
        final Context appContext = context.getApplicationContext();
        final AppOpsManager appOps = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        // The watcher is registered before the settings screen opens, so a change made there is
        // seen.
        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, appContext.getPackageName(), new AppOpsManager.OnOpChangedListener() {
            @Override
            public void onOpChanged(String op, String packageName) {
                // The callback can fire before access is granted and then does nothing. Once
                // access is granted it unregisters itself, so the relaunch happens once.
                if (!UserEnableTaskssUtils.hasUsageAccess(appContext)) {
                    return;
                }
                appOps.stopWatchingMode(this);
                Intent intent = new Intent(appContext, backTo);
                intent.setAction(EventManager.USAGE_ACCESS_CLICKING_GRANTED);
                intent.putExtra(UserEnableTaskssUtils.FROM_OPEN_SECURITY_SETTINGS, true);
                // CLEAR_TOP brings an existing instance of the target forward instead of stacking
                // a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appContext.startActivity(intent);
            }
        });
        Intent settings = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settings);
        // Returns the manager the watcher is registered with.
        return appOps;
    }

    public static void openSecuritySettingsFromWidget(Context context) {
        openSecuritySettings(context, EventsActivity.class);
    }

    public static void usageAccessGranted(Context context) {
        // An explicit component with no action lands in AssistantWidget's redraw branch.
        context.sendBroadcast(new Intent(context, AssistantWidget.class));
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on if either the GPS or the network provider is enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
