/*
 * Logs named events to Firebase Analytics with no parameters, optionally only once. The event name
 * itself serves as a SharedPref boolean key that records whether the event was already sent.
 */
package com.appnext.widget.core;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EventManager {

    private static EventManager mInstance;

    public static final String USAGE_ACCESS_CLICKING_EVENT = "usage_access_clicking_event";
    public static final String WEATHER_CLICKING_EVENT = "weather_clicking_event";
    public static final String CLOCK_CLICKING_EVENT = "clock_clicking_event";
    public static final String RECENT_APP_CLICKING_EVENT = "recent_app_clicking_event";
    public static final String LOCATION_IS_UNAVAILABLE_EVENT = "location_is_unavailable_event";
    public static final String USAGE_ACCESS_CLICKING_GRANTED = "usage_access_clicking_granted";

    private EventManager() {

    }

    public static EventManager getInstance() {
        if (mInstance == null) {
            synchronized (EventManager.class) {
                if (mInstance == null) {
                    mInstance = new EventManager();
                }
            }
        }
        return mInstance;
    }

    public void sendEvent(Context context, String event, boolean isToSendAlways) {
        if (TextUtils.isEmpty(event)) {
            return;
        }

        // With isToSendAlways false, the first call sets the flag and logs, and later calls for
        // the same name are skipped for as long as the stored flag persists. The flag is written
        // before logging, so a logging failure still leaves it marked as sent.
        if (isToSendAlways ||
                !SharedPref.getInstance(context).getBoolean(event, false)) {
            //send it if it must always be sent or wasn't sent yet, and mark it as sent.
            SharedPref.getInstance(context).putBoolean(event, true);
            FirebaseAnalytics.getInstance(context).logEvent(event, null);
        }
    }
}
