package com.appnext.widget;

import com.appnext.widget.ads.AdsProvider;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.core.EventManager;
import com.appnext.widget.core.RecentsAppsShowingLogicManager;
import com.appnext.widget.core.ScheduleJobManager;
import com.appnext.widget.core.SharedPref;
import com.appnext.widget.weather.WeatherProvider;

import java.lang.reflect.Field;

/** Drops the app's singletons, as a process restart does; each test starts from a fresh app. */
public final class Singletons {
    public static void drop() throws Exception {
        for (Class<?> type : new Class<?>[]{SharedPref.class, WeatherProvider.class, AdsProvider.class, DataStoreManager.class,
                ScheduleJobManager.class, EventManager.class, RecentsAppsShowingLogicManager.class}) {
            Field field = type.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
