package com.appnext.widget;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the analytics events that the app logs; use with instrumentedPackages of Firebase analytics. */
@Implements(FirebaseAnalytics.class)
public class AnalyticsLog {
    public static final List<String> EVENTS = new ArrayList<>();

    @Implementation
    public void logEvent(String name, Bundle params) {
        EVENTS.add(name);
    }
}
