/*
 * Hosts the location-permission and location-services flows behind a blank window. The intent
 * action picks which one UserEnableTaskssUtils starts, and the results come back to this activity.
 * Once both location permissions are granted, the permission result initialises WeatherProvider
 * and hands over to UserLocationChangeActivity. The result handlers then finish this activity, and
 * unknown or empty actions finish it at once.
 */
package com.appnext.widget.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.core.content.ContextCompat;

import com.appnext.widget.R;
import com.appnext.widget.core.Wrapper;
import com.appnext.widget.core.utils.UserEnableTaskssUtils;
import com.appnext.widget.weather.WeatherProvider;

public class UserEnableTasksActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, which is why it comes
        // ahead of super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_perrmisons);

        String action = getIntent().getAction();
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }
        switch (action) {
            case REQUEST_LOCATION_PERMISSION:
                // ask for permission for location
                UserEnableTaskssUtils.requestPermissions(this);
                break;
            case ENABLE_LOCATION_SCREEN:
                // enable location services
                UserEnableTaskssUtils.goToEnableLocationScreen(this);
                break;
            default:
                finish();
        }

    }

    /**
     * Intent actions accepted by onCreate; callers launching this activity have to use one of
     * these strings.
     */
    public static final String REQUEST_LOCATION_PERMISSION = "com.appnext.request_location_permisson";
    public static final String ENABLE_LOCATION_SCREEN = "com.appnext.enable_location_screen";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the location settings screen, whatever the user chose there.
        if (requestCode == UserEnableTaskssUtils.ENABLE_LOCATION_REQUEST_CODE) {
            // Passing 0 for both animations removes the transition, so the blank activity
            // disappears without a visible animation.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Only the location permission request leads to the location follow-up. Any result
            // finishes the activity.
            if (requestCode == UserEnableTaskssUtils.PERMISSIONS_REQUEST_CODE) {
                backFromPermissionsScreen();
            }
            finish();
        } catch (Throwable throwable) {
            Wrapper.logException(throwable);
        }
    }


    private void backFromPermissionsScreen() {
        // Both coarse and fine location must be granted; if either was refused, nothing further
        // happens and the activity simply finishes in onRequestPermissionsResult.
        boolean coarseLocationGranted = ContextCompat.checkSelfPermission(UserEnableTasksActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        boolean fineLocationGranted = ContextCompat.checkSelfPermission(UserEnableTasksActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        // if granted, let's turn on the phone's location.
        if (coarseLocationGranted && fineLocationGranted) {
            // WeatherProvider is initialised first, then UserLocationChangeActivity is started to
            // check the device location settings; this activity still finishes right after.
            WeatherProvider.getInstance(UserEnableTasksActivity.this).init("locationPermission");
            overridePendingTransition(0, 0);
            startActivity(new Intent(UserEnableTasksActivity.this, UserLocationChangeActivity.class));
            overridePendingTransition(0, 0);
        }
    }
}
