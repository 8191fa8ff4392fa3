package com.appnext.widget.services;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Messaging service that only passes new tokens on to the superclass.
 */
public class WeatherWidgetPushNotificationService extends FirebaseMessagingService {

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
    }
}
