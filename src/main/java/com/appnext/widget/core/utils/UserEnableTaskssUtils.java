/*
 * Helpers that an activity uses to ask the user for location permission, open the system location
 * settings screen, and check whether usage-stats access is granted. The request codes let the
 * calling activity tell the resulting callbacks apart.
 */
package com.appnext.widget.core.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.appnext.widget.core.Wrapper;

public class UserEnableTaskssUtils {

    public static final int PERMISSIONS_REQUEST_CODE = 100;
    public static final int ENABLE_LOCATION_REQUEST_CODE = 200;
    public static final int FROM_ENABLE_CLOCK_REQUEST_CODE = 300;


    public static final String FROM_OPEN_SECURITY_SETTINGS = "fromOpenSecuritySettings";

    /**
     * Below Android M location permissions are granted at install, so nothing is asked. The user's
     * answer arrives in the activity's onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE,
     * and any failure goes to Wrapper.logException.
     */
    public static void requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_CODE);
            } catch (Throwable throwable) {
                Wrapper.logException(throwable);
            }

        }
    }

    /**
     * The user comes back through the activity's onActivityResult with
     * ENABLE_LOCATION_REQUEST_CODE.
     */
    public static void goToEnableLocationScreen(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, ENABLE_LOCATION_REQUEST_CODE);
    }

    public static boolean hasUsageAccess(Context context) {
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager == null) return false;

            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.
                            OPSTR_GET_USAGE_STATS,
                    android.os.Process.myUid(), context.getPackageName());
            boolean granted =
                    mode == AppOpsManager.MODE_ALLOWED;
            // MODE_DEFAULT means the app op defers to the permission, so the PACKAGE_USAGE_STATS
            // check decides. MODE_ALLOWED gives true, any other mode gives false, and any
            // exception also gives false.
            if (mode == AppOpsManager.MODE_DEFAULT) {
                granted = (context.checkCallingOrSelfPermission(Manifest.
                        permission.PACKAGE_USAGE_STATS) ==
                        PackageManager.PERMISSION_GRANTED);
            }
            return granted;
        } catch (Throwable e) {
            return false;
        }
    }
}
