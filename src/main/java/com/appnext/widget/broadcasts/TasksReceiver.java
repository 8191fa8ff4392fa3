/*
 * Reacts to three broadcast actions by starting or re-initialising the weather provider's
 * recurring work. The custom weather action is throttled through a timestamp kept in SharedPref,
 * and then it also runs the location check. A location-provider change starts the work only while
 * location is enabled. A locale change re-initialises the provider without starting it. Every
 * failure inside onReceive is swallowed.
 */
package com.appnext.widget.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.TextUtils;

import com.appnext.widget.WidgetUtils;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.weather.WeatherProvider;

public class TasksReceiver extends BroadcastReceiver {
    public static final String WEATHER_TASK = "com.appnext.weather";
    public static final String LOCATION_ENABLED = LocationManager.PROVIDERS_CHANGED_ACTION;

    private static final String WEATHER_TASK_LAST_RUNNING = "weatherTaskLastRunning";
    /**
     * Throttle window in milliseconds (30 000). With the stored default of 0, the first call
     * always runs. A call 20 s after the last run is skipped, while one 31 s after runs and stamps
     * the new time.
     */
    private static final long WEATHER_TASK_INTERVAL = 30 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case WEATHER_TASK: {
                    weatherTask(context);
                    locationProviderChanged(context);
                    break;
                }

                case LOCATION_ENABLED: {
                    locationProviderChanged(context);
                    break;
                }
                case Intent.ACTION_LOCALE_CHANGED: {
                    WeatherProvider.getInstance(context).init("weatherLanguageChanged");
                    break;
                }
            }
        } catch (Throwable e) {}
    }

    private void locationProviderChanged(Context context) {
        if (WidgetUtils.isLocationEnabled(context)) {
            WeatherProvider.getInstance(context).init("weather provider changed").startRecurringTask();
        }
    }

    private void weatherTask(Context context) {
        if (System.currentTimeMillis() - SharedPref.getInstance(context).getLong(WEATHER_TASK_LAST_RUNNING, 0) > WEATHER_TASK_INTERVAL) {
            SharedPref.getInstance(context).putLong(WEATHER_TASK_LAST_RUNNING, System.currentTimeMillis());
            WeatherProvider.getInstance(context).init("weather not achieved").startRecurringTask();
        }
    }
}
