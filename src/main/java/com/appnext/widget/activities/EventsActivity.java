/*
 * Receives widget click intents and dispatches on the intent action. It can open the clock or the
 * weather screen, launch a recently used app, open usage-access settings, or record that usage
 * access was granted. It then reports the action through EventManager and finishes. A missing
 * intent or an empty action finishes at once without reporting.
 */
package com.appnext.widget.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.appnext.widget.WidgetUtils;
import com.appnext.widget.core.EventManager;

public class EventsActivity extends Activity {

    /**
     * Failures to build or launch the clock intent are swallowed, so a clock click is still
     * reported with success set to true.
     */
    private void clockClickingEvent() {
        try {
            startActivity(WidgetUtils.getClockIntent(EventsActivity.this));
        } catch (Throwable ignore) {

        }
    }

    private void weatherClickingEvent() {
        startActivity(WidgetUtils.getWeatherAction(EventsActivity.this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        // Stays false only for the usage-access granted action, which is still reported, so its
        // event carries false.
        boolean success = false;
        String action = getIntent().getAction();
        if (TextUtils.isEmpty(action)) {
            finish();
            return;
        }
        switch (action) {
            case "clock_clicking_event":
                clockClickingEvent();
                success = true;
                break;
            case "weather_clicking_event":
                weatherClickingEvent();
                success = true;
                break;
            case "recent_app_clicking_event":
                startActivity(WidgetUtils.getStartActivityIntentByPackage(EventsActivity.this, getIntent().getStringExtra("appPackage")));
                success = true;
                break;
            case "usage_access_clicking_event":
                WidgetUtils.openSecuritySettingsFromWidget(EventsActivity.this);
                success = true;
                break;
            case "usage_access_clicking_granted":
                WidgetUtils.usageAccessGranted(EventsActivity.this);
                break;
            default:
                // Unknown actions are neither reported nor finished
                return;
        }
        EventManager.getInstance().sendEvent(EventsActivity.this, action, success);
        finish();
    }
}
