package com.appnext.widget.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Window;

import c.a.a.b.d.b_2;

import com.appnext.widget.broadcasts.TasksReceiver;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.m;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.e_2;
import com.google.android.gms.location.h_2;

/**
 * Invisible screen that checks location settings once the client connects. It finishes when
 * settings are met, fails, or cannot be fixed, and otherwise shows the resolution dialog.
 */
public class UserLocationChangeActivity extends Activity implements f_2.b_2, f_2.c_2, m<h_2> {

    protected LocationRequest locationRequest;
    protected f_2 mGoogleApiClient;
    /**
     * Request code for the resolution dialog, matched in onActivityResult.
     */
    int REQUEST_CHECK_SETTINGS = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // The weather refresh broadcast goes out only when the user accepts. Both outcomes
            // finish the activity.
            if (resultCode == Activity.RESULT_OK) {
                // update the weather
                Intent intent = new Intent(UserLocationChangeActivity.this, TasksReceiver.class);
                intent.setAction("com.appnext.weather");
                sendBroadcast(intent);
            }
            overridePendingTransition(0, 0);
            finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        com.google.android.gms.location.f_2.a_2 builder = new com.google.android.gms.location.f_2.a_2();
        builder.a(locationRequest);
        builder.a(true);
        // This activity receives the settings-check outcome in onResult.
        e_2.e.a(mGoogleApiClient, builder.a()).a(this);
    }

    @Override
    public void onConnectionFailed(b_2 connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        f_2.a_2 builder = new f_2.a_2(this);
        builder.a((a_2) e_2.c);
        builder.a((f_2.b_2) this);
        builder.a((f_2.c_2) this);

        mGoogleApiClient = builder.a();
        mGoogleApiClient.a();

        locationRequest = LocationRequest.I();
        // high accuracy priority
        locationRequest.m(100);
        locationRequest.i(30000L);
        locationRequest.h(5000L);
    }

    @Override
    public void onResult(h_2 locationSettingsResult) {
        final Status status = locationSettingsResult.u();
        // Status codes other than these three leave the activity open.
        switch (status.v()) {
            case 0:
                // All location settings are satisfied.
                overridePendingTransition(0, 0);
                finish();
                break;
            case 6:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog and check the result in onActivityResult().
                    status.a(UserLocationChangeActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    overridePendingTransition(0, 0);
                    finish();
                }
                break;
            case 8502:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                overridePendingTransition(0, 0);
                finish();
                break;

        }
    }
}
