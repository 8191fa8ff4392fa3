/*
 * Starts the test host and a stub server that serves the stubs/server folder with ads/feed.json as
 * its feed. It then sets location and usage-access state before any screen opens. The settings
 * screen is reached by replaying the intent that MockActivity starts. The widget is placed
 * afterwards and printed only after the weather and ads are both loaded. print walks a view tree
 * depth-first and skips hidden branches, so the output follows the screen's layout.
 */
package com.appnext.widget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;

import com.appnext.widget.activities.MockActivity;
import com.appnext.widget.activities.SettingsActivity;
import com.appnext.widget.core.DataStoreManager;
import com.appnext.widget.weather.WeatherProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs the app in Robolectric as a user meets it: the launcher opens the settings screen, then the
 * widget is placed on the home screen. It prints what both show and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = Host.start();
        HttpServer server = Host.stubServer(new File("stubs/server"), "ads/feed.json");
        // The user has allowed location, and the phone knows where it is (London).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.51);
        here.setLongitude(-0.13);
        here.setAccuracy(20);
        // The fix is stamped with the current time, with 20 m accuracy.
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // As on a new install, usage access is not granted yet.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);

        Activity launcher = Robolectric.buildActivity(MockActivity.class).setup().get();
        // The intent the launcher activity started becomes SettingsActivity's start intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        System.out.println("== " + settings.getString(R.string.settings));
        print(settings.findViewById(android.R.id.content), "  ");

        int id = Host.placeWidget(1);
        // Both the weather and the ads must be present before the widget is read. settle then
        // flushes any pending work and redraws.
        Host.await(() -> WeatherProvider.getInstance(app).getWeatherData() != null && !DataStoreManager.getInstance(app).getAds().isEmpty());
        Host.settle();
        System.out.println("== Widget");
        print(Host.widget(id), "  ");
        server.stop(0);
    }

    /** Prints the visible texts, switches and pictures, one a line, indented by depth. */
    private static void print(View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print an empty name.
        String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        // TextClock and Switch are both TextView subclasses, so they are tested first. This keeps
        // the changing clock text out of the output and shows a switch as on or off.
        if (view instanceof TextClock) {
            System.out.println(indent + "[clock]");
        } else if (view instanceof Switch) {
            System.out.println(indent + name + ": " + (((Switch) view).isChecked() ? "on" : "off"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[picture " + name + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level adds one space to the indent.
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
