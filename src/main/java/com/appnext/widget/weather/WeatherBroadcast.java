/*
 * Runs on the LOCATION_INTENT broadcast that LocationHelper registers, and passes its context and
 * intent unchanged to WeatherProvider.getInstance(context).onReceiveLocation.
 */
package com.appnext.widget.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appnext.widget.core.Wrapper;

/**
 * Broadcast receiver that hands location updates to WeatherProvider.
 */
public class WeatherBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Wrapper.log("WeatherBroadcast");
        WeatherProvider.getInstance(context).onReceiveLocation(context, intent);
    }
}
