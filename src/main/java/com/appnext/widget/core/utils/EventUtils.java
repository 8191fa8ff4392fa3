/*
 * Event-sending entry points with empty bodies, so calls have no effect; isMixpanel reads the
 * "mixpanel" flag through SharedPref, and it is false when unset.
 */
package com.appnext.widget.core.utils;

import android.content.Context;

import com.appnext.widget.core.SharedPref;

public class EventUtils {
    private static String ENGAGE = "engage";
    private static String TRACK = "track";

    public static void sendPropertyEvent(Context context, String key, Object value) {
    }

    public static void sendEvent(Context context, String key, String props, Object value) {
    }

    private static boolean isMixpanel(Context context) {
        return SharedPref.getInstance(context).getBoolean("mixpanel", false);
    }

}
