package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase for the app: analytics (only when the user allows it) and the push token. Offline the
 * calls to Firebase's servers fail in the background and the app goes on.
 */
public class FirebaseHandler {

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (FirebaseApp.getApps(appContext).isEmpty()) {
            FirebaseApp.initializeApp(appContext);
        }
        FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(Settings.isAnalyticsAllowed(appContext));
        try {
            VeraFirebaseMessagingService.initializeToken();
        } catch (Exception e) {
            Logger.w("No push token for now: " + e.getMessage());
        }
    }

    /**
     * Logs an analytics event without parameters, when the user allows analytics.
     */
    public static void logAnalytics(Context context, String event) {
        if (context == null || !Settings.isAnalyticsAllowed(context)) {
            return;
        }
        try {
            FirebaseAnalytics.getInstance(context.getApplicationContext()).logEvent(event, null);
        } catch (Exception e) {
            Logger.w("Analytics event not logged: " + e.getMessage());
        }
    }
}
