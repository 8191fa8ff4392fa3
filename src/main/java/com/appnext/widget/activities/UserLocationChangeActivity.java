/*
 * Checks whether the device location settings meet a high-accuracy request and, when they do not,
 * shows the system dialog to change them. onCreate builds the GoogleApiClient and the
 * LocationRequest. Once connected, onConnected asks the settings API, and onResult either finishes
 * or starts the resolution dialog. onActivityResult broadcasts a weather action to TasksReceiver
 * when the user accepts. The client is disconnected in onDestroy.
 */
package com.appnext.widget.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;

import com.appnext.widget.broadcasts.TasksReceiver;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class UserLocationChangeActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

    protected LocationRequest locationRequest;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Request code shared by startResolutionForResult and onActivityResult; only results carrying
     * it are handled.
     */
    int REQUEST_CHECK_SETTINGS = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user chose in the dialog, the activity finishes without an animation; only
        // RESULT_OK also sends the weather broadcast to TasksReceiver.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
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
        // Reads locationRequest, which onCreate assigns only after calling connect(), so the
        // request must be in place before this callback runs.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build()).setResultCallback(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window has no title and no content view is set, so the user mainly sees the settings
        // dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        mGoogleApiClient = builder.build();
        mGoogleApiClient.connect();

        // Asks for high-accuracy updates every 30000 ms (30 s), with a fastest rate of 5000 ms (5
        // s); here the request only describes the needed settings and is never used to receive
        // locations.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30000L);
        locationRequest.setFastestInterval(5000L);
    }

    @Override
    protected void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                overridePendingTransition(0, 0);
                finish();
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied. But could be fixed by showing the user
                // a dialog.
                try {
                    // Show the dialog and check the result in onActivityResult().
                    status.startResolutionForResult(UserLocationChangeActivity.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the activity finishes the same way
                    // as when no fix is possible.
                    overridePendingTransition(0, 0);
                    finish();
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                overridePendingTransition(0, 0);
                finish();
                break;

        }
    }
}
