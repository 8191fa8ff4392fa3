/*
 * Reads the device locale and location, and manages a one-shot high-accuracy location request
 * whose result is delivered as a broadcast to WeatherBroadcast. init and remove build the same
 * pending intent, with the same receiver, action and request code, so remove cancels what init
 * registered. init calls remove first, so running init again replaces the earlier request.
 * getLastKnownLocation uses the platform LocationManager, while the request goes through the fused
 * location client; both it and init act only when fine or coarse location permission is granted.
 */
package com.appnext.widget.weather;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.appnext.widget.R;
import com.appnext.widget.core.Wrapper;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private FusedLocationProviderClient client;
    private LocationManager mLocationManager;
    private Context mContext;

    public LocationHelper(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        client = LocationServices.getFusedLocationProviderClient(mContext);
    }

    /**
     * Builds a lower-case language[-script]-country tag from the configuration locale: en_US gives
     * "en-us", and Chinese with a Hant script in Taiwan gives "zh-hant-tw". Any failure yields an
     * empty string.
     */
    public String getFullLocale() {
        try {
            Locale locale = mContext.getResources().getConfiguration().locale;
            String language = locale.getLanguage();
            String script = locale.getScript();
            String country = locale.getCountry();

            StringBuilder sb = new StringBuilder();
            sb.append(language);
            if (!TextUtils.isEmpty(script)) {
                sb.append("-").append(script);
            }
            sb.append("-").append(country);
            return sb.toString().toLowerCase();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Picks the newest fix across every provider, including disabled ones. The first non-null fix
     * seeds the choice, and because of >= a later provider wins a tie. Returns null without either
     * location permission, or when no provider has a cached fix.
     */
    public Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location lastKnownLocation = null;
            List<String> providers = mLocationManager.getAllProviders();
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                if (lastKnownLocation == null) {
                    lastKnownLocation = l;
                }
                if (l.getTime() >= lastKnownLocation.getTime()) {
                    lastKnownLocation = l;
                }
            }
            return lastKnownLocation;
        }
        return null;
    }

    public void init() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removing first means each init starts with no registration on this pending intent.
            remove();
            Wrapper.log("LocationHelper init ");
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedRequired(true);
            Intent intent = new Intent(mContext.getApplicationContext(), WeatherBroadcast.class);
            intent.setAction(mContext.getString(R.string.LOCATION_INTENT));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code LocationHelper.class.hashCode() and the LOCATION_INTENT action must
            // match those in remove(), or remove would not reach this registration.
            // FLAG_UPDATE_CURRENT reuses an existing matching pending intent with this intent's
            // extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), LocationHelper.class.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(10 * 1000);
            locationRequest.setFastestInterval(2000);
            // Together these ask for one high-accuracy fix, with updates wanted every 10 s but
            // accepted as often as every 2 s. After the single update the request ends on its own.
            locationRequest.setNumUpdates(1);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();
            // The settings check's returned task is not observed, so its outcome does not affect
            // the request below.
            LocationServices.getSettingsClient(mContext).checkLocationSettings(locationSettingsRequest);

            client.requestLocationUpdates(locationRequest, pendingIntent);
        }
    }

    public void remove() {
        Wrapper.log("LocationHelper remove ");
        Intent in = new Intent(mContext.getApplicationContext(), WeatherBroadcast.class);
        in.setAction(mContext.getString(R.string.LOCATION_INTENT));
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getBroadcast(mContext.getApplicationContext(), LocationHelper.class.hashCode(), in, PendingIntent.FLAG_CANCEL_CURRENT);
        client.removeLocationUpdates(pi);
    }

    /**
     * Unregisters callback-based updates, which are separate from the pending-intent registration
     * that remove() cancels.
     */
    public void remove(LocationCallback locationCallback) {
        client.removeLocationUpdates(locationCallback);
    }
}
